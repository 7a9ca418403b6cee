package com.syvivel.common.utils;

/**
 * 字符串工具
 */
public class StrUtils {

    private static final String PLACEHOLDER = "{}";

    /**
     * Fills each "{}" in order with the next argument (slf4j style). Placeholders without an
     * argument stay as "{}"; arguments without a placeholder are dropped here (ALog keeps them).
     * For example format("{}-{}", "a", 1) gives "a-1".
     */
    public static String format(String pattern, Object... args) {
        return format(pattern, args, null);
    }

    /**
     * Same as format; used[0] receives how many arguments were placed.
     */
    static String format(String pattern, Object[] args, int[] used) {
        if (pattern == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 16);
        int start = 0;
        int argIndex = 0;
        int argCount = args == null ? 0 : args.length;
        while (argIndex < argCount) {
            int at = pattern.indexOf(PLACEHOLDER, start);
            if (at < 0) {
                break;
            }
            sb.append(pattern, start, at);
            sb.append(String.valueOf(args[argIndex++]));
            start = at + PLACEHOLDER.length();
        }
        sb.append(pattern, start, pattern.length());
        if (used != null) {
            used[0] = argIndex;
        }
        return sb.toString();
    }

    /**
     * 判断两个字符串是否相等，两个都为 null 时也相等
     */
    public static boolean equals(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    public static boolean notEquals(String a, String b) {
        return !equals(a, b);
    }

    /**
     * null 或空串
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 取字符串资源，经由 SystemUtils.context
     */
    public static String get(int resId) {
        return SystemUtils.context.getString(resId);
    }
}
