package com.velverix.dj.core.cache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 会议记录红点缓存：记录的每个状态(如待生成纪要、纪要已生成)各有一个红点，点开后不再显示。
 * The opened points are kept as one JSON list of "id-state" entries; init loads them into memory
 * so binding list rows reads no preferences.
 */
public class RedPointCache extends BaseSharedPreferences {

    private static final String CACHE_RED_POINT = "cache_red_point";

    /**
     * 已查看(不再显示红点)的记录，元素为"id-state"
     */
    private static Set<String> NOT_SHOW_SET;

    /**
     * 读取缓存
     */
    public static synchronized void init() {
        String json = getString(SystemUtils.context, CACHE_RED_POINT, "");
        Set<String> set = null;
        if (StrUtils.isNotEmpty(json)) {
            set = new Gson().fromJson(json, new TypeToken<HashSet<String>>() {}.getType());
        }
        NOT_SHOW_SET = set != null ? set : new HashSet<>();
    }

    /**
     * 是否显示红点
     * @param id 记录id
     * @param state 记录状态
     * @param conDate 记录时间（红点只看id和状态，不看时间）
     */
    public static synchronized boolean isPointShow(int id, int state, String conDate) {
        if (NOT_SHOW_SET == null) {
            init();
        }
        return !NOT_SHOW_SET.contains(getKey(id, state));
    }

    /**
     * 记录已查看，不再显示红点
     */
    public static synchronized void setNotShowPoint(int id, int state) {
        if (NOT_SHOW_SET == null) {
            init();
        }
        if (NOT_SHOW_SET.add(getKey(id, state))) {
            setString(SystemUtils.context, CACHE_RED_POINT, new Gson().toJson(NOT_SHOW_SET));
        }
    }

    private static String getKey(int id, int state) {
        return StrUtils.format("{}-{}", id, state);
    }
}
