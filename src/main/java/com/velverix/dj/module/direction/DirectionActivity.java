/*
 * Shows a web page in a WebView whose URL and title arrive as Intent extras, which
 * startThisActivity sets and initData reads back. initView finds the WebView, and onCreateActivity
 * then uses both the extras and the view to set the title bar and load the page, so initData and
 * initView must run before it. While the page loads, a loading dialog appears and is dismissed at
 * full progress. The back key steps back through the WebView history before it leaves the page.
 */
package com.velverix.dj.module.direction;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velverix.dj.R;
import com.syvivel.common.base.ui.BaseActivity;

public class DirectionActivity extends BaseActivity {

    /**
     * startThisActivity and initData must both use these same extra keys, or the page gets no URL
     * or title.
     */
    public static final String DATA_URL = "DATA_URL";
    public static final String DATA_TITLE = "DATA_TITLE";

    private WebView directionWv;

    private String webUrl = "";
    private String webTitle = "";

    @Override
    protected void initData() {
        // getStringExtra returns null when the extra is absent, which replaces the empty-string
        // defaults above.
        webUrl = getIntent().getStringExtra(DATA_URL);
        webTitle = getIntent().getStringExtra(DATA_TITLE);
    }

    @Override
    protected void initView() {
        directionWv = findView(R.id.wv_direction);
    }

    @Override
    protected void onCreateActivity() {
        initTitle();
        initWeb();
    }

    /**
     * 打开此页面
     *
     * @param title 页面标题
     * @param url   页面地址，为空时不打开
     */
    public static void startThisActivity(Activity activity, String title, String url) {
        Intent intent = new Intent(activity, DirectionActivity.class);
        // The Intent is already built, but it is dropped here when the URL is null or empty, so no
        // page opens.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        intent.putExtra(DATA_URL, url);
        intent.putExtra(DATA_TITLE, title);
        activity.startActivity(intent);
    }

    /**
     * 设置标题
     */
    private void initTitle() {
        initTitle(webTitle);
        setTitleBack();
    }

    /**
     * 设置web view
     */
    private void initWeb() {
        // 显示加载对话框
        directionWv.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog appears 200 ms after initWeb starts. The dismiss is also posted 200
                // ms after progress reaches 100, so it is always queued after the show.
                showTextLoading(getString(R.string.loading));
            }
        }, 200);
        //加载网页
        directionWv.loadUrl(webUrl);
        // 启用javascript
        directionWv.getSettings().setJavaScriptEnabled(true);
        //添加JS接口
        directionWv.addJavascriptInterface(getActivity(), "android");
        //添加webView客户端
        directionWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only a report of exactly 100 closes the dialog, so intermediate progress values
                // leave it visible.
                if (newProgress  == 100) {
                    directionWv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissTextLoading();
                        }
                    }, 200);
                }
            }
        });
        //添加webview client
        directionWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link is reloaded into this same WebView, and returning true marks the
                // navigation as handled here, so links stay in the page instead of opening another
                // app.
                view.loadUrl(url);
                //返回true
                return true;
            }
        });
    }

    /**
     * 拦截返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, the back key goes to the previous page. Otherwise super
        // handles the key and the activity closes normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && directionWv.canGoBack()) {
            directionWv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_direction;
    }
}
