/*
 * Sends byte messages to BLE devices by address and forwards what they send back. sendMessage
 * validates its input and takes the device from its argument, from deviceCache, or from a
 * single-target scan bounded by SEARCH_TIMEOUT. sendMessageInternal then reuses the LA51BleManager
 * stored for that address or builds a new one through reconnectDevice. A message waits in
 * pendingMessages, one per address, until that manager reports onNotificationCallbacksReady, and
 * sendMessageNow then writes it. Connection changes, manager-reported send results and received
 * data go both to the static BleMessageManager hooks and to the optional messageCallback; only one
 * scan runs at a time.
 */
package com.velverix.dj.core.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.velverix.dj.core.blemsg.BleMessageManager;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * BLE消息工具类
 * 提供统一的消息收发接口，支持根据设备地址查询设备对象并收发消息
 * 封装了LA51BleManager，提供简化的API
 */
public class BleMessageUtils {

    /**
     * Used for the Bluetooth system service, for the permission checks and as the context of each
     * new LA51BleManager; release sets it to null.
     */
    private Activity activity;
    /**
     * Optional, and every call site checks it for null, so with no callback set, failures are only
     * logged while BleMessageManager still receives connection, send and receive events.
     */
    private MessageCallback messageCallback;

    // 存储设备地址与LA51BleManager的映射
    private Map<String, LA51BleManager> deviceManagers;

    // 存储设备缓存
    private Map<String, BluetoothDevice> deviceCache;

    // 蓝牙相关
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Reassigned in startDeviceSearch, so stopDeviceSearch stops the scan on the same scanner that
     * started it.
     */
    private BluetoothLeScanner bluetoothLeScanner;

    // 搜索相关
    private boolean isSearching = false;
    /**
     * Compared with every scan result; only a match ends the search before the timeout.
     */
    private String searchTargetAddress;
    private static final long SEARCH_TIMEOUT = 10000; // 10秒搜索超时
    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread whichever thread
     * started the search.
     */
    private Handler searchTimeoutHandler;
    /**
     * Kept so the pending timeout can be cancelled once the target is found or the scan fails.
     */
    private Runnable searchTimeoutRunnable;

    // 待发送消息缓存
    private final Map<String, PendingMessage> pendingMessages = new ConcurrentHashMap<>();

    /**
     * 消息回调接口
     */
    public interface MessageCallback {
        /**
         * 收到消息回调
         * @param device 蓝牙设备
         * @param deviceAddress 设备地址
         * @param data 消息数据
         * @param command 命令类型
         */
        void onMessageReceived(BluetoothDevice device, String deviceAddress, byte[] data, String command);

        /**
         * 消息发送结果回调
         * @param device 蓝牙设备
         * @param deviceAddress 设备地址
         * @param success 是否成功
         * @param error 错误信息
         */
        void onMessageSent(BluetoothDevice device, String deviceAddress, boolean success, String error);

        /**
         * 设备连接状态回调
         * @param device 蓝牙设备
         * @param deviceAddress 设备地址
         * @param connected 是否连接
         */
        void onConnectionChanged(BluetoothDevice device, String deviceAddress, boolean connected);

        /**
         * 通知回调设置完成回调
         * @param device 蓝牙设备
         * @param deviceAddress 设备地址
         */
        void onNotificationCallbacksReady(BluetoothDevice device, String deviceAddress);
    }

    /**
     * 设备搜索回调接口
     */
    private interface DeviceSearchCallback {
        /**
         * Called after stopDeviceSearch has already ended the scan and cancelled the timeout.
         */
        void onDeviceFound(BluetoothDevice device);
        /**
         * Also used for every failure to search: missing permissions, Bluetooth off, a search
         * already running, a SecurityException on start, or onScanFailed.
         */
        void onSearchTimeout();
    }

    /**
     * Bluetooth is looked up only once, here; if the adapter is missing, every later search fails
     * in checkPermissionsAndBluetooth.
     */
    public BleMessageUtils(Activity activity) {
        this.activity = activity;
        this.deviceManagers = new HashMap<>();
        this.deviceCache = new HashMap<>();
        this.searchTimeoutHandler = new Handler(Looper.getMainLooper());
        initBluetooth();
    }

    /**
     * 初始化蓝牙
     */
    private void initBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                // The scanner is fetched here and again before each search, as it is null while
                // Bluetooth is off.
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
        }
        ALog.e("BleMessageUtils初始化完成");
    }

    /**
     * 发送消息
     * 设备对象为空时先从缓存获取，缓存中没有则按地址搜索
     * @param device 蓝牙设备对象
     * @param deviceAddress 设备地址
     * @param data 消息数据
     */
    public void sendMessage(BluetoothDevice device, String deviceAddress, byte[] data) {
        // 1. 检查异常参数
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            ALog.e("设备地址不能为空");
            // Input errors are reported through messageCallback only, not BleMessageManager, and
            // nothing is searched or connected.
            if (messageCallback != null) {
                messageCallback.onMessageSent(device, deviceAddress, false, "设备地址不能为空");
            }
            return;
        }

        if (data == null || data.length == 0) {
            ALog.e("消息内容不能为空");
            if (messageCallback != null) {
                messageCallback.onMessageSent(device, deviceAddress, false, "消息内容不能为空");
            }
            return;
        }

        // 2. 查询设备是否为null
        if (null == device) {
            // deviceCache is filled only by a successful search made from here, so a device passed
            // in by the caller is never cached and a first send without one always goes to the
            // scan.
            device = deviceCache.get(deviceAddress);
            if (device == null) {
                ALog.e("设备为空，开始搜索地址为 " + deviceAddress + " 的设备");
                // Asynchronous: the send continues from the scan result or ends with a timeout
                // report, while this call returns at once.
                searchDeviceByAddress(deviceAddress,
                        foundDevice -> {
                            // Cached before sending, so later sends for this address skip the scan
                            // until disconnectDevice or disconnectAllDevices clears the entry.
                            deviceCache.put(deviceAddress, foundDevice);
                            // 使用刚搜索到的设备发送
                            sendMessageInternal(foundDevice, deviceAddress, data);
                        },
                        () -> {
                            ALog.e("搜索设备超时，地址: " + deviceAddress);
                            if (messageCallback != null) {
                                messageCallback.onMessageSent(null, deviceAddress, false, "搜索设备超时");
                            }
                        }
                );
                return;
            }
        }
        
        // 3. 传递设备给内部方法
        sendMessageInternal(device, deviceAddress, data);
    }

    /**
     * 内部方法：使用指定的设备发送消息
     * @param deviceParam 设备参数
     * @param deviceAddress 设备地址
     * @param data 消息数据
     */
    private void sendMessageInternal(BluetoothDevice deviceParam, String deviceAddress, byte[] data) {
        // 1. 先检查是否已连接
        LA51BleManager manager = deviceManagers.get(deviceAddress);
        // A manager that is still connecting is kept: the message waits for its ready event.
        if (manager == null || (!manager.isConnected() && manager.getConnectionState() != BluetoothProfile.STATE_CONNECTING)) {
            // 2. 如果连接异常或者未连接，开始重连
            ALog.e("设备未连接或连接异常，开始重连: " + deviceAddress);
            // This send is queued, and at most one message is kept per address, so a newer send
            // replaces an older unsent one. The queued message goes out only from
            // onNotificationCallbacksReady.
            pendingMessages.put(deviceAddress, new PendingMessage(deviceParam, deviceAddress, data));
            // Any existing manager for the address is disconnected and replaced by a new one
            // before connecting.
            reconnectDevice(deviceParam, deviceAddress,
                    () -> {
                        // Nothing is sent on connection itself; the queued message waits for the
                        // ready event.
                        ALog.e("重连成功，等待通知回调设置完成后发送消息: " + deviceAddress);
                    },
                    error -> {
                        ALog.e("重连失败: " + error);
                        // This handler stays attached to the new manager, so it runs for every
                        // later onError as well and drops whatever message is queued for the
                        // address at that moment.
                        pendingMessages.remove(deviceAddress);
                        if (messageCallback != null) {
                            messageCallback.onMessageSent(deviceParam, deviceAddress, false, "重连失败: " + error);
                        }
                    }
            );
            return;
        }

        // 3. 如果连接正常：通知回调已设置完成则立即发送，否则等待通知回调设置完成后发送消息
        if (manager.isReady()) {
            sendMessageNow(deviceParam, deviceAddress, data);
            return;
        }
        // Queued without starting a connection: the current manager's ready event sends it, and it
        // replaces any older queued message for the address.
        pendingMessages.put(deviceAddress, new PendingMessage(deviceParam, deviceAddress, data));
        ALog.e("设备已连接，等待通知回调设置完成后发送消息: " + deviceAddress);
    }

    /**
     * 立即发送消息（内部方法）
     * @param device 蓝牙设备对象
     * @param deviceAddress 设备地址
     * @param data 消息数据
     */
    private void sendMessageNow(BluetoothDevice device, String deviceAddress, byte[] data) {
        // Looked up again because this also runs from the ready callback, and the state may have
        // changed since the message was queued.
        LA51BleManager manager = deviceManagers.get(deviceAddress);
        if (manager == null || !manager.isConnected()) {
            if (messageCallback != null) {
                messageCallback.onMessageSent(device, deviceAddress, false, "设备未连接");
            }
            return;
        }

        ALog.e("发送消息到设备 " + deviceAddress + ": " + bytesToHex(data));
        // The outcome arrives later through onCommandSent of this manager's callback, not from
        // this call.
        manager.sendCommand(data, "用户消息");
    }

    /**
     * 根据设备地址搜索设备
     * @param deviceAddress 设备地址
     * @param onFound 找到设备的回调
     * @param onTimeout 搜索超时的回调
     */
    private void searchDeviceByAddress(
            String deviceAddress,
            java.util.function.Consumer<BluetoothDevice> onFound,
            Runnable onTimeout
    ) {
        // 检查权限
        if (!checkPermissionsAndBluetooth()) {
            // Missing permissions or Bluetooth being off end the send through onTimeout, with the
            // same timeout message as a real timeout.
            onTimeout.run();
            return;
        }

        // 如果已经在搜索，直接按超时处理
        if (isSearching) {
            ALog.e("正在搜索中，请稍后再试");
            // A second search while one is running is not queued; its send fails right away
            // through onTimeout.
            onTimeout.run();
            return;
        }

        searchTargetAddress = deviceAddress;
        
        // 创建临时的回调
        searchCallback = new DeviceSearchCallback() {
            @Override
            public void onDeviceFound(BluetoothDevice device) {
                onFound.accept(device);
            }

            @Override
            public void onSearchTimeout() {
                onTimeout.run();
            }
        };

        // 开始搜索
        startDeviceSearch();
    }

    /**
     * 开始搜索设备
     */
    private void startDeviceSearch() {
        ALog.e("开始搜索设备，目标地址: " + searchTargetAddress);

        // Set before the scan starts, so another searchDeviceByAddress call during this search is
        // refused.
        isSearching = true;

        // 设置搜索超时
        searchTimeoutRunnable = () -> {
            stopDeviceSearch();
            if (searchCallback != null) {
                searchCallback.onSearchTimeout();
            }
        };
        // If no match arrives first, the runnable stops the scan and calls onSearchTimeout once.
        searchTimeoutHandler.postDelayed(searchTimeoutRunnable, SEARCH_TIMEOUT);

        // 开始搜索设备
        try {
            // checkPermissionsAndBluetooth has already confirmed that bluetoothAdapter is non-null
            // and enabled before this point.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // No scan filter is given, so every advertising device reaches onScanResult, which
            // filters by address.
            bluetoothLeScanner.startScan(deviceScanCallback);
        } catch (SecurityException e) {
            ALog.e("搜索失败：权限不足 - " + e.getMessage());
            isSearching = false;
            // The timeout is cancelled so that the failure is reported only once, here.
            searchTimeoutHandler.removeCallbacks(searchTimeoutRunnable);
            if (searchCallback != null) {
                searchCallback.onSearchTimeout();
            }
        }
    }

    /**
     * 停止搜索设备
     */
    private void stopDeviceSearch() {
        // Makes repeat calls harmless: a found device, the timeout and release may each call this,
        // and only the first call does the work.
        if (!isSearching) return;

        ALog.e("停止设备搜索");
        isSearching = false;

        // 取消超时
        if (searchTimeoutRunnable != null) {
            searchTimeoutHandler.removeCallbacks(searchTimeoutRunnable);
            searchTimeoutRunnable = null;
        }

        // 停止搜索
        try {
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(deviceScanCallback);
            }
        } catch (SecurityException e) {
            ALog.e("停止搜索失败：" + e.getMessage());
        }
    }

    /**
     * 重连设备
     */
    private void reconnectDevice(
            BluetoothDevice device,
            String deviceAddress,
            Runnable onSuccess,
            java.util.function.Consumer<String> onError
    ) {
        // 移除旧连接
        LA51BleManager oldManager = deviceManagers.get(deviceAddress);
        if (oldManager != null) {
            oldManager.disconnectDevice();
            deviceManagers.remove(deviceAddress);
        }

        // 创建新的管理器并连接
        LA51BleManager newManager = new LA51BleManager(activity);
        deviceManagers.put(deviceAddress, newManager);

        newManager.setCallback(new LA51BleManager.LA51BleCallback() {
            @Override
            public void onDeviceConnected(BluetoothDevice d) {
                ALog.e("设备重连成功: " + d.getAddress());
                // 通知连接状态变化
                BleMessageManager.onConnectionChanged(d, d.getAddress(), true);
                if (messageCallback != null) {
                    messageCallback.onConnectionChanged(d, d.getAddress(), true);
                }
                onSuccess.run();
            }

            @Override
            public void onDeviceDisconnected(BluetoothDevice d) {
                ALog.e("设备断开连接: " + d.getAddress());
                // 通知连接状态变化
                BleMessageManager.onConnectionChanged(d, d.getAddress(), false);
                if (messageCallback != null) {
                    messageCallback.onConnectionChanged(d, d.getAddress(), false);
                }
                // The manager is removed by the address the stack reports, only while it is still
                // the one stored there (a reconnect may have stored a newer one). isDeviceConnected
                // then returns false and the next send reconnects.
                deviceManagers.remove(d.getAddress(), newManager);
            }

            @Override
            public void onCommandReceived(BluetoothDevice d, byte[] data, String type) {
                // Commands, realtime data and offline data all reach the same handler, with their
                // type passed through as command.
                handleReceivedMessage(d, data, type);
            }

            @Override
            public void onRealtimeDataReceived(BluetoothDevice d, byte[] data, String type) {
                // 统一使用回调方式处理接收到的消息
                handleReceivedMessage(d, data, type);
            }

            @Override
            public void onOfflineDataReceived(BluetoothDevice d, byte[] data, String type) {
                // 统一使用回调方式处理接收到的消息
                handleReceivedMessage(d, data, type);
            }

            @Override
            public void onCommandSent(BluetoothDevice d, byte[] data, String type, boolean success) {
                ALog.e("消息发送结果 [" + d.getAddress() + "]: " + type + ", 成功: " + success);
                // 通知消息发送结果
                BleMessageManager.onMessageSent(d, d.getAddress(), success, success ? null : "发送失败");
                if (messageCallback != null) {
                    messageCallback.onMessageSent(d, d.getAddress(), success, success ? null : "发送失败");
                }
            }

            @Override
            public void onError(BluetoothDevice d, String error, int errorCode) {
                ALog.e("设备错误 [" + d.getAddress() + "]: " + error + ", 错误码: " + errorCode);
                onError.accept(error);
            }

            @Override
            public void onLog(String message) {
                ALog.e("BLE日志: " + message);
            }

            @Override
            public void onNotificationCallbacksReady(BluetoothDevice d) {
                String addr = d.getAddress();
                ALog.e("通知回调设置完成: " + addr);
                if (messageCallback != null) {
                    messageCallback.onNotificationCallbacksReady(d, addr);
                }
                // 检查是否有待发送的消息
                PendingMessage pendingMsg = pendingMessages.remove(addr);
                if (pendingMsg != null) {
                    ALog.e("发送缓存的消息: " + addr);
                    // Uses the address stored in the message, which equals addr because the queue
                    // is keyed by that address.
                    sendMessageNow(pendingMsg.device, pendingMsg.address, pendingMsg.data);
                }
            }
        });

        // 开始连接
        newManager.connectToLA51Device(device);
    }

    /**
     * 处理接收到的消息
     */
    private void handleReceivedMessage(BluetoothDevice device, byte[] data, String command) {
        String deviceAddress = device.getAddress();
        // getDeviceName catches the permission exception itself, so logging the name cannot stop
        // the message from being delivered.
        ALog.e("收到消息 [设备地址: " + deviceAddress + ", 设备名称: " + getDeviceName(device) + "]: " + command + ", 数据长度: " + data.length);
        
        // 统一使用回调方式
        BleMessageManager.onMessageReceived(device, deviceAddress, data, command);
        
        // 触发回调
        if (messageCallback != null) {
            messageCallback.onMessageReceived(device, deviceAddress, data, command);
        }
    }

    /**
     * 获取设备名称
     */
    private String getDeviceName(BluetoothDevice device) {
        try {
            // On newer Android versions, getName can throw SecurityException when the connect
            // permission is missing; a placeholder text is returned instead.
            String name = device.getName();
            return name != null ? name : "未知设备";
        } catch (SecurityException e) {
            return "权限不足";
        }
    }

    /**
     * 检查权限和蓝牙状态
     * @return true 如果权限正常且蓝牙开启
     */
    private boolean checkPermissionsAndBluetooth() {
        // 检查权限（扫描和连接权限自Android 12起才有）
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN)
                != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED)) ||
            ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Example: on Android 11 only ACCESS_FINE_LOCATION is checked; on Android 12 and later
            // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are required as well, and any one of them
            // missing fails the check.
            ALog.e("缺少必要的蓝牙权限");
            return false;
        }

        // 检查蓝牙是否开启
        if (bluetoothAdapter == null) {
            // Checked here because initBluetooth leaves bluetoothAdapter null when the service or
            // the adapter is missing.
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
     * 字节数组转十六进制字符串
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF first maps a negative byte into 0..255, so (byte)0xFF prints as FF; {0x0A,
            // (byte)0xFF} gives "0A FF" once trim drops the last space, and an empty array gives
            // an empty string.
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    // ================== 设备管理方法 ==================

    /**
     * 断开指定设备的连接
     * @param deviceAddress 设备地址
     */
    public void disconnectDevice(String deviceAddress) {
        // Releases the manager and also forgets the cached device, so the next send for this
        // address without a device scans and reconnects.
        LA51BleManager manager = deviceManagers.get(deviceAddress);
        if (manager != null) {
            manager.release();
            deviceManagers.remove(deviceAddress);
            deviceCache.remove(deviceAddress);
            ALog.e("断开设备连接并释放资源: " + deviceAddress);
        }
    }

    /**
     * 断开所有设备的连接
     */
    public void disconnectAllDevices() {
        // Every stored manager is released and then both maps are cleared, so isDeviceConnected
        // returns false for every address afterwards.
        for (LA51BleManager manager : deviceManagers.values()) {
            if (manager != null) {
                manager.release();
            }
        }
        deviceManagers.clear();
        deviceCache.clear();
        ALog.e("断开所有设备连接并释放资源");
    }

    /**
     * 释放资源
     */
    public void release() {
        // 停止搜索
        stopDeviceSearch();

        // 断开所有连接
        disconnectAllDevices();

        // 清理Handler
        if (searchTimeoutRunnable != null) {
            // Still needed after stopDeviceSearch: after onScanFailed, isSearching is already
            // false, so stopDeviceSearch returns early while this field still holds the runnable.
            searchTimeoutHandler.removeCallbacks(searchTimeoutRunnable);
            searchTimeoutRunnable = null;
        }

        // 清空引用
        activity = null;
        messageCallback = null;

        ALog.e("BleMessageUtils资源已释放");
    }

    /**
     * 检查设备是否已连接
     * @param deviceAddress 设备地址
     * @return 是否已连接
     */
    public boolean isDeviceConnected(String deviceAddress) {
        // Only a stored manager that reports isConnected counts; a manager that is still
        // connecting gives false.
        LA51BleManager manager = deviceManagers.get(deviceAddress);
        return manager != null && manager.isConnected();
    }

    // ================== 设备搜索回调 ==================

    private final ScanCallback deviceScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device == null) return;

            try {
                String address = device.getAddress();
                // 只处理目标地址的设备
                if (StrUtils.equals(address, searchTargetAddress)) {
                    ALog.e("找到目标设备: " + address);

                    // 停止搜索
                    stopDeviceSearch();

                    // 通知找到设备
                    if (searchCallback != null) {
                        searchCallback.onDeviceFound(device);
                    }
                }
            } catch (SecurityException e) {
                ALog.e("获取设备信息失败：" + e.getMessage());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            ALog.e("设备搜索失败，错误码：" + errorCode);
            // The flag and the timeout are reset directly and the failure is reported as a
            // timeout; searchTimeoutRunnable keeps its value until release clears it.
            isSearching = false;
            searchTimeoutHandler.removeCallbacks(searchTimeoutRunnable);
            if (searchCallback != null) {
                searchCallback.onSearchTimeout();
            }
        }
    };

    // 临时存储搜索回调
    private DeviceSearchCallback searchCallback;

    // ================== 设置消息回调 ==================

    /**
     * 设置消息回调
     * @param callback 消息回调
     */
    public void setMessageCallback(MessageCallback callback) {
        // Replaces any earlier callback; passing null silences it while BleMessageManager keeps
        // receiving events.
        this.messageCallback = callback;
    }

    // ================== 待发送消息 ==================

    /**
     * 待发送消息
     */
    private static class PendingMessage {
        /**
         * Only address and data are needed to send; the device is kept so that sendMessageNow can
         * report it with a failed result.
         */
        BluetoothDevice device;
        String address;
        byte[] data;

        PendingMessage(BluetoothDevice device, String address, byte[] data) {
            this.device = device;
            this.address = address;
            this.data = data;
        }
    }
}
