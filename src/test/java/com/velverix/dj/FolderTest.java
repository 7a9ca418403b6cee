package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.velverix.dj.module.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Folders from the drawer, from the app's start: add one with a name and colour, rename and
 * delete one through its menu, its records going to the recycle bin; the drawer's counts and
 * the list follow.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    @Before
    public void clean() {
        AppRun.clean();
    }

    @Test
    public void addRenameAndDeleteFolders() {
        RecordRun user = RecordRun.signUp();
        String jia = user.record("甲", "2025-06-01 09:00:00", "会议");
        user.record("乙", "2025-06-02 09:00:00", "会议");
        user.move(user.folder("项目", "#0076FF"), jia);
        HomeActivity home = user.start();
        View root = home.getWindow().getDecorView();
        RecyclerView list = home.findViewById(R.id.rv_list);
        TextView title = home.findViewById(R.id.tv_file_title);

        // add: name and colour in AddFolderPopup
        openDrawer(home);
        home.findViewById(R.id.tv_folder_add).performClick();
        ((EditText) RecordRun.inPopup(R.id.et_input)).setText("客户");
        RecordRun.inPopup(R.id.rly_color_3).performClick();
        RecordRun.inPopup(R.id.tv_submit).performClick();
        AppRun.awaitText(home, "客户(0)", 15000);
        JsonObject added = user.get("folder/category", "").getAsJsonObject().getAsJsonArray("folderList")
                .get(1).getAsJsonObject();
        assertEquals("客户", added.get("name").getAsString());
        assertEquals("#20B442", added.get("color").getAsString());

        // show the folder, then rename it through its menu: the title and the row's tag follow
        AppRun.click(root, "项目(1)");
        AppRun.idle(700);
        assertTrue(AppRun.await(() -> "项目(1)".contentEquals(title.getText()), 15000));
        openDrawer(home);
        folderMenu(root, "项目(1)");
        AppRun.click(AppRun.popup().getContentView(), "重命名文件夹");
        EditText name = (EditText) RecordRun.inPopup(R.id.et_input);
        assertEquals("项目", name.getText().toString());
        name.setText("重点项目");
        RecordRun.inPopup(R.id.tv_submit).performClick();
        assertTrue(AppRun.await(() -> "重点项目(1)".contentEquals(title.getText()), 15000));
        closeDrawer(home);
        assertTrue(AppRun.await(() -> RecordRun.titles(list).equals(Arrays.asList("甲")), 15000));
        AppRun.awaitText(home, "重点项目\n", 15000);

        // delete it through its menu: the list falls back to all files, its record in the recycle bin
        openDrawer(home);
        folderMenu(root, "重点项目(1)");
        AppRun.click(AppRun.popup().getContentView(), "删除文件夹");
        RecordRun.inPopup(R.id.tv_right).performClick();
        AppRun.awaitText(home, "回收站(1)", 15000);
        assertNull(AppRun.find(root, "重点项目(1)"));
        closeDrawer(home);
        assertTrue(AppRun.await(() -> "全部文件(1)".contentEquals(title.getText())
                && RecordRun.titles(list).equals(Arrays.asList("乙")), 15000));
        assertFalse(AppRun.screen(home).contains("重点项目"));
        openDrawer(home);
        AppRun.click(root, "回收站(1)");
        assertTrue(AppRun.await(() -> "回收站(1)".contentEquals(title.getText())
                && RecordRun.titles(list).equals(Arrays.asList("甲")), 15000));
    }

    private static void openDrawer(HomeActivity home) {
        home.findViewById(R.id.lly_open_page).performClick();
        AppRun.idle(300);
    }

    private static void closeDrawer(HomeActivity home) {
        home.findViewById(R.id.tv_close_view_0).performClick();
        AppRun.idle(300);
    }

    /** Opens the menu of the drawer's folder row that shows the text. */
    private static void folderMenu(View root, String text) {
        View row = AppRun.find(root, text);
        while (row.findViewById(R.id.rv_more) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.rv_more).performClick();
        AppRun.idle(50);
    }
}
