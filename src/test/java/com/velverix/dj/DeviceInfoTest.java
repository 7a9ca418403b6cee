/*
 * Drives the recorder's info page end to end against a simulated La51Device and the server, using
 * DeviceRun for setup and polling. The first test reaches the page through home, the "me" tab and
 * the device list, and checks each value shown. It then changes the name, noise, USB read and
 * screen-on, and waits for each change to reach the server or the recorder. The second test opens
 * the page while the recorder is out of range and checks that the page fills in once the home
 * page's scan connects it.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.device.DeviceInfoActivity;
import com.velverix.dj.module.device.DeviceListActivity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.stub.La51Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Device list and info: from the "me" page to the list and the recorder's info page, which shows
 * what the recorder reports; rename on the server; noise, USB read and screen-always-on sent to
 * the recorder; the battery and mode popups; an info page opened before the recorder connects
 * shows it once it does.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    /**
     * The id must name a TextView on the page, or the cast fails.
     */
    private static String text(DeviceInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void infoShowsTheRecorderAndChangesIt() {
        DeviceRun.radioOn();
        WebLogin login = DeviceRun.loggedIn("13800000703");
        La51Device la51 = DeviceRun.boundRecorder(login, "AA:BB:CC:00:07:03", "会议室", "SN0703");
        // These values are set on the recorder before home connects, so the first info read
        // already carries them.
        la51.freeMb = 51200;
        la51.battery = 50;
        la51.mode = 2;
        la51.noise = 3;
        HomeActivity home = DeviceRun.homeConnected("SN0703");
        home.findViewById(R.id.rly_view_2).performClick();
        home.findViewById(R.id.tv_my_mocoll).performClick();
        DeviceListActivity list = DeviceRun.next("device list");
        RecyclerView rows = list.findViewById(R.id.rv_list);
        DeviceRun.await("list row", () -> rows.getChildCount() == 1);
        assertTrue(AppRun.screen(list).contains("SN: SN0703"));
        rows.getChildAt(0).findViewById(R.id.tv_view_more).performClick();

        DeviceInfoActivity info = DeviceRun.next("device info");
        assertEquals("会议室", text(info, R.id.tv_device_name));
        // The values are shown as used/total in units of 10^9 bytes. They fit a total of 61440 MB
        // of 2^20 bytes each, which is 64.42 GB, with 61440 - 51200 = 10240 MB used, which is
        // 10.74 GB.
        assertEquals("10.74 GB/64.42 GB", text(info, R.id.tv_storage));
        // Battery 50, mode 2 and noise 3 appear as labels rather than numbers. The battery label
        // keeps a trailing space.
        assertEquals("中等电量 ", text(info, R.id.tv_battery_level));
        assertEquals("通话模式", text(info, R.id.tv_connection_status));
        assertEquals("低", text(info, R.id.tv_noise_level));

        info.findViewById(R.id.lly_name).performClick();
        PopupWindow popup = AppRun.popup();
        ((EditText) popup.getContentView().findViewById(R.id.et_input)).setText("新会议室");
        popup.getContentView().findViewById(R.id.tv_right).performClick();
        // This is polled because the new name appears only after the server's rename request
        // answers. The server's list is checked afterwards as well.
        DeviceRun.await("renamed", () -> text(info, R.id.tv_device_name).equals("新会议室"));
        assertEquals("新会议室", DeviceRun.serverDevices(login).get(0).getAsJsonObject().get("name").getAsString());

        info.findViewById(R.id.lly_noise).performClick();
        SeekBar bar = AppRun.popup().getContentView().findViewById(R.id.seekbar_noise);
        assertEquals(3, bar.getProgress());
        // The listener is called by hand as one drag: start, a change with fromUser true, then
        // stop. The page therefore sees a user's move, not just a value that was set.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(8);
        drag.onProgressChanged(bar, 8, true);
        drag.onStopTrackingTouch(bar);
        // A level of 8 reaches the recorder, and the page's label changes from low to medium.
        DeviceRun.await("noise on the recorder", () -> la51.noise == 8);
        assertEquals("中", text(info, R.id.tv_noise_level));

        info.findViewById(R.id.switch_usb_read).performClick();
        info.findViewById(R.id.switch_screen_always_on).performClick();
        DeviceRun.await("USB read and screen on the recorder", () -> la51.usbSupport == 1 && la51.screen == 1);
        // Waits until the app has read the recorder's info back after the writes, and only then
        // checks the switches' states.
        DeviceRun.await("switches read back", () -> DeviceRun.connected("SN0703").getDeviceMsg().getScreenBacklightStatus() == 1);
        assertTrue(((CheckBox) info.findViewById(R.id.switch_usb_read)).isChecked());
        assertTrue(((CheckBox) info.findViewById(R.id.switch_screen_always_on)).isChecked());

        info.findViewById(R.id.tv_battery_level).performClick();
        // Each label opens a popup that explains it. The battery popup is dismissed before the
        // mode one is opened.
        assertTrue(AppRun.screen(info).contains("可录音约3～10小时"));
        AppRun.popup().dismiss();
        info.findViewById(R.id.tv_connection_status).performClick();
        assertTrue(AppRun.screen(info).contains("适合电话通话场景"));
    }

    @Test
    public void infoShowsTheRecorderOnceItConnects() {
        DeviceRun.radioOn();
        WebLogin login = DeviceRun.loggedIn("13800000714");
        La51Device la51 = DeviceRun.boundRecorder(login, "AA:BB:CC:00:07:14", "会议室", "SN0714");
        // The recorder goes out of range before home opens, so the info page starts with no
        // connection behind it.
        la51.setDiscoverable(false);
        HomeActivity home = AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
        DeviceRun.await("device list", () -> !DeviceConnUtils.MY_DEVICE_LIST.isEmpty());
        // The page is opened for the first entry of MY_DEVICE_LIST, which fills before the
        // recorder connects.
        DeviceInfoActivity.startThisActivity(home, DeviceConnUtils.MY_DEVICE_LIST.get(0));
        DeviceInfoActivity info = DeviceRun.next("device info");
        assertEquals(View.GONE, info.findViewById(R.id.cv_advanced_settings).getVisibility());

        // The recorder comes in range while the home page's scan runs.
        la51.setDiscoverable(true);
        // Polled until the page shows storage read from the recorder, which needs the scan to find
        // and connect it first.
        DeviceRun.await("storage shown", () -> text(info, R.id.tv_storage).equals("1.51 GB/64.42 GB"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.cv_advanced_settings).getVisibility());
    }
}
