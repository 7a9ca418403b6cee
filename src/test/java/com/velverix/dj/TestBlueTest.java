/*
 * Runs the Bluetooth test page against the La51Device stub on a powered radio. One test follows a
 * scan to a connected device by reading the page's log text. The other fails a scan on purpose and
 * uses Robolectric's main-looper clock to show that the failed scan's timeout does not end the
 * next scan early.
 */
package com.velverix.dj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velverix.dj.module.test.TestBlueActivity;
import com.velverix.dj.stub.La51Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;

/** The Bluetooth test page (nothing in the app opens it): its scan finds the recorder and connects. */
@RunWith(RobolectricTestRunner.class)
public class TestBlueTest {

    @Test
    public void scanFindsAndConnectsTheRecorder() {
        DeviceRun.radioOn();
        // Installs a stub recorder with this MAC, advertised name and serial number, which the
        // scan should find.
        La51Device la51 = La51Device.install(AppRun.app(), "AA:BB:CC:00:07:21", "LA51-0721", "SN0721");
        TestBlueActivity page = AppRun.start(new Intent(AppRun.app(), TestBlueActivity.class));
        TextView log = page.findViewById(R.id.tv_log);
        // Runs the permission and adapter check first, whose log lines are asserted below, then
        // starts the scan.
        page.findViewById(R.id.tv_check).performClick();
        page.findViewById(R.id.tv_get_device).performClick();
        // The notification-setup line with the stub's MAC is the last step logged, so the other
        // lines are already present.
        DeviceRun.await("connected", () -> log.getText().toString().contains("通知回调设置完成: AA:BB:CC:00:07:21"));
        String text = log.getText().toString();
        assertTrue(text, text.contains("所有权限已授权"));
        assertTrue(text, text.contains("蓝牙已启用，设备支持BLE"));
        assertTrue(text, text.contains("找到目标设备：LA51-0721"));
        assertTrue(la51.isConnected());
    }

    @Test
    public void aFailedScanDoesNotCutTheNextOneShort() {
        DeviceRun.radioOn();
        TestBlueActivity page = AppRun.start(new Intent(AppRun.app(), TestBlueActivity.class));
        TextView log = page.findViewById(R.id.tv_log);
        page.findViewById(R.id.tv_get_device).performClick();
        // The Robolectric shadow of the scanner gives access to the scan the page started.
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Fails that first scan with an internal error.
        scanner.getActiveScans().get(0).scanCallback().onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        // The clock is now 10 s after the first scan began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        page.findViewById(R.id.tv_get_device).performClick();
        // The clock is now 35 s, past the 30 s timeout the failed scan would have had. No timeout
        // line may appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(log.getText().toString(), log.getText().toString().contains("扫描超时"));
        // The new scan ends at its own timeout, 30 seconds after it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(log.getText().toString(), log.getText().toString().contains("扫描超时，未找到LA51设备"));
    }
}
