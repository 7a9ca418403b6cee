package com.syvivel.common.utils;

import android.util.Log;

/**
 * 日志工具，全部经由 android.util.Log 输出
 */
public class ALog {

    /**
     * 是否调试包
     */
    public static boolean APP_IS_DEBUG = false;

    private static final String TAG = "ALog";

    /**
     * Formats msg with "{}" placeholders like StrUtils.format. Arguments left over after the
     * placeholders are appended after the text, so e(tag, msg) prints "tag msg"; a leftover
     * Throwable is appended and its stack trace printed too.
     */
    public static void e(String msg, Object... args) {
        int[] used = new int[1];
        String text = StrUtils.format(String.valueOf(msg), args, used);
        StringBuilder sb = new StringBuilder(text);
        Throwable tr = null;
        for (int i = used[0]; i < args.length; i++) {
            sb.append(' ').append(String.valueOf(args[i]));
            if (args[i] instanceof Throwable) {
                tr = (Throwable) args[i];
            }
        }
        if (tr != null) {
            Log.e(TAG, sb.toString(), tr);
        } else {
            Log.e(TAG, sb.toString());
        }
    }
}
