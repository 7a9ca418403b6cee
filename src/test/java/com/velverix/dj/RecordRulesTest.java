/*
 * Robolectric tests of the rules under the records screens: the list query HomeRecordListCache
 * leads to, MeetingAdapter's end of paging, when MoveFolderPopup enables confirm, and when
 * MeetingSelectPopup enables summary. Query checks go through expectQuery, which polls the
 * backend's last allList query and compares it as sorted key=value text. The other tests build
 * data by hand with page, folder and record, or sign a user up and set record states on the
 * backend, then read enabled state and the choices the listener collects.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.core.http.MeetingHttp;
import com.velverix.dj.core.http.cache.CloudFileCache;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.home.HomeRecordListCache;
import com.velverix.dj.module.home.adapter.MeetingAdapter;
import com.velverix.dj.module.popup.MeetingSelectPopup;
import com.velverix.dj.module.popup.MoveFolderPopup;
import com.velverix.dj.module.popup.SortPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the records jobs rest on: the list request for each filter and sort, the end of
 * paging, MoveFolderPopup refusing the records' own folder, and which selections enable summary.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordRulesTest {

    @Before
    public void clean() {
        AppRun.clean();
    }

    /**
     * The list endpoint whose last query expectQuery reads.
     */
    private static final String LIST = "api/v1/pressConference/allList";

    @Test
    public void listRequestCarriesTheFilterAndSort() {
        RecordRun.signUp().logIn();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Starting HomeActivity sends the first list request: page 1 of 30, create_time
        // descending.
        expectQuery("current=1, size=30, sortBy=create_time, sortOrder=desc");

        // Each update must send a new page-1 request carrying that filter's own key:
        // queryUncategorized, folderNo, conLabel or queryRecycle.
        HomeRecordListCache.updateUncate("未分类文件(0)", 0);
        expectQuery("current=1, queryUncategorized=1, size=30, sortBy=create_time, sortOrder=desc");
        HomeRecordListCache.updateFolder("项目(0)", 0, "F1");
        expectQuery("current=1, folderNo=F1, size=30, sortBy=create_time, sortOrder=desc");
        HomeRecordListCache.updateCon("访谈(0)", 0, "访谈");
        expectQuery("conLabel=访谈, current=1, size=30, sortBy=create_time, sortOrder=desc");
        HomeRecordListCache.updateDel("回收站(0)", 0);
        expectQuery("current=1, queryRecycle=1, size=30, sortBy=create_time, sortOrder=desc");

        // Back to all files; each saved sort is then applied by posting the current entity again.
        HomeRecordListCache.updateFolder("全部文件(0)", 0, null);
        String[][] sorts = {{"con_date", "asc"}, {"con_date", "desc"}, {"create_time", "asc"},
                {"update_time", "asc"}, {"update_time", "desc"}};
        for (String[] sort : sorts) {
            SortPopup.Cache.saveSortType(sort[0], sort[1]);
            HomeRecordListCache.updateEntity(HomeRecordListCache.getEntity());
            expectQuery("current=1, size=30, sortBy=" + sort[0] + ", sortOrder=" + sort[1]);
        }
    }

    @Test
    public void pagingEndsAtTheTotal() {
        MeetingAdapter adapter = new MeetingAdapter(Robolectric.buildActivity(Activity.class).setup().get());
        // 30 of 31 leaves more; the second page's 1 row brings the data to 31, the total, and
        // paging ends.
        adapter.updateData(page(1, 30, 31));
        assertTrue(adapter.hasMoreData());
        adapter.updateData(page(2, 1, 31));
        assertEquals(31, adapter.getDataSize());
        assertFalse(adapter.hasMoreData());
        adapter.loadMoreData();
        // Past the end, loadMoreData must not start loading.
        assertFalse("no request past the end", adapter.isLoading());

        // A new page 1 replaces the data rather than adding to it, and 30 of 30 ends paging at
        // once.
        adapter.updateData(page(1, 30, 30));
        assertEquals(30, adapter.getDataSize());
        assertFalse(adapter.hasMoreData());
    }

    @Test
    public void moveRefusesTheFolderTheRecordsAreIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CloudFileCache.Entity folders = new CloudFileCache.Entity();
        folders.setFolderList(Arrays.asList(folder("F1", "项目"), folder("F2", "客户")));
        // The cache now holds F1 项目 and F2 客户; the popup shows each with a count, here (0).
        new CloudFileCache().update(folders);
        List<String> chosen = new ArrayList<>();

        // all in F1: F1 is preselected and confirm refused; another folder is accepted
        MoveFolderPopup popup = move(activity, chosen, record("F1"), record("F1"));
        View confirm = popup.getContentView().findViewById(R.id.tv_confirm);
        assertFalse(confirm.isEnabled());
        AppRun.click(popup.getContentView(), "客户(0)");
        assertTrue(confirm.isEnabled());
        AppRun.click(popup.getContentView(), "项目(0)");
        assertFalse(confirm.isEnabled());

        // in no folder: uncategorised is theirs and refused
        popup = move(activity, chosen, record(null), record(""));
        confirm = popup.getContentView().findViewById(R.id.tv_confirm);
        assertFalse(confirm.isEnabled());
        AppRun.click(popup.getContentView(), "客户(0)");
        confirm.performClick();
        // Confirm hands the chosen folder number to the listener, so chosen gets F2.
        assertEquals(Arrays.asList("F2"), chosen);

        // from two folders: nothing preselected, confirm asks for a choice
        popup = move(activity, chosen, record("F1"), record(null));
        popup.getContentView().findViewById(R.id.tv_confirm).performClick();
        AppRun.idle(50);
        assertEquals("请先选择文件夹或分类", ShadowToast.getTextOfLatestToast());
        // chosen still holds only the earlier F2: the refused confirm added nothing.
        assertEquals(1, chosen.size());
    }

    @Test
    public void summaryNeedsARecordInState2Or6Or99() {
        RecordRun user = RecordRun.signUp();
        Map<Integer, String> titles = new HashMap<>();
        for (int state : new int[]{0, 92, 2, 6, 99}) {
            titles.put(state, "状态" + state);
            AppRun.backend().setState(user.record("状态" + state, "2025-10-01 09:00:00", "会议"), state, null);
        }
        user.logIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MeetingSelectPopup popup = new MeetingSelectPopup(activity);
        popup.showForAlpha();
        View summary = popup.getContentView().findViewById(R.id.rl_generate_summary);
        RecyclerView rows = popup.getContentView().findViewById(R.id.rv_list);
        // The popup lists 6 adapter items once the 5 records have loaded.
        assertTrue(AppRun.await(() -> rows.getAdapter().getItemCount() == 6, 15000));
        assertFalse(summary.isEnabled());

        RecordRun.clickRow(rows, titles.get(0));
        RecordRun.clickRow(rows, titles.get(92));
        assertFalse("states 0 and 92 cannot be summarised", summary.isEnabled());
        // With 0 and 92 still selected, each of 2, 6 and 99 enables summary when added and
        // disables it when clicked again.
        for (int state : new int[]{2, 6, 99}) {
            RecordRun.clickRow(rows, titles.get(state));
            assertTrue("state " + state, summary.isEnabled());
            RecordRun.clickRow(rows, titles.get(state));
            assertFalse(summary.isEnabled());
        }
    }

    private static void expectQuery(String query) {
        // A one-element array lets the lambda keep the last query it saw for the failure message.
        Map<String, String>[] last = new Map[1];
        boolean matched = AppRun.await(() -> {
            last[0] = AppRun.backend().lastQuery(LIST);
            if (last[0] == null) {
                return false;
            }
            // Key "1" is dropped, then a TreeMap sorts the keys so the text, braces removed, reads
            // like current=1, size=30, sortBy=..., sortOrder=....
            last[0].remove("1");
            return query.equals(new java.util.TreeMap<>(last[0]).toString().replaceAll("[{}]", ""));
        }, 15000);
        assertTrue("expected " + query + ", last " + last[0], matched);
    }

    /**
     * rows is how many empty records this page carries; size is set to 30 in every page.
     */
    private static MeetingHttp.MeetingData page(int current, int rows, int total) {
        MeetingHttp.MeetingData data = new MeetingHttp.MeetingData();
        List<MeetingHttp.Record> records = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            records.add(new MeetingHttp.Record());
        }
        data.setRecords(records);
        data.setCurrent(current);
        data.setSize(30);
        data.setTotal(total);
        return data;
    }

    private static MoveFolderPopup move(Activity activity, List<String> chosen, MeetingHttp.Record... records) {
        MoveFolderPopup popup = new MoveFolderPopup(activity);
        popup.setSelectedRecords(Arrays.asList(records));
        popup.setOnFolderSelectedListener(chosen::add);
        popup.showForAlpha();
        AppRun.idle(100);
        return popup;
    }

    private static CloudFileCache.Folder folder(String no, String name) {
        CloudFileCache.Folder folder = new CloudFileCache.Folder();
        folder.setFolderNo(no);
        folder.setName(name);
        folder.setColor("#0076FF");
        return folder;
    }

    private static MeetingHttp.Record record(String folderNo) {
        MeetingHttp.Record record = new MeetingHttp.Record();
        // conNo is CON plus the folder number, e.g. CONF1, and CONnull for a null folder.
        record.setConNo("CON" + folderNo);
        record.setFolderNo(folderNo);
        return record;
    }
}
