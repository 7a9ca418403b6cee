/*
 * Turns a millisecond duration into Chinese text and leaves out the leading units that are zero.
 */
package com.syvivel.common.utils;

/**
 * 音频时长显示
 */
public class MusicTimeUtils {

    /**
     * 毫秒转中文时长，例如 3723000 为 "1小时2分3秒"，83000 为 "1分23秒"，5000 为 "5秒"
     */
    public static String intToChineseSecond(int ms) {
        // Integer division drops the sub-second part, so 1999 ms counts as 1 second.
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        // Minutes within the hour: 3723 s % 3600 = 123, and 123 / 60 = 2.
        int minutes = totalSeconds % 3600 / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return StrUtils.format("{}小时{}分{}秒", hours, minutes, seconds);
        }
        // Below one hour, zero minutes are left out too, and 0 ms gives "0秒".
        if (minutes > 0) {
            return StrUtils.format("{}分{}秒", minutes, seconds);
        }
        return StrUtils.format("{}秒", seconds);
    }
}
