package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.voiceprint.VoiceprintRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;

/**
 * The voiceprint from the "me" page: recording from the microphone, the WAV uploaded to the COS
 * stand-in, the H5 playvoice page; a voiceprint already on the server; the microphone refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceprintTest {

    @Before
    public void freshStart() {
        AppRun.clean();
    }

    @Test
    public void recordingUploadsWavAndOpensPlayvoice() throws Exception {
        VoiceprintRecordActivity rec = (VoiceprintRecordActivity) openVoiceprint("13900000611");
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone: a pattern, at the pace of 16 kHz 16-bit mono (32 bytes a millisecond)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (i * 7 + 1);
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        rec.findViewById(R.id.tv_record).performClick();
        AppRun.idle(300);
        assertTrue(AppRun.screen(rec).contains("即将开始录制"));
        View stop = rec.findViewById(R.id.btn_stop);
        assertTrue(AppRun.await(() -> stop.getVisibility() == View.VISIBLE
                && AppRun.screen(rec).contains("00:01"), 15_000));
        stop.performClick();

        assertTrue(AppRun.await(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null, 15_000));
        String route = ((H5Activity) AppRun.next()).getIntent().getStringExtra(H5Activity.DATA_URL);
        assertTrue(route, route.contains("#subpages/my/playvoice?") && route.contains("type=1"));
        String url = route.replaceAll(".*voiceUrl=([^&]*)&.*", "$1");
        File stored = new File(URI.create(url));
        assertTrue(url, url.contains("/app_audio/") && url.endsWith(".wav"));
        try (RandomAccessFile wav = new RandomAccessFile(stored, "r")) {
            byte[] riff = new byte[12];
            wav.readFully(riff);
            assertEquals("RIFF", new String(riff, 0, 4, "ASCII"));
            assertEquals("WAVE", new String(riff, 8, 4, "ASCII"));
            assertTrue(wav.length() > 32_000);
        }
        assertTrue(rec.isFinishing());
        AppRun.idle(1000);
        assertNull("one upload, one page", shadowOf(AppRun.app()).getNextStartedActivity());
    }

    @Test
    public void voiceprintOnServerOpensPlayvoiceAtOnce() throws Exception {
        HomeActivity home = ImportTest.loginToHome("13900000612");
        JsonObject voice = new JsonObject();
        voice.addProperty("waveVoiceUrl", "https://cos.example/v/1.wav");
        voice.addProperty("sampleRate", 16000);
        voice.addProperty("voiceFormat", 1);
        ImportTest.login.api("POST", "staff/voice/install/v2", voice);
        Activity next = tapVoiceprint(home);
        String route = next.getIntent().getStringExtra(H5Activity.DATA_URL);
        assertTrue(route, next instanceof H5Activity && route.contains("#subpages/my/playvoice?")
                && route.contains("voiceUrl=https://cos.example/v/1.wav&") && route.contains("type=2"));
    }

    @Test
    public void refusedMicrophoneShowsMessageAndCloses() throws Exception {
        Activity rec = openVoiceprint("13900000613");
        rec.findViewById(R.id.tv_record).performClick();
        AppRun.idle(300);
        assertTrue(AppRun.screen(rec).contains("当前功能需要访问您的录音权限，用于录制您的声音之后用作声纹识别，是否前往授权？"));
        AppRun.popup().getContentView().findViewById(R.id.tv_right).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(rec).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        rec.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        AppRun.idle(300);
        assertTrue(AppRun.screen(rec).contains("暂无录音权限"));
        assertTrue(rec.isFinishing());
    }

    /** Logs in and opens the voiceprint page of a user who has none yet. */
    private static Activity openVoiceprint(String phone) throws Exception {
        Activity next = tapVoiceprint(ImportTest.loginToHome(phone));
        assertTrue(next instanceof VoiceprintRecordActivity);
        assertTrue(AppRun.screen(next).contains("开始录制"));
        return next;
    }

    /** The "me" tab, then "my voiceprint": the app asks the server for the voiceprint first. */
    private static Activity tapVoiceprint(HomeActivity home) {
        home.findViewById(R.id.rly_view_2).performClick();
        AppRun.idle(300);
        home.findViewById(R.id.tv_fingerprint).performClick();
        assertTrue(AppRun.await(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null, 10_000));
        return AppRun.next();
    }
}
