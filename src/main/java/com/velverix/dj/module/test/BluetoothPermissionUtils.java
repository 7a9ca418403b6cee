/*
 * Walks an Activity through the Bluetooth prerequisites, first runtime permissions and then
 * whether the adapter is on, and reports one boolean to a listener supplied by the caller.
 * checkPermissionsAndPrompt stores the Activity and listener in static fields that every later
 * step reads, so only one check can be pending at a time. Each step does one of three things: it
 * moves on to the next step, shows a popup to ask the user, or ends through callbackResult. Two
 * steps leave the app and resume only when the host Activity forwards onRequestPermissionsResult
 * and onActivityResult to the methods here with the same names.
 */
package com.velverix.dj.module.test;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.syvivel.common.base.popup.ToastPopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.ALog;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 检查蓝牙权限和状态工具类
 * 需要在Activity的onRequestPermissionsResult和onActivityResult中分别调用本类的同名方法
 */
public class BluetoothPermissionUtils {

    // 请求码
    private static final int REQUEST_CODE_BLUETOOTH_PERMISSIONS = 1007;
    /**
     * onActivityResult matches this request code, and onRequestPermissionsResult matches the
     * permission code above.
     */
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 1008;

    /**
     * Delay in milliseconds between reports from scanRunnable, so a listener gets the device list
     * every 2 seconds while scanning.
     */
    private static final int SCAN_INTERVAL = 2000;
    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothSocket bluetoothSocket;
    private static OnConnectionStateListener connectionStateListener;
    /**
     * Set by checkPermissionsAndPrompt and used by every popup, permission request and
     * startActivity call in the chain.
     */
    private static Activity currentActivity;
    private static Thread dataReceiveThread;
    private static OnDataReceivedListener dataReceivedListener;
    private static OnDeviceFoundListener deviceFoundListener;
    private static InputStream inputStream;
    private static OutputStream outputStream;
    /**
     * Listener waiting for the result. callbackResult fires it at most once and then clears it. A
     * new checkPermissionsAndPrompt call replaces a listener that is still waiting, and the
     * replaced one never fires.
     */
    private static OnBooleanListener permissionCallback;
    // 串口（SPP）服务UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static boolean isScanning = false;
    private static List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    /**
     * Both handlers post to the main looper, so scan reports and the delayed enable check run on
     * the UI thread.
     */
    private static Handler scanHandler = new Handler(Looper.getMainLooper());
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static boolean isConnected = false;

    /**
     * 扫描期间定时把已发现的设备回调给监听器
     */
    private static final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (isScanning && deviceFoundListener != null) {
                // Gives the listener a copy, so devices added to discoveredDevices later do not
                // change the list it already holds.
                List<BluetoothDevice> devices = new ArrayList<>(discoveredDevices);
                deviceFoundListener.onDevicesFound(devices);
                // Reschedules itself, and the loop ends at the first run where scanning has
                // stopped or the listener is null.
                scanHandler.postDelayed(this, SCAN_INTERVAL);
            }
        }
    };

    /**
     * 检查权限和蓝牙状态，如果不符合条件则弹出提示
     * @param activity Activity
     * @param callback 结果回调
     */
    public static void checkPermissionsAndPrompt(final Activity activity, final OnBooleanListener callback) {
        // A null Activity fails at once without touching the stored fields, so a callback that was
        // already pending is kept.
        if (activity == null) {
            ALog.e("BluetoothUtils检查权限失败: Activity为空");
            if (callback != null) callback.callback(false);
            return;
        }

        currentActivity = activity;
        permissionCallback = callback;
        // A null default adapter means the device has no Bluetooth hardware, and the flow ends
        // with false.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        ALog.e("BluetoothUtils开始检查蓝牙权限和状态");

        if (bluetoothAdapter == null) {
            ALog.e("BluetoothUtils检查失败: 设备不支持蓝牙");
            showToastAndCallback("设备不支持蓝牙功能", false);
            return;
        }

        // 先检查权限
        checkBluetoothPermissions();
    }

    /**
     * 检查蓝牙相关权限
     */
    private static void checkBluetoothPermissions() {
        if (currentActivity == null) {
            ALog.e("BluetoothUtils检查权限失败: Activity为空");
            callbackResult(false);
            return;
        }

        // Collects only the permissions not yet granted. For example, on Android 12 with only
        // location granted, it ends as BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        List<String> permissionsNeeded = new ArrayList<>();

        // Android 12+ 需要新的蓝牙权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        } else {
            // 旧版本蓝牙权限
            if (ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH);
            }
            if (ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.BLUETOOTH_ADMIN);
            }
        }

        // 位置权限（蓝牙扫描需要）
        if (ActivityCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Fine location is requested on every API level, on top of the Bluetooth permissions
            // for that version.
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // An empty list skips the popup and goes straight to the check of the adapter state.
        if (!permissionsNeeded.isEmpty()) {
            ALog.e("BluetoothUtils缺少权限: {}", permissionsNeeded.toString());
            // 使用统一的提示方式
            requestPermissions(permissionsNeeded);
        } else {
            ALog.e("BluetoothUtils权限检查通过，开始检查蓝牙状态");
            // 权限检查通过，检查蓝牙是否开启
            checkBluetoothEnabled();
        }
    }

    /**
     * 请求蓝牙相关权限
     */
    private static void requestPermissions(List<String> permissions) {
        ToastPopup popup = new ToastPopup(currentActivity);
        popup.setContent("蓝牙功能需要相关权限","使用蓝牙功能需要蓝牙权限和位置权限，请授权后重试。");
        // Only the confirm button opens the system permission dialog. Its answer returns through
        // onRequestPermissionsResult with request code 1007.
        popup.setOnClickRightListener("去授权", view -> {
            popup.dismiss();
            ActivityCompat.requestPermissions(currentActivity, permissions.toArray(new String[0]), REQUEST_CODE_BLUETOOTH_PERMISSIONS);
        });
        popup.setOnClickLeftListener("取消", view -> {
            popup.dismiss();
            ALog.e("BluetoothUtils用户拒绝授权蓝牙权限");
            callbackResult(false);
        });
        popup.show();
    }

    /**
     * 检查蓝牙是否开启
     */
    private static void checkBluetoothEnabled() {
        // 空指针检查
        if (bluetoothAdapter == null) {
            ALog.e("BluetoothUtils检查蓝牙状态失败: BluetoothAdapter为空");
            callbackResult(false);
            return;
        }
        // If Bluetooth is already enabled, the whole check finishes with true. Otherwise the user
        // is asked before any attempt to turn it on.
        if (!bluetoothAdapter.isEnabled()) {
            ALog.e("BluetoothUtils蓝牙未开启，提示用户开启");
            showBluetoothEnableDialog();
        } else {
            ALog.e("BluetoothUtils蓝牙已开启，权限检查完成");
            // 蓝牙已开启，权限检查完成
            callbackResult(true);
        }
    }

    /**
     * 显示开启蓝牙对话框
     */
    private static void showBluetoothEnableDialog() {
        ToastPopup popup = new ToastPopup(currentActivity);
        popup.setContent("蓝牙未开启","使用蓝牙功能需要开启蓝牙，是否现在开启？");
        popup.setOnClickRightListener("开启蓝牙", view -> {
            popup.dismiss();
            enableBluetooth();
        });
        popup.setOnClickLeftListener("取消", view -> {
            popup.dismiss();
            ALog.e("BluetoothUtils用户拒绝开启蓝牙");
            callbackResult(false);
        });
        popup.show();
    }

    /**
     * 开启蓝牙
     */
    @SuppressLint("MissingPermission")
    private static void enableBluetooth() {
        // 空指针检查
        if (bluetoothAdapter == null) {
            ALog.e("BluetoothUtils开启蓝牙失败: BluetoothAdapter为空");
            callbackResult(false);
            return;
        }
        try {
            // From API 33 the system enable screen is started and its result returns through
            // onActivityResult. Older versions call enable() directly and then check again after a
            // delay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 使用新的方式
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                currentActivity.startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
            } else {
                // 旧版本直接开启
                if (bluetoothAdapter.enable()) {
                    ALog.e("BluetoothUtils正在开启蓝牙，等待开启完成");
                    // 等待蓝牙开启
                    waitForBluetoothEnabled();
                } else {
                    // 开启失败，跳转到系统设置
                    ALog.e("BluetoothUtils开启蓝牙失败，跳转到系统设置");
                    jumpToBluetoothSettings();
                }
            }
        } catch (Exception e) {
            // Any exception here falls back to the system Bluetooth settings screen, which also
            // ends the flow with false.
            ALog.e("BluetoothUtils开启蓝牙异常: {}", e.getMessage());
            jumpToBluetoothSettings();
        }
    }

    /**
     * 等待蓝牙开启
     */
    private static void waitForBluetoothEnabled() {
        // Checks once after 3000 ms and does not poll. If the adapter is on by then, the result is
        // true; otherwise the user is sent to settings.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    ALog.e("BluetoothUtils蓝牙开启成功");
                    callbackResult(true);
                } else {
                    ALog.e("BluetoothUtils蓝牙开启超时，跳转到系统设置");
                    jumpToBluetoothSettings();
                }
            }
        }, 3000); // 3秒后检查
    }

    /**
     * 跳转到系统蓝牙设置
     */
    private static void jumpToBluetoothSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            currentActivity.startActivity(intent);
            // Opening settings still ends the flow with false, and any change the user makes there
            // is not reported back.
            showToastAndCallback("请在设置中手动开启蓝牙", false);
        } catch (Exception e) {
            ALog.e("BluetoothUtils跳转蓝牙设置失败: {}", e.getMessage());
            showToastAndCallback("无法跳转到蓝牙设置", false);
        }
    }

    /**
     * 显示提示并回调结果
     */
    private static void showToastAndCallback(String message, boolean success) {
        // Shows the message first and then reports. With no stored listener the popup still
        // appears, but nothing is reported.
        ToastPopup popup = new ToastPopup(currentActivity);
        popup.setContent(message);
        popup.show();
        callbackResult(success);
    }

    /**
     * 回调结果
     */
    private static void callbackResult(boolean success) {
        // Clearing the listener after the call makes the result one-shot, so a later step cannot
        // report a second time.
        if (permissionCallback != null) {
            permissionCallback.callback(success);
            permissionCallback = null; // 清空回调
        }
    }

    /**
     * 处理权限请求结果（需要在Activity的onRequestPermissionsResult中调用）
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are ignored, so the host Activity can forward every permission
        // result here.
        if (requestCode == REQUEST_CODE_BLUETOOTH_PERMISSIONS) {
            boolean allGranted = true;
            // An empty grantResults array leaves allGranted true, so the flow goes on to the
            // adapter check.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                ALog.e("BluetoothUtils权限授权成功，继续检查蓝牙状态");
                // 权限授权成功，继续检查蓝牙状态
                checkBluetoothEnabled();
            } else {
                ALog.e("BluetoothUtils权限授权失败");
                showToastAndCallback("权限被拒绝，无法使用蓝牙功能", false);
            }
        }
    }

    /**
     * 处理Activity回调（需要在Activity的onActivityResult中调用）
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            // Even on RESULT_OK, the adapter state is confirmed after the 3-second delay before
            // true is reported.
            if (resultCode == Activity.RESULT_OK) {
                ALog.e("BluetoothUtils用户同意开启蓝牙");
                waitForBluetoothEnabled();
            } else {
                ALog.e("BluetoothUtils用户拒绝开启蓝牙");
                callbackResult(false);
            }
        }
    }

    /**
     * Receives the copies of the device list that scanRunnable posts every SCAN_INTERVAL while
     * scanning.
     */
    public interface OnDeviceFoundListener {
        void onDevicesFound(List<BluetoothDevice> devices);
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data);
    }

    public interface OnConnectionStateListener {
        void onConnected(BluetoothDevice device);

        void onConnectionFailed(BluetoothDevice device, String reason);

        void onDisconnected(BluetoothDevice device);
    }
}
