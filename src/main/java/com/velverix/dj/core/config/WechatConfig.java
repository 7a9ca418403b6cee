/*
 * Opens a customer-service chat through the WeChat open SDK. open creates an API handle for the
 * app ID and checks that the WeChat client is installed. It then sends a request carrying the
 * enterprise ID and the service link.
 */
package com.velverix.dj.core.config;

import android.app.Activity;

import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.ToastUtils;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信相关配置：打开微信客服
 */
public class WechatConfig {

    /**
     * 微信开放平台应用ID（占位值）
     */
    private static final String APP_ID = "wx0000000000000000";

    /**
     * 客服所属企业ID（占位值）
     */
    private static final String CORP_ID = "ww0000000000000000";

    /**
     * 客服链接（占位值）
     */
    private static final String KF_URL = "https://work.weixin.qq.com/kfid/kfc0000000000000000";

    /**
     * 打开微信客服，未安装微信时提示
     * @param activity 当前页面
     */
    public static void open(Activity activity) {
        // A new handle is created on every call, and nothing is kept between calls.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID);
        if (!api.isWXAppInstalled()) {
            ToastUtils.showToast(activity, "您还未安装微信客户端");
            // Without the client installed, the user sees only a toast and no request is sent.
            return;
        }
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        req.corpId = CORP_ID;
        req.url = KF_URL;
        // The result of sendReq is only logged, so a false result shows nothing to the user.
        boolean sent = api.sendReq(req);
        ALog.e("打开微信客服：{}", sent);
    }
}
