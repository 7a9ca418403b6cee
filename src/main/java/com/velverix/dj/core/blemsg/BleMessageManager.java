/*
 * Receives BLE callbacks for incoming messages, send results and connection changes, logs each one
 * with the device address and a readable name, and passes it to a matching private handler. Each
 * public entry point wraps its work in a try/catch, so a failure while logging or handling is
 * logged and does not reach the caller. Incoming messages are read as framed packets: byte 3
 * selects the message type, and a bind result is forwarded to BleMsgEvent as a success flag. The
 * class holds no state, and every method is static and works only on its arguments.
 */
package com.velverix.dj.core.blemsg;

import android.bluetooth.BluetoothDevice;

import com.velverix.dj.core.ble.BleMsgUtils;
import com.syvivel.common.utils.ALog;

/**
 * 蓝牙消息管理类
 * 处理BLE消息的接收、发送结果和连接状态变化
 */
public class BleMessageManager {
    
    private static final String TAG = "BleMessageManager";
    
    /**
     * 处理接收到的BLE消息
     * @param device 发送消息的设备
     * @param deviceAddress 设备地址
     * @param messageData 消息数据
     * @param hexMessage 十六进制字符串格式的消息
     */
    public static void onMessageReceived(BluetoothDevice device, String deviceAddress, 
                                        byte[] messageData, String hexMessage) {
        try {
            // getDeviceName never throws and always returns a label, so the logging below needs no
            // null check on the device.
            String deviceName = getDeviceName(device);
            
            ALog.e("BleMessageManager - 收到BLE消息:");
            ALog.e("  设备地址: " + deviceAddress);
            ALog.e("  设备名称: " + deviceName);
            // A null payload is logged as length 0 instead of throwing, and processMessage also
            // tolerates null.
            ALog.e("  消息长度: " + (messageData != null ? messageData.length : 0) + " 字节");
            ALog.e("  十六进制数据: " + hexMessage);
            
            // Any exception thrown while processing, including one from code reached through
            // BleMsgEvent, lands in the catch below instead of propagating to whatever BLE
            // callback invoked this method.
            processMessage(device, deviceAddress, messageData, hexMessage);
            
        } catch (Exception e) {
            ALog.e("BleMessageManager - 处理消息时发生异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 处理消息发送结果
     * @param device 接收消息的设备
     * @param deviceAddress 设备地址
     * @param success 是否成功
     * @param errorMessage 错误信息（如果有）
     */
    public static void onMessageSent(BluetoothDevice device, String deviceAddress, 
                                   boolean success, String errorMessage) {
        try {
            String deviceName = getDeviceName(device);
            
            ALog.e("BleMessageManager - BLE消息发送结果:");
            ALog.e("  设备地址: " + deviceAddress);
            ALog.e("  设备名称: " + deviceName);
            ALog.e("  发送结果: " + (success ? "成功" : "失败"));
            
            // The error text is logged only for failures; a non-null message on success is not
            // printed.
            if (!success && errorMessage != null) {
                ALog.e("  错误信息: " + errorMessage);
            }
            
            // 处理发送结果
            processSendResult(device, deviceAddress, success, errorMessage);
            
        } catch (Exception e) {
            ALog.e("BleMessageManager - 处理发送结果时发生异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 处理连接状态变化
     * @param device 状态变化的设备
     * @param deviceAddress 设备地址
     * @param connected 是否连接
     */
    public static void onConnectionChanged(BluetoothDevice device, String deviceAddress, boolean connected) {
        try {
            String deviceName = getDeviceName(device);
            
            ALog.e("BleMessageManager - BLE连接状态变化:");
            ALog.e("  设备地址: " + deviceAddress);
            ALog.e("  设备名称: " + deviceName);
            ALog.e("  连接状态: " + (connected ? "已连接" : "已断开"));
            
            processConnectionChange(device, deviceAddress, connected);
            
        } catch (Exception e) {
            ALog.e("BleMessageManager - 处理连接状态变化时发生异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 处理接收到的消息数据
     * @param device 消息来源设备
     * @param deviceAddress 设备地址
     * @param messageData 消息数据
     * @param hexMessage 十六进制消息
     */
    private static void processMessage(BluetoothDevice device, String deviceAddress, 
                                     byte[] messageData, String hexMessage) {
        getDataByMsg(messageData);
        
        // Requiring more than 5 bytes guarantees that indexes 3 and 5 exist, since the bind case
        // reads byte 5; a 6-byte packet is the shortest handled, and shorter ones are ignored
        // without a log.
        if (messageData != null && messageData.length > 5) {
            // 第4个字节为消息类型
            switch (messageData[3]) {
                case BleMsgUtils.CMD_GET_ID:
                    ALog.e("BleMessageManager - 处理类型1消息");
                    break;
                case BleMsgUtils.CMD_GET_BIND:
                    ALog.e("BleMessageManager - 处理类型2消息");
                    break;
                case BleMsgUtils.CMD_BIND_UNBIND:
                    // 绑定设备结果，第6个字节为0表示成功
                    ALog.e("BleMessageManager - 处理类型2消息");
                    // A result byte of 0 is passed on as success and any other value as failure;
                    // for example, 0x01 sends false.
                    BleMsgEvent.bindDevice(messageData[5] == 0);
                    break;
                default:
                    // %02X prints a negative byte as its unsigned value, so type byte -1 is logged
                    // as 0xFF.
                    ALog.e("BleMessageManager - 处理未知类型消息: 0x" + String.format("%02X", messageData[3]));
                    break;
            }
        }
    }
    private static String getDataByMsg(byte[] data){
        String value = "";
        // Packets under 7 bytes give an empty string, because byte 4 holds the payload length and
        // the payload starts at index 6.
        if (data == null || data.length < 7) {
            return "";
        }
        // The 0xFF mask reads the length as 0 to 255; without it 0x80 would read as -128.
        // A length beyond the received bytes is cut to the bytes from index 6 on.
        int length = Math.min(data[4] & 0xFF, data.length - 6);
        // For a 10-byte packet with byte 4 set to 3, length is min(3, 4) = 3 and bytes 6 to 8 are
        // copied; with byte 4 set to 200 it becomes min(200, 4) = 4.
        byte[] result = new byte[length];

        // 使用 System.arraycopy 进行数组复制
        System.arraycopy(data, 6, result, 0, length);
        // The bytes are decoded with the platform default charset.
        value = new String(result);
        return value;
    }
    
    /**
     * 处理消息发送结果
     * @param device 接收消息的设备
     * @param deviceAddress 设备地址
     * @param success 是否成功
     * @param errorMessage 错误信息
     */
    private static void processSendResult(BluetoothDevice device, String deviceAddress, 
                                        boolean success, String errorMessage) {
        // Only failures are acted on; a successful send gets no further handling beyond the log in
        // onMessageSent.
        if (!success) {
            ALog.e("BleMessageManager - 消息发送失败，可能需要重试或其他处理");
        }
    }
    
    /**
     * 处理连接状态变化
     * @param device 状态变化的设备
     * @param deviceAddress 设备地址
     * @param connected 是否连接
     */
    private static void processConnectionChange(BluetoothDevice device, String deviceAddress, boolean connected) {
        if (connected) {
            ALog.e("BleMessageManager - 设备连接成功，可以开始通信");
        } else {
            ALog.e("BleMessageManager - 设备断开连接，可能需要重连或清理资源");
        }
    }
    
    /**
     * 安全获取设备名称
     * @param device BluetoothDevice对象
     * @return 设备名称
     */
    private static String getDeviceName(BluetoothDevice device) {
        // Returns fixed labels instead of null so callers can concatenate the result directly: one
        // label each for a null device, a missing name, a permission error and any other failure.
        if (device == null) {
            return "未知设备";
        }
        
        try {
            // On Android, getName can throw SecurityException when the Bluetooth connect
            // permission is not granted, which the first catch turns into a label.
            String name = device.getName();
            return name != null ? name : "无名称设备";
        } catch (SecurityException e) {
            ALog.e("BleMessageManager - 获取设备名称失败：权限不足");
            return "权限不足";
        } catch (Exception e) {
            ALog.e("BleMessageManager - 获取设备名称失败：" + e.getMessage());
            return "获取失败";
        }
    }
    
    /**
     * 将字节数组转换为十六进制字符串
     * @param bytes 字节数组
     * @return 十六进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // Null and empty input both give an empty string.
        if (bytes == null || bytes.length == 0) {
            return "";
        }
        
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF maps the signed byte to 0 to 255, so -1 becomes ff and not
            // ffffffff; values below 16 get a leading zero (0x05 becomes 05), keeping two
            // uppercase digits per byte.
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                result.append('0');
            }
            result.append(hex.toUpperCase());
        }
        return result.toString();
    }
}
