/*
 * Robolectric tests that sign a user up with RecordRun, fill the backend with records, then start
 * HomeActivity or SearchActivity and check the record list. List pages arrive from the backend
 * asynchronously, so each check waits on screen text with AppRun.awaitText or polls with
 * AppRun.await; RecordRun.titles gives the rows' titles in list order. The drawer (lly_open_page),
 * sort popup (iv_sort) and search (iv_search) are driven by clicks. AppRun.backend().hold delays
 * one list page so a test can change the filter or query before that page answers. longPress and
 * assertRoute are shared by the row tests.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.other.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The home screen's record list from the app's start: paging, the drawer's filters, the sort
 * menu, search, and a row's tap and long press.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest {

    @Before
    public void clean() {
        // Runs before every test, so each signUp comes after AppRun.clean.
        AppRun.clean();
    }

    @Test
    public void listPagesToTheEndAndShowsEmptyState() {
        RecordRun user = RecordRun.signUp();
        for (int i = 1; i <= 35; i++) {
            // Dates cycle through days 1 to 28 by i % 28 + 1, so 35 gives 2025-01-08 and some
            // dates repeat.
            user.record("周会" + i, String.format("2025-01-%02d 10:00:00", i % 28 + 1), "会议");
        }
        HomeActivity home = user.start();
        RecyclerView list = home.findViewById(R.id.rv_list);
        AppRun.awaitText(home, "周会35", 15000);
        // The first page holds 30 of the 35 records, with 周会35 (made last) first.
        assertEquals(30, RecordRun.titles(list).size());

        NestedScrollView scroll = home.findViewById(R.id.nested_scroll_view);
        // Scrolling to the bottom, the content's height minus the view's, asks for the next page;
        // the other 5 arrive, ending with 周会1, and the footer reads 暂无更多数据.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        AppRun.awaitText(home, "暂无更多数据", 15000);
        assertEquals(35, RecordRun.titles(list).size());
        assertEquals("周会1", RecordRun.titles(list).get(34));
    }

    @Test
    public void emptyListShowsItsPrompt() {
        HomeActivity home = RecordRun.signUp().start();
        // With no records the list stays empty and shows 空空如也.
        AppRun.awaitText(home, "空空如也", 15000);
        assertTrue(RecordRun.titles(home.findViewById(R.id.rv_list)).isEmpty());
    }

    @Test
    public void drawerFiltersTheList() {
        RecordRun user = RecordRun.signUp();
        String jia = user.record("甲", "2025-02-01 09:00:00", "会议");
        String yi = user.record("乙", "2025-02-02 09:00:00", "会议");
        user.record("丙", "2025-02-03 09:00:00", "访谈");
        user.record("丁", "2025-02-04 09:00:00", "会议");
        // 戊 goes to the recycle bin and 甲, 乙 into folder 项目, giving 全部文件 4, 未分类文件 2 (丙, 丁), 项目 2,
        // 访谈 1, 回收站 1 and 会议 3 (甲, 乙, 丁).
        user.delete(user.record("戊", "2025-02-05 09:00:00", "会议"));
        user.move(user.folder("项目", "#20B442"), jia, yi);
        HomeActivity home = user.start();
        RecyclerView list = home.findViewById(R.id.rv_list);
        AppRun.awaitText(home, "全部文件(4)", 15000);

        // Each entry is the drawer label to click followed by the titles it must show, in the
        // list's default order.
        String[][] filters = {
                {"未分类文件(2)", "丁", "丙"},
                {"项目(2)", "乙", "甲"},
                {"访谈(1)", "丙"},
                {"回收站(1)", "戊"},
                {"全部文件(4)", "丁", "丙", "乙", "甲"},
        };
        for (String[] filter : filters) {
            // The drawer is reopened for each filter, and 会议(3) is awaited so its counts have
            // loaded before the click.
            home.findViewById(R.id.lly_open_page).performClick();
            AppRun.idle(300);
            AppRun.awaitText(home, "会议(3)", 15000);
            AppRun.click(home.getWindow().getDecorView(), filter[0]);
            AppRun.idle(700);
            TextView title = home.findViewById(R.id.tv_file_title);
            List<String> rows = Arrays.asList(filter).subList(1, filter.length);
            assertTrue(filter[0] + " shows " + rows + ", not " + RecordRun.titles(list), AppRun.await(() ->
                    filter[0].contentEquals(title.getText()) && RecordRun.titles(list).equals(rows), 15000));
            // iv_hs must be visible only under the recycle-bin filter.
            assertEquals(filter[0].startsWith("回收站"), home.findViewById(R.id.iv_hs).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void sortMenuReordersTheList() {
        RecordRun user = RecordRun.signUp();
        // made A, B, C; dated B, C, A; edited C, A, B
        String a = user.record("A", "2025-03-03 09:00:00", "会议");
        String b = user.record("B", "2025-03-01 09:00:00", "会议");
        String c = user.record("C", "2025-03-02 09:00:00", "会议");
        user.edit(c, "C");
        user.edit(a, "A");
        user.edit(b, "B");
        HomeActivity home = user.start();
        RecyclerView list = home.findViewById(R.id.rv_list);
        AppRun.awaitText(home, "全部文件(3)", 15000);
        // The default order is newest made first: C, B, A.
        assertTrue(AppRun.await(() -> RecordRun.titles(list).equals(Arrays.asList("C", "B", "A")), 15000));

        // tv_*_create follows the records' dates (B, C, A), tv_*_input the order they were made
        // (A, B, C), tv_*_edit the order they were edited (C, A, B); each asc then desc.
        Object[][] sorts = {
                {R.id.tv_asc_create, "BCA"}, {R.id.tv_desc_create, "ACB"},
                {R.id.tv_asc_input, "ABC"}, {R.id.tv_desc_input, "CBA"},
                {R.id.tv_asc_edit, "CAB"}, {R.id.tv_desc_edit, "BAC"},
        };
        for (Object[] sort : sorts) {
            home.findViewById(R.id.iv_sort).performClick();
            RecordRun.inPopup((Integer) sort[0]).performClick();
            AppRun.idle(500);
            assertTrue("order " + sort[1] + " got " + RecordRun.titles(list),
                    AppRun.await(() -> String.join("", RecordRun.titles(list)).equals(sort[1]), 15000));
        }
    }

    @Test
    public void searchFindsByTitleAndPages() {
        RecordRun user = RecordRun.signUp();
        for (int i = 1; i <= 32; i++) {
            // 32 of 33 records match 回访.
            user.record("客户回访" + i, "2025-04-01 09:00:00", "会议");
        }
        user.record("年度总结", "2025-04-02 09:00:00", "会议");
        HomeActivity home = user.start();
        home.findViewById(R.id.iv_search).performClick();
        SearchActivity search = AppRun.next();
        EditText input = search.findViewById(R.id.et_input);
        RecyclerView list = search.findViewById(R.id.rv_list);

        input.setText("回访");
        AppRun.awaitText(search, "客户回访32", 15000);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // The first page has 30; scrolling to the end loads the other 2, making 32 rows plus the
        // footer, 33 items.
        assertTrue(AppRun.await(() -> list.getAdapter().getItemCount() == 33, 15000));
        list.scrollToPosition(32);
        AppRun.awaitText(search, "暂无更多数据", 15000);
        // The trailing \n keeps 客户回访10 to 客户回访19 from matching.
        AppRun.awaitText(search, "客户回访1\n", 15000);
        assertFalse(AppRun.screen(search).contains("年度总结"));

        input.setText("没有这条");
        // A query with no match shows 没有搜索到纪要.
        AppRun.awaitText(search, "没有搜索到纪要", 15000);

        // A title with "&" is sent whole, as one value
        user.record("研发&测试周会", "2025-04-03 09:00:00", "会议");
        user.record("研发周会", "2025-04-04 09:00:00", "会议");
        input.setText("研发&测试");
        AppRun.awaitText(search, "研发&测试周会", 15000);
        // 研发周会 does not contain the whole query 研发&测试, so it must not appear.
        assertFalse(AppRun.screen(search).contains("研发周会"));
    }

    @Test
    public void aPageAnsweredLateIsDroppedOnceTheQueryChanged() {
        RecordRun user = RecordRun.signUp();
        for (int i = 1; i <= 35; i++) {
            user.record("周会" + i, "2025-06-01 09:00:00", "会议");
        }
        user.record("访谈甲", "2025-06-02 09:00:00", "访谈");
        HomeActivity home = user.start();
        RecyclerView list = home.findViewById(R.id.rv_list);
        // 36 records, so the first page of 30 leaves a second page to ask for.
        AppRun.awaitText(home, "全部文件(36)", 15000);

        // the list's next page answers only after the user has picked another filter
        CountDownLatch late = AppRun.backend().hold("api/v1/pressConference/allList", "current", "2");
        NestedScrollView scroll = home.findViewById(R.id.nested_scroll_view);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        // 正在加载数据 shows the page-2 request is pending before the filter changes.
        AppRun.awaitText(home, "正在加载数据", 15000);
        home.findViewById(R.id.lly_open_page).performClick();
        AppRun.idle(300);
        AppRun.awaitText(home, "访谈(1)", 15000);
        AppRun.click(home.getWindow().getDecorView(), "访谈(1)");
        assertTrue(AppRun.await(() -> RecordRun.titles(list).equals(List.of("访谈甲")), 15000));
        // The old page is released only after the list shows the 访谈 filter, and it must leave that
        // list as just 访谈甲.
        late.countDown();
        AppRun.idle(1000);
        assertEquals(List.of("访谈甲"), RecordRun.titles(list));

        // in search a row renamed keeps its new title when scrolled out and back
        home.findViewById(R.id.iv_search).performClick();
        SearchActivity search = AppRun.next();
        EditText input = search.findViewById(R.id.et_input);
        RecyclerView found = search.findViewById(R.id.rv_list);
        input.setText("周会");
        AppRun.awaitText(search, "周会35", 15000);
        // The rename goes through the long press menu in search.
        longPress(AppRun.find(found, "周会35"));
        RecordRun.inPopup(R.id.tv_edit_title).performClick();
        AppRun.idle(500);
        ((EditText) RecordRun.inPopup(R.id.et_input)).setText("周会改名");
        RecordRun.inPopup(R.id.tv_submit).performClick();
        assertTrue(AppRun.await(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // and the next page, answered after a new search, is dropped
        late = AppRun.backend().hold("api/v1/pressConference/allList", "current", "2");
        found.scrollToPosition(found.getAdapter().getItemCount() - 1);
        // lastQuery confirms the search's page-2 request went out before scrolling back up.
        assertTrue(AppRun.await(() -> "2".equals(AppRun.backend().lastQuery("api/v1/pressConference/allList").get("current")), 15000));
        found.scrollToPosition(0);
        // Scrolling back to the top rebinds the renamed row, which must still read 周会改名.
        assertTrue(AppRun.await(() -> AppRun.find(found, "周会改名") != null, 5000));
        input.setText("访谈");
        AppRun.awaitText(search, "访谈甲", 15000);
        late.countDown();
        AppRun.idle(1000);
        // Released after the new query, the old page must add nothing to the 访谈 results.
        assertEquals("the row and the footer", 2, found.getAdapter().getItemCount());
    }

    @Test
    public void rowTapOpensItsPageAndLongPressOnlyItsMenu() {
        RecordRun user = RecordRun.signUp();
        // Records in these states open the detail route, state 6 opens points, and 92 only toasts
        // its message.
        int[] detail = {2, 3, 5, 21, 31, 41, 42, 51, 93};
        for (int state : detail) {
            AppRun.backend().setState(user.record("状态" + state, "2025-05-01 09:00:00", "会议"), state, null);
        }
        AppRun.backend().setState(user.record("状态6", "2025-05-01 09:00:00", "会议"), 6, null);
        AppRun.backend().setState(user.record("状态92", "2025-05-01 09:00:00", "会议"), 92, "音频无法识别");
        HomeActivity home = user.start();
        View root = home.getWindow().getDecorView();
        AppRun.awaitText(home, "状态92", 15000);

        for (int state : detail) {
            AppRun.click(root, "状态" + state);
            // getNextStartedActivity also takes the intent off the queue, so each check sees only
            // the start from its own click.
            assertRoute(shadowOf(AppRun.app()).getNextStartedActivity(), "#/pages/index/detail?");
        }
        AppRun.click(root, "状态6");
        H5Activity points = AppRun.next();
        assertRoute(points.getIntent(), "#/pages/index/points?");
        // The points page must also load that route in its WebView, not only carry it in the
        // intent.
        assertTrue(shadowOf((WebView) points.findViewById(R.id.wv_direction))
                .getLastLoadedUrl().contains("#/pages/index/points?"));
        points.finish();
        AppRun.click(root, "状态92");
        AppRun.idle(100);
        assertEquals("音频无法识别", ShadowToast.getTextOfLatestToast());
        // State 92 starts nothing.
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());

        // a long press shows the record's menu only; renaming there renames the row
        longPress(AppRun.find(root, "状态2"));
        assertNull("the tap's page opened too", shadowOf(AppRun.app()).getNextStartedActivity());
        RecordRun.inPopup(R.id.tv_edit_title).performClick();
        ((EditText) RecordRun.inPopup(R.id.et_input)).setText("改名记录");
        RecordRun.reloading(home, () -> RecordRun.inPopup(R.id.tv_submit).performClick());
        AppRun.awaitText(home, "改名记录", 15000);
        // Asks the backend directly: a title filter of 改名记录 must count exactly one record.
        assertTrue(user.get("api/v1/pressConference/allList", "&title=改名记录").toString().contains("\"total\":1"));

        // deleting there moves the record to the recycle bin
        longPress(AppRun.find(root, "状态3"));
        RecordRun.inPopup(R.id.tv_delete).performClick();
        RecordRun.inPopup(R.id.tv_right).performClick();
        // 11 records before the delete, so the all-files count drops to 10 and the recycle bin's
        // count becomes 1.
        AppRun.awaitText(home, "全部文件(10)", 15000);
        assertNull(AppRun.find(root, "状态3"));
        assertEquals(1, user.get("folder/category", "").getAsJsonObject().get("recycleNum").getAsInt());
    }

    private static void assertRoute(Intent page, String route) {
        // Needs a started intent whose DATA_URL has the route and a conNo beginning with CON.
        assertNotNull("a page opened", page);
        String url = page.getStringExtra(H5Activity.DATA_URL);
        assertTrue(url, url.contains(route) && url.contains("conNo=CON"));
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private static void longPress(View view) {
        // The found view may be a text inside the row, so this climbs to the nearest
        // long-clickable ancestor.
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        // DOWN and UP at the same point with 1 s idle between, longer than the long-press timeout,
        // so the view takes it as a long press and not a tap.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        AppRun.idle(1000);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        AppRun.idle(100);
    }
}
