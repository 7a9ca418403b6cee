package com.syvivel.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日期时间工具
 */
public class DateUtil {

    /**
     * 当前时间（毫秒）
     */
    public static long getTimeForLong() {
        return System.currentTimeMillis();
    }

    /**
     * Formats a time in ms. A pattern with a date or hour field ("yyyy-MM-dd HH:mm:ss") shows
     * local time; a pattern of minutes and smaller only ("mm:ss.S") formats a duration, so it is
     * formatted in UTC: 83456 gives "01:23.456" in every time zone.
     */
    public static String long2String(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (isDurationPattern(pattern)) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return format.format(new Date(time));
    }

    private static boolean isDurationPattern(String pattern) {
        for (char c : new char[]{'G', 'y', 'Y', 'M', 'L', 'w', 'W', 'D', 'd', 'F', 'E', 'u', 'a', 'H', 'k', 'K', 'h'}) {
            if (pattern.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按格式解析本地时间，解析失败返回 null
     */
    public static Date string2Date(String value, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String date2String(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Re-formats value from inPattern to outPattern, e.g. "20240102030405" to
     * "2024-01-02 03:04:05". Returns "" when value is null or does not parse.
     */
    public static String getFormatTime(String value, String inPattern, String outPattern) {
        if (value == null) {
            return "";
        }
        Date date = string2Date(value, inPattern);
        if (date == null) {
            return "";
        }
        return date2String(date, outPattern);
    }

    /**
     * 毫秒转 mm:ss，例如 83000 为 "01:23"，超过一小时分钟继续累加
     */
    public static String int2mmss(int ms) {
        int totalSeconds = ms / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
