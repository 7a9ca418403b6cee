/*
 * Holds the application context for the library's static helpers. init must run before any helper
 * that reads it, such as getStatusBarHeight.
 */
package com.syvivel.common.utils;

import android.app.Application;
import android.content.Context;

/**
 * 全局上下文与系统信息
 */
public class SystemUtils {

    /**
     * The application context; null until init has run.
     */
    public static Context context;

    public static void init(Application application) {
        // The Application itself is stored, so the reference outlives any activity.
        context = application;
    }

    /**
     * 状态栏高度（px），取不到时为 0
     */
    public static int getStatusBarHeight() {
        // Looks up the platform's status_bar_height dimen by name. An id of 0 means no such
        // resource was found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            // Converted to whole pixels for the current density.
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
