/*
 * Stores, as one boolean in shared preferences, whether the Bluetooth permission prompt should
 * still be shown.
 */
package com.velverix.dj.core.cache;

import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.SystemUtils;

/**
 * 蓝牙权限提示缓存：用户选择"不再提示"后为false
 */
public class BlePermissionCache extends BaseSharedPreferences {

    private static final String CACHE_BLE_PERMISSION_STATUS = "cache_ble_permission_status";

    /**
     * 是否还需提示授权，默认true
     */
    public static boolean getStatus() {
        // The default is true, so prompting continues until setStatus(false) has been stored.
        return getBoolean(SystemUtils.context, CACHE_BLE_PERMISSION_STATUS, true);
    }

    public static void setStatus(boolean status) {
        setBoolean(SystemUtils.context, CACHE_BLE_PERMISSION_STATUS, status);
    }
}
