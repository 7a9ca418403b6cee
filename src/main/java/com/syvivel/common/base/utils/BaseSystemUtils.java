/*
 * Reads the screen size in pixels from the activity's resources.
 */
package com.syvivel.common.base.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Size;

/**
 * 屏幕信息
 */
public class BaseSystemUtils {

    /**
     * 屏幕宽高（px）
     */
    public static Size getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width comes first, then height, in the order Size takes them.
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }
}
