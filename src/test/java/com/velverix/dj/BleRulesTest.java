/*
 * Checks the byte rules of the recorder link by calling BleMsgUtils and DeviceInfo directly, then
 * runs one case end to end through a HomeActivity with two simulated recorders. The first three
 * tests need no connection: they build, check and unpack frames, pad a bound id and read it back,
 * and parse a hand-filled 44-byte info payload. The last test sets up the radio, the login and the
 * recorders with DeviceRun, and polls each outcome with DeviceRun.await, because each one appears
 * only after the app has handled the recorders' replies.
 */
package com.velverix.dj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.velverix.dj.core.ble.BleMsgUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.stub.La51Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The rules the device jobs rest on: frames and their CRC, the bound-id padding, DeviceInfo's
 * reading of the 0x05 reply, and how DeviceConnUtils routes what a recorder says.
 */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    /**
     * Narrows each int to its low eight bits, so bytes above 0x7F, such as 0xA3, can be written as
     * plain hex without a cast on each one.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void framesAreBuiltAndCheckedWithCrc16Arc() {
        // CRC-16/ARC's check value.
        assertEquals(0xBB3D, BleMsgUtils.calculateCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
        // A frame with no data is seven bytes: three header bytes, the command at index 3, a data
        // length of 0 at index 4, and two CRC bytes. Null data is taken as empty.
        assertArrayEquals(bytes(0x80, 0x08, 0x02, 0x01, 0x00, 0xA3, 0xEE), BleMsgUtils.createMsg((byte) 0x01, null));
        // With one data byte the frame grows to eight bytes. The length 1 sits at index 4 and the
        // data starts at index 5.
        byte[] noise = BleMsgUtils.createMsg((byte) 0x17, new byte[]{8});
        assertEquals(8, noise.length);
        assertEquals(1, noise[4]);
        assertEquals(8, noise[5]);

        // La51Device.frame builds a frame as the recorder sends it. As the next checks show,
        // checkRetMsg accepts only that kind, with a matching length and CRC.
        byte[] ok = La51Device.frame(0x03, new byte[]{0});
        assertTrue(BleMsgUtils.checkRetMsg(ok));
        byte[] badCrc = ok.clone();
        badCrc[badCrc.length - 1] ^= 1;
        assertFalse(BleMsgUtils.checkRetMsg(badCrc));
        assertFalse("a frame the app sends is no reply", BleMsgUtils.checkRetMsg(BleMsgUtils.createMsg((byte) 0x03, new byte[]{0})));
        assertFalse("a byte too many", BleMsgUtils.checkRetMsg(Arrays.copyOf(ok, ok.length + 1)));
        assertFalse("cut short", BleMsgUtils.checkRetMsg(Arrays.copyOf(ok, 6)));

        byte[] sn = La51Device.frame(0x01, "SN0001".getBytes(StandardCharsets.US_ASCII));
        assertEquals("SN0001", new String(BleMsgUtils.getRetMsgData(sn), StandardCharsets.US_ASCII));
    }

    @Test
    public void boundIdIsPaddedToSeventeenBytesAndReadToTheFirstZero() {
        byte[] padded = BleMsgUtils.getAliasIdBytes("A0000000001");
        assertEquals(17, padded.length);
        assertEquals("A0000000001", new String(padded, 0, 11, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[6], Arrays.copyOfRange(padded, 11, 17));
        assertEquals("ABCDEFGHIJKLMNOPQ", new String(BleMsgUtils.getAliasIdBytes("ABCDEFGHIJKLMNOPQRS"), StandardCharsets.US_ASCII));

        assertEquals("A0000000001", BleMsgUtils.getAliasId(padded));
        assertEquals("", BleMsgUtils.getAliasId(new byte[17]));
        // A recorder with no bound id answers 0x02 with seventeen zero bytes. getRetMsgDataNotNull
        // then gives an empty array, not null, since reading its length does not throw.
        byte[] unbound = La51Device.frame(0x02, new byte[17]);
        assertEquals(0, BleMsgUtils.getRetMsgDataNotNull(unbound).length);
    }

    @Test
    public void infoReplyIsReadFieldByField() {
        // The payload is 44 bytes. Bytes 0-3 and 4-7 hold total and remaining memory as big-endian
        // 32-bit counts. Bytes 8-10 are single-byte states, 11-13 the version, 14-16 three more
        // states, the model text starts at 17, and bytes 38-43 hold six settings.
        byte[] p = new byte[44];
        System.arraycopy(bytes(0x00, 0x00, 0xF0, 0x00), 0, p, 0, 4); // 61440 MB
        System.arraycopy(bytes(0x00, 0x00, 0xEA, 0x60), 0, p, 4, 4); // 60000 MB
        p[8] = 1;
        p[9] = 90;
        p[10] = 2;
        System.arraycopy(bytes(0x01, 0x02, 0x03), 0, p, 11, 3); // little-endian
        p[14] = 1;
        p[15] = 2;
        p[16] = 1;
        System.arraycopy("LA51".getBytes(StandardCharsets.US_ASCII), 0, p, 17, 4);
        p[38] = 30;
        p[39] = (byte) 200;
        p[40] = 1;
        p[41] = 3;
        p[42] = 1;
        p[43] = 1;
        DeviceInfo info = new DeviceInfo();
        info.setDeviceMsgByByte(p);
        DeviceInfo.DeviceMsg msg = info.getDeviceMsg();
        assertEquals(61440, msg.getTotalMemoryMB());
        assertEquals(60000, msg.getRemainingMemoryMB());
        assertEquals(1, msg.getChargingStatus());
        assertEquals(90, msg.getBatteryLevel());
        assertEquals(2, msg.getRecordingStatus());
        // The bytes 01 02 03 at indexes 11-13, read low byte first, give 0x030201.
        assertEquals(0x030201, msg.getVersionCode());
        assertEquals(1, msg.getUsbSupport());
        assertEquals(2, msg.getCurrentMode());
        assertEquals(1, msg.getIndicatorLightStatus());
        assertEquals("LA51", msg.getDeviceModel());
        assertEquals(30, msg.getPowerSavingShutdownTime());
        // Byte 39 holds (byte) 200, which is -56 as a signed byte. Reading 200 back shows the
        // field is taken as unsigned.
        assertEquals(200, msg.getNoiseReductionLevel());
        assertEquals(1, msg.getVoiceControlRecording());
        assertEquals(3, msg.getSegmentRecordingDuration());
        assertEquals(1, msg.getScreenBacklightStatus());
        assertEquals(1, msg.getUsbStatus());

        // A total outside 50-70 GB read as MB is taken as KB when that fits.
        System.arraycopy(bytes(0x03, 0xC0, 0x00, 0x00), 0, p, 0, 4); // 62914560
        info.setDeviceMsgByByte(p);
        // Read as MB, 0x03C00000 is 62914560, far above the 50-70 GB window. Divided by 1024 it
        // gives 61440 MB, which is 60 GB and inside the window, so that value is kept.
        assertEquals(61440, info.getDeviceMsg().getTotalMemoryMB());

        DeviceInfo shortReply = new DeviceInfo();
        // Cut to 43 bytes, the payload loses byte 43, and the parser then leaves the message null
        // rather than filling part of it.
        shortReply.setDeviceMsgByByte(Arrays.copyOf(p, 43));
        assertNull(shortReply.getDeviceMsg());
    }

    @Test
    public void repliesAreRoutedByCommandAndOwner() {
        // The user's recorder is bound both on the server and on the device. The stranger is put
        // in range carrying another user's id.
        DeviceRun.radioOn();
        WebLogin login = DeviceRun.loggedIn("13800000731");
        La51Device mine = DeviceRun.boundRecorder(login, "AA:BB:CC:00:07:31", "会议室", "SN0731");
        La51Device stranger = La51Device.install(AppRun.app(), "AA:BB:CC:00:07:32", "LA51-0732", "SN0732");
        stranger.setBoundId("A9999999999");
        HomeActivity home = DeviceRun.homeConnected("SN0731");
        // The stranger must receive at least two frames, so the app did speak to it before letting
        // it go. Its bound id is left unchanged.
        DeviceRun.await("stranger asked", () -> stranger.getReceivedFrames().size() >= 2);
        DeviceRun.await("stranger let go", () -> !stranger.isConnected());
        assertEquals("only the user's recorder is taken in", 1, com.velverix.dj.module.ble.DeviceConnUtils.DEVICE_LIST.size());
        assertEquals("A9999999999", stranger.getBoundId());

        // 0x0F: the recorder's info changed, so the app reads 0x05 again.
        mine.battery = 15;
        mine.notifyInfoChanged();
        // notifyInfoChanged makes the recorder send 0x0F. The stored DeviceMsg shows the new
        // battery of 15 only after the app has sent 0x05 and read the reply.
        DeviceRun.await("info read again", () -> DeviceRun.connected("SN0731").getDeviceMsg().getBatteryLevel() == 15);

        // The recorder goes away: it leaves the list and the top bar shows it unconnected.
        TextView top = home.findViewById(R.id.tv_mocoll);
        assertTrue(top.isSelected());
        mine.setDiscoverable(false);
        // The recorder is made undiscoverable before the drop, so that no later scan finds it
        // again.
        mine.dropConnection();
        DeviceRun.await("recorder gone", () -> DeviceRun.connected("SN0731") == null);
        DeviceRun.await("top bar", () -> !top.isSelected());
    }
}
