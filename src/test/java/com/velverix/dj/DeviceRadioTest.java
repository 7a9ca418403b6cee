/*
 * Covers the two blocked starts of the Bluetooth flow, a switched-off adapter and refused
 * permissions, on the home and search pages. Each test opens a page and waits through prompt for
 * the expected popup text. It then taps the popup's right-hand button, and either waits for the
 * connection or answers the permission request through refuse and waits for the page's response.
 */
package com.velverix.dj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.PopupWindow;

import com.velverix.dj.module.device.DeviceSearchActivity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.stub.La51Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Bluetooth off or its permissions refused: the prompts the home page (DeviceConnUtils) and the
 * search page (BleSearchQueryUtils) show, and what their buttons do.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRadioTest {

    /**
     * These are the four runtime permissions that are denied before a page opens, so that the page
     * shows its permission prompt.
     */
    private static final String[] BLE = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION};

    @Before
    public void radio() {
        DeviceRun.radioOn();
    }

    /** The popup showing now, once it shows this text. */
    private static PopupWindow prompt(Activity activity, String text) {
        // Waits until a popup is showing and the activity's screen contains the text, since the
        // prompt appears only after the page's own checks.
        DeviceRun.await("prompt " + text, () -> AppRun.popup() != null && AppRun.screen(activity).contains(text));
        return AppRun.popup();
    }

    /** The user refuses the permissions the activity asked for. */
    private static void refuse(Activity activity) {
        // Answers the latest request by calling onRequestPermissionsResult directly, with
        // PERMISSION_DENIED for every permission it named, as a user refusing the system dialog
        // would.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("permissions asked for", request);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // Idling for 100 ms lets whatever the activity posts in response run before the caller
        // checks.
        AppRun.idle(100);
    }

    @Test
    public void bluetoothOffOnHomeTurnsItOnAndConnects() {
        WebLogin login = DeviceRun.loggedIn("13800000711");
        La51Device la51 = DeviceRun.boundRecorder(login, "AA:BB:CC:00:07:11", "会议室", "SN0711");
        // The adapter is switched off before home opens, so the page's first check shows the
        // enable prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HomeActivity home = AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
        PopupWindow popup = prompt(home, "请开启蓝牙以连接设备");
        popup.getContentView().findViewById(R.id.tv_right).performClick();
        DeviceRun.await("recorder connected", () -> DeviceRun.connected("SN0711") != null);
        // After the right-hand button is tapped, the adapter is on and the bound recorder connects
        // with no further step.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(la51.isConnected());
    }

    @Test
    public void permissionRefusedOnHome() {
        WebLogin login = DeviceRun.loggedIn("13800000712");
        DeviceRun.boundRecorder(login, "AA:BB:CC:00:07:12", "会议室", "SN0712");
        shadowOf(AppRun.app()).denyPermissions(BLE);
        HomeActivity home = AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
        PopupWindow popup = prompt(home, "需要您授权蓝牙和定位权限后方可连接您的设备");
        popup.getContentView().findViewById(R.id.tv_right).performClick();
        refuse(home);
        // On home, a refusal ends in this toast.
        DeviceRun.await("toast", () -> "授权取消或失败，将无法链接蓝牙设备".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void permissionRefusedOnSearch() {
        DeviceRun.loggedIn("13800000713");
        shadowOf(AppRun.app()).denyPermissions(BLE);
        DeviceSearchActivity search = AppRun.start(new Intent(AppRun.app(), DeviceSearchActivity.class));
        PopupWindow popup = prompt(search, "搜索Genote设备时，需要先获取您的蓝牙和定位权限");
        popup.getContentView().findViewById(R.id.tv_right).performClick();
        refuse(search);
        // The search page answers a refusal with a second popup, not a toast.
        prompt(search, "当前并未授予蓝牙相关的权限，无法查询和连接设备，请授权后重试。");
    }
}
