/*
 * Holds request settings as static fields. init must run before context is read, and it keeps the
 * Application context so no Activity is retained.
 */
package com.syvivel.xyhttp.core;

import android.content.Context;

import com.syvivel.xyhttp.base.BaseHttpUtils;

/**
 * 说明：网络请求入口，请求构建方法（get/post/put/del/downFile）继承自BaseHttpUtils
 */
public class XyHttpUtils extends BaseHttpUtils {

    /**
     * 全局上下文（用于提示信息），init之前为null
     */
    public static Context context;

    /**
     * 是否打印请求日志（BaseHttpUtils请求时读取此字段）
     */
    public static boolean isLog = false;

    /**
     * 初始化
     * @param context 上下文，保存其Application上下文
     */
    public static void init(Context context) {
        XyHttpUtils.context = context.getApplicationContext();
    }
}
