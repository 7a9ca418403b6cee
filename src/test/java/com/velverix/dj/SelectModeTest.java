/*
 * Drives select mode from the app's start against the backend replacement, seeding each user's
 * records and folders over HTTP before start() so the first home load already shows them. The
 * tests act through the select popup and then check two things: the toast and visible rows on the
 * phone, and the records' fields on the server. The select, awaitToast and folderOf helpers below
 * are shared by all three tests. select resets the toast shadow each time, so awaitToast only sees
 * toasts raised after that selection.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Select mode (MeetingSelectPopup) from the app's start: move the chosen records to a folder and
 * out of all folders, delete them; in the recycle bin restore, destroy, clear; generate a summary.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectModeTest {

    @Before
    public void clean() {
        // Runs AppRun.clean before each test, so each test's sign-up and start begin from AppRun's
        // reset state.
        AppRun.clean();
    }

    @Test
    public void moveToFolderOutOfFoldersAndDelete() {
        // The first record's conNo is kept because folderOf looks records up by conNo, not by
        // title.
        RecordRun user = RecordRun.signUp();
        String jia = user.record("甲", "2025-07-01 09:00:00", "会议");
        user.record("乙", "2025-07-02 09:00:00", "会议");
        user.record("丙", "2025-07-03 09:00:00", "会议");
        String project = user.folder("项目", "#FF9000");
        HomeActivity home = user.start();
        RecyclerView list = home.findViewById(R.id.rv_list);
        // The count in the heading is the three seeded records, so the list has finished its first
        // load.
        AppRun.awaitText(home, "全部文件(3)", 15000);

        select(home, "甲", "乙");
        RecordRun.inPopup(R.id.rl_move).performClick();
        AppRun.idle(100);
        // The folder's entry shows its record count, 0 here because nothing has been moved into it
        // yet.
        AppRun.click(AppRun.popup().getContentView(), "项目(0)");
        RecordRun.inPopup(R.id.tv_confirm).performClick();
        awaitToast("移动成功");
        // The server is read directly, so this checks the move request and not just the screen.
        assertEquals(project, folderOf(user, jia));
        // After the move the folder's name, followed by a line break, appears in the home screen's
        // text.
        AppRun.awaitText(home, "项目\n", 15000);

        select(home, "甲");
        RecordRun.inPopup(R.id.rl_move).performClick();
        AppRun.idle(100);
        // Of the three records, two now sit in the folder, which leaves 1 uncategorised and gives
        // the entry's label. Choosing it takes the record out of all folders.
        AppRun.click(AppRun.popup().getContentView(), "未分类(1)");
        RecordRun.inPopup(R.id.tv_confirm).performClick();
        awaitToast("移动成功");
        // folderOf returns an empty string when the server's row has no folderNo field.
        assertTrue(folderOf(user, jia).isEmpty());

        select(home, "丙");
        RecordRun.inPopup(R.id.rl_delete).performClick();
        RecordRun.inPopup(R.id.tv_right).performClick();
        awaitToast("删除成功");
        // The two left are ordered 乙 (conDate 07-02) above 甲 (07-01), as the list sorts them.
        assertTrue(AppRun.await(() -> RecordRun.titles(list).equals(Arrays.asList("乙", "甲")), 15000));
        AppRun.awaitText(home, "全部文件(2)", 15000);
    }

    @Test
    public void recycleBinRestoresDestroysAndClears() {
        RecordRun user = RecordRun.signUp();
        // All four records are deleted before the app starts, so the home list has no live records
        // and the recycle bin holds 4.
        user.delete(user.record("一", "2025-08-01 09:00:00", "会议"), user.record("二", "2025-08-02 09:00:00", "会议"),
                user.record("三", "2025-08-03 09:00:00", "会议"), user.record("四", "2025-08-04 09:00:00", "会议"));
        HomeActivity home = user.start();
        RecyclerView list = home.findViewById(R.id.rv_list);
        TextView title = home.findViewById(R.id.tv_file_title);
        // Opens the panel of folder entries; the recycle bin entry is then clicked by its label,
        // which carries the count 4.
        home.findViewById(R.id.lly_open_page).performClick();
        AppRun.idle(300);
        AppRun.click(home.getWindow().getDecorView(), "回收站(4)");
        AppRun.idle(700);
        assertTrue(AppRun.await(() -> RecordRun.titles(list).size() == 4, 15000));

        select(home, "一");
        // Move is hidden in the recycle bin's select popup, while restore, destroy and clear are
        // offered.
        assertEquals(View.GONE, RecordRun.inPopup(R.id.rl_move).getVisibility());
        RecordRun.inPopup(R.id.rl_restore).performClick();
        awaitToast("恢复成功");
        // Restoring 一 drops the bin count from 4 to 3 and leaves the rest newest first.
        assertTrue(AppRun.await(() -> "回收站(3)".contentEquals(title.getText())
                && RecordRun.titles(list).equals(Arrays.asList("四", "三", "二")), 15000));

        select(home, "二");
        RecordRun.inPopup(R.id.rl_permanent_delete).performClick();
        RecordRun.inPopup(R.id.tv_right).performClick();
        awaitToast("彻底删除成功");
        assertTrue(AppRun.await(() -> RecordRun.titles(list).equals(Arrays.asList("四", "三")), 15000));

        // Clears the whole bin, with no selection, after the popup's confirm.
        home.findViewById(R.id.iv_hs).performClick();
        RecordRun.inPopup(R.id.tv_right).performClick();
        awaitToast("清空成功");
        AppRun.awaitText(home, "空空如也", 15000);
        assertTrue(AppRun.await(() -> "回收站(0)".contentEquals(title.getText()), 15000));
        JsonObject counts = user.get("folder/category", "").getAsJsonObject();
        // Only the restored 一 is left alive, so the total is 1 and the bin is empty.
        assertEquals(1, counts.get("totalNum").getAsInt());
        assertEquals(0, counts.get("recycleNum").getAsInt());
    }

    @Test
    public void generateSummaryPostsTheChosenRecords() {
        RecordRun user = RecordRun.signUp();
        String done = user.record("已转写", "2025-09-01 09:00:00", "会议");
        // Gives this record state 2 in the backend replacement. The second record keeps its
        // initial state, and only the first is expected in the post.
        AppRun.backend().setState(done, 2, null);
        String fresh = user.record("待录制的", "2025-09-02 09:00:00", "会议");
        HomeActivity home = user.start();
        AppRun.awaitText(home, "全部文件(2)", 15000);

        select(home, "已转写", "待录制的");
        RecordRun.inPopup(R.id.rl_generate_summary).performClick();
        H5Activity page = AppRun.next();
        // The summary page opens as an H5Activity on the file_operations route.
        assertTrue(page.getIntent().getStringExtra(H5Activity.DATA_URL).endsWith("#subpages/index/file_operations"));
        String post = page.getIntent().getStringExtra(H5Activity.DATA_POST);
        // The post body names records by conNo. Both were selected, but only the one with state 2
        // is in it.
        assertTrue(post, post.contains(done) && !post.contains(fresh));
        // The WebView really loaded that route, beyond the intent naming it.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.wv_direction)).getLastLoadedUrl()
                .contains("#subpages/index/file_operations"));
    }

    /** Opens select mode and taps the rows with the titles. */
    private static void select(HomeActivity home, String... titles) {
        // Clears earlier toasts so awaitToast cannot match a toast left from a previous step.
        ShadowToast.reset();
        home.findViewById(R.id.iv_select).performClick();
        View popup = AppRun.popup().getContentView();
        RecyclerView rows = popup.findViewById(R.id.rv_list);
        // Waits for the popup's list to fill before rows are searched by title.
        assertTrue(AppRun.await(() -> rows.getAdapter().getItemCount() > 1, 15000));
        for (String title : titles) {
            RecordRun.clickRow(rows, title);
        }
        // The popup title counts the selected rows, so a tap that missed or toggled twice fails
        // here.
        assertEquals("已选择(" + titles.length + ")", ((TextView) popup.findViewById(R.id.tv_title)).getText().toString());
    }

    private static void awaitToast(String text) {
        // Polls the latest toast text; on a timeout the message shows the last toast seen.
        assertTrue("toast " + text + ", last " + ShadowToast.getTextOfLatestToast(),
                AppRun.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000));
    }

    private static String folderOf(RecordRun user, String conNo) {
        // Reads the records from the server with size=100 in the query, then finds the one row
        // with this conNo.
        JsonArray rows = user.get("api/v1/pressConference/allList", "&size=100").getAsJsonObject()
                .getAsJsonArray("records");
        for (JsonElement row : rows) {
            JsonObject record = row.getAsJsonObject();
            if (record.get("conNo").getAsString().equals(conNo)) {
                // A record outside all folders has no folderNo field and yields an empty string.
                return record.has("folderNo") ? record.get("folderNo").getAsString() : "";
            }
        }
        // Fails when the record is missing, which differs from the empty-string case.
        throw new AssertionError("no " + conNo);
    }
}
