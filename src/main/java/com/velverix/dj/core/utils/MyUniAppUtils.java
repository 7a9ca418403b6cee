/*
 * Opens pages of the H5 app bundled in assets by turning a page path into a local file URL and
 * launching H5Activity with it. openForUser adds the logged-in user's token, corp and staff as
 * query parameters before opening. A user who is not logged in gets the bare path.
 */
package com.velverix.dj.core.utils;

import android.app.Activity;

import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.h5.H5Utils;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;

public class MyUniAppUtils {

    private static final String UNI_APP_ID = "__UNI__XXXXXXX";

    public static void open(Activity activity, String path){
       open(activity, path, null);
    }

    /**
     * 打开小程序
     * @param path 例：/pages/worker/index/index
     */
    public static void openForUser(Activity activity, String path){
        // Not logged in means there are no credentials to add, so the page opens with the plain
        // path.
        if (UserCache.isNotLogin()){
            open(activity, path, null);
            return;
        }
        UserCache.UserEntity user = new UserCache().getData();
        path = StrUtils.format("{}?c-token={}&c-corp={}&c-staff={}", path, user.getToken(), user.getCorp(), user.getStaff());
        open(activity, path, null);
    }

    /**
     * 打开小程序
     * @param path 例：/pages/worker/index/index
     * @param query 附加参数
     */
    public static void open(Activity activity,String path, Map<String, Object> query){

        Map<String, Object> newQuery = new HashMap<>();
        String current = StrUtils.format("file:///android_asset/h5/index.html#{}", (path.startsWith("/") ? path : StrUtils.format("/{}", path)));
        if (H5Utils.isDebug){
            newQuery.put("debug", 1);
        }

        StringBuilder stringBuilder = new StringBuilder();
        // Each entry is written as key=value followed by "&". Entry order follows HashMap
        // iteration.
        for (Map.Entry<String, Object> entry : newQuery.entrySet()){
            stringBuilder.append(StrUtils.format("{}={}&", entry.getKey(), entry.getValue()));
        }

        // The query starts with "?", or goes on with "&" after a path that already has one (openForUser);
        // in debug it ends with "debug=1&".
        path = StrUtils.format("{}{}{}", current, current.contains("?") ? "&" : "?", stringBuilder.toString());
        ALog.e("调起小程序页面:{}", path);

        H5Activity.startThisActivity(activity, path);
    }



}
