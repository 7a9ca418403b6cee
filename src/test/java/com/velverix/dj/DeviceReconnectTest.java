/*
 * Checks that the home page finds and connects a user's bound recorder with no action from the
 * user. The first test starts the app from the beginning and checks the commands the recorder
 * received, the battery read back, the top bar and the device popup. The other two change how the
 * recorder is found and how many devices the user has, and pass when DeviceRun.homeConnected sees
 * the recorder connected.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.ParcelUuid;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.module.home.HomeActivity;
import com.google.gson.JsonObject;
import com.velverix.dj.stub.La51Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Reconnect, from the app's start: the home page connects the user's bound recorder by itself,
 * shows it connected in the top bar and in the device popup, and asks it for its info.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceReconnectTest {

    @Test
    public void homeConnectsTheBoundRecorderByItself() {
        DeviceRun.radioOn();
        WebLogin login = WebLogin.of("13800000702");
        login.api("PUT", "user/isold/update", null);
        La51Device la51 = DeviceRun.boundRecorder(login, "AA:BB:CC:00:07:02", "会议室", "SN0702");
        // fromStart walks the app from its first page; here it ends on home.
        login.fromStart();
        HomeActivity home = DeviceRun.next("home");
        DeviceRun.await("recorder read", () -> DeviceRun.connected("SN0702") != null
                && DeviceRun.connected("SN0702").getDeviceMsg() != null);
        assertEquals(80, DeviceRun.connected("SN0702").getDeviceMsg().getBatteryLevel());
        List<Integer> commands = new ArrayList<>();
        for (byte[] frame : la51.getReceivedFrames()) {
            // Each received frame's command byte sits at index 3.
            commands.add((int) frame[3]);
        }
        // containsAll checks only that all six commands arrived, not their order or count. If one
        // is missing, the list is printed.
        assertTrue(commands.toString(), commands.containsAll(List.of(0x01, 0x02, 0x04, 0x15, 0x03, 0x05)));

        TextView top = home.findViewById(R.id.tv_mocoll);
        // The top bar is selected while the recorder is connected, and its text is the name the
        // recorder was bound under.
        DeviceRun.await("top bar", top::isSelected);
        assertEquals("会议室", top.getText().toString());
        home.findViewById(R.id.lly_top_mocoll).performClick();
        // A short idle lets the device popup show before it is read.
        AppRun.idle(100);
        PopupWindow popup = AppRun.popup();
        assertTrue(AppRun.screen(home).contains("我的设备"));
        RecyclerView rows = popup.getContentView().findViewById(R.id.rv_list);
        assertEquals("会议室", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_device)).getText().toString());
        assertTrue(rows.getChildAt(0).findViewById(R.id.rly_bg).isSelected());
    }

    @Test
    public void aRecorderOfferingTheServiceIsFoundWhateverItsName() {
        DeviceRun.radioOn();
        WebLogin login = DeviceRun.loggedIn("13800000703");
        La51Device la51 = DeviceRun.boundRecorder(login, "AA:BB:CC:00:07:03", "会议室", "SN0703");
        // The recorder gets another name and advertises the service UUID, so finding it depends on
        // the service, not the name.
        shadowOf(la51.getDevice()).setName("Genote-0703");
        shadowOf(la51.getDevice()).setUuids(new ParcelUuid[]{new ParcelUuid(La51Device.SERVICE)});
        DeviceRun.homeConnected("SN0703");
    }

    @Test
    public void aUserWithMoreThanFiveDevicesStillConnects() {
        DeviceRun.radioOn();
        WebLogin login = DeviceRun.loggedIn("13800000704");
        DeviceRun.boundRecorder(login, "AA:BB:CC:00:07:04", "会议室", "SN0704");
        // Five more bindings make six devices for this user in all. Only the first one is in
        // range.
        for (int i = 1; i <= 5; i++) {
            JsonObject params = new JsonObject();
            params.addProperty("name", "录音笔" + i);
            params.addProperty("deviceSn", "SN07040" + i);
            login.api("POST", "user/device/bind", params);
        }
        DeviceRun.homeConnected("SN0704");
    }
}
