/*
 * Checks the transfer rules below the recorder jobs. SentFrames replaces the radio so the frames
 * the app sends can be compared byte for byte. device() wraps it in a DeviceInfo without a real
 * link. The pull and upload tests drive DeviceConnUtils and DeviceMoveFileUtils directly;
 * recorderRepliesAreRead goes through RecorderRun and the stub device. Static state such as
 * DeviceConnUtils.DEVICE_LIST and the write-file flag is shared across tests, so end() and the
 * tests themselves reset it.
 */
package com.velverix.dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.velverix.dj.core.ble.BleMsgUtils;
import com.velverix.dj.core.ble.LA51BleManager;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.core.path.MyPathConfig;
import com.velverix.dj.module.ble.BleFileCache;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.ble.DeviceMoveFileUtils;
import com.velverix.dj.module.record.DeviceRecordActivity;
import com.velverix.dj.stub.La51Device;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.xyhttp.core.XyHttpUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The rules the recorder jobs rest on: how the recorder's record and file-list replies are read,
 * the offset a pull resumes from, and the keys uploads are stored under.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferRulesTest {

    /**
     * Set only by recorderRepliesAreRead; the others build their devices by hand.
     */
    private RecorderRun run;

    @After
    public void end() {
        if (run != null) {
            run.close();
        }
        // The upload test adds its device to this list without a RecorderRun, so the list is
        // cleared here as well.
        DeviceConnUtils.DEVICE_LIST.clear();
        AppRun.clean();
    }

    /** A recorder's radio that keeps the frames the app sends instead of sending them. */
    private static final class SentFrames extends LA51BleManager {
        /**
         * Keeps each frame in the order sent, so tests can index them (first, second, last).
         */
        final List<byte[]> frames = new ArrayList<>();

        SentFrames(Context context) {
            super(context);
        }

        @Override
        public void sendCommand(byte[] data, String description, OnBooleanListener listener) {
            // Nothing goes over the air.
            frames.add(data);
            if (listener != null) {
                // Reports success at once, so a caller waiting on the listener goes on as if the
                // device took the frame.
                listener.callback(true);
            }
        }
    }

    /**
     * Builds a device entry that looks connected by serial, MAC and radio manager, with no scan or
     * GATT link.
     */
    private static DeviceInfo device(String sn, String mac, SentFrames radio) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceSn(sn);
        info.setDeviceAddress(mac);
        info.setDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        info.setLa51BleManager(radio);
        return info;
    }

    /**
     * Creates missing parent folders and returns the bytes so callers can use their length.
     */
    private static byte[] write(String path, byte[] bytes) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return bytes;
    }

    @Test
    public void pullResumesFromTheLocalCopysSize() throws IOException {
        SentFrames radio = new SentFrames(AppRun.app());
        DeviceInfo info = device("SN0901", "AA:BB:CC:00:09:01", radio);
        String name = "20250104080000";
        String path = MyPathConfig.getCachePath() + "/SN0901/" + name + ".mp3";
        // Removes any copy left over, so the first pull starts with no local file.
        new File(path).delete();

        // No local copy: from the start.
        DeviceConnUtils.getFile(info, name);
        // The payload is the 14-character name padded with zeros to 18 bytes, and the zero tail
        // means offset 0.
        assertArrayEquals(BleMsgUtils.createMsg((byte) 0x0B, Arrays.copyOf(name.getBytes(), 18)), radio.frames.get(0));
        assertEquals(path, DeviceConnUtils.nowWriteFilePath);
        // getFile also records the target path and sets the write flag that incoming data is
        // written under.
        assertTrue(DeviceConnUtils.isWriteFile());

        // A partial copy of 70000 bytes: from there, big-endian.
        write(path, new byte[70000]);
        DeviceConnUtils.getFile(info, name);
        byte[] from = Arrays.copyOf(name.getBytes(), 18);
        // 70000 = 0x011170, so bytes 15–17 carry 0x01, 0x11 and 0x70 (65536 + 4352 + 112).
        from[15] = 0x01;
        from[16] = 0x11;
        from[17] = 0x70;
        assertArrayEquals(BleMsgUtils.createMsg((byte) 0x0B, from), radio.frames.get(1));

        // Not a device file name (yyyyMMddHHmmss): nothing is asked.
        DeviceConnUtils.getFile(info, "2025010408000");
        assertEquals(2, radio.frames.size());
        new File(path).delete();
        // Clears the static write flag that getFile set, so it does not leak into the next test.
        DeviceConnUtils.setIsWriteFile(false);
    }

    @Test
    public void uploadKeysNameTheStaffTheDayAndTheFile() throws IOException {
        WebLogin login = WebLogin.of("13900000902");
        // Saves the user as the H5 login event does, so uploads carry this user's token and staff
        // code.
        UserCache.UserEntity user = new UserCache.UserEntity();
        user.setToken(login.token);
        user.setCorp(login.copeNo);
        user.setStaff(login.staffCode);
        new UserCache().update(user);
        XyHttpUtils.init(AppRun.app());
        // DeviceConnUtils.init needs an Activity; a bare one built by Robolectric serves.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceConnUtils.init(activity);

        SentFrames radio = new SentFrames(AppRun.app());
        DeviceInfo info = device("SN0902", "AA:BB:CC:00:09:02", radio);
        String name = "20250105083000";
        String path = MyPathConfig.getCachePath() + "/SN0902/" + name + ".mp3";
        // A real two-second silent MP3 stands as the device file's local copy.
        byte[] audio = write(path, La51Device.silentMp3(2));
        String photo = MyPathConfig.getCachePath() + "/photo_0902.jpg";
        write(photo, new byte[]{1, 2, 3});
        // Gives the record a save name and one photo taken 2500 ms into it. The photo is expected
        // among the uploads with its own key.
        DeviceRecordActivity.RecordStatus status = DeviceRecordActivity.Cache.getDeviceRecordStatus("SN0902", name);
        status.setSaveName("早会");
        DeviceRecordActivity.RecordImg img = new DeviceRecordActivity.RecordImg();
        img.setImgPath(photo);
        img.setCreateTime(System.currentTimeMillis());
        img.setTimeOfRecord(2500);
        status.getImgList().add(img);
        DeviceRecordActivity.Cache.setDeviceRecordStatus("SN0902", name, status);
        // The file-list entry carries the length of the written audio, a record label and the
        // local path.
        info.getFileList().add(new DeviceInfo.DeviceFile(name, audio.length, "Genote会议", path));
        // Puts the device in the connected list, as a connected recorder would be.
        DeviceConnUtils.DEVICE_LIST.add(info);
        // Robolectric's media player decodes nothing, so the copy's 2000 ms length is registered
        // here.
        RecorderRun.plays(path, 2000);

        DeviceMoveFileUtils.startUploadFile();
        // The move is done when nothing is moving and the device's file list is empty.
        assertTrue("record made", AppRun.await(() -> !DeviceMoveFileUtils.isMoving() && info.getFileList().isEmpty(), 20000));

        // Keys start with app_audio/, then today's date as yyyy-MM-dd, then a slash.
        String day = "app_audio/" + DateUtil.long2String(DateUtil.getTimeForLong(), "yyyy-MM-dd") + "/";
        List<String> keys = uploadedKeys();
        // Next come the staff code, an underscore, any five digits and an underscore.
        String prefix = day + login.staffCode + "_\\d{5}_";
        // The audio key continues with 1_, the file name and .mp3, while the photo continues with
        // 0_ and its own file name.
        assertTrue(keys.toString(), keys.stream().anyMatch(k -> k.matches(prefix + "1_" + name + "\\.mp3")));
        assertTrue(keys.toString(), keys.stream().anyMatch(k -> k.matches(prefix + "0_photo_0902\\.jpg")));
        // The device is told to delete its copy; the phone's copy is gone.
        assertArrayEquals(BleMsgUtils.createMsg((byte) 13, name.getBytes()), radio.frames.get(radio.frames.size() - 1));
        assertFalse(new File(path).exists());
        // The path is marked saved, and recorderRepliesAreRead treats a path in that state as
        // already saved by this phone.
        assertTrue(BleFileCache.getFileStatus(path));
    }

    private static List<String> uploadedKeys() throws IOException {
        // The bucket's folder is under the cos.dir property, or target/cos when it is unset.
        File bucket = new File(System.getProperty("cos.dir", "target/cos"), "app-example-0000000000");
        try (Stream<java.nio.file.Path> files = Files.walk(bucket.toPath())) {
            // Keys are paths relative to the bucket folder with / separators, so they match the
            // same way on any host.
            return files.filter(Files::isRegularFile)
                    .map(p -> bucket.toPath().relativize(p).toString().replace(File.separatorChar, '/'))
                    .collect(Collectors.toList());
        }
    }

    @Test
    public void recorderRepliesAreRead() {
        // Binds the stub recorder to a new user on the server and on the device before the app
        // starts.
        run = RecorderRun.bound("13900000903", "AA:BB:CC:00:09:03", "SN0903", "录音笔");
        // On the device: a call (scenario 0), an empty file, and a file this phone saved before.
        run.la51.addFile("20250106080000", La51Device.silentMp3(2), 0);
        // An empty file, which the move leaves on the device.
        run.la51.addFile("20250106090000", new byte[0], 1);
        run.la51.addFile("20250106100000", La51Device.silentMp3(2), 1);
        // Marks the third file's local path as saved, so the move deletes it on the device without
        // uploading it.
        BleFileCache.setFileStatus(MyPathConfig.getCachePath() + "/SN0903/20250106100000.mp3", true);
        // The copy of the call file needs a length, since the host's player decodes nothing.
        run.playsFor("20250106080000", 2000);
        run.home();

        // File list: the call is moved, the empty file is left, the saved one deleted on the device.
        assertTrue(AppRun.await(() -> run.la51.getFileNames().equals(List.of("20250106090000"))
                && !DeviceMoveFileUtils.isMoving(), 30000));
        // The record's conDate is read from the file name: 20250106080000 becomes 2025-01-06
        // 08:00:00. The call scenario gives the label.
        assertEquals("Genote通话", run.recordByDate("2025-01-06 08:00:00").get("conLabel").getAsString());
        // The saved file made no record on the server.
        assertNull(run.recordByDate("2025-01-06 10:00:00"));

        // Record replies: the name, the kind (scenario 0: a call), paused or not.
        run.la51.scenario = 0;
        // Starts a recording on the stub, which then sends its record reply to the app.
        run.la51.startRecordingOnDevice();
        assertTrue(AppRun.await(() -> run.connected().getRecord() != null, 10000));
        DeviceInfo.Record record = run.connected().getRecord();
        assertEquals(run.la51.getRecordingName(), record.getFileName());
        assertEquals("Genote通话", record.getType());
        assertFalse(record.isPause());
        // Sends the pause frame through the app's own path to the device, then waits for the reply
        // to mark the record paused.
        DeviceConnUtils.sendMsg("SN0903", BleMsgUtils.createMsg((byte) 0x08, null), "pause");
        assertTrue(AppRun.await(() -> run.connected().getRecord().isPause(), 10000));
        assertEquals("Genote通话", run.connected().getRecord().getType());
        // The state asked again (0x15): paused.
        run.connected().setRecord(null);
        // The record was cleared first, so the await below passes only on a fresh reply to the
        // state query.
        DeviceConnUtils.sendMsg("SN0903", BleMsgUtils.createMsg((byte) 0x15, null), "state");
        assertTrue(AppRun.await(() -> run.connected().getRecord() != null, 10000));
        assertTrue(run.connected().getRecord().isPause());
        assertEquals(run.la51.getRecordingName(), run.connected().getRecord().getFileName());
        // The stopped recording is moved like the other files, so its copy is given a length
        // first.
        run.playsFor(run.la51.getRecordingName(), 2000);
        run.la51.stopRecordingOnDevice();
        // A stop reply clears the app's record.
        assertTrue(AppRun.await(() -> run.connected().getRecord() == null, 10000));
        // (its file is moved before the run ends)
        assertTrue(AppRun.await(() -> run.la51.getFileNames().equals(List.of("20250106090000"))
                && !DeviceMoveFileUtils.isMoving(), 30000));
    }
}
