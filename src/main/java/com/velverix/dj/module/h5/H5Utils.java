package com.velverix.dj.module.h5;

import android.app.Activity;
import android.net.Uri;

import com.velverix.dj.module.home.HomeEvent;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;

public class H5Utils {

    /**
     * Copied from the log flag once, when the class loads.
     */
    public static boolean isDebug = ALog.APP_IS_DEBUG;

    /**
     * id is added only when non-null; origin is always "app".
     */
    public static void startDetailActivity(Activity activity, Integer id, String conNo) {
        Map<String, Object> getMap = new HashMap<>();
        if(id != null) {
            getMap.put("id", id);
        }
        getMap.put("conNo", conNo);
        getMap.put("origin", "app");
        start(activity, "/pages/index/detail", getMap);
    }

    public static void startPointsActivity(Activity activity, int points, String conNo) {
        Map<String, Object> getMap = new HashMap<>();
        getMap.put("id", points);
        getMap.put("conNo", conNo);
        start(activity, "/pages/index/points", getMap);
    }

    /**
     * Example: page "/pages/index/points" with {id=5, conNo="A B"} yields
     * "...index.html#/pages/index/points?id=5&conNo=A%20B&", in HashMap order with a trailing
     * ampersand; a null map gives no query, and in debug builds debug=1 is added to the caller's
     * own map.
     */
    public static void start(Activity activity, String page, Map<String, Object> getMap) {
        String url = StrUtils.format("file:///android_asset/h5/index.html#{}", page);
        if(getMap != null) {
            if(H5Utils.isDebug) {
                getMap.put("debug", 1);
            }
            // 构造要传递的参数
            StringBuilder post = new StringBuilder();
            for (Map.Entry<String, Object> entry : getMap.entrySet()) {
                post.append(StrUtils.format("{}={}&", entry.getKey(), Uri.encode(String.valueOf(entry.getValue()))));
            }
            url = StrUtils.format("{}?{}", url, post.toString());
        }
        ALog.e("调起小程序页面:{}", url);
        // Fired on every launch through start, including from the points, detail and voice
        // helpers.
        HomeEvent.recordUploadSuccess();
        H5Activity.startThisActivity(activity, url);
    }

    public static void startSw(Activity activity, final int deviceType, String voiceUrl, String voiceTime) {
        Map<String, Object> getMap = new HashMap<>();
        getMap.put("voiceUrl", voiceUrl);
        getMap.put("type", deviceType);
        getMap.put("voiceTime", voiceTime);
        // This route has no leading slash, so the URL ends in "#subpages/my/playvoice".
        start(activity, "subpages/my/playvoice", getMap);
    }

    public static void startByPost(Activity activity, String path, Map<String, Object> getMap) {
        String url = StrUtils.format("file:///android_asset/h5/index.html#{}", path);
        H5Activity.startPostThisActivity(activity, url, getMap);
    }

}
