/*
 * Runs a time-limited Bluetooth LE scan for an Activity and reports, through a callback, devices
 * that list a given service UUID or whose name starts with "LA51". init stores the activity and
 * callback, looks up the adapter and starts a search at once; searchDevice checks permissions,
 * adapter state and the scanning flag before starting a new scan. The isScanning flag and the
 * pending timeout task are shared by the start, stop, failure and timeout paths. Scan failures and
 * timeouts both reach the caller as onTimeout, and release drops the activity and callback.
 */
package com.velverix.dj.core.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import androidx.core.app.ActivityCompat;

import com.syvivel.common.utils.ALog;

/**
 * 蓝牙搜索工具类
 * 只负责搜索BLE设备，不处理连接和读取
 */
public class BleScanUtils {

    public Activity getActivity() {
        return activity;
    }



    private Activity activity;
    private BleSearchCallback callback;
    /**
     * 30 * 1000 = 30000 milliseconds, the unit postDelayed expects.
     */
    private static final long SCAN_TIMEOUT = 30 * 1000;     // 扫描超时时间（30秒）
    private boolean isScanning = false;
    private Runnable scanTimeoutRunnable;
    /**
     * Bound to the main looper, so the timeout task runs on the main thread whichever thread
     * started the scan.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());

    // 蓝牙相关
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;


    // 扫描回调：只关注设备发现
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null) return;
            
            // 只处理设备发现逻辑
            try {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                // getUuids can return null when no UUIDs are known for the device, so the name
                // check below is the fallback.
                if(device.getUuids()!=null) {
                    for (ParcelUuid uuid : device.getUuids()) {
                        // The UUID's string form is compared case-insensitively with the constant.
                        // The return after a match keeps the name check from reporting the same
                        // result a second time.
                        if(uuid.getUuid().toString().equalsIgnoreCase(LA51BleManager.SERVICE_UUID)) {
                            ALog.e( "发现LA51设备：" + (deviceName != null ? deviceName : "未知") + " (" + deviceAddress + ")");
                            if (callback != null) {
                                callback.onDevice(device);
                            }
                            return;
                        }
                    }
                }
                // Results arrive repeatedly while the scan runs, so onDevice may be called several
                // times for one device.
                if (deviceName != null && deviceName.startsWith("LA51")) {
                    ALog.e("2通过名称发现LA51设备：" + deviceName + " (" + deviceAddress + ")");
                    if (callback != null) {
                        callback.onDevice(device);
                    }
                }



            } catch (SecurityException e) {
                // On Android 12 and later, reading the name or UUIDs throws SecurityException
                // without BLUETOOTH_CONNECT; the result is then dropped, not reported.
                ALog.e("获取设备信息失败：" + e.getMessage());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            ALog.e("扫描失败，错误码：" + errorCode);
            // Clearing the flag and the pending timeout means the failure is reported only once,
            // through onTimeout.
            isScanning = false;
            timeoutHandler.removeCallbacks(scanTimeoutRunnable);
            if (callback != null) {
                callback.onTimeout();
            }
        }
    };

    // 搜索回调接口
    public interface BleSearchCallback {
        void onDevice(BluetoothDevice device);      // 发现蓝牙设备
        /**
         * Also called when the scan fails or the scanner cannot be obtained, not only when the 30
         * seconds run out.
         */
        void onTimeout();               // 超时
        /**
         * Only ever called with false, also when the adapter is missing or Bluetooth is off.
         */
        void onPermission(boolean hasPermission);  // 权限状态
    }

    /**
     * 初始化蓝牙搜索
     * @param activity 用于权限检查
     * @param callback 搜索结果回调
     */
    public void init(Activity activity, BleSearchCallback callback) {
        // Both fields must be set before startSearch, which is called right after and returns
        // early while either is null.
        this.activity = activity;
        this.callback = callback;

        // 初始化蓝牙适配器
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        ALog.e("BleScanUtils初始化完成");
        // 自动检查权限并开始搜索
        startSearch();
    }


    /**
     * 开始搜索蓝牙设备
     * 注意：必须在init之后调用
     */
    public void startSearch() {
        // 检查权限并搜索
        searchDevice();
    }

    /**
     * 实际的搜索操作
     */
    private void searchDevice() {
        // Also true after release, which clears both fields.
        if (activity == null || callback == null) {
            ALog.e("BleScanUtils未正确初始化");
            return;
        }

        if (!checkPermissionsAndBluetooth()) {
            callback.onPermission(false);
            return;
        }

        // Skips a second start while a scan is running, so the timeout task is not replaced before
        // it is removed.
        if (isScanning) {
            ALog.e("正在扫描中...");
            return;
        }

        stopSearch();

        // getBluetoothLeScanner returns null when Bluetooth is not on, even though isEnabled was
        // checked just before.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            ALog.e("获取BLE扫描器失败");
            if (callback != null) {
                callback.onTimeout();
            }
            return;
        }

        startBleScan();
    }

    /**
     * 停止搜索
     */
    public void stopSearch() {
        stopBleScan();
    }

    /**
     * 检查权限和蓝牙状态
     */
    private boolean checkPermissionsAndBluetooth() {
        // The scan and connect permissions exist from Android 12 on.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED))
                || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Reached when SCAN or CONNECT is missing on Android 12 or later, or fine location is
            // missing on any version.
            ALog.e("缺少必要的蓝牙权限");
            return false;
        }

        if (bluetoothAdapter == null) {
            ALog.e("设备不支持蓝牙");
            return false;
        }

        if (!bluetoothAdapter.isEnabled()) {
            ALog.e("蓝牙未开启");
            return false;
        }
        return true;
    }

    /**
     * 开始BLE扫描
     */
    private void startBleScan() {
        ALog.e("开始扫描LA51设备...");
        // Set before the scan starts so that stopBleScan, called from the timeout, passes its
        // guard.
        isScanning = true;

        // 创建超时任务
        scanTimeoutRunnable = () -> {
            stopBleScan();
            ALog.e("扫描超时");
            if (callback != null) {
                callback.onTimeout();
            }
        };

        // 设置超时
        timeoutHandler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT);

        try {
            // No filters are passed; every advertisement reaches scanCallback, which does the
            // matching.
            bluetoothLeScanner.startScan(scanCallback);
        } catch (SecurityException e) {
            ALog.e("扫描失败：权限不足 - " + e.getMessage());
            isScanning = false;
            timeoutHandler.removeCallbacks(scanTimeoutRunnable);
            if (callback != null) {
                callback.onTimeout();
            }
        }
    }

    /**
     * 停止BLE扫描
     */
    private void stopBleScan() {
        // Makes stopping safe to call repeatedly: it does nothing unless a scan was started and
        // not yet stopped.
        if (!isScanning) return;

        ALog.e("停止扫描");
        isScanning = false;

        // 移除超时任务
        if (scanTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(scanTimeoutRunnable);
            scanTimeoutRunnable = null;
        }

        // 停止扫描
        try {
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        } catch (SecurityException e) {
            ALog.e("停止扫描失败：" + e.getMessage());
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // stopSearch already clears the timeout while a scan is running; the check below also
        // covers the case where isScanning is false.
        stopSearch();
        if (scanTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(scanTimeoutRunnable);
            scanTimeoutRunnable = null;
        }
        activity = null;
        callback = null;
        ALog.e("BleScanUtils资源已释放");
    }
}
