/*
 * Reads this app's version name from the package manager.
 */
package com.syvivel.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用包信息
 */
public class PackageUtils {

    /**
     * 版本名，取不到时为 ""
     */
    public static String getPackageVersion(Context context) {
        try {
            // Flags of 0 request no extra data, because versionName is part of the basic
            // PackageInfo.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
