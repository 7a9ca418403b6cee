/*
 * A Bluetooth LE test screen with two buttons. The check button logs which of three permissions
 * are granted, requests the missing ones and then reports the adapter state, either at once or
 * from onRequestPermissionsResult. The find button checks the permissions and the adapter, gets
 * the LE scanner and starts one scan guarded by isScanning and a 30-second timeout. The first
 * device whose name starts with "LA51" ends the scan and is handed to LA51BleManager to connect.
 * Every step and every manager callback is written through appendLog to the on-screen TextView and
 * the console.
 */
package com.velverix.dj.module.test;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.ble.LA51BleManager;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 蓝牙测试页面
 * <p>
 * 功能说明：
 * 1. 检测BLE权限
 * 2. 扫描LA51设备
 * 3. 连接LA51设备
 * <p>
 * 每个按钮点击时会在页面上记录详细日志
 */
public class TestBlueActivity extends BaseAppActivity {

    // 权限请求代码
    private static final int PERMISSION_REQUEST_CODE = 111;

    // 蓝牙相关
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Cleared when each scan starts, so a device is acted on at most once per scan; contains
     * relies on BluetoothDevice equality.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();

    // BLE管理类
    private LA51BleManager bleManager;

    // 定时器
    private Handler scanTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the timeout of the current scan so that stopBleScan, onScanFailed, onDestroy and the
     * startScan failure path can remove it; each startBleScan replaces it.
     */
    private Runnable scanTimeoutRunnable;

    // 日志相关
    private TextView tvLog;
    /**
     * Gives each on-screen log line an hour:minute:second prefix.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    // 广播接收器
    private BroadcastReceiver bluetoothBroadcastReceiver;
    private BroadcastReceiver pairingBroadcastReceiver;

    // 状态标记
    private boolean isBroadcastReceiverRegistered = false;
    private boolean isPairingReceiverRegistered = false;
    /**
     * True from startBleScan until stopBleScan or onScanFailed; a second press while it is true
     * only logs.
     */
    private boolean isScanning = false;
    private boolean isLocating = false;
    private BluetoothDevice deviceToPair;

    // 重试次数
    private int locationRetryCount = 0;
    private static final int MAX_RETRY_COUNT = 3;

    @Override
    protected void initData() {

        // 添加初始化日志
        appendLog("页面初始化完成");
    }

    @Override
    protected void initView() {
        // 初始化日志View
        tvLog = findViewById(R.id.tv_log);

        // 初始化BleManager
        bleManager = new LA51BleManager(this);
        // Each callback only writes to the log. The connect and disconnect callbacks check
        // BLUETOOTH_CONNECT before calling device.getName, and if the check fails nothing is
        // logged for that event.
        bleManager.setCallback(new LA51BleManager.LA51BleCallback() {
            @Override
            public void onDeviceConnected(BluetoothDevice device) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                appendLog("设备连接成功: " + device.getName());
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice device) {
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                appendLog("设备断开连接: " + device.getName());
            }

            @Override
            public void onCommandReceived(BluetoothDevice device, byte[] data, String hexData) {
                appendLog("接收到指令数据: " + hexData + " (" + data.length + "字节)");
            }

            @Override
            public void onRealtimeDataReceived(BluetoothDevice device, byte[] data, String hexData) {
                appendLog("接收到实时数据: " + hexData + " (" + data.length + "字节)");
            }

            @Override
            public void onOfflineDataReceived(BluetoothDevice device, byte[] data, String hexData) {
                appendLog("接收到离线数据: " + hexData + " (" + data.length + "字节)");
            }

            @Override
            public void onCommandSent(BluetoothDevice device, byte[] data, String commandDesc, boolean success) {
                if (success) {
                    appendLog("指令发送成功: " + commandDesc);
                } else {
                    appendLog("指令发送失败: " + commandDesc);
                }
            }

            @Override
            public void onError(BluetoothDevice device, String error, int errorCode) {
                appendLog("错误: " + error + ", 错误码: " + errorCode);
            }

            @Override
            public void onLog(String message) {
                appendLog(message);
            }

            @Override
            public void onNotificationCallbacksReady(BluetoothDevice device) {
                appendLog("通知回调设置完成: " + device.getAddress());
            }
        });

        // 设置按钮点击事件 - 检查权限按钮
        findViewById(R.id.tv_check).setOnClickListener(v -> {
            appendLog("点击检查权限按钮");
            checkAndRequestPermissions();
        });

        // 设置按钮点击事件 - 查找设备按钮
        findViewById(R.id.tv_get_device).setOnClickListener(v -> {
            appendLog("点击查找设备按钮");
            // testBle never asks for permissions; it only reports what is missing, so the check
            // button must be used first.
            testBle();
        });
    }

    @Override
    protected void onCreateActivity() {
        initTitle("蓝牙测试");
        setTitleBack();
        appendLog("蓝牙测试页面创建完成");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_test_blue;
    }

    /**
     * 测试蓝牙功能
     */
    private void testBle() {
        appendLog("开始BLE测试");

        // 检查权限
        if (!checkPermissionsAndBluetooth()) {
            return;
        }

        // 获取扫描器并开始扫描
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // bluetoothAdapter was assigned by checkPermissionsAndBluetooth just above, so that check
        // has to run before this call.
        if (bluetoothLeScanner == null) {
            appendLog("获取BLE扫描器失败");
            return;
        }

        startBleScan();
    }

    /**
     * 检查权限并蓝牙状态
     */
    private boolean checkPermissionsAndBluetooth() {
        // 先检查搜索权限是否已授权
        int scanPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
        int connectPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        int locationPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        // All three permissions are required (scan and connect exist from Android 12 on); the user
        // is sent to the check button instead of being prompted here.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (scanPermission != PackageManager.PERMISSION_GRANTED
                || connectPermission != PackageManager.PERMISSION_GRANTED)) ||
                locationPermission != PackageManager.PERMISSION_GRANTED) {
            appendLog("缺少必要权限，请先点击'检查权限'按钮授予权限");
            return false;
        }

        // 权限已授权，检查蓝牙支持
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            appendLog("设备不支持蓝牙");
            return false;
        }

        // Stores the adapter in the field that testBle reads after this method returns true.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            appendLog("设备不支持蓝牙");
            return false;
        }

        // 检查蓝牙是否开启
        if (!bluetoothAdapter.isEnabled()) {
            appendLog("蓝牙未开启，请先开启蓝牙");
            return false;
        }

        return true;
    }

    /**
     * 检查并请求权限
     */
    private void checkAndRequestPermissions() {
        // All three are checked on every API level, but only the missing ones are requested; with
        // only location granted, two are requested and the log shows 2.
        String[] permissions = {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        List<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
                appendLog("缺少权限：" + permission);
            } else {
                appendLog("已授权：" + permission);
            }
        }

        if (permissionsToRequest.isEmpty()) {
            appendLog("所有权限已授权");
            // Nothing is pending, so the status is reported now; otherwise it is reported from
            // onRequestPermissionsResult once the user answers.
            checkBluetoothStatus();
        } else {
            appendLog("请求权限：" + permissionsToRequest.size() + "个");
            ActivityCompat.requestPermissions(this,
                    permissionsToRequest.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 检查蓝牙状态
     */
    private void checkBluetoothStatus() {
        // Reports the state only; unlike checkPermissionsAndBluetooth it keeps the adapter in a
        // local variable and leaves the field untouched.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            appendLog("设备不支持蓝牙");
            return;
        }

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            appendLog("蓝牙适配器获取失败");
            return;
        }

        if (!adapter.isEnabled()) {
            appendLog("蓝牙未启用，请先开启蓝牙");
        } else {
            appendLog("蓝牙已启用，设备支持BLE");
        }
    }

    /**
     * 权限回调方法
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results for other request codes are left to the superclass alone.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    appendLog("权限已授权：" + permissions[i]);
                } else {
                    appendLog("权限被拒绝：" + permissions[i]);
                    allGranted = false;
                }
            }

            if (allGranted) {
                appendLog("所有权限授权成功");
                checkBluetoothStatus();
            } else {
                appendLog("部分权限被拒绝，可能影响BLE功能");
            }
        }
    }

    /**
     * 开始BLE扫描
     */
    private void startBleScan() {
        if (isScanning) {
            appendLog("正在扫描中...");
            return;
        }

        appendLog("开始扫描LA51设备...");
        isScanning = true;
        // Emptied before the scan so a device found in an earlier scan can be found and connected
        // again.
        foundDevices.clear();

        // 设置扫描超时
        scanTimeoutRunnable = () -> {
            stopBleScan();
            appendLog("扫描超时，未找到LA51设备");
        };
        // The timeout is 30000 ms, or 30 seconds. It is posted before startScan so the failure
        // path below and stopBleScan have a posted runnable to remove.
        scanTimeoutHandler.postDelayed(scanTimeoutRunnable, 30000);

        try {
            // No filters or settings are passed, so every advertiser is reported and the name
            // check in scanCallback picks the target.
            bluetoothLeScanner.startScan(scanCallback);
        } catch (SecurityException e) {
            appendLog("扫描失败：权限不足 - " + e.getMessage());
            isScanning = false;
            // Undoes both steps above so the next press can start a new scan.
            scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
        }
    }

    /**
     * 停止BLE扫描
     */
    private void stopBleScan() {
        // The early return makes repeated calls harmless when the timeout, a found device and
        // onDestroy all try to stop the same scan.
        if (!isScanning) return;

        appendLog("停止扫描");
        isScanning = false;

        // Null before the first scan has started.
        if (scanTimeoutRunnable != null) {
            scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
        }

        try {
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        } catch (SecurityException e) {
            appendLog("停止扫描失败：" + e.getMessage());
        }
    }

    /**
     * BLE扫描回调
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null) return;

            try {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();

                // 如果设备名称以LA51开头，记录设备
                if (deviceName != null && deviceName.startsWith("LA51")) {
                    appendLog("找到目标设备：" + deviceName);

                    // 检查是否已经保存了设备
                    if (!foundDevices.contains(device)) {
                        foundDevices.add(device);
                        // 立即连接该设备
                        stopBleScan();
                        bleManager.connectToLA51Device(device);
                    }
                }
            } catch (SecurityException e) {
                appendLog("获取设备信息失败：" + e.getMessage());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            appendLog("扫描失败，错误码：" + errorCode);
            // Clearing the flag lets the next button press start a new scan; its timeout is
            // removed so it cannot stop that new scan.
            isScanning = false;
            scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any pending timeout even when stopBleScan returns early because isScanning is
        // already false.
        if (scanTimeoutRunnable != null) {
            scanTimeoutHandler.removeCallbacks(scanTimeoutRunnable);
        }

        // Stops a scan still running when the screen closes, so scanCallback is not invoked for a
        // destroyed activity.
        stopBleScan();
    }

    /**
     * 添加日志到页面
     * 同时会在控制台记录日志
     *
     * @param message 要记录的消息内容
     */
    private void appendLog(String message) {
        // 控制台日志，null时记录空字符串
        ALog.e(message != null ? message : "");

        // Messages logged before initView assigns tvLog reach only the console.
        if (tvLog != null) {
            String timestamp = timeFormat.format(new Date());
            // The {} placeholders are filled in order, giving a line such as "[12:00:00] 停止扫描"
            // followed by a newline, so each message is appended on a line of its own.
            String logMessage = StrUtils.format("[{}] {}\n", timestamp, message);
            tvLog.append(logMessage);
        }
    }
}
