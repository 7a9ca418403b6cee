/*
 * Keeps the new-user guide step in shared preferences as the name of a UserNewEnum constant.
 * setStatus writes that name, and getStatus turns it back into a constant, using NOT for anything
 * it cannot read.
 */
package com.velverix.dj.core.cache;

import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.SystemUtils;

/**
 * 新用户引导进度缓存
 */
public class UserNewCache extends BaseSharedPreferences {

    private static final String CACHE_USER_NEW_STATUS = "cache_user_new_status";

    /**
     * 获取引导进度，未保存过时为NOT
     */
    public static UserNewEnum getStatus() {
        String name = getString(SystemUtils.context, CACHE_USER_NEW_STATUS, null);
        // A null result means nothing was ever saved, which counts as NOT.
        if (name == null) {
            return UserNewEnum.NOT;
        }
        // A stored name that matches no constant makes valueOf throw IllegalArgumentException, and
        // that case also yields NOT.
        try {
            return UserNewEnum.valueOf(name);
        } catch (IllegalArgumentException e) {
            return UserNewEnum.NOT;
        }
    }

    /**
     * 保存引导进度
     */
    public static void setStatus(UserNewEnum status) {
        // status must not be null, because name() would throw a NullPointerException.
        setString(SystemUtils.context, CACHE_USER_NEW_STATUS, status.name());
    }

    /**
     * 引导进度
     */
    public enum UserNewEnum {
        /**
         * 无需引导
         */
        NOT,
        /**
         * 待添加设备
         */
        ADD_DEVICE,
        /**
         * 设备添加成功
         */
        ADD_DEVICE_SUCCESS,
        /**
         * 待录音
         */
        RECORD,
        /**
         * 待设置昵称
         */
        NICKNAME
    }
}
