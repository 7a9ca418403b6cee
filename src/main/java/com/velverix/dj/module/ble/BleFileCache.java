/*
 * Stores a true/false flag for each caller-supplied key in shared preferences. The preference key
 * is CACHE_FILE_PATH formatted together with that key, so setFileStatus and getFileStatus must
 * build it the same way. A key that was never set reads as false.
 */
package com.velverix.dj.module.ble;

import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;

/**
 * 文件缓存类
 */
public class BleFileCache extends BaseSharedPreferences {

    public static final String CACHE_FILE_PATH = "cache_file_path";

    /***
     * 设置存档状态
     * @param key key
     * @param pathStatus 状态
     */
    public static void setFileStatus(String key, boolean pathStatus){
        // The same key format is rebuilt in getFileStatus, so changing it here would hide every
        // flag stored before.
        String keyCache = StrUtils.format("{}_{}",CACHE_FILE_PATH, key);
        BaseSharedPreferences.setBoolean(SystemUtils.context, keyCache, pathStatus);
    }

    public static boolean getFileStatus(String key){
        String keyCache = StrUtils.format("{}_{}",CACHE_FILE_PATH, key);
        return BaseSharedPreferences.getBoolean(SystemUtils.context, keyCache, false);
    }

}
