/*
 * Runs three app routines inside Robolectric and checks their output. The upload test caches a
 * user and runs UploadMediaPopup. It then scans the folder named by the cos.dir property for the
 * stored object. The media test calls SelectMediaPopup's private updateMedia by reflection, then
 * reads the outcome from the screen or from the next started activity. Both media tests need
 * ShadowMediaPlayer durations registered before the popup measures a file.
 */
package com.velverix.dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.popup.SelectMediaPopup;
import com.velverix.dj.module.popup.UploadMediaPopup;
import com.velverix.dj.module.voiceprint.VoiceprintRecordUtils;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.xyhttp.core.XyHttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The rules the imports and the voiceprint rest on: the COS key UploadMediaPopup builds, the WAV
 * header VoiceprintRecordUtils writes, and SelectMediaPopup's check of kind and length.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    @Test
    public void uploadKeyIsKindFolderDateStaffAndShortName() throws Exception {
        AppRun.backend();
        XyHttpUtils.init(AppRun.app());
        // A staff code made from the clock differs on each run, so find can match only the object
        // this run uploads.
        String staff = "R" + System.currentTimeMillis();
        UserCache.UserEntity user = new UserCache.UserEntity();
        user.setStaff(staff);
        new UserCache().update(user);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String day = DateUtil.long2String(DateUtil.getTimeForLong(), "yyyy-MM-dd");

        // The base name is cut to its first 15 characters, "weekly meeting " with its trailing
        // space, and the extension is kept. "clip" stays whole, and the extension picks app_audio
        // or app_video.
        assertEquals("app_audio/" + day + "/" + staff + "_#####_1_weekly meeting .wav",
                uploadKey(activity, "weekly meeting of the team.wav", staff));
        assertEquals("app_video/" + day + "/" + staff + "_#####_1_clip.mp4", uploadKey(activity, "clip.mp4", staff));
    }

    @Test
    public void pcmToWavWritesHeaderForDataLength() throws Exception {
        File dir = Files.createTempDirectory("wav").toFile();
        byte[] pcm = new byte[32_000 + 6];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 13);
        }
        File in = new File(dir, "v.pcm");
        Files.write(in.toPath(), pcm);
        File out = new File(dir, "v.wav");
        new VoiceprintRecordUtils().convertPcm2Wav(in.getPath(), out.getPath(), 16000, 1, 16);

        byte[] wav = Files.readAllBytes(out.toPath());
        assertEquals(pcm.length + 44, wav.length);
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 32,006 + 44 - 8 = 32,042.
        assertEquals(pcm.length + 36, h.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "ASCII"));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(16000, h.getInt(24));
        // Byte rate is 16,000 samples × 1 channel × 2 bytes = 32,000; block align is 1 × 16 / 8 =
        // 2.
        assertEquals(32000, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "ASCII"));
        assertEquals(pcm.length, h.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void selectMediaChecksKindThenLengthOfFiveHours() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SelectMediaPopup popup = new SelectMediaPopup(activity);
        Method updateMedia = SelectMediaPopup.class.getDeclaredMethod("updateMedia", String.class, String.class);
        updateMedia.setAccessible(true);

        // A one-minute FLAC file is refused for its kind, so the kind is checked before the
        // length.
        updateMedia.invoke(popup, media("notes.flac", 60_000), "手机文件上传");
        assertRefused(activity, "不支持的文件格式，请选择正确的音视频文件");
        // Five hours is 5 × 3,600,000 = 18,000,000 ms; one millisecond more is refused.
        updateMedia.invoke(popup, media("long.mp3", 18_000_001), "手机文件上传");
        assertRefused(activity, "音频过长，最长仅支持5小时以内的音频");

        // Exactly five hours passes, and the upper-case extension shows the kind check ignores
        // case. The route carries the length in seconds (18,000,000 / 1000 = 18000) and the
        // URL-encoded title.
        updateMedia.invoke(popup, media("Five Hours.MP3", 18_000_000), "手机文件上传");
        Intent started = shadowOf(AppRun.app()).getNextStartedActivity();
        String route = started.getStringExtra(H5Activity.DATA_URL);
        assertTrue(route, route.contains("#subpages/index/detail?") && route.contains("date=18000&")
                && route.contains("title=Five%20Hours.MP3&"));
    }

    /**
     * No activity may have been started by a refusal; the popup is dismissed so the next call
     * starts with none open.
     */
    private static void assertRefused(Activity activity, String message) {
        AppRun.idle(200);
        assertTrue(AppRun.screen(activity).contains(message));
        assertNull(shadowOf(AppRun.app()).getNextStartedActivity());
        AppRun.popup().dismiss();
    }

    /** A file that MediaPlayer reports with the given duration. */
    private static String media(String name, int durationMs) throws Exception {
        // Only the path matters: the duration is registered for it, so MediaPlayer reports that
        // length for 64 zero bytes.
        File file = new File(AppRun.app().getCacheDir(), name);
        Files.write(file.toPath(), new byte[64]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file.getPath();
    }

    /** Uploads a file named so through UploadMediaPopup; the stored key, its random digits as #. */
    private static String uploadKey(Activity activity, String name, String staff) throws Exception {
        File file = new File(AppRun.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1024]);
        }
        // Every source reports one second, so the upload's length check passes whatever the file
        // holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        UploadMediaPopup.showAndUpload(activity, "{\"filePath\":\"" + file.getPath() + "\",\"title\":\"t\"}");
        File bucket = new File(System.getProperty("cos.dir"), "app-example-0000000000");
        String[] key = new String[1];
        // The bucket is polled for up to 10 seconds until an object whose key contains the staff
        // code appears.
        assertTrue(AppRun.await(() -> (key[0] = find(bucket, "", staff)) != null, 10_000));
        // The five random digits differ on each upload, so they are masked to make the key
        // comparable.
        return key[0].replaceAll("_\\d{5}_1_", "_#####_1_");
    }

    /**
     * Walks the folder depth first, joining folder names with "/" into a key, and returns the
     * first file key containing "/staff_". It returns null when nothing matches or the folder does
     * not exist yet, because listFiles then returns null.
     */
    private static String find(File dir, String prefix, String staff) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String key = prefix + f.getName();
            String found = f.isDirectory() ? find(f, key + "/", staff) : key.contains("/" + staff + "_") ? key : null;
            if (found != null) {
                // The match is deleted so a later call cannot find it again. Each folder on the
                // way back up is also asked to delete itself, which File.delete only does once the
                // folder is empty.
                f.delete();
                return found;
            }
        }
        return null;
    }
}
