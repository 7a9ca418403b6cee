package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.voiceprint.VoiceprintRecordActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The voiceprint from the "me" page: recording from the microphone, the WAV uploaded to the COS
 * stand-in, the H5 playvoice page and recording again from it; a voiceprint already on the
 * server; the microphone refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceprintTest {

    @Before
    public void freshStart() {
        AppRun.clean();
    }

    /** The microphone's bytes so far, and whether it has gone quiet so that the stop loses none. */
    private static final AtomicLong heard = new AtomicLong();
    private static final AtomicInteger quietReads = new AtomicInteger(-1);

    @Test
    public void recordingUploadsOneWavAndOpensPlayvoice() throws Exception {
        VoiceprintRecordActivity rec = (VoiceprintRecordActivity) openVoiceprint("13900000611");
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone: a pattern, at the pace of 16 kHz 16-bit mono (32 bytes a millisecond)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (quietReads.get() >= 0) {
                    quietReads.incrementAndGet();
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) (i * 7 + 1);
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                heard.addAndGet(size);
                return size;
            }
        });
        rec.findViewById(R.id.tv_record).performClick();
        AppRun.idle(300);
        assertTrue(AppRun.screen(rec).contains("即将开始录制"));
        recordAndStop(rec);
        assertTrue(rec.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(rec);

        // Recorded again from the playvoice page: the page closes, the record page starts by itself
        AppRun.fromWeb("{\"Event\":\"unimp-event-playvoice-reset\"}");
        assertTrue(AppRun.await(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null, 5_000));
        recordAndStop((VoiceprintRecordActivity) AppRun.next());
        AppRun.idle(1000);
        assertNull("one upload, one page", shadowOf(AppRun.app()).getNextStartedActivity());
    }

    /** Records about a second, stops, and checks the one WAV that reached the COS stand-in. */
    private static void recordAndStop(VoiceprintRecordActivity rec) throws Exception {
        heard.set(0);
        quietReads.set(-1);
        View stop = rec.findViewById(R.id.btn_stop);
        // More than a second heard: on a busy machine the writer may start after the timer
        assertTrue(AppRun.await(() -> stop.getVisibility() == View.VISIBLE
                && AppRun.screen(rec).contains("00:01") && heard.get() > 32_000, 15_000));
        quietReads.set(0);
        assertTrue(AppRun.await(() -> quietReads.get() > 2, 2_000));
        stop.performClick();

        assertTrue(AppRun.await(() -> shadowOf(AppRun.app()).peekNextStartedActivity() != null, 15_000));
        String route = ((H5Activity) AppRun.next()).getIntent().getStringExtra(H5Activity.DATA_URL);
        assertTrue(route, route.contains("#subpages/my/playvoice?") && route.contains("type=1"));
        String url = Uri.decode(route.replaceAll(".*voiceUrl=([^&]*)&.*", "$1"));
        assertTrue(url, url.contains("/app_audio/") && url.endsWith(".wav"));
        byte[] wav = Files.readAllBytes(new File(URI.create(url)).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "ASCII"));
        assertEquals("WAVE", new String(wav, 8, 4, "ASCII"));
        assertTrue(heard.get() > 32_000);
        assertEquals(heard.get(), header.getInt(40));
        assertEquals(wav.length - 44, header.getInt(40));
        assertEquals("PCM after the one header", (byte) 1, wav[44]);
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
                && route.contains("voiceUrl=https%3A%2F%2Fcos.example%2Fv%2F1.wav&") && route.contains("type=2"));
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
