package com.syvivel.common.base.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage in one named preferences file shared by every subclass. The context may be
 * an activity or the application; the file is the same.
 */
public class BaseSharedPreferences {

    private static final String SHARED_NAME = "base_shared_preferences";

    private static SharedPreferences getShared(Context context) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getShared(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        getShared(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getShared(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getShared(context).edit().putBoolean(key, value).apply();
    }
}
