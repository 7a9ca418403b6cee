/*
 * Opens a URL in an outside app that handles ACTION_VIEW, such as the system browser.
 */
package com.syvivel.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 外部浏览器
 */
public class BrowserUtil {

    /**
     * 用系统浏览器打开地址
     */
    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Throws ActivityNotFoundException when no installed app can handle the URI.
        context.startActivity(intent);
    }
}
