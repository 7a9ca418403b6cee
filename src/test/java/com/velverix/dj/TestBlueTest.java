package com.velverix.dj;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.velverix.dj.module.test.TestBlueActivity;
import com.velverix.dj.stub.La51Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth test page (nothing in the app opens it): its scan finds the recorder and connects. */
@RunWith(RobolectricTestRunner.class)
public class TestBlueTest {

    @Test
    public void scanFindsAndConnectsTheRecorder() {
        DeviceRun.radioOn();
        La51Device la51 = La51Device.install(AppRun.app(), "AA:BB:CC:00:07:21", "LA51-0721", "SN0721");
        TestBlueActivity page = AppRun.start(new Intent(AppRun.app(), TestBlueActivity.class));
        TextView log = page.findViewById(R.id.tv_log);
        page.findViewById(R.id.tv_check).performClick();
        page.findViewById(R.id.tv_get_device).performClick();
        DeviceRun.await("connected", () -> log.getText().toString().contains("通知回调设置完成: AA:BB:CC:00:07:21"));
        String text = log.getText().toString();
        assertTrue(text, text.contains("所有权限已授权"));
        assertTrue(text, text.contains("蓝牙已启用，设备支持BLE"));
        assertTrue(text, text.contains("找到目标设备：LA51-0721"));
        assertTrue(la51.isConnected());
    }
}
