/*
 * Scans for BLE devices that advertise LA51BleManager.SERVICE_UUID or whose name starts with
 * "LA51", then opens a separate LA51BleManager connection to each new device and asks it for its
 * device code and binding data. init stores the Activity and callback and immediately runs
 * startSearch, which shows a permission prompt unless Bluetooth permissions are already held, then
 * checks the adapter and starts an unfiltered scan. Each device found gets a DeviceInfo and a
 * manager keyed by its address; once the manager reports that notifications are ready, two query
 * frames are sent, and the replies fill in DeviceInfo until both are in, when onDeviceFound fires
 * and the device is disconnected. A 30-second scan timer and a 10-second per-device timer, both on
 * the main looper, bound the work.
 */
package com.velverix.dj.core.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.velverix.dj.module.ble.BlePermissionUtils;
import com.velverix.dj.module.popup.PromptPopup;
import com.syvivel.common.base.ui.BaseActivity;
import com.syvivel.common.utils.ALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BLE1设备搜索工具类
 * 使用LA51BleManager进行设备通信
 */
public class BleSearchQueryUtils {
    
    /**
     * Held only between init and release; release sets it to null, after which searchDevice
     * returns early.
     */
    private Activity activity;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * True from startBleScan until stopBleScan, a failed start or onScanFailed; searchDevice
     * refuses to start a second scan while it is set.
     */
    private boolean isScanning = false;
    /**
     * Devices already handled in the current scan session; it is cleared only when a new search
     * starts, so a device cleaned up after a timeout is not queried again until then.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();
    
    // 搜索回调接口
    public interface BleSearchCallback {
        /**
         * bindStatus receives DeviceInfo.aliasId, which stays null when no binding reply was
         * parsed.
         */
        void onDeviceFound(BluetoothDevice device, String deviceId, String bindStatus);
        /**
         * Also used for failures that are not timeouts: no adapter, Bluetooth off, no scanner, a
         * SecurityException on start, and onScanFailed.
         */
        void onTimeout();
        void onPermission(boolean isSuccess);
    }
    
    private BleSearchCallback callback;
    /**
     * Set by startBleScan and reset to null by stopBleScan and release, so the pending timeout can
     * be removed from timeoutHandler.
     */
    private Runnable scanTimeoutRunnable;
    private Handler timeoutHandler = new Handler(Looper.getMainLooper());
    
    // 为每个设备创建独立的管理器
    private Map<String, LA51BleManager> deviceManagers = new HashMap<>();
    /**
     * Keyed by the same device address as deviceManagers; connectAndQueryDevice adds to both and
     * cleanupDevice removes from both, and an address missing here makes handleCommandResponse
     * ignore its replies.
     */
    private Map<String, DeviceInfo> deviceInfoMap = new HashMap<>();
    
    /**
     * Measured from startBleScan; when it elapses the scan stops and onTimeout is called, while
     * managers already connecting keep their own per-device timers.
     */
    private static final long SCAN_TIMEOUT = 30000; // 扫描超时时间 30秒
    /**
     * Per-device limit counted from the start of the connection; on expiry the device is cleaned
     * up silently, without any callback.
     */
    private static final long DEVICE_TIMEOUT = 10000; // 单个设备操作超时时间 10秒
    
    /**
     * 设备信息封装类
     */
    private static class DeviceInfo {
        String deviceId;
        String aliasId;
        /**
         * The two flags are set independently by the reply handlers, and the device is reported
         * only when both are true.
         */
        boolean hasReceivedId = false;
        boolean hasReceivedBind = false;
        Runnable deviceTimeoutRunnable;
        Handler deviceTimeoutHandler = new Handler(Looper.getMainLooper());
        
        /**
         * Removing and nulling the runnable makes a second call a no-op.
         */
        void clearTimeout() {
            if (deviceTimeoutRunnable != null) {
                deviceTimeoutHandler.removeCallbacks(deviceTimeoutRunnable);
                deviceTimeoutRunnable = null;
            }
        }
    }
    
    /**
     * 获取Activity
     * @return Activity对象
     */
    public Activity getActivity() {
        return activity;
    }
    
    /**
     * 初始化搜索工具
     * @param activity 调用的Activity
     * @param callback 搜索回调
     */
    public void init(Activity activity, BleSearchCallback callback) {
        this.activity = activity;
        this.callback = callback;
        
        // The adapter stays null when the service is unavailable; checkBluetoothState then fails
        // and onTimeout is reported.
        android.bluetooth.BluetoothManager bluetoothManager = 
            (android.bluetooth.BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            this.bluetoothAdapter = bluetoothManager.getAdapter();
        }
        
        ALog.e("BleSearchQueryUtils初始化完成");
        
        // 自动启动搜索
        startSearch();
    }
    
    /**
     * 启动搜索
     */
    public void startSearch() {
        checkPermission();
    }
    
    /**
     * 检查权限，已授权则直接搜索，否则弹窗引导授权
     */
    private void checkPermission() {
        // The permission flow needs a BaseActivity for
        // BlePermissionUtils.checkBlePermissionsAndPrompt.
        if (!(activity instanceof BaseActivity)) {
            ALog.e("BleSearchQueryUtils初始化失败: Activity必须继承自BaseActivity");
            if (callback != null) {
                callback.onPermission(false);
            }
            return;
        }
        
        BaseActivity baseActivity = (BaseActivity) activity;
        
        // 显示权限说明弹窗
        PromptPopup popup = new PromptPopup(this.activity);
        popup.setContent("搜索Genote设备时，需要先获取您的蓝牙和定位权限，请点击下方按钮前往授权。");
        popup.setOnClickRightListener("去授权", view -> {
            popup.dismiss();
            // 直接调用请求权限方法
            requestBluetoothPermissions(baseActivity);
        });
        
        popup.setOnClickLeftListener("取消", view -> {
            popup.dismiss();
            ALog.e("用户取消权限申请");
            if (callback != null) {
                callback.onPermission(false);
            }
        });
        
        // The popup is built first but shown only when permissions are missing; when they are
        // already granted, scanning starts directly and onPermission is not called.
        if (BlePermissionUtils.checkBlePermissions(getActivity())) {
            searchDevice();
        } else{
            popup.show();
        }
    }
    
    /**
     * 请求蓝牙权限
     * 
     * @param baseActivity Activity对象
     */
    private void requestBluetoothPermissions(BaseActivity baseActivity) {
        // On grant, onPermission(true) is reported before scanning starts; on refusal a second
        // popup offers a retry, and its right button re-enters checkPermission from the start.
        BlePermissionUtils.checkBlePermissionsAndPrompt(baseActivity, granted -> {
            if (granted) {
                ALog.e("蓝牙权限检查通过，开始搜寻设备");
                callback.onPermission(true);
                searchDevice();
            } else {
                ALog.e("蓝牙权限授权失败，无法搜索设备");
                
                // 显示权限失败提示弹窗
                PromptPopup popup = new PromptPopup(this.activity);
                popup.setContent("当前并未授予蓝牙相关的权限，无法查询和连接设备，请授权后重试。");
                popup.setOnClickRightListener("重新授权", view -> {
                    popup.dismiss();
                    checkPermission();
                });
                popup.setOnClickLeftListener("取消", view -> {
                    popup.dismiss();
                });
                popup.show();
                
                // Reported right after the retry popup is shown, so the caller learns of the
                // refusal even if the user later retries.
                callback.onPermission(false);
            }
        });
    }
    
    /**
     * 搜索设备
     */
    private void searchDevice() {
        // Guards against use before init or after release.
        if (activity == null || callback == null) {
            ALog.e("BleSearchQueryUtils未正确初始化");
            return;
        }
        
        if (!checkBluetoothState()) {
            ALog.e("蓝牙状态检查失败");
            if (callback != null) {
                callback.onTimeout();
            }
            return;
        }
        
        if (isScanning) {
            ALog.e("正在扫描中...");
            return;
        }
        
        // 清除之前的扫描结果
        stopSearch(); // 确保先停止之前的扫描
        // With isScanning false, the stopSearch above leaves the scan untouched, but it and these
        // clears drop managers, timers and results left from an earlier session.
        foundDevices.clear();
        clearAllDeviceManagers();
        deviceInfoMap.clear();
        
        // Fetched fresh on each search because the adapter can return null here; that case is
        // reported as onTimeout.
        bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            ALog.e("获取BLE扫描器失败");
            if (callback != null) {
                callback.onTimeout();
            }
            return;
        }
        
        // 直接开始BLE扫描
        startBleScan();
    }
    
    /**
     * 停止搜索
     */
    public void stopSearch() {
        stopBleScan();
        clearAllDeviceManagers();
    }
    
    /**
     * 检查蓝牙状态
     */
    private boolean checkBluetoothState() {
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
     * 开始BLE扫描（不带过滤器）
     */
    private void startBleScan() {
        ALog.e("开始扫描LA51设备...");
        
        // Set before startScan so that stopBleScan, which the timeout calls, sees a scan in
        // progress.
        isScanning = true;
        
        // 设置扫描超时
        scanTimeoutRunnable = () -> {
            stopBleScan();
            ALog.e("扫描超时");
            if (callback != null) {
                callback.onTimeout();
            }
        };
        // The timer is posted before startScan so that a failed start can cancel it in the catch
        // block.
        timeoutHandler.postDelayed(scanTimeoutRunnable, SCAN_TIMEOUT);
        
        try {
            // 使用无过滤器扫描，然后在回调中手动过滤
            bluetoothLeScanner.startScan(scanCallback);
            
        } catch (SecurityException e) {
            // The flag and timer are reset directly rather than through stopBleScan, so stopScan
            // is not called for a scan that never started.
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
        // The guard makes repeated stops harmless; apart from release() and a failed scan, this
        // is the only place the scan timeout is removed.
        if (!isScanning) return;
        
        ALog.e("停止扫描");
        isScanning = false;
        
        if (scanTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(scanTimeoutRunnable);
            scanTimeoutRunnable = null;
        }
        
        try {
            if (bluetoothLeScanner != null) {
                // stopScan must receive the same scanCallback instance that was passed to
                // startScan, which is why that callback is a final field.
                bluetoothLeScanner.stopScan(scanCallback);
            }
        } catch (SecurityException e) {
            ALog.e("停止扫描失败：" + e.getMessage());
        }
    }
    
    /**
     * 为每个设备创建独立的管理器和连接
     */
    private void connectAndQueryDevice(BluetoothDevice device) {
        // The address is the key for both maps and for cleanupDevice.
        String deviceAddress = device.getAddress();
        
        // 创建独立的LA51BleManager实例
        LA51BleManager manager = new LA51BleManager(activity);
        deviceManagers.put(deviceAddress, manager);
        
        // 创建设备信息对象
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfoMap.put(deviceAddress, deviceInfo);
        
        // 设置设备超时
        deviceInfo.deviceTimeoutRunnable = () -> {
            ALog.e("设备操作超时：" + deviceAddress);
            cleanupDevice(deviceAddress);
        };
        deviceInfo.deviceTimeoutHandler.postDelayed(
            deviceInfo.deviceTimeoutRunnable, 
            DEVICE_TIMEOUT
        );
        
        // 设置回调
        manager.setCallback(new LA51BleManager.LA51BleCallback() {
            
            @Override
            public void onDeviceConnected(BluetoothDevice connectedDevice) {
                ALog.e("设备连接成功: " + connectedDevice.getAddress());
            }
            
            @Override
            public void onDeviceDisconnected(BluetoothDevice disconnectedDevice) {
                ALog.e("设备断开连接: " + disconnectedDevice.getAddress());
                // A disconnect before both replies arrive ends the device without onDeviceFound.
                cleanupDevice(disconnectedDevice.getAddress());
            }
            
            @Override
            public void onNotificationCallbacksReady(BluetoothDevice device) {
                // Queries wait for this callback rather than onDeviceConnected, so that replies
                // can be received once they are sent.
                ALog.e("通知回调设置完成，开始发送查询指令: " + device.getAddress());
                // 通知回调准备好了，发送查询指令
                sendQueryCommands(manager);
            }
            
            @Override
            public void onCommandSent(BluetoothDevice device, byte[] data, String type, boolean success) {
                ALog.e("指令发送结果: " + type + ", 成功: " + success);
            }
            
            @Override
            public void onCommandReceived(BluetoothDevice device, byte[] data, String type) {
                ALog.e("接收到指令数据: " + type);
                // Replies are routed by the device's address, so each manager's data lands on its
                // own DeviceInfo.
                handleCommandResponse(device, data);
            }
            
            @Override
            public void onError(BluetoothDevice device, String error, int code) {
                ALog.e("设备错误: " + error + ", 错误码: " + code);
                if (device != null) {
                    cleanupDevice(device.getAddress());
                }
            }
            
            @Override
            public void onLog(String message) {
                ALog.e("BLE日志: " + message);
            }
            
            @Override
            public void onRealtimeDataReceived(BluetoothDevice device, byte[] data, String type) {
                // 搜索界面不需要处理实时数据
            }
            
            @Override
            public void onOfflineDataReceived(BluetoothDevice device, byte[] data, String type) {
                // 搜索界面不需要处理离线数据
            }
        });
        
        // 连接设备，通知回调就绪后发送查询指令
        manager.connectToLA51Device(device);
    }
    
    /**
     * 发送查询指令到设备
     */
    private void sendQueryCommands(LA51BleManager manager) {
        // 发送获取设备码指令
        byte[] getDeviceIdCmd = BleMsgUtils.createMsg(BleMsgUtils.CMD_GET_ID, null);
        // The id query goes out at once; the bind query follows 100 ms later on the main looper.
        manager.sendCommand(getDeviceIdCmd, "获取设备码指令");
        
        // 延迟发送获取绑定关系指令
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            byte[] getBindStatusCmd = BleMsgUtils.createMsg(BleMsgUtils.CMD_GET_BIND, null);
            manager.sendCommand(getBindStatusCmd, "获取绑定关系指令");
        }, 100);
    }
    
    /**
     * 处理指令响应
     */
    private void handleCommandResponse(BluetoothDevice device, byte[] data) {
        String deviceAddress = device.getAddress();
        DeviceInfo deviceInfo = deviceInfoMap.get(deviceAddress);
        
        // Five bytes are the minimum to read the command byte at index 3 and the length byte at
        // index 4; replies for addresses already cleaned up are dropped here.
        if (deviceInfo == null || data.length < 5) {
            return;
        }
        
        // Byte 3 selects the handler; other command types fall through to the completeness check,
        // which then changes nothing.
        byte cmdType = data[3];
        if (cmdType == BleMsgUtils.CMD_GET_ID) {
            // 处理设备码响应
            handleDeviceIdResponse(device, data, deviceInfo);
        } else if (cmdType == BleMsgUtils.CMD_GET_BIND) {
            // 处理绑定状态响应
            handleBindStatusResponse(device, data, deviceInfo);
        }
        
        // 检查是否已获取完所有信息
        checkDeviceInfoComplete(device, deviceInfo);
    }
    
    /**
     * 处理设备码响应
     */
    private void handleDeviceIdResponse(BluetoothDevice device, byte[] data, DeviceInfo deviceInfo) {
        try {
            // Byte 4 is the payload length, read unsigned (0 to 255), and the payload starts at
            // index 5 with at least two more bytes after it. For a length of 8 the frame must be
            // at least 15 bytes, and bytes 5 to 12 form the payload.
            int dataLength = data[4] & 0xFF;
            int expectedMinLength = 7 + dataLength;
            
            if (data.length >= expectedMinLength) {
                byte[] payload = new byte[dataLength];
                System.arraycopy(data, 5, payload, 0, dataLength);
                // Decoded with the platform default charset. When the frame is too short or
                // parsing throws, hasReceivedId stays false, so the device ends only by timeout or
                // disconnect and is never reported.
                deviceInfo.deviceId = new String(payload);
                deviceInfo.hasReceivedId = true;
                ALog.e("设备码解析成功: " + deviceInfo.deviceId);
            }
        } catch (Exception e) {
            ALog.e("设备码解析失败: " + e.getMessage());
        }
    }
    
    /**
     * 处理绑定状态响应
     */
    private void handleBindStatusResponse(BluetoothDevice device, byte[] data, DeviceInfo deviceInfo) {
        try {
            int dataLength = data[4] & 0xFF;
            int expectedMinLength = 7 + dataLength;
            
            if (data.length >= expectedMinLength) {
                // 从完整数据包中提取实际的数据部分（去掉帧头、命令等，只保留负载）
                byte[] payload = new byte[dataLength];
                System.arraycopy(data, 5, payload, 0, dataLength);
                
                // 判断是否为未绑定状态
                // 1. 如果数据长度为0，则为未绑定
                // 2. 如果数据长度不为0，但全是0字节（0x00），也认为是未绑定
                if (dataLength == 0) {
                    ALog.e("收到空绑定数据包，判定为未绑定");
                } else {
                    // 检查是否全是0字节
                    boolean allZeros = true;
                    for (int i = 0; i < dataLength; i++) {
                        if (payload[i] != 0) {
                            allZeros = false;
                            break;
                        }
                    }
                    if (allZeros) {
                        ALog.e("收到全0绑定数据（长度: " + dataLength + "），判定为未绑定");
                    }
                }
                
                // 使用负载数据获取绑定ID
                deviceInfo.aliasId = BleMsgUtils.getAliasId(payload);
                deviceInfo.hasReceivedBind = true;
                ALog.e("绑定状态解析成功: " + (deviceInfo.aliasId == null ? "已绑定" : "未绑定") + ", 数据长度: " + dataLength);
            } else {
                // 数据太短，也认为是未绑定
                deviceInfo.hasReceivedBind = true;
                ALog.e("绑定数据包格式不正确，判定为未绑定");
            }
        } catch (Exception e) {
            ALog.e("绑定状态解析失败: " + e.getMessage());
            // 即使解析失败，也标记为已接收绑定状态，避免一直等待
            deviceInfo.hasReceivedBind = true;
        }
    }
    
    /**
     * 检查设备信息是否完整
     */
    private void checkDeviceInfoComplete(BluetoothDevice device, DeviceInfo deviceInfo) {
        // Called after every reply but reports once, because cleanupDevice then removes the
        // DeviceInfo and later replies are dropped in handleCommandResponse.
        if (deviceInfo.hasReceivedId && deviceInfo.hasReceivedBind) {
            if (callback != null) {
                callback.onDeviceFound(device, deviceInfo.deviceId, deviceInfo.aliasId);
            }
            
            // 清理设备资源
            cleanupDevice(device.getAddress());
        }
    }
    
    /**
     * 清理单个设备资源
     */
    private void cleanupDevice(String deviceAddress) {
        // 清理设备信息
        DeviceInfo deviceInfo = deviceInfoMap.remove(deviceAddress);
        // Entries are removed before anything else, so repeated calls for one address, such as
        // from the timeout, error and disconnect callbacks, find nothing and do nothing.
        if (deviceInfo != null) {
            deviceInfo.clearTimeout();
        }
        
        // 清理管理器
        LA51BleManager manager = deviceManagers.remove(deviceAddress);
        if (manager != null) {
            manager.disconnectDevice();
        }
    }
    
    /**
     * 清理所有设备管理器
     */
    private void clearAllDeviceManagers() {
        // 清理所有设备信息
        for (DeviceInfo deviceInfo : deviceInfoMap.values()) {
            // Cancelling each timer keeps it from later running cleanupDevice for a device torn
            // down here.
            deviceInfo.clearTimeout();
        }
        deviceInfoMap.clear();
        
        // 清理所有管理器
        for (LA51BleManager manager : deviceManagers.values()) {
            manager.disconnectDevice();
        }
        deviceManagers.clear();
    }
    
    // 扫描回调
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null) return;
            
            try {
                // getName and getUuids can throw SecurityException when the connect permission is
                // missing; this is caught below and the result is skipped.
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                
                // 检查设备是否包含指定的Service UUID (0000F0F0-0000-1000-8000-00805F9B34FB)
                boolean hasTargetService = false;
                if (device.getUuids() != null) {
                    ParcelUuid[] uuids = device.getUuids();
                    for (ParcelUuid uuid : uuids) {
                        // The UUIDs are compared as strings, ignoring case.
                        if (uuid.getUuid().toString().equalsIgnoreCase(LA51BleManager.SERVICE_UUID)) {
                            hasTargetService = true;
                            break;
                        }
                    }
                }
                
                // 如果设备包含目标Service UUID，认为是LA51设备
                if (hasTargetService) {
                    ALog.e("发现LA51设备：" + (deviceName != null ? deviceName : "未知") + " (" + deviceAddress + ")");
                    
                    // BluetoothDevice equality compares addresses, so repeated scan results for
                    // one device start only one connection.
                    if (!foundDevices.contains(device)) {
                        foundDevices.add(device);
                        // 为该设备创建独立的连接和查询
                        connectAndQueryDevice(device);
                    }
                }
                // 兼容性处理：也接受名称以LA51开头的设备
                else if (deviceName != null && deviceName.startsWith("LA51")) {
                    ALog.e("1通过名称发现LA51设备：" + deviceName + " (" + deviceAddress + ")");
                    
                    if (!foundDevices.contains(device)) {
                        foundDevices.add(device);
                        connectAndQueryDevice(device);
                    }
                }
                
            } catch (SecurityException e) {
                ALog.e("获取设备信息失败：" + e.getMessage());
            }
        }
        
        @Override
        public void onScanFailed(int errorCode) {
            ALog.e("扫描失败，错误码：" + errorCode);
            isScanning = false;
            // A failed scan cancels the 30-second timer, so onTimeout is reported from here and
            // not again when the timer would have fired.
            timeoutHandler.removeCallbacks(scanTimeoutRunnable);
            if (callback != null) {
                callback.onTimeout();
            }
        }
    };
    
    /**
     * 释放资源
     */
    public void release() {
        // stopSearch ends the scan and disconnects every manager before the references are
        // dropped.
        stopSearch();
        clearAllDeviceManagers();
        
        if (scanTimeoutRunnable != null) {
            timeoutHandler.removeCallbacks(scanTimeoutRunnable);
            scanTimeoutRunnable = null;
        }
        
        // Once these are null, startSearch only logs the BaseActivity error until init is called
        // again.
        activity = null;
        callback = null;
        
        ALog.e("BleSearchQueryUtils资源已释放");
    }
}
