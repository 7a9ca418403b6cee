/*
 * Drives a media import end to end. The test logs in through WebLogin, opens the home "+" menu and
 * picks a file in SelectAlbumActivity or SelectFileActivity. It then reaches the H5 detail page,
 * submits that page's form through AppRun.fromWeb, and follows the upload popup until the record
 * shows in the home list. The static login field ties the tests to their helpers: loginToHome sets
 * it, and stored and records use it to find files under the cos.dir directory and records through
 * the user's API. The cos.delay.ms property is set before uploads that are watched midway and
 * cleared after each test.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velverix.dj.module.file.SelectAlbumActivity;
import com.velverix.dj.module.file.SelectFileActivity;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.home.HomeActivity;
import com.syvivel.common.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Importing audio and video from the home "+" menu: the picker's file goes through the H5 detail
 * page to UploadMediaPopup, the COS stand-in and the backend replacement, and ends in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** The user loginToHome logged in last. */
    static WebLogin login;

    /**
     * Each test calls AppRun.clean first and then logs in with its own phone number.
     */
    @Before
    public void freshStart() {
        AppRun.clean();
    }

    @After
    public void resetDelay() {
        System.clearProperty("cos.delay.ms");
    }

    @Test
    public void albumVideoBecomesRecordInList() throws Exception {
        HomeActivity home = loginToHome("13900000601");
        // Writes 320 KB of zeros after the header. MediaPlayer is made to report 95 s, which
        // becomes the page's date value and later the record's conDuration.
        File video = mediaFile("meeting clip.mp4", 320 * 1024);
        openMediaMenu(home).findViewById(R.id.tv_album).performClick();
        AppRun.idle(300);
        // No media permission yet: the app asks, the user grants
        AppRun.popup().getContentView().findViewById(R.id.tv_right).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // 0 is PackageManager.PERMISSION_GRANTED. Granting in the shadow application first makes
        // later permission checks agree with the result delivered here.
        assertTrue(String.join(",", asked.requestedPermissions).contains(Manifest.permission.READ_MEDIA_VIDEO));
        shadowOf(AppRun.app()).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        // AppRun.next() is the picker the menu opened, and pick returns the H5Activity opened once
        // it has the result.
        H5Activity detail = pick(AppRun.next(), video);
        String route = detail.getIntent().getStringExtra(H5Activity.DATA_URL);
        assertTrue(route, route.contains("#subpages/index/detail?"));
        // title is the file name, conLabel is the album source label, and date is the 95 000 ms
        // duration given in seconds.
        assertEquals(List.of("meeting clip.mp4", "手机相册上传", "95"),
                List.of(query(route, "title"), query(route, "conLabel"), query(route, "date")));

        // Set before submit so the upload popup and its progress can be watched while the upload
        // runs.
        System.setProperty("cos.delay.ms", "200");
        // The path is read back out of the route, so the submit uses exactly what the page
        // received. The given title replaces the file name.
        submit(query(route, "path"), "季度会议", "手机相册上传");
        assertTrue(AppRun.await(() -> AppRun.popup() != null, 5_000));
        // Submitting finishes the detail page, while the upload popup shows over home.
        assertTrue(detail.isFinishing());
        SeekBar bar = AppRun.popup().getContentView().findViewById(R.id.sb_upload);
        assertTrue(AppRun.await(() -> bar.getProgress() > 0, 10_000));
        assertTrue(AppRun.screen(home).contains("正在上传\nmeeting clip.mp4"));
        // Success means, within 20 s, the popup has gone, the count reads 1 and the list shows the
        // chosen title instead of the file name.
        assertTrue(AppRun.await(() -> AppRun.popup() == null && AppRun.screen(home).contains("全部文件(1)")
                && AppRun.screen(home).contains("季度会议"), 20_000));
        assertEquals("任务提交成功", ShadowToast.getTextOfLatestToast());
        JsonObject record = records().get(0).getAsJsonObject();
        assertEquals("季度会议", record.get("title").getAsString());
        assertEquals("95", record.get("conDuration").getAsString());
        assertEquals(2, record.get("state").getAsInt());
        // Exactly one copy is stored under app_video for today, and its length equals that of the
        // source file, header included.
        File[] stored = stored("app_video", "meeting clip.mp4");
        assertEquals(1, stored.length);
        assertEquals(video.length(), stored[0].length());
    }

    @Test
    public void fileAudioBecomesRecordAndOtherKindIsRefused() throws Exception {
        HomeActivity home = loginToHome("13900000602");
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        openMediaMenu(home).findViewById(R.id.tv_file).performClick();
        // A .flac file is refused: pick returns null because no page opens. The refusal appears as
        // a popup on home, which is dismissed before trying again.
        assertNull(pick(AppRun.next(), mediaFile("talk.flac", 1024)));
        assertTrue(AppRun.screen(home).contains("不支持的文件格式，请选择正确的音视频文件"));
        AppRun.popup().dismiss();

        openMediaMenu(home).findViewById(R.id.tv_file).performClick();
        String route = pick(AppRun.next(), mediaFile("weekly talk.wav", 64 * 1024))
                .getIntent().getStringExtra(H5Activity.DATA_URL);
        assertEquals("手机文件上传", query(route, "conLabel"));
        // An empty title is submitted. The list is then checked only for the file name's stem,
        // which matches whether or not the extension is shown.
        submit(query(route, "path"), "", "手机文件上传");
        assertTrue(AppRun.await(() -> AppRun.popup() == null && AppRun.screen(home).contains("全部文件(1)")
                && AppRun.screen(home).contains("weekly talk"), 20_000));
        assertEquals("手机文件上传", records().get(0).getAsJsonObject().get("conLabel").getAsString());
    }

    @Test
    public void cancelDuringUploadCreatesNoRecord() throws Exception {
        HomeActivity home = loginToHome("13900000603");
        File video = mediaFile("long clip.mp4", 640 * 1024);
        System.setProperty("cos.delay.ms", "300");
        // No picker is involved: submit sends the made file's own path directly, without the
        // detail page.
        submit(video.getPath(), "不要的录音", "手机相册上传");
        assertTrue(AppRun.await(() -> AppRun.popup() != null, 5_000));
        SeekBar bar = AppRun.popup().getContentView().findViewById(R.id.sb_upload);
        assertTrue(AppRun.await(() -> bar.getProgress() > 0, 10_000));
        // Cancel is pressed only after progress shows, so it lands while the upload is midway.
        AppRun.popup().getContentView().findViewById(R.id.tv_cancel).performClick();
        // Four seconds of idling let the cancel finish before the checks.
        AppRun.idle(4000);
        assertEquals("已取消上传", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.popup());
        // After cancelling there is no record, no stored file and a count of 0.
        assertEquals(0, records().size());
        assertEquals(0, stored("app_video", "long clip.mp4").length);
        assertTrue(AppRun.screen(home).contains("全部文件(0)"));
    }

    /** A value of the page's query, decoded as the page reads it. */
    private static String query(String route, String key) {
        // The regex needs the value to be followed by '&', which every query built here has. The
        // greedy prefix picks the last occurrence of the key. If the key is missing, replaceAll
        // returns the whole route unchanged, so the comparison fails instead of yielding null.
        return Uri.decode(route.replaceAll(".*[?&]" + key + "=([^&]*)&.*", "$1"));
    }

    /** Taps "+" then "import audio" and returns the content of SelectMediaPopup. */
    private static android.view.View openMediaMenu(HomeActivity home) {
        home.findViewById(R.id.iv_add).performClick();
        // The idles give each popup time to show before AppRun.popup() reads it.
        AppRun.idle(500);
        AppRun.popup().getContentView().findViewById(R.id.tv_import_audio).performClick();
        AppRun.idle(800);
        return AppRun.popup().getContentView();
    }

    /** Answers the picker the activity opened with the file; returns the page opened then, if any. */
    private static H5Activity pick(Activity picker, File file) {
        assertTrue(picker instanceof SelectAlbumActivity || picker instanceof SelectFileActivity);
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        // Drains the started intents so that AppRun.next() after the result sees only what the
        // result opened. The loop needs no body.
        while (shadowOf(AppRun.app()).getNextStartedActivity() != null) {
            // the picker's own intent is no activity of the app
        }
        shadowOf(picker).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The picker finishes once it has handled the result. The test waits up to 10 s for this.
        assertTrue(AppRun.await(picker::isFinishing, 10_000));
        return AppRun.next();
    }

    /** What the H5 detail page sends when its form is submitted (the path comes from its route). */
    private static void submit(String path, String title, String label) {
        AppRun.fromWeb("{\"Event\":\"unimp-event-webviewSubmit-service\",\"data\":{\"filePath\":\"" + path
                + "\",\"title\":\"" + title + "\",\"fileConLabel\":\"" + label
                + "\",\"promptNo\":\"P1\",\"asrLanguageCode\":\"zh\"}}");
    }

    /**
     * A media file the run makes (an MP4 or WAV header, then silence); MediaPlayer reports 95 s
     * for every file.
     */
    static File mediaFile(String name, int bytes) throws Exception {
        // Every data source reports a 95 000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95_000, 0));
        File file = new File(AppRun.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The header is chosen by extension: the MP4 bytes for ".mp4" and the WAV bytes for
            // anything else, so a ".flac" file also gets the WAV header.
            out.write(name.endsWith(".mp4")
                    ? new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p', 0, 0, 0, 8, 'm', 'd', 'a', 't'}
                    : new byte[]{'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E'});
            out.write(new byte[bytes]);
        }
        return file;
    }

    /** The files the COS stand-in holds for the logged-in user under that name today. */
    private static File[] stored(String kind, String name) {
        // The folder for today's date under cos.dir, reached through the fixed first path segment
        // as given.
        File dir = new File(System.getProperty("cos.dir"), "app-example-0000000000/" + kind + "/"
                + DateUtil.long2String(DateUtil.getTimeForLong(), "yyyy-MM-dd"));
        // Keeps only names that start with the user's staffCode and '_', end with "_1_" and the
        // file name, and were changed within the last minute, so older files do not count.
        File[] files = dir.listFiles((d, n) -> n.startsWith(login.staffCode + "_") && n.endsWith("_1_" + name)
                && new File(d, n).lastModified() > System.currentTimeMillis() - 60_000);
        // listFiles returns null when the folder does not exist, so an upload that never happened
        // gives an empty array.
        return files == null ? new File[0] : files;
    }

    /** The logged-in user's records on the backend replacement. */
    private static JsonArray records() {
        // Returns data.records from the allList response for the user who logged in last.
        return login.api("GET", "api/v1/pressConference/allList", null).getAsJsonObject("data")
                .getAsJsonArray("records");
    }

    /** Logs in from the app's start as a returning user and returns the home screen. */
    static HomeActivity loginToHome(String phone) {
        login = WebLogin.of(phone);
        // Marking the user as returning before the start is what leads the login straight to
        // HomeActivity. LoginTest's new user, without this call, gets onboarding instead.
        login.api("PUT", "user/isold/update", null);
        login.fromStart();
        // peekNextStartedActivity leaves the intent in place for AppRun.next() to take.
        assertTrue(AppRun.await(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null, 10_000));
        HomeActivity home = AppRun.next();
        // Waits until the list header has rendered, so callers start from a loaded home screen.
        assertTrue(AppRun.await(() -> AppRun.screen(home).contains("全部文件("), 10_000));
        return home;
    }

}
