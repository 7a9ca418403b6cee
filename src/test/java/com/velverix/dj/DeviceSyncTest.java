package com.velverix.dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.velverix.dj.core.path.MyPathConfig;
import com.velverix.dj.module.device.DeviceSyncActivity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.stub.La51Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Moving the recorder's files to the cloud, from the app's start against the recorder stand-in,
 * the backend replacement and the COS replacement: each file is pulled into the phone (a partial
 * copy resumed from its size), uploaded, made a record, deleted on the phone and on the device;
 * the home page's banner and the sync page show it while it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSyncTest {

    private static final String FIRST = "20250102090000";
    private static final String SECOND = "20250102100000";

    private RecorderRun run;

    @After
    public void end() {
        System.clearProperty("cos.delay.ms");
        if (run != null) {
            run.close();
        }
    }

    @Test
    public void deviceFilesAreMovedToTheCloud() throws IOException {
        run = RecorderRun.bound("13900000803", "AA:BB:CC:00:08:03", "SN0803", "办公室录音笔");
        byte[] first = La51Device.silentMp3(20);
        run.la51.addFile(FIRST, first, 1);
        run.la51.addFile(SECOND, La51Device.silentMp3(8), 0);
        run.playsFor(FIRST, 20000);
        run.playsFor(SECOND, 8000);
        // An earlier pull of the first file stopped after 3000 bytes.
        File partial = new File(MyPathConfig.getCachePath() + "/SN0803/" + FIRST + ".mp3");
        partial.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(Arrays.copyOf(first, 3000));
        }
        File cos = new File(System.getProperty("cos.dir", "target/cos"));
        deleteUploads(cos, FIRST);
        // Uploads take a while, as over a network.
        System.setProperty("cos.delay.ms", "2000");

        HomeActivity home = run.home();
        View banner = home.findViewById(R.id.cv_moving_file);
        assertTrue("moving banner", AppRun.await(() -> banner.getVisibility() == View.VISIBLE, 20000));
        banner.performClick();
        DeviceSyncActivity sync = run.awaitStarted(DeviceSyncActivity.class, 10000);
        AppRun.awaitText(sync, "正在上传", 20000);
        assertTrue(AppRun.screen(sync), AppRun.screen(sync).contains("待同步"));
        AppRun.screenshot(sync, "sync-list");

        // Both files end up as records; the phone's and the device's copies are gone.
        AppRun.awaitText(sync, "暂无同步任务", 60000);
        assertTrue(AppRun.await(() -> run.la51.getFileNames().isEmpty(), 10000));
        assertEquals("Genote会议", run.recordByDate("2025-01-02 09:00:00").get("conLabel").getAsString());
        assertEquals("Genote通话", run.recordByDate("2025-01-02 10:00:00").get("conLabel").getAsString());
        assertFalse(partial.exists());
        assertFalse(new File(MyPathConfig.getCachePath() + "/SN0803/" + SECOND + ".mp3").exists());
        // The resumed pull appended the rest: the upload is the device's file, byte for byte.
        File upload = upload(cos, FIRST);
        assertNotNull("uploaded " + FIRST, upload);
        assertArrayEquals(first, Files.readAllBytes(upload.toPath()));
        assertTrue("banner gone", AppRun.await(() -> banner.getVisibility() == View.GONE, 10000));
    }

    private static File upload(File cos, String name) throws IOException {
        if (!cos.isDirectory()) {
            return null;
        }
        try (Stream<java.nio.file.Path> files = Files.walk(cos.toPath())) {
            return files.map(java.nio.file.Path::toFile)
                    .filter(f -> f.getName().endsWith("_1_" + name + ".mp3"))
                    .findFirst().orElse(null);
        }
    }

    private static void deleteUploads(File cos, String name) throws IOException {
        File old;
        while ((old = upload(cos, name)) != null) {
            old.delete();
        }
    }
}
