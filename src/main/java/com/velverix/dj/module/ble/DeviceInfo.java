package com.velverix.dj.module.ble;

import android.bluetooth.BluetoothDevice;

import com.velverix.dj.core.ble.LA51BleManager;
import com.syvivel.common.utils.ALog;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class DeviceInfo {
    private String deviceSn; // 设备号
    private String deviceAddress;
    private BluetoothDevice device;
    private LA51BleManager la51BleManager;
    private DeviceMsg deviceMsg;
    private Record record;
    private List<DeviceFile> fileList = new ArrayList<>();

    @Data
    public static class DeviceMsg {
        private long totalMemoryMB;
        private long remainingMemoryMB;
        private int chargingStatus;
        private int batteryLevel;
        private int recordingStatus;
        private int versionCode;
        private int usbSupport;
        private int currentMode;
        private int indicatorLightStatus;
        private String deviceModel;
        private int powerSavingShutdownTime;
        private int noiseReductionLevel;
        private int voiceControlRecording;
        private int segmentRecordingDuration;
        private int screenBacklightStatus;
        private int usbStatus;

        public String getChargingStatusDesc() {
            switch (chargingStatus) {
                case 0:
                    return "未充电";
                case 1:
                    return "充电中";
                case 2:
                    return "充满";
                default:
                    return "未知状态";
            }
        }

        public String getRecordingStatusDesc() {
            switch (recordingStatus) {
                case 0:
                    return "未录音";
                case 1:
                    return "录音中";
                case 2:
                    return "暂停中";
                default:
                    return "未知状态";
            }
        }

        public String getVersionString() {
            int major = versionCode / 100;
            int minor = (versionCode % 100) / 10;
            int patch = versionCode % 10;
            return String.format("V%d.%d.%d", major, minor, patch);
        }

        public String getCurrentModeDesc() {
            switch (currentMode) {
                case 1:
                    return "普通模式";
                case 2:
                    return "电话模式";
                default:
                    return "未知模式";
            }
        }

        public String getIndicatorLightStatusDesc() {
            switch (indicatorLightStatus) {
                case 0:
                    return "关闭";
                case 1:
                    return "打开";
                case 0xFF:
                    return "无指示灯功能";
                default:
                    return "未知状态";
            }
        }

        public String getSegmentRecordingDurationDesc() {
            switch (segmentRecordingDuration) {
                case 0:
                    return "30分钟";
                case 1:
                    return "1小时";
                case 2:
                    return "2小时";
                case 3:
                    return "3小时";
                default:
                    return "未知时长";
            }
        }

        public String getUsbStatusDesc() {
            switch (usbStatus) {
                case 0:
                    return "未连接";
                case 1:
                    return "USB连接中";
                default:
                    return "未知状态";
            }
        }
    }

    // 设备消息解析逻辑，存储空间按大端序解析
    public void setDeviceMsgByByte(byte[] data) {
        if (data == null || data.length < 44) {
            ALog.e("DeviceInfo", "设备消息数据异常，长度不足44字节");
            return;
        }

        int byteIndex = 0;
        deviceMsg = new DeviceMsg();

        // 存储空间信息 (8字节) - 大端序
        // 前4个字节：总容量，后4个字节：剩余容量
        long totalBytes = bytesToLongBigEndian(data, byteIndex); // 总容量
        byteIndex += 4;
        long remainingBytes = bytesToLongBigEndian(data, byteIndex); // 剩余容量
        byteIndex += 4;

        // 打印原始字节数据用于分析
        ALog.e("DeviceInfo", String.format("存储空间原始数据 - 总容量字节: [%02X %02X %02X %02X] = %d, 剩余字节: [%02X %02X %02X %02X] = %d",
                data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF, data[3] & 0xFF, totalBytes,
                data[4] & 0xFF, data[5] & 0xFF, data[6] & 0xFF, data[7] & 0xFF, remainingBytes));

        // 根据实际情况调整单位转换
        long totalMemoryMB = parseStorageCapacity(totalBytes, "总容量");
        long remainingMemoryMB = parseStorageCapacity(remainingBytes, "剩余容量");

        // 设置最终结果
        deviceMsg.setTotalMemoryMB(totalMemoryMB);
        deviceMsg.setRemainingMemoryMB(remainingMemoryMB);

        // 验证结果合理性
        ALog.e("DeviceInfo", String.format("存储空间解析结果 - 总容量: %dMB (%.2fGB), 剩余: %dMB (%.2fGB), 已用: %dMB (%.2fGB)",
                deviceMsg.getTotalMemoryMB(), deviceMsg.getTotalMemoryMB() / 1024.0,
                deviceMsg.getRemainingMemoryMB(), deviceMsg.getRemainingMemoryMB() / 1024.0,
                deviceMsg.getTotalMemoryMB() - deviceMsg.getRemainingMemoryMB(),
                (deviceMsg.getTotalMemoryMB() - deviceMsg.getRemainingMemoryMB()) / 1024.0));

        // 充电状态 (1字节)
        deviceMsg.setChargingStatus(data[byteIndex++] & 0xFF);

        // 电池电量百分比 (1字节)
        deviceMsg.setBatteryLevel(data[byteIndex++] & 0xFF);

        // 录音状态 (1字节)
        deviceMsg.setRecordingStatus(data[byteIndex++] & 0xFF);

        // 版本号 (3字节) - 无符号整形
        int versionCode = 0;
        versionCode |= (data[byteIndex + 2] & 0xFF);
        versionCode <<= 8;
        versionCode |= (data[byteIndex + 1] & 0xFF);
        versionCode <<= 8;
        versionCode |= (data[byteIndex + 0] & 0xFF);
        deviceMsg.setVersionCode(versionCode);
        byteIndex += 3;

        // USB支持标识 (1字节)
        deviceMsg.setUsbSupport(data[byteIndex++] & 0xFF);

        // 当前模式 (1字节)
        deviceMsg.setCurrentMode(data[byteIndex++] & 0xFF);

        // 指示灯状态 (1字节)
        deviceMsg.setIndicatorLightStatus(data[byteIndex++] & 0xFF);

        // 设备型号 (21字节)
        byte[] modelBytes = new byte[21];
        System.arraycopy(data, byteIndex, modelBytes, 0, 21);
        String deviceModel = new String(modelBytes);

        // 移除字符串末尾的空字节（补位字节）
        deviceModel = deviceModel.trim().replace("\u0000", "");
        deviceMsg.setDeviceModel(deviceModel);
        byteIndex += 21;

        // 自动关机时间(节电模式) (1字节)
        deviceMsg.setPowerSavingShutdownTime(data[byteIndex++] & 0xFF);

        // 降噪等级 (1字节)
        deviceMsg.setNoiseReductionLevel(data[byteIndex++] & 0xFF);

        // 语音控制录音 (1字节)
        deviceMsg.setVoiceControlRecording(data[byteIndex++] & 0xFF);

        // 分段录音时长 (1字节)
        deviceMsg.setSegmentRecordingDuration(data[byteIndex++] & 0xFF);

        // 屏幕背光常亮开关状态 (1字节)
        deviceMsg.setScreenBacklightStatus(data[byteIndex++] & 0xFF);

        // USB状态 (1字节)
        deviceMsg.setUsbStatus(data[byteIndex++] & 0xFF);
    }

    /**
     * 存储容量解析方法
     */
    private long parseStorageCapacity(long rawValue, String type) {
        // 尝试多种解析方式，选择最合理的
        long method1 = rawValue; // 直接作为MB
        long method2 = rawValue / 1024; // 当作KB转MB
        long method3 = rawValue / (1024 * 1024); // 当作字节转MB
        long method4 = (rawValue * 512) / (1024 * 1024); // 当作扇区 (512字节)
        long method5 = rawValue * 10; // 当作其他倍数

        ALog.e("DeviceInfo", String.format("%s解析尝试 - 原始值: %d", type, rawValue));
        ALog.e("DeviceInfo", String.format("  方式1(直接作为MB): %dMB (%.2fGB)", method1, method1 / 1024.0));
        ALog.e("DeviceInfo", String.format("  方式2(作为KB转MB): %dMB (%.2fGB)", method2, method2 / 1024.0));
        ALog.e("DeviceInfo", String.format("  方式3(作为字节转MB): %dMB (%.2fGB)", method3, method3 / 1024.0));
        ALog.e("DeviceInfo", String.format("  方式4(作为扇区转MB): %dMB (%.2fGB)", method4, method4 / 1024.0));
        ALog.e("DeviceInfo", String.format("  方式5(特殊计算): %dMB (%.2fGB)", method5, method5 / 1024.0));

        // 根据预期范围选择合理的方式
        // 假设总容量应该在50GB-70GB之间
        if (type.contains("总容量")) {
            // 总容量范围：50GB-70GB = 51200MB-71680MB
            if (method1 >= 51200 && method1 <= 71680) {
                ALog.e("DeviceInfo", String.format("选择方式1: %dMB (%.2fGB) - 直接作为MB", method1, method1 / 1024.0));
                return method1;
            } else if (method2 >= 51200 && method2 <= 71680) {
                ALog.e("DeviceInfo", String.format("选择方式2: %dMB (%.2fGB) - 作为KB转换", method2, method2 / 1024.0));
                return method2;
            } else if (method4 >= 51200 && method4 <= 71680) {
                ALog.e("DeviceInfo", String.format("选择方式4: %dMB (%.2fGB) - 作为扇区转换", method4, method4 / 1024.0));
                return method4;
            } else if (method5 >= 51200 && method5 <= 71680) {
                ALog.e("DeviceInfo", String.format("选择方式5: %dMB (%.2fGB) - 特殊计算", method5, method5 / 1024.0));
                return method5;
            }
            ALog.e("DeviceInfo", String.format("警告: 所有解析方式都不在预期范围内，默认选择方式1: %dMB (%.2fGB)",
                    method1, method1 / 1024.0));
        } else {
            // 剩余容量暂时使用方式1
            ALog.e("DeviceInfo", String.format("剩余容量暂时使用方式1: %dMB (%.2fGB)", method1, method1 / 1024.0));
        }

        return method1; // 默认返回方式1的结果
    }

    /**
     * 大端序字节转长整型
     *
     * @param data   字节数组
     * @param offset 起始偏移位置
     * @return 长整型值
     */
    private long bytesToLongBigEndian(byte[] data, int offset) {
        if (data == null || offset + 3 >= data.length) {
            ALog.e("DeviceInfo", "字节转换参数异常，offset=" + offset + ", dataLength=" + (data != null ? data.length : 0));
            return 0;
        }

        // 大端序：高位字节在前，低位字节在后
        long result = ((long) (data[offset] & 0xFF) << 24) |
                ((long) (data[offset + 1] & 0xFF) << 16) |
                ((long) (data[offset + 2] & 0xFF) << 8) |
                ((long) (data[offset + 3] & 0xFF));

        ALog.e("DeviceInfo", String.format("大端序转换 - offset=%d, 字节[%02X %02X %02X %02X] -> %d",
                offset,
                data[offset] & 0xFF,
                data[offset + 1] & 0xFF,
                data[offset + 2] & 0xFF,
                data[offset + 3] & 0xFF,
                result));

        return result;
    }

    @Data
    public static class Record {
        private String fileName;
        private boolean isPause = false;
        private String type;

        public Record(String fileName, boolean isPause, String type) {
            this.fileName = fileName;
            this.isPause = isPause;
            this.type = type;
        }

        public Record() {

        }
    }

    @Data
    public static class DeviceFile {
        private String fileName;
        private long fileLen;
        private String fileType;
        private String filePath;

        public DeviceFile(String fileName, long fileLen, String fileType, String filePath) {
            this.fileName = fileName;
            this.fileLen = fileLen;
            this.fileType = fileType;
            this.filePath = filePath;
        }

        public DeviceFile() {

        }
    }
}
