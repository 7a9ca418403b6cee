/*
 * Opens a feedback web page in a WebView. initView enables JavaScript and DOM storage, then builds
 * form parameters from the cached user: user number, nickname and avatar. It POSTs them to a fixed
 * URL, and onCreateActivity only sets the title bar. When no user info is cached, default values
 * are sent with an empty openid.
 */
package com.velverix.dj.module.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.http.cache.UserCache;
import com.syvivel.common.utils.ALog;

public class FeedbackActivity extends BaseAppActivity {

    private WebView directionWv;

    /**
     * 打开此页面
     */
    public static void startThisActivity(Activity activity) {
        Intent intent = new Intent(activity, FeedbackActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void initView() {
        directionWv = findView(R.id.wv_direction);
        directionWv.getSettings().setJavaScriptEnabled(true);
        directionWv.getSettings().setDomStorageEnabled(true);
        // When getUserInfo returns null, the whole block below is skipped and the defaults are
        // posted.
        UserCache.UserInfo userInfo = UserCache.getUser().getUserInfo();
        String nickName = "自定义昵称";
        String avatar = "https://lf-flow-web-cdn.doubao.com/obj/flow-doubao/doubao/logo_new.png";
        String openId = "";
        if (userInfo != null) {
            openId = UserCache.getUser().getUserInfo().getUserNo();
            ALog.e("openId:{}", openId);
            if (userInfo.getNickname() != null) {
                nickName = userInfo.getNickname();
            }
            // The first staff logo replaces the default avatar, and the user's own avatar, checked
            // next, overrides it. The priority is user avatar, then staff logo, then the default.
            if (userInfo != null && userInfo.getStaffs() != null && !userInfo.getStaffs().isEmpty() && userInfo.getStaffs().get(0).getLogo() != null) {
                avatar = userInfo.getStaffs().get(0).getLogo();
            }
            if (userInfo.getAvatar() != null) {
                avatar = userInfo.getAvatar();
            }
        }

        // Each value is percent-encoded so that & or = inside a nickname cannot split the form
        // body. For example, a nickname of a&b is sent as a%26b.
        String params = "nickname=" + Uri.encode(nickName) + "&avatar=" + Uri.encode(avatar) + "&openid=" + Uri.encode(openId);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The super result is ignored. Every navigation is reloaded in this WebView and
                // reported as handled.
                super.shouldOverrideUrlLoading(view, url);
                view.loadUrl(url);

                return true;
            }
        };

        directionWv.setWebViewClient(webViewClient);
        // postUrl sends these bytes as the POST body. Uri.encode leaves only ASCII characters, so
        // getBytes yields the same bytes under any default charset.
        directionWv.postUrl("https://support.qq.com/product/YOUR_PRODUCT_ID", params.getBytes());
    }

    @Override
    protected void onCreateActivity() {
        initTitle("反馈");
        setTitleBack();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void initData() {

    }
}
