package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvivel.common.utils.DateUtil;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.record.DeviceRecordActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Recording on the recorder from the phone, from the app's start against the recorder stand-in
 * and the backend replacement: started from the home menu, paused, resumed, a photo, saved with
 * a name; stopped on the device itself; a recording in progress on the home page, its page
 * opened again after a pause and as the recording ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceRecordTest {

    private RecorderRun run;

    @After
    public void end() {
        System.clearProperty("cos.delay.ms");
        if (run != null) {
            run.close();
        }
    }

    @Test
    public void recordFromTheMenuPausePhotoAndSave() throws Exception {
        run = RecorderRun.bound("13900000801", "AA:BB:CC:00:08:01", "SN0801", "会议室录音笔");
        HomeActivity home = run.home();

        // The home menu's row of the connected recorder starts a recording (0x06).
        home.findViewById(R.id.iv_add).performClick();
        AppRun.idle(500);
        AppRun.click(AppRun.popup().getContentView(), "开始录音");
        DeviceRecordActivity page = run.awaitStarted(DeviceRecordActivity.class, 10000);
        assertTrue(run.la51.isRecording());
        TextView time = page.findViewById(R.id.tv_time);
        AppRun.idle(1500);
        String running = time.getText().toString();
        assertTrue(running, running.matches("00:0\\d:\\d\\d\\.\\d") && !running.equals("00:00:00.0"));
        assertTrue(AppRun.screen(page).contains("会议室录音笔"));

        // Pause (0x08): the device pauses and the time stands; resume (0x09) runs it on.
        page.findViewById(R.id.iv_pause).performClick();
        assertTrue(AppRun.await(() -> run.la51.isPaused(), 10000));
        AppRun.idle(300);
        String paused = time.getText().toString();
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_start).getVisibility());
        AppRun.idle(1200);
        assertEquals(paused, time.getText().toString());
        page.findViewById(R.id.iv_start).performClick();
        assertTrue(AppRun.await(() -> run.la51.isRecording() && !run.la51.isPaused(), 10000));
        assertTrue(AppRun.await(() -> !paused.equals(time.getText().toString()), 5000));

        // A photo: the camera app answers with an image written to the page's file.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(AppRun.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        page.findViewById(R.id.iv_photo).performClick();
        Intent capture = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 120, 220));
        try (OutputStream out = new FileOutputStream(new File(page.getExternalFilesDir(null), output.getLastPathSegment()))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(page).receiveResult(capture, Activity.RESULT_OK, null);
        RecyclerView photos = page.findViewById(R.id.rv_img);
        assertTrue("photo row", AppRun.await(() -> photos.getChildCount() == 1
                && ((ImageView) photos.getChildAt(0).findViewById(R.id.iv_img)).getDrawable() != null, 10000));
        AppRun.screenshot(page, "record-running");

        // Save with a name: the device stops (0x07) and the page closes; the recording is moved
        // to the cloud under that name, with its photo.
        String name = run.la51.getRecordingName();
        run.playsFor(name, 6000);
        page.findViewById(R.id.iv_save).performClick();
        AppRun.idle(300);
        PopupWindow save = AppRun.popup();
        assertNotNull("save popup", save);
        assertEquals(View.VISIBLE, save.getContentView().findViewById(R.id.tv_left).getVisibility());
        ((EditText) save.getContentView().findViewById(R.id.et_title)).setText("周会纪要");
        save.getContentView().findViewById(R.id.tv_right).performClick();
        assertTrue(page.isFinishing());
        run.destroyFinished();
        assertTrue("device stopped", AppRun.await(() -> !run.la51.isRecording(), 10000));
        AppRun.awaitText(home, "周会纪要", 30000);
        AppRun.screenshot(home, "record-saved-home");
        JsonObject record = run.record("周会纪要");
        assertEquals(DateUtil.getFormatTime(name, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"), record.get("conDate").getAsString());
        assertEquals("6", record.get("conDuration").getAsString());
        JsonArray photoList = JsonParser.parseString(AppRun.backend().photoList(record.get("conNo").getAsString())).getAsJsonArray();
        assertEquals(1, photoList.size());
        assertTrue(photoList.get(0).getAsJsonObject().get("src").getAsString().endsWith(".jpg"));
    }

    @Test
    public void recordingStoppedOnTheDeviceAsksForAName() {
        run = RecorderRun.bound("13900000802", "AA:BB:CC:00:08:02", "SN0802", "前台录音笔");
        HomeActivity home = run.home();
        run.la51.startRecordingOnDevice();
        AppRun.idle(300);

        // The home menu's row shows the recording and opens its page.
        home.findViewById(R.id.iv_add).performClick();
        AppRun.idle(500);
        AppRun.click(AppRun.popup().getContentView(), "正在录音...");
        DeviceRecordActivity page = run.awaitStarted(DeviceRecordActivity.class, 10000);
        String name = run.la51.getRecordingName();
        run.playsFor(name, 4000);
        AppRun.idle(1200);

        // Stopped on the device: the page asks for a name, with the save button only (AUTO).
        run.la51.stopRecordingOnDevice();
        assertTrue("save popup", AppRun.await(() -> AppRun.popup() != null, 10000));
        PopupWindow save = AppRun.popup();
        assertEquals(View.GONE, save.getContentView().findViewById(R.id.tv_left).getVisibility());
        AppRun.idle(300);
        AppRun.screenshot(page, "record-device-stop");
        ((EditText) save.getContentView().findViewById(R.id.et_title)).setText("客户回访");
        // The upload takes a while, as over a network: the page is gone before it ends.
        System.setProperty("cos.delay.ms", "500");
        save.getContentView().findViewById(R.id.tv_right).performClick();
        run.destroyFinished();
        AppRun.awaitText(home, "客户回访", 30000);
        assertEquals(DateUtil.getFormatTime(name, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"),
                run.record("客户回访").get("conDate").getAsString());
    }

    @Test
    public void recordingInProgressShowsOnHomeAndOpensItsPage() {
        run = RecorderRun.bound("13900000804", "AA:BB:CC:00:08:04", "SN0804", "会议室录音笔");
        HomeActivity home = run.home();
        run.la51.startRecordingOnDevice();
        AppRun.awaitText(home, "正在录音", 10000);
        AppRun.click(home.findViewById(R.id.lly_recording), "正在录音");
        DeviceRecordActivity page = run.awaitStarted(DeviceRecordActivity.class, 10000);
        AppRun.idle(1200);
        assertEquals(run.la51.getRecordingName(), run.connected().getRecord().getFileName());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_pause).getVisibility());
        String time = ((TextView) page.findViewById(R.id.tv_time)).getText().toString();
        assertTrue(time, time.matches("00:0\\d:\\d\\d\\.\\d") && !time.equals("00:00:00.0"));
        AppRun.screenshot(page, "record-from-home");

        // Paused for four seconds and resumed, left and opened again: the time leaves the pause out.
        page.findViewById(R.id.iv_pause).performClick();
        assertTrue(AppRun.await(() -> run.la51.isPaused(), 10000));
        AppRun.idle(4000);
        page.findViewById(R.id.iv_start).performClick();
        assertTrue(AppRun.await(() -> !run.la51.isPaused(), 10000));
        AppRun.idle(500);
        page.onBackPressed();
        long left = millis(page);
        run.destroyFinished();
        AppRun.click(home.findViewById(R.id.lly_recording), "正在录音");
        page = run.awaitStarted(DeviceRecordActivity.class, 10000);
        long shown = millis(page);
        assertTrue(left + " then " + shown, shown >= left && shown < left + 2000);
        page.onBackPressed();
        run.destroyFinished();

        // Stopped on the device while its page opens: the page closes with a message.
        AppRun.click(home.findViewById(R.id.lly_recording), "正在录音");
        run.la51.stopRecordingOnDevice();
        assertTrue(AppRun.await(() -> run.connected().getRecord() == null, 10000));
        page = run.awaitStarted(DeviceRecordActivity.class, 10000);
        assertTrue(page.isFinishing());
        assertEquals("录音不存在", ShadowToast.getTextOfLatestToast());
    }

    /** The page's time, HH:mm:ss.t, in milliseconds. */
    private static long millis(Activity page) {
        String[] t = ((TextView) page.findViewById(R.id.tv_time)).getText().toString().split("[:.]");
        return ((Long.parseLong(t[0]) * 60 + Long.parseLong(t[1])) * 60 + Long.parseLong(t[2])) * 1000 + Long.parseLong(t[3]) * 100;
    }
}
