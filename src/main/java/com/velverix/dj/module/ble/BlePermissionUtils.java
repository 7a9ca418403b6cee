/*
 * Checks and requests the Bluetooth and location runtime permissions needed on the running Android
 * version, and reports the outcome through an OnBooleanListener. requestBlePermissions keeps the
 * listener in static fields, asks the system only for permissions not yet granted, and returns at
 * once. The host activity must pass its onRequestPermissionsResult on to this class, which calls
 * the stored listener and clears it. When everything is already granted, or the activity is null,
 * the listener is answered directly with no system request. Only one pending request is tracked: a
 * new request replaces the stored listener.
 */
package com.velverix.dj.module.ble;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvivel.common.base.ui.BaseActivity;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.ALog;

import java.util.ArrayList;
import java.util.List;

/**
 * BLE权限处理工具类
 * 统一处理蓝牙权限检查和请求逻辑
 *
 */
public class BlePermissionUtils {

    /**
     * onRequestPermissionsResult acts only on results carrying this code, so no other request from
     * the same activity may use it.
     */
    private static final int BLE_PERMISSION_REQUEST_CODE = 1008;
    private static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    // 当前等待权限回调的Activity
    private static BaseActivity currentActivity;
    // 当前权限回调监听器
    private static OnBooleanListener currentPermissionListener;

    /**
     * 检查是否已拥有所有必要的蓝牙权限
     *
     * @param activity 当前Activity
     * @return true如果已拥有所有权限，false否则
     */
    public static boolean checkBlePermissions(Activity activity) {
        boolean hasAllPermissions = true;

        if (activity == null) {
            ALog.e("BlePermissionUtils检查权限失败: Activity为空");
            return false;
        }
        // 根据Android版本构建权限列表
        List<String> permissionsToRequest = getRequiredBlePermissions();

        // Stops at the first permission not granted, since one missing permission already makes
        // the answer false.
        for (String permission : permissionsToRequest) {
            int permissionState = ContextCompat.checkSelfPermission(activity, permission);

            if (permissionState != PERMISSION_GRANTED) {
                ALog.e("缺少蓝牙权限: " + permission);
                hasAllPermissions = false;
                break;
            }
        }
        if(hasAllPermissions){
            ALog.e("蓝牙权限检查通过");
            return true;
        }
        return false;
    }

    /**
     * 请求蓝牙权限
     *
     * @param activity 当前Activity
     * @param listener 权限请求结果回调
     */
    public static void requestBlePermissions(BaseActivity activity, OnBooleanListener listener) {
        // Even with a null activity the listener still gets an answer, false, so the caller is not
        // left waiting.
        if (activity == null) {
            ALog.e("BlePermissionUtils请求权限失败: Activity为空");
            if (listener != null) {
                listener.callback(false);
            }
            return;
        }

        // 保存当前权限请求上下文
        currentActivity = activity;
        // Stored before any check so that a result arriving later through
        // onRequestPermissionsResult reaches this listener; a second call before that result
        // replaces it.
        currentPermissionListener = listener;

        // 首先检查是否已经拥有权限
        if (checkBlePermissions(activity)) {
            ALog.e("已拥有所有蓝牙权限");
            if (listener != null) {
                listener.callback(true);
            }
            return;
        }

        // 获取缺少的权限列表
        List<String> missingPermissions = getMissingBlePermissions(activity);

        // Reached only if the full check failed but no single permission is reported missing; the
        // listener is then told true.
        if (missingPermissions.isEmpty()) {
            // 如果权限列表为空，但权限检查失败，可能是状态不一致
            if (listener != null) {
                listener.callback(true); // 假设权限已授予
            }
            return;
        }


        // 显示权限说明并请求权限
        showPermissionExplanationAndRequest(activity, missingPermissions);

    }

    /**
     * 获取根据Android版本所需的BLE权限列表
     */
    private static List<String> getRequiredBlePermissions() {
        // Built fresh on each call from the SDK level: on API 31 and up it holds four entries,
        // BLUETOOTH_SCAN, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE and ACCESS_FINE_LOCATION. On API
        // 30 it holds BLUETOOTH, BLUETOOTH_ADMIN and ACCESS_FINE_LOCATION, and on API 28 the last
        // entry is ACCESS_COARSE_LOCATION.
        List<String> permissions = new ArrayList<>();

        // 根据Android版本添加对应权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 (API 31) 及以上
            permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
        } else {
            // Android 11及以下
            permissions.add(Manifest.permission.BLUETOOTH);
            permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
        }

        // 位置权限：Android 10+ 需要精确定位，以下版本需要粗略定位
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        return permissions;
    }

    /**
     * 获取缺少的权限列表
     */
    private static List<String> getMissingBlePermissions(Activity activity) {
        // Runs the same per-permission check as checkBlePermissions but collects every missing
        // entry, so the system dialog asks only for those.
        List<String> permissionsToRequest = getRequiredBlePermissions();
        List<String> missingPermissions = new ArrayList<>();

        for (String permission : permissionsToRequest) {
            int permissionState = ContextCompat.checkSelfPermission(activity, permission);

            if (permissionState != PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions;
    }

    /**
     * 显示权限说明并请求权限
     */
    private static void showPermissionExplanationAndRequest(BaseActivity activity, List<String> missingPermissions) {
        // No explanation is shown; this goes straight to the system request.
        requestPermissionsDirectly(activity, missingPermissions);
    }

    /**
     * 直接请求权限
     */
    private static void requestPermissionsDirectly(BaseActivity activity, List<String> permissions) {
        // The answer arrives asynchronously in the activity's onRequestPermissionsResult, not as a
        // return value here.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), BLE_PERMISSION_REQUEST_CODE);
    }



    /**
     * Activity的onRequestPermissionsResult回调处理
     * 需要在使用此工具的Activity中调用
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == BLE_PERMISSION_REQUEST_CODE) {
            boolean allPermissionsGranted = true;

            // A null or empty grantResults counts as denied; otherwise every entry must be
            // granted.
            if (grantResults != null && grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            } else {
                allPermissionsGranted = false;
            }

            // 处理权限请求结果
            if (allPermissionsGranted) {
                ALog.e("蓝牙权限授权成功");
            } else {
                ALog.e("蓝牙权限授权失败");
            }

            // 回调监听器
            if (currentPermissionListener != null) {
                currentPermissionListener.callback(allPermissionsGranted);
                // Cleared after the call so a later result with the same code cannot fire the same
                // listener twice.
                currentPermissionListener = null;
            }

            // 清除当前上下文
            currentActivity = null;
        }
    }

    /**
     * 检查并提示用户授予权限的便捷方法
     *
     * @param activity 当前Activity
     * @param listener 权限请求结果回调
     */
    public static void checkBlePermissionsAndPrompt(BaseActivity activity, OnBooleanListener listener) {
        // Answers true at once when all permissions are present; otherwise requestBlePermissions
        // checks again and asks only for what is missing.
        if(checkBlePermissions(activity)){
            if(listener != null){
                listener.callback(true);
            }
            return;
        }
        requestBlePermissions(activity, listener);
    }


}
