package com.syvivel.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 系统 Toast 提示
 */
public class ToastUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Callable from any thread: the toast is posted to the main thread and made with the
     * application context. A null context falls back to SystemUtils.context; with neither, nothing
     * is shown.
     */
    public static void showToast(Context context, String msg) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            appContext = SystemUtils.context;
        }
        if (appContext == null) {
            return;
        }
        final Context toastContext = appContext;
        MAIN_HANDLER.post(() -> Toast.makeText(toastContext, msg, Toast.LENGTH_SHORT).show());
    }
}
