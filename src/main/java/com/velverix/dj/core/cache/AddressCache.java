/*
 * Reads the address stored for one recording from shared preferences, under a key built from the
 * recording's file name.
 */
package com.velverix.dj.core.cache;

import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;

/**
 * 录音地址缓存，按录音文件名保存
 */
public class AddressCache extends BaseSharedPreferences {

    private static final String CACHE_RECORD_ADDRESS = "cache_record_address";

    /**
     * 获取录音的地址
     * @param recordFileName 录音文件名(yyyyMMddHHmmss)
     * @return 地址，没有时为空字符串
     */
    public static String getAddress(String recordFileName) {
        // A file name x gives the key cache_record_address-x, so each recording has its own entry.
        String key = StrUtils.format("{}-{}", CACHE_RECORD_ADDRESS, recordFileName);
        // An empty string is passed as the default for a recording that has no stored address.
        return getString(SystemUtils.context, key, "");
    }
}
