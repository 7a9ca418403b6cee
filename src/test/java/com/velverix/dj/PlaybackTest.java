/*
 * Robolectric tests for two players started by hand from the app's first activity:
 * VoiceprintHasActivity and MusicPlayPopup, each given a real WAV file. setUp writes a 3-second
 * silent WAV and registers its header's length with ShadowMediaPlayer before any test runs.
 * Playback time passes only through play, which advances the main looper's clock so the player's
 * progress updates run; the tests then read the time text, the SeekBar and MusicPlayUtils. start
 * launches the app and agrees to the privacy popup, and each test calls it first. The last test
 * makes the shadow player fail on prepare and throw on wrong-state calls.
 */
package com.velverix.dj;

import static com.velverix.dj.H5BridgeTest.nextOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velverix.dj.core.http.VoiceprintHttp;
import com.velverix.dj.core.record.MusicPlayPopup;
import com.velverix.dj.core.utils.MusicPlayUtils;
import com.velverix.dj.module.voiceprint.VoiceprintHasActivity;
import com.velverix.dj.module.voiceprint.VoiceprintRecordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The two players nothing in the app opens, started directly: the recorded-voiceprint page and
 * the play popup, each playing a real WAV file; the popup given a file that does not play.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Rewritten in setUp for each test in the app's files directory; the playing tests hand its
     * path to the player.
     */
    private File wav;

    @Before
    public void setUp() throws IOException {
        AppRun.clean();
        wav = new File(AppRun.app().getFilesDir(), "voiceprint.wav");
        writeWav(wav, 3);
    }

    @Test
    public void voiceprintPagePlaysAndRecordsAgain() {
        Activity main = start();
        VoiceprintHttp.VoiceprintData data = new VoiceprintHttp.VoiceprintData();
        data.setWaveVoiceUrl(wav.getPath());
        data.setWaveTime("2025-01-02 09:30:00");
        VoiceprintHasActivity.startThisActivity(main, data);
        VoiceprintHasActivity page = nextOf(VoiceprintHasActivity.class);
        String screen = AppRun.screen(page);
        // 00:03 is the header's length: 48000 data bytes at 16000 bytes per second.
        assertTrue(screen, screen.contains("已录制声纹") && screen.contains("2025-01-02 09:30:00") && screen.contains("00:03"));

        page.findViewById(R.id.iv_play_pause).performClick();
        play(1500);
        // After 1.5 s of a 3 s file the time reads 00:01, whole seconds, and progress sits near
        // 50, so the SeekBar runs 0 to 100.
        assertEquals("00:01", text(page, R.id.tv_play_time));
        SeekBar seek = page.findViewById(R.id.seekbar_progress);
        assertTrue(String.valueOf(seek.getProgress()), seek.getProgress() >= 45 && seek.getProgress() <= 55);

        // The user drags to 80 %
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 80, true);
        // 80 % of 3000 ms is 2400, so the position read back must fall between 2400 and 2599 ms.
        AppRun.idle(50);
        int at = MusicPlayUtils.getPosition();
        assertTrue(String.valueOf(at), at >= 2400 && at < 2600);
        // One more second from about 2400 ms runs past the 3000 ms end, so playback completes and
        // the page resets to 00:00 and progress 0.
        play(1000);
        assertEquals("00:00", text(page, R.id.tv_play_time));
        assertEquals(0, seek.getProgress());

        // Recording again must finish this page, and nextOf then takes the
        // VoiceprintRecordActivity the click started.
        page.findViewById(R.id.btn_re_record).performClick();
        assertTrue(page.isFinishing());
        nextOf(VoiceprintRecordActivity.class);
    }

    @Test
    public void popupPlaysAFile() {
        Activity main = start();
        MusicPlayPopup popup = new MusicPlayPopup(main);
        popup.musicPlay(wav.getPath());
        AppRun.idle(100);
        play(1200);
        TextView time = popup.getContentView().findViewById(R.id.tv_play_time);
        String screen = AppRun.texts(popup.getContentView());
        // The popup shows the file path and the 00:03 length; after 1.2 s the time reads 00:01.
        assertTrue(screen, screen.contains(wav.getPath()) && screen.contains("00:03"));
        assertEquals("00:01", time.getText().toString());
        assertTrue(MusicPlayUtils.isPlay());

        // While playing, iv_play pauses, so isPlay turns false.
        popup.getContentView().findViewById(R.id.iv_play).performClick();
        assertFalse(MusicPlayUtils.isPlay());
        popup.dismiss();
    }

    @Test
    public void popupRefusesAFileThatDoesNotPlay() throws IOException {
        Activity main = start();
        File broken = new File(AppRun.app().getFilesDir(), "broken.wav");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        // Any prepare on this three-byte file's path throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("Prepare failed.: status=0x1"));
        // A player used in a state it does not allow throws, as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // With both failures armed, the popup must not stay shown and must toast 播放失败，文件无法播放.
        MusicPlayPopup popup = new MusicPlayPopup(main);
        popup.musicPlay(broken.getPath());
        AppRun.idle(100);
        assertFalse(popup.isShowing());
        assertEquals("播放失败，文件无法播放", ShadowToast.getTextOfLatestToast());
    }

    /** The app's start, with the privacy terms agreed. */
    private static Activity start() {
        Activity main = AppRun.launch();
        // Waits up to 5 s for the privacy popup, then agrees to it so the app's start goes on.
        assertTrue(AppRun.await(() -> AppRun.popup() != null, 5000));
        AppRun.popup().getContentView().findViewById(R.id.tv_agree).performClick();
        AppRun.idle(100);
        return main;
    }

    /** Lets the clock run, as playing does. */
    private static void play(long millis) {
        // idleFor moves the main looper's clock forward and runs what falls due in that time, so
        // the player's timed callbacks fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Writes a silent 8 kHz 16-bit mono WAV of the given length and tells Robolectric's media
     * player (which decodes nothing) the length its header gives.
     */
    private static void writeWav(File file, int seconds) throws IOException {
        // 8000 samples of 2 bytes each give 16000 bytes per second, so 3 s is 48000 data bytes.
        int rate = 8000;
        int dataSize = rate * 2 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the 36 header bytes after this field plus the data.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        // A 16-byte fmt chunk: PCM format 1, one channel, 8000 Hz, byte rate 16000, block align 2,
        // 16 bits per sample.
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        // The data bytes stay zero, which is silence in 16-bit PCM.
        byte[] bytes = new byte[44 + dataSize];
        System.arraycopy(header.array(), 0, bytes, 0, 44);
        Files.write(file.toPath(), bytes);

        // The length comes from the header as written to disk: data size at offset 40 times 1000
        // over byte rate at offset 28, 48000 * 1000 / 16000 = 3000 ms; the long keeps the product
        // within range.
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[44];
            in.readFully(head);
            ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            int duration = (int) (b.getInt(40) * 1000L / b.getInt(28));
            // The second MediaInfo argument is the preparation delay, here none.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                    new ShadowMediaPlayer.MediaInfo(duration, 0));
        }
    }
}
