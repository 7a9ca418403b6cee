/*
 * Resolves a color resource id to its ARGB int through the application context held in
 * SystemUtils.
 */
package com.syvivel.common.utils;

import androidx.core.content.ContextCompat;

/**
 * 颜色工具
 */
public class ColorUtils {

    /**
     * 颜色资源转颜色值
     */
    public static int getColor(int res) {
        return ContextCompat.getColor(SystemUtils.context, res);
    }
}
