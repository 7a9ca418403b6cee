/*
 * Builds and checks the framed packets used for Bluetooth commands. An outgoing frame is head1,
 * head2, the version byte, a command type, a one-byte payload length, the payload, and then a
 * CRC-16 over all of those bytes, stored low byte first. Replies are checked with checkRetMsg,
 * which tests the header, the length and the CRC, before getRetMsgData or getRetMsgDataNotNull
 * take out the payload. Those two methods do no checks of their own. The remaining helpers pack a
 * 17-byte alias id field and a 6-byte local timestamp.
 */
package com.velverix.dj.core.ble;

import com.syvivel.common.utils.ALog;

import java.util.Arrays;
import java.util.Calendar;

/**
 * 蓝牙消息处理
 */
public class BleMsgUtils {

    public static final byte STATE_TRUE = 0x00;

    /**
     * Outgoing frames start with head1 then head2, but checkRetMsg expects replies to start with
     * head2 then head1.
     */
    public static final byte head1 = (byte) 0x80;
    public static final byte head2 = (byte) 0x08;
    public static final byte H_VERSION = 0x02;
    /** 获取设备唯一id */
    public static final byte CMD_GET_ID = 0x01;
    /** 绑定解绑 */
    public static final byte CMD_BIND_UNBIND = 0x03;
    /** 获取绑定状态 */
    public static final byte CMD_GET_BIND = 0x02;
    /** 同步时间 */
    public static final byte CMD_SET_TIME = 0x04;
    /** 设备信息 */
    public static final byte CMD_DEVICE_INFO = 0x05;
    /** 开始录音 */
    public static final byte CMD_RECORD_START = 0x06;
    /** 停止录音 */
    public static final byte CMD_RECORD_STOP = 0x07;
    /** 录音暂停 */
    public static final byte CMD_RECORD_PAUSE = 0x08;
    /** 重新开始录音 */
    public static final byte CMD_RECORD_RESTART = 0x09;
    /** 查询录音列表 */
    public static final byte CMD_GET_FILE_LIST = 0x0a;
    /** 获取文件列表 */
    public static final byte CMD_FILE_LIST = 0x0a;
    /** 读取设备某一文件 */
    public static final byte CMD_GET_FILE = 0x0b;
    /** 停止文件下载或上传 */
    public static final byte CMD_STOP_FILE = 0x0c;
    /** 删除文件 */
    public static final byte CMD_FILE_DELETE = 0x0d;
    /** 设备信息发生变化 */
    public static final byte CMD_DEVICE_INFO_CHANGE = 0x0f;
    /** 格式化设备 */
    public static final byte CMD_FORMAT_DEVICE = 0x10;
    /** 灯状态控制 */
    public static final byte CMD_SET_LED_STATE = 0x11;
    /** 恢复出厂设置 */
    public static final byte CMD_RESET_FACTORY = 0x12;
    /** 支持usb传输 */
    public static final byte CMD_USB_SUPPORT = 0x13;
    /** 智能语音控制开关 */
    public static final byte CMD_VOICE_CTRL_SWITCH = 0x14;
    /** 获取录音记录接口 */
    public static final byte CMD_GET_RECORD = 0x15;
    /** 设置分段录音时长 */
    public static final byte CMD_SET_SEGMENT_RECORD_DURATION = 0x16;

    /** 嘈杂环境开关 */
    public static final byte CMD_SET_NOISE = 0x17;
    /** 设置手机型号 */
    public static final byte CMD_SET_PHONE_TYPE = 0x18;

    /** 语音控制状态变化 */
    public static final byte CMD_VOICE_CTRL_STATE_CHANGED = 0x19;

    /** 屏幕常亮 */
    public static final byte CMD_SCREEN_ALWAYS_ON = 0x1a;

    /**
     * 创建命令数据包
     * @param type 命令类型
     * @param data 数据
     * @return 完整的蓝牙命令数据包
     */
    public static byte[] createMsg(byte type, byte[] data) {
        // A null payload becomes an empty one, so the frame is still 7 bytes long: 5 header bytes
        // plus 2 CRC bytes.
        if (data == null) {
            data = new byte[0];
        }

        // 构建头部+类型+数据
        byte[] temp = new byte[data.length + 5];
        // 头部
        temp[0] = head1;
        temp[1] = head2;
        // 版本
        temp[2] = H_VERSION;
        // 类型
        temp[3] = type;
        // 数据长度
        temp[4] = (byte) data.length;
        // The length byte above keeps only the low 8 bits of data.length, so it matches the
        // payload only up to 255 bytes. A 300-byte payload would record 44.
        System.arraycopy(data, 0, temp, 5, data.length);

        // 计算CRC
        int crc = calculateCRC16(temp);

        // 完整数据包=头部+类型+数据+CRC
        byte[] result = new byte[temp.length + 2];
        // The CRC covers all of temp (header, version, type, length and payload) and never the CRC
        // bytes themselves.
        System.arraycopy(temp, 0, result, 0, temp.length);

        // 添加CRC校验 注意顺序
        result[result.length - 2] = (byte) (crc & 0xFF);
        // Low byte first, so a CRC of 0x1234 ends the frame with 0x34, 0x12. checkRetMsg reads the
        // CRC in this same order.
        result[result.length - 1] = (byte) ((crc >> 8) & 0xFF);

        return result;
    }

    /**
     * 计算CRC16校验值
     * @param data 待校验数据
     * @return CRC16校验值
     */
    public static int calculateCRC16(byte[] data) {
        // This is the reflected CRC-16 with polynomial 0xA001, a zero start value and no final
        // XOR. An empty array returns 0.
        int crc = 0x0000;
        int polynomial = 0xA001;

        for (byte b : data) {
            // The mask stops sign extension, so (byte) 0x80 is XORed in as 0x80 rather than
            // 0xFFFFFF80.
            crc = crc ^ (b & 0xFF);

            // Each of the 8 bits is shifted out to the right, and the polynomial is XORed in
            // whenever the bit shifted out was 1.
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ polynomial;
                } else {
                    crc = crc >> 1;
                }
            }
        }

        return crc & 0xFFFF;
    }

    /**
     * 解析返回数据 头部校验-长度校验-crc校验 返回true实际才是有效的数据
     * @param data 接收的蓝牙数据
     * @return true数据有效 false数据无效
     */
    public static boolean checkRetMsg(byte[] data) {
        if (data == null) {
            ALog.e("checkRetMsg数据为空");
            return false;
        }
        // 检查头部
        if (data.length < 7 || data[0] != head2 || data[1] != head1 || data[2] != H_VERSION) {
            // A frame of 7 bytes is the smallest one possible, with an empty payload.
            ALog.e("checkRetMsg头部校验失败，长度: " + data.length + ", 数据: " + Arrays.toString(data));
            return false;
        }
        // 检查len字段
        int len = data[4] & 0xff;
        // With len 3 the frame must be exactly 10 bytes, so trailing or missing bytes are both
        // rejected.
        if (data.length != 7 + len) {
            ALog.e("checkRetMsg长度校验失败，期望长度: " + (7 + len) + ", 实际长度: " + data.length + ", len字段值: " + len + ", 数据: " + Arrays.toString(data));
            return false;
        }
        // crc校验(注意 crc在低字节 计算不带crc的数据)
        int crcValue = (data[data.length - 2] & 0xFF) | ((data[data.length - 1] & 0xFF) << 8);
        byte[] tempData = new byte[data.length - 2];
        System.arraycopy(data, 0, tempData, 0, tempData.length);
        // The CRC is recomputed over every byte except the last two.
        int calculatedCrc = calculateCRC16(tempData);
        if (calculatedCrc != crcValue) {
            ALog.e("checkRetMsgCRC校验失败，计算值: 0x" + Integer.toHexString(calculatedCrc) + ", 接收值: 0x" + Integer.toHexString(crcValue) + ", 数据: " + Arrays.toString(data));
            return false;
        }
        return true;
    }

    /**
     * 取出checkRetMsg中返回的数据(非前5位和后2位)
     * @param data 返回的数据
     * @return 去除前5位和后2位的返回数据(len是多少就是多少 没有为null的)
     */
    public static byte[] getRetMsgData(byte[] data) {
        // len只表示数据长度 不包括头部和crc crc占2字节
        return Arrays.copyOfRange(data, 5, data.length - 2);
    }

    /**
     * 过滤返回的数据中的0x00
     * @param data 返回的数据
     * @return 过滤返回的数据中的0x00之后的
     */
    public static byte[] getRetMsgDataNotNull(byte[] data) {
        // len只表示数据长度 不包括头部和crc crc占2字节
        byte[] tData = Arrays.copyOfRange(data, 5, data.length - 2);
        // The buffer is the full payload size because, in the worst case, no byte is dropped.
        byte[] tempData = new byte[tData.length];
        int index = 0;
        for (int i = 0; i < tData.length; i++) {
            // Every zero byte is removed, not only trailing ones, so {0x41, 0x00, 0x42} becomes
            // {0x41, 0x42}.
            if (tData[i] != 0x00) {
                tempData[index++] = tData[i];
            }
        }
        // This trims the buffer to the number of bytes kept.
        return Arrays.copyOfRange(tempData, 0, index);
    }

    /**
     * Fills a fixed 17-byte field. Longer ids are cut to their first 17 bytes, and shorter ones
     * are padded with zeros. The bytes come from the platform default charset, so a multi-byte
     * character can be split at the cut. A null id throws NullPointerException.
     */
    public static byte[] getAliasIdBytes(String id) {
        byte[] nameBuf = new byte[17];

        byte[] tempNameBuf = id.getBytes();
        for (int i = 0; i < tempNameBuf.length; i++) {
            if (i < 17) {
                nameBuf[i] = tempNameBuf[i];
            } else {
                break;
            }
        }

        return nameBuf;

    }

    /**
     * Reverses getAliasIdBytes by reading up to the first zero byte, using the default charset.
     * Null or empty input returns an empty string.
     */
    public static String getAliasId(byte[] data) {
        String aliasId = "";
        if (data == null || data.length == 0)
            return aliasId;
        // 截取到第一个0x00为止，没有则取全部
        int len = data.length;
        for (int i = 0; i < data.length; i++) {
            // An id "abc" padded to 17 bytes gives len 3, and input with no zero byte is read
            // whole.
            if (data[i] == 0) {
                len = i;
                break;
            }
        }
        byte[] tData = new byte[len];
        System.arraycopy(data, 0, tData, 0, tData.length);
        aliasId = new String(tData);

        return aliasId;
    }

    /**
     * Returns the current time in the default time zone as six bytes: year minus 2000, month, day,
     * hour, minute and second. For example, 14:05:09 ends with 14, 5, 9.
     */
    public static byte[] getTime() {
        long currentTimeMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so 1 is added to get 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        byte[] time = new byte[6];
        // The year offset stays a positive signed byte only up to 2127.
        time[0] = (byte) (year - 2000);
        time[1] = (byte) month;
        time[2] = (byte) date;
        time[3] = (byte) hour;
        time[4] = (byte) minute;
        time[5] = (byte) second;
        return time;
    }

}
