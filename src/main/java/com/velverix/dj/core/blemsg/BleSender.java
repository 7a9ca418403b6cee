/*
 * Sends byte messages to BLE devices through one BleMessageUtils instance per Activity, kept in a
 * static map that getOrCreateMessageUtils fills on first send and that release or releaseAll
 * empties. The raw and hex overloads resolve a device address, check their inputs and lead into
 * one four-argument sendMessage. The command overload frames a command and payload with
 * BleMsgUtils.createMsg and reports outcomes through MessageCallback. For that overload, an
 * adapter translates BleMessageUtils callbacks, splitting received packets into a leading command
 * byte and its data and sending the message again once notifications are ready. Connection checks
 * and disconnects only look up an existing instance and never create one.
 */
package com.velverix.dj.core.blemsg;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.velverix.dj.core.ble.BleMessageUtils;
import com.velverix.dj.core.ble.BleMsgUtils;
import com.syvivel.common.utils.ALog;

import java.util.HashMap;
import java.util.Map;

/**
 * BLE消息发送工具类
 * 用于发送命令到BLE设备，并自动处理消息格式化
 * 内部自动管理BleMessageUtils实例
 */
public class BleSender {
    
    private static final String TAG = "BleSender";
    
    // 缓存BleMessageUtils实例，避免重复创建
    private static final Map<Activity, BleMessageUtils> messageUtilsCache = new HashMap<>();
    
    /**
     * 消息发送回调接口
     */
    public interface MessageCallback {
        /**
         * 消息接收回调
         * @param device 消息来源设备
         * @param command 命令字
         * @param data 消息数据
         */
        void onMessageReceived(BluetoothDevice device, byte command, byte[] data);
        
        /**
         * 消息发送结果回调
         * @param success 是否成功
         * @param errorMessage 错误信息
         */
        void onMessageSent(boolean success, String errorMessage);
        
        /**
         * 连接状态变化回调
         * @param device 状态变化的设备
         * @param connected 是否连接
         */
        void onConnectionChanged(BluetoothDevice device, boolean connected);
        
        /**
         * 通知回调设置完成回调
         * @param device 设备
         * @param deviceAddress 设备地址
         */
        void onNotificationCallbacksReady(BluetoothDevice device, String deviceAddress);
    }
    
    /**
     * 发送消息到指定设备（通过设备地址）
     * @param activity 调用此方法的Activity实例
     * @param device 蓝牙设备对象
     * @param deviceAddress 设备地址
     * @param message 要发送的消息内容
     */
    public static void sendMessage(Activity activity, BluetoothDevice device, String deviceAddress, byte[] message) {
        // Each failed check logs and returns without sending; unlike the command overload there is
        // no callback, so a caller learns of a rejection only from the log.
        if (activity == null) {
            ALog.e("BleSender - Activity不能为空");
            return;
        }
        
        if (deviceAddress == null || deviceAddress.isEmpty()) {
            ALog.e("BleSender - 设备地址不能为空");
            return;
        }
        
        if (message == null || message.length == 0) {
            ALog.e("BleSender - 消息内容不能为空");
            return;
        }
        
        // The instance for this activity is created on first use and reused by later calls until
        // release removes it.
        try {
            BleMessageUtils messageUtils = getOrCreateMessageUtils(activity);
            messageUtils.sendMessage(device, deviceAddress, message);
            // This line is logged only after sendMessage returns without throwing.
            ALog.e("BleSender - 发送消息到设备: " + deviceAddress + ", 数据长度: " + message.length);
        } catch (Exception e) {
            ALog.e("BleSender - 发送消息时发生异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 发送消息到指定设备（通过BluetoothDevice对象）
     * @param activity 调用此方法的Activity实例
     * @param device 蓝牙设备对象
     * @param message 要发送的消息内容
     */
    public static void sendMessage(Activity activity, BluetoothDevice device, byte[] message) {
        // A null device is rejected here because its address is needed; to send by address alone,
        // use the overload that passes a null device.
        if (device == null) {
            ALog.e("BleSender - BluetoothDevice不能为空");
            return;
        }
        
        try {
            // getAddress may throw SecurityException, which is caught and logged, so the call then
            // sends nothing.
            String deviceAddress = device.getAddress();
            sendMessage(activity, device, deviceAddress, message);
        } catch (SecurityException e) {
            ALog.e("BleSender - 获取设备地址失败：权限不足 - " + e.getMessage());
        } catch (Exception e) {
            ALog.e("BleSender - 获取设备地址失败: " + e.getMessage());
        }
    }
    
    /**
     * 发送消息到指定设备（不传BluetoothDevice对象）
     * @param activity 调用此方法的Activity实例
     * @param deviceAddress 设备地址
     * @param message 要发送的消息内容
     */
    public static void sendMessage(Activity activity, String deviceAddress, byte[] message) {
        // The device is passed as null, so only the address identifies the target; the address and
        // message checks of the four-argument overload still apply.
        sendMessage(activity, null, deviceAddress, message);
    }
    
    /**
     * 发送命令到指定设备（带回调）
     * @param activity 调用此方法的Activity实例
     * @param device 蓝牙设备对象
     * @param command 命令字
     * @param data 命令数据内容
     * @param callback 消息发送回调接口
     */
    public static void sendMessage(Activity activity, BluetoothDevice device, byte command, byte[] data, MessageCallback callback) {
        // Unlike the raw overloads, every early rejection here is also reported to the callback as
        // a failed send, with the reason as text.
        if (activity == null) {
            ALog.e("BleSender - Activity不能为空");
            if (callback != null) {
                callback.onMessageSent(false, "Activity不能为空");
            }
            return;
        }
        
        if (device == null) {
            ALog.e("BleSender - BluetoothDevice不能为空");
            if (callback != null) {
                callback.onMessageSent(false, "BluetoothDevice不能为空");
            }
            return;
        }
        
        try {
            // Obtained before the adapter is built so the adapter can capture this same instance
            // for its delayed send.
            BleMessageUtils messageUtils = getOrCreateMessageUtils(activity);
            
            // 构建完整的消息包
            byte[] message = buildMessage(command, data);
            // If reading the address throws SecurityException, the catch below reports "权限不足" with
            // the exception text to the callback.
            String deviceAddress = device.getAddress();
            
            // 设置消息回调
            if (callback != null) {
                // The adapter is set on the instance shared by this activity and does no
                // filtering, so it forwards whatever that instance reports next, not only replies
                // to this command.
                messageUtils.setMessageCallback(new BleMessageUtils.MessageCallback() {
                    // Per-adapter flags: pendingMessageSend starts true and is cleared after the
                    // delayed send, and isNotificationCallbacksReady becomes true only in
                    // onNotificationCallbacksReady.
                    private boolean isNotificationCallbacksReady = false;
                    private boolean pendingMessageSend = true;
                    
                    @Override
                    public void onMessageReceived(BluetoothDevice device, String deviceAddress, byte[] messageData, String hexMessage) {
                        // Null or empty packets are dropped. Byte 0 becomes the command and the
                        // rest becomes the data, so {0x05, 0x01, 0x02} gives command 0x05 and data
                        // {0x01, 0x02}; a single-byte packet gives an empty data array, which is
                        // why the copy is skipped.
                        if (messageData != null && messageData.length > 0) {
                            byte receivedCommand = messageData[0];
                            byte[] receivedData = new byte[messageData.length - 1];
                            if (messageData.length > 1) {
                                System.arraycopy(messageData, 1, receivedData, 0, receivedData.length);
                            }
                            callback.onMessageReceived(device, receivedCommand, receivedData);
                        }
                    }
                    
                    @Override
                    public void onMessageSent(BluetoothDevice device, String deviceAddress, boolean success, String errorMessage) {
                        // The callback never gets a null message: null becomes "发送成功" or
                        // "发送失败", as success says.
                        callback.onMessageSent(success, errorMessage != null ? errorMessage : (success ? "发送成功" : "发送失败"));
                    }
                    
                    @Override
                    public void onConnectionChanged(BluetoothDevice device, String deviceAddress, boolean connected) {
                        // The state change is forwarded before the send check, so the caller sees
                        // the new state before any delayed send starts.
                        callback.onConnectionChanged(device, connected);
                        
                        // 设备已连接、通知回调已就绪且消息待发送时发送
                        if (connected && pendingMessageSend && isNotificationCallbacksReady) {
                            // Clearing pendingMessageSend right after sending keeps this path and
                            // onNotificationCallbacksReady from both sending, so the adapter sends
                            // the message again at most once.
                            sendMessageWhenReady(messageUtils, device, deviceAddress, message);
                            pendingMessageSend = false;
                        }
                    }
                    
                    @Override
                    public void onNotificationCallbacksReady(BluetoothDevice device, String deviceAddress) {
                        ALog.e("BleSender - 通知回调设置完成，准备发送消息: " + deviceAddress);
                        // Set before the pending check so that a later connection change sees
                        // notifications as ready.
                        isNotificationCallbacksReady = true;
                        
                        // 如果消息待发送，立即发送
                        if (pendingMessageSend) {
                            // The captured message is the array built by buildMessage for this
                            // call, so the same bytes as the immediate send at the end of this
                            // method go out again.
                            sendMessageWhenReady(messageUtils, device, deviceAddress, message);
                            pendingMessageSend = false;
                        }
                    }
                });
            }
            
            // 发送消息
            messageUtils.sendMessage(device, deviceAddress, message);
            ALog.e("BleSender - 准备发送命令到设备: " + deviceAddress + ", 命令: 0x" + String.format("%02X", command) + 
                   ", 数据长度: " + (data != null ? data.length : 0));
            
        } catch (SecurityException e) {
            ALog.e("BleSender - 获取设备地址失败：权限不足 - " + e.getMessage());
            if (callback != null) {
                callback.onMessageSent(false, "权限不足：" + e.getMessage());
            }
        } catch (Exception e) {
            ALog.e("BleSender - 发送消息时发生异常: " + e.getMessage());
            e.printStackTrace();
            if (callback != null) {
                callback.onMessageSent(false, "发送异常：" + e.getMessage());
            }
        }
    }
    
    /**
     * 在通知回调设置完成后发送消息
     * @param messageUtils BleMessageUtils实例
     * @param device 蓝牙设备对象
     * @param deviceAddress 设备地址
     * @param message 消息内容
     */
    private static void sendMessageWhenReady(BleMessageUtils messageUtils, BluetoothDevice device, 
                                          String deviceAddress, byte[] message) {
        // Uses the instance captured by the adapter and does not look it up in the cache again.
        ALog.e("BleSender - 通知回调已设置，现在发送消息到设备: " + deviceAddress);
        messageUtils.sendMessage(device, deviceAddress, message);
    }
    
    /**
     * 发送十六进制字符串消息
     * @param activity 调用此方法的Activity实例
     * @param device 蓝牙设备对象
     * @param deviceAddress 设备地址
     * @param hexMessage 十六进制字符串格式的消息
     */
    public static void sendHexMessage(Activity activity, BluetoothDevice device, String deviceAddress, String hexMessage) {
        // Only null or empty text is rejected here; text that strips down to nothing becomes an
        // empty array and is then rejected by sendMessage's empty-message check.
        if (hexMessage == null || hexMessage.isEmpty()) {
            ALog.e("BleSender - 十六进制消息不能为空");
            return;
        }
        
        try {
            // Separators such as spaces or colons are dropped during conversion, so "01 0A" and
            // "01:0A" give the same two bytes.
            byte[] message = hexStringToBytes(hexMessage);
            sendMessage(activity, device, deviceAddress, message);
        } catch (Exception e) {
            ALog.e("BleSender - 转换十六进制字符串失败: " + e.getMessage());
        }
    }
    
    /**
     * 发送十六进制字符串消息（不传设备地址）
     * @param activity 调用此方法的Activity实例
     * @param device 蓝牙设备对象
     * @param hexMessage 十六进制字符串格式的消息
     */
    public static void sendHexMessage(Activity activity, BluetoothDevice device, String hexMessage) {
        // As in the raw overload, the address comes from the device, and a SecurityException from
        // getAddress is logged without sending.
        if (device == null) {
            ALog.e("BleSender - BluetoothDevice不能为空");
            return;
        }
        
        try {
            String deviceAddress = device.getAddress();
            sendHexMessage(activity, device, deviceAddress, hexMessage);
        } catch (SecurityException e) {
            ALog.e("BleSender - 获取设备地址失败：权限不足 - " + e.getMessage());
        } catch (Exception e) {
            ALog.e("BleSender - 获取设备地址失败: " + e.getMessage());
        }
    }
    
    /**
     * 检查设备是否已连接
     * @param activity 调用此方法的Activity实例
     * @param deviceAddress 设备地址
     * @return true表示已连接，false表示未连接
     */
    public static boolean isDeviceConnected(Activity activity, String deviceAddress) {
        // Only an already cached instance is asked, so an activity that never sent gets false and
        // no instance is created.
        if (activity == null || deviceAddress == null || deviceAddress.isEmpty()) {
            return false;
        }
        BleMessageUtils messageUtils = messageUtilsCache.get(activity);
        return messageUtils != null && messageUtils.isDeviceConnected(deviceAddress);
    }
    
    /**
     * 断开指定设备连接
     * @param activity 调用此方法的Activity实例
     * @param deviceAddress 设备地址
     */
    public static void disconnectDevice(Activity activity, String deviceAddress) {
        if (activity == null || deviceAddress == null || deviceAddress.isEmpty()) {
            ALog.e("BleSender - Activity或设备地址不能为空");
            return;
        }
        
        // Nothing happens, and nothing is logged, if no instance was cached for this activity.
        BleMessageUtils messageUtils = messageUtilsCache.get(activity);
        if (messageUtils != null) {
            messageUtils.disconnectDevice(deviceAddress);
            ALog.e("BleSender - 断开设备连接: " + deviceAddress);
        }
    }
    
    /**
     * 断开所有设备连接
     * @param activity 调用此方法的Activity实例
     */
    public static void disconnectAllDevices(Activity activity) {
        if (activity == null) {
            ALog.e("BleSender - Activity不能为空");
            return;
        }
        
        // Only connections held by this activity's instance are closed; instances cached for other
        // activities are untouched.
        BleMessageUtils messageUtils = messageUtilsCache.get(activity);
        if (messageUtils != null) {
            messageUtils.disconnectAllDevices();
            ALog.e("BleSender - 断开所有设备连接");
        }
    }
    
    /**
     * 释放Activity相关的资源（应在Activity销毁时调用）
     * @param activity 要释放资源的Activity实例
     */
    public static void release(Activity activity) {
        if (activity == null) {
            return;
        }
        
        // remove takes the entry out before release, so a later send from the same activity builds
        // a fresh instance.
        BleMessageUtils messageUtils = messageUtilsCache.remove(activity);
        if (messageUtils != null) {
            messageUtils.release();
            ALog.e("BleSender - 释放Activity资源: " + activity.getClass().getSimpleName());
        }
    }
    
    /**
     * 释放所有资源（应在应用退出时调用）
     */
    public static void releaseAll() {
        // Each cached instance is released before the map is cleared; the null check guards values
        // that getOrCreateMessageUtils itself never stores.
        for (BleMessageUtils messageUtils : messageUtilsCache.values()) {
            if (messageUtils != null) {
                messageUtils.release();
            }
        }
        messageUtilsCache.clear();
        ALog.e("BleSender - 释放所有资源");
    }
    
    /**
     * 获取或创建BleMessageUtils实例
     * @param activity 调用此方法的Activity实例
     * @return BleMessageUtils实例
     */
    private static BleMessageUtils getOrCreateMessageUtils(Activity activity) {
        // Lazily creates one instance per activity key and stores it, so later calls with the same
        // activity share its connections and message callback.
        BleMessageUtils messageUtils = messageUtilsCache.get(activity);
        if (messageUtils == null) {
            messageUtils = new BleMessageUtils(activity);
            messageUtilsCache.put(activity, messageUtils);
            ALog.e("BleSender - 创建新的BleMessageUtils实例: " + activity.getClass().getSimpleName());
        }
        return messageUtils;
    }
    
    /**
     * 构建完整的消息包
     * @param command 命令字
     * @param data 命令数据
     * @return 完整的消息字节数组
     */
    private static byte[] buildMessage(byte command, byte[] data) {
        // Framing of the command and data is left entirely to BleMsgUtils.createMsg.
        return BleMsgUtils.createMsg(command, data);
    }
    
    /**
     * 将十六进制字符串转换为字节数组
     * @param hexString 十六进制字符串
     * @return 字节数组
     */
    private static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return new byte[0];
        }
        
        // 移除所有非十六进制字符
        hexString = hexString.replaceAll("[^0-9A-Fa-f]", "");
        
        // 如果长度为奇数，在开头添加0
        if (hexString.length() % 2 != 0) {
            // Padding at the front keeps the low digits aligned: "A1B" becomes "0A1B" and parses
            // as {0x0A, 0x1B}, not {0xA1, 0x0B}.
            hexString = "0" + hexString;
        }
        
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int index = i * 2;
            int value = Integer.parseInt(hexString.substring(index, index + 2), 16);
            // The cast keeps the low 8 bits, so "FF" parses to 255 and is stored as -1.
            bytes[i] = (byte) value;
        }
        
        return bytes;
    }
    
    /**
     * 将字节数组转换为十六进制字符串
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // Uses the same conversion as BleMessageManager.bytesToHex, two uppercase digits per byte
        // with no separator: {0x0A, -1} gives "0AFF", and null or empty input gives "".
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                result.append('0');
            }
            result.append(hex.toUpperCase());
        }
        return result.toString();
    }
}
