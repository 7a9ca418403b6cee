package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.device.DeviceInfoActivity;
import com.velverix.dj.module.device.DeviceSettingsActivity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.stub.La51Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Device settings, opened from the info page of a connected recorder that holds two recordings:
 * clear them, factory reset, unbind deleting the recorder's files.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /**
     * Set by settings() for each test, so the test body can check the server and the recorder
     * after the action.
     */
    private WebLogin login;
    private La51Device la51;

    @Before
    public void radio() {
        DeviceRun.radioOn();
    }

    private DeviceSettingsActivity settings(String phone, String sn) {
        login = DeviceRun.loggedIn(phone);
        // The address is built from the serial's digits: for SN0704, substring(2, 4) is 07 and
        // substring(4) is 04, giving AA:BB:CC:00:07:04, so each test's recorder has its own
        // address.
        la51 = DeviceRun.boundRecorder(login, "AA:BB:CC:00:" + sn.substring(2, 4) + ":" + sn.substring(4), "会议室", sn);
        la51.addFile("20250101100000", La51Device.silentMp3(60), 1);
        la51.addFile("20250101110000", La51Device.silentMp3(60), 0);
        HomeActivity home = DeviceRun.homeConnected(sn);
        // Both files must be in the app's list before settings opens, so clearing and unbinding
        // have files to remove.
        DeviceRun.await("file list", () -> DeviceRun.connected(sn).getFileList().size() == 2);
        // radioOn empties MY_DEVICE_LIST, and only one recorder is bound here, so entry 0 is that
        // recorder.
        DeviceInfoActivity.startThisActivity(home, DeviceConnUtils.MY_DEVICE_LIST.get(0));
        DeviceInfoActivity info = DeviceRun.next("device info");
        info.findViewById(R.id.cv_advanced_settings).performClick();
        return DeviceRun.next("settings");
    }

    /**
     * Taps a setting, then the confirm popup's right button, with the checkbox set as given. The
     * popup's text turns into a warning while a file is syncing: only its title is checked.
     */
    private static void confirm(DeviceSettingsActivity page, int id, String title, boolean check) {
        page.findViewById(id).performClick();
        PopupWindow popup = AppRun.popup();
        assertTrue(AppRun.texts(popup.getContentView()).contains(title));
        if (check) {
            ((CheckBox) popup.getContentView().findViewById(R.id.cb)).setChecked(true);
        }
        popup.getContentView().findViewById(R.id.tv_right).performClick();
    }

    @Test
    public void clearRecordings() {
        DeviceSettingsActivity page = settings("13800000704", "SN0704");
        // Frames already received with 0x0D as their fourth byte are counted first, so the later
        // check counts only those sent since; at least two more are expected, as the recorder held
        // two files.
        long deletes = la51.getReceivedFrames().stream().filter(frame -> frame[3] == 0x0D).count();
        confirm(page, R.id.tv_clear_recordings, "清空设备里的所有录音文件", false);
        DeviceRun.await("files deleted on the recorder", () -> la51.getFileNames().isEmpty());
        assertTrue(la51.getReceivedFrames().stream().filter(frame -> frame[3] == 0x0D).count() >= deletes + 2);
        DeviceRun.await("toast", () -> "清空设备录音文件成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void factoryReset() {
        DeviceSettingsActivity page = settings("13800000705", "SN0705");
        // A nonzero value, so reading 0 afterwards shows the reset reached the recorder.
        la51.noise = 9;
        confirm(page, R.id.tv_factory_reset, "还原出厂设置", false);
        DeviceRun.await("recorder reset", () -> la51.getBoundId().isEmpty());
        assertEquals(0, la51.noise);
        assertTrue(la51.getFileNames().isEmpty());
        assertTrue(page.isFinishing());
        DeviceRun.await("taken off the list", () -> DeviceRun.connected("SN0705") == null);
        assertEquals("恢复出厂设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unbindDeletingTheFiles() {
        DeviceSettingsActivity page = settings("13800000706", "SN0706");
        // true ticks the popup's checkbox, so the recorder's files are deleted along with the
        // binding.
        confirm(page, R.id.tv_unbind_device, "同时清空设备里的文件", true);
        DeviceRun.await("unbound", page::isFinishing);
        assertEquals(0, DeviceRun.serverDevices(login).size());
        assertEquals("", la51.getBoundId());
        assertTrue(la51.getFileNames().isEmpty());
        DeviceRun.await("disconnected", () -> !la51.isConnected());
        assertEquals(null, DeviceRun.connected("SN0706"));
        assertEquals("设备解绑成功", ShadowToast.getTextOfLatestToast());
    }
}
