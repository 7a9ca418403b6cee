/*
 * Hosts a WebView that shows web pages bundled under the app's assets, or any URL passed in the
 * intent, maps in-page navigation and relative asset requests onto the assets folder, and exposes
 * JSBridge so page scripts can trigger native actions. Callers launch it through the static start
 * methods, which put the URL and, for POST launches, a JSON payload into the intent. initData
 * reads the URL, initView finds and configures the WebView, and onCreateActivity wires the clients
 * and loads the page; initWeb uses directionWv, so initView must have run first. Events from
 * elsewhere arrive through onMainEvent: a close event releases the WebView and finishes, and a
 * send event pushes the payload's media list into the page. Links to APK files are downloaded with
 * a progress popup and handed to the system installer.
 */
package com.velverix.dj.module.h5;

import android.app.Activity;
import android.content.Intent;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import cn.jzvd.Jzvd;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.event.base.BaseEvent;
import com.syvivel.common.base.popup.TextLoadingPopupWindow;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.BrowserUtil;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyFileListener;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class H5Activity extends BaseAppActivity {

    /**
     * Static, so one value is shared by every instance; isInitTitle only reports it.
     */
    public static boolean isInitTitle1 = false;

    public boolean isInitTitle() {
        return isInitTitle1;
    }

    public static void startThisActivity(Activity activity, int points) {
        String url = StrUtils.format("file:///android_asset/h5/index.html#{}", "/pages/index/points");
        Map<String, Object> getMap = new HashMap<>();
        getMap.put("id", points);
        // 构造要传递的参数
        StringBuilder post = new StringBuilder();
        for (Map.Entry<String, Object> entry : getMap.entrySet()) {
            post.append(StrUtils.format("{}={}&", entry.getKey(), entry.getValue()));
        }
        url = StrUtils.format("{}?{}", url, post.toString());
        ALog.e("调起小程序页面:{}", url);
        startThisActivity(activity, url);
    }

    /**
     * Sets only DATA_URL, so DATA_POST is absent and initWeb takes the branch that exposes this
     * activity to scripts as "android".
     */
    public static void startThisActivity(Activity activity, String url) {
        Intent intent = new Intent(activity, H5Activity.class);
        intent.putExtra(DATA_URL, url);
        activity.startActivity(intent);
    }

    /**
     * Read from the intent in initData, may gain a "?debug=1" suffix in initWeb, and is what the
     * title's browser button opens.
     */
    private String webUrl = "";
    public static final String DATA_URL = "DATA_URL";
    /**
     * Key for a JSON map; its presence decides whether the activity is exposed to scripts and
     * whether the debug suffix is added, and onMainEvent reads it again to build the media list it
     * sends.
     */
    public static final String DATA_POST = "DATA_POST";
    public static final String DATA_TITLE = "DATA_TITLE";
    private String webTitle = "";
    private WebView directionWv;

    /**
     * The click listener reads webUrl when clicked, not when registered, so the external browser
     * gets any debug suffix that initWeb added.
     */
    private void initTitle() {
        initTitle(webTitle);
        setTitleBack();
        setTitleRight("浏览器打开", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserUtil.openBrowser(getContext(), webUrl);
            }
        });
    }

    /**
     * The map travels only as JSON in the intent; the page URL gets no query from it, and the map
     * is read only when EVENT_SEND_MSG_TO_H5 arrives.
     */
    public static void startPostThisActivity(Activity activity, String url, Map<String, Object> getMap) {
        Intent intent = new Intent(activity, H5Activity.class);
        intent.putExtra(DATA_URL, url);
        intent.putExtra(DATA_POST, new Gson().toJson(getMap));
        activity.startActivity(intent);
    }

    @Override
    protected void initData() {
        webUrl = getIntent().getStringExtra(DATA_URL);
        // The title is set to a fixed string here and not read from the intent.
        webTitle = "登录";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_direction;
    }

    @Override
    public void onMainEvent(int type, Object data) {
        ALog.e("H5Activity收到事件: code=" + type + ", data=" + data);
        if (type == BaseEvent.EVENT_CLOSE_H5) {
            // 关闭H5页面
            ALog.e("关闭H5页面");
            // 释放视频资源
            release();
            // release runs first so media stop and the WebView is torn down before the activity
            // finishes.
            getActivity().finish();
        } else if (type == BaseEvent.EVENT_SEND_MSG_TO_H5) {
            // Re-read from the intent on every event, so each send event pushes the same list
            // again.
            String h5ToApp = getIntent().getStringExtra(DATA_POST);
            if(!StrUtils.isEmpty(h5ToApp)) {
                Gson gson = new Gson();
                // Gson parses untyped JSON numbers as Double, so an id of 5 inside mediaList
                // reaches the page as 5.0 after re-serializing; a missing mediaList key serializes
                // to the text null.
                Map<String, Object> getMap = gson.fromJson(h5ToApp, new TypeToken<Map<String, Object>>(){}.getType());
                String mediaListJson = gson.toJson(getMap.get("mediaList"));
                // Single quotes are escaped because the JSON is placed inside a single-quoted
                // JavaScript string argument to window.receiveFromApp.
                String jsCode = "window.receiveFromApp('" + mediaListJson.replace("'", "\\'") + "')";
                directionWv.evaluateJavascript(jsCode, null);
                ALog.e("向H5页面传递数据: " + mediaListJson);
            }
        } else {
            super.onMainEvent(type, data);
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Runs only while directionWv is set; it pauses page media by script, stops loading, drops
     * cache and history, detaches the view from its parent, blanks it, destroys it and then
     * releases Jzvd video players.
     */
    private void release() {
        if (directionWv != null) {
            directionWv.evaluateJavascript("document.getElementsByTagName('video').forEach(function(video) { video.pause(); });" +
                    "document.getElementsByTagName('audio').forEach(function(audio) { audio.pause(); });", null);
            directionWv.stopLoading();
            directionWv.clearCache(true);
            directionWv.clearHistory();
            if (directionWv.getParent() != null && directionWv.getParent() instanceof ViewGroup) {
                ((ViewGroup) directionWv.getParent()).removeView(directionWv);
            }
            // Loads a blank page after detaching so the old page's content is dropped before
            // destroy.
            directionWv.loadUrl("about:blank");
            directionWv.removeAllViews();
            directionWv.destroy();
            Jzvd.releaseAllVideos();
        }
    }

    @Override
    protected void initView() {
        directionWv = findView(R.id.wv_direction);

        // 不允许混合内容
        WebSettings webSettings = directionWv.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 清除缓存
        directionWv.clearCache(true);

        // Returning true consumes the long press, so the WebView shows no selection or context
        // menu.
        directionWv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // 禁用长按事件
                return true;
            }
        });
    }

    @Override
    protected void onCreateActivity() {
        initWeb();
    }

    /**
     * Lets only one APK download run at a time; downFile sets it and both the success and error
     * callbacks clear it.
     */
    private boolean isDownloading = false;

    private void initWeb() {
        WebSettings settings = directionWv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);

        // 允许文件访问，但文件页面的脚本不能读取其他文件或网络地址
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);

        // 设置缓存模式
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Without a POST payload the activity object itself is exposed as "android"; with one,
        // debug builds append "?debug=1", which lands after the hash, e.g. "index.html#/x" becomes
        // "index.html#/x?debug=1", so it is part of the route.
        String h5ToApp = getIntent().getStringExtra(DATA_POST);
        if(StrUtils.isEmpty(h5ToApp)) {
            directionWv.addJavascriptInterface(getActivity(), "android");
        } else {
            if(H5Utils.isDebug) {
                webUrl = webUrl + "?debug=1";
            }
        }

        // Only https URLs with "apk" anywhere in them are downloaded; other downloads are logged
        // and ignored.
        directionWv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            ALog.e("处理下载事件：" + url);
            if (url.startsWith("https://") && url.indexOf("apk") != -1) {
                downFile(url);
            }
        });
        // Dismisses the text loading popup 200 ms after progress reaches 100.
        directionWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 页面加载完成
                if (newProgress == 100) {
                    // 延迟关闭加载动画
                    directionWv.postDelayed(() -> {
                        dismissTextLoading();
                    }, 200);
                }
            }
        });
        // Registered in both branches above, under "Android", whose case differs from the
        // "android" name used for the activity.
        directionWv.addJavascriptInterface( new JSBridge(), "Android");

        directionWv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            // Checks run in order and the first match wins: asset URLs load in place,
            // "/assets/..." and other root-relative paths are prefixed with the assets h5 folder,
            // hash routes that are not http(s) load in place, and http(s) links open in the system
            // browser; returning false leaves any other scheme to the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 打印加载的URL
                ALog.e("加载URL: " + url);

                // 处理file协议的URL
                if (url.startsWith("file:///android_asset/")) {
                    view.loadUrl(url);
                    return true;
                }

                // 处理相对路径
                if (url.startsWith("/assets/")) {
                    String fileUrl = "file:///android_asset/h5" + url;
                    ALog.e("转换URL: " + fileUrl);
                    view.loadUrl(fileUrl);
                    return true;
                }

                // 处理相对路由
                if (url.startsWith("/") && !url.startsWith("//")) {
                    String fileUrl = "file:///android_asset/h5" + url;
                    ALog.e("路由URL: " + fileUrl);
                    view.loadUrl(fileUrl);
                    return true;
                }

                // 处理哈希路由（远程地址除外）
                if (url.contains("#/") && !url.startsWith("http://") && !url.startsWith("https://")) {
                    ALog.e("处理哈希路由: " + url);
                    view.loadUrl(url);
                    return true;
                }

                // 处理HTTPS和HTTP协议的URL：用系统浏览器打开，不在带有原生接口的页面中加载
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    BrowserUtil.openBrowser(getContext(), url);
                    return true;
                }

                return false;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // 处理相对路径的资源请求
                if (url.startsWith("/assets/")) {
                    try {
                        // 生成文件路径
                        String filePath = "h5" + url;
                        if (filePath.startsWith("/")) {
                            filePath = filePath.substring(1);
                        }
                        // 打印资源路径
                        ALog.e("加载资源: " + filePath);

                        // 获取文件的MIME类型
                        String mimeType = getMimeType(url);
                        // 读取文件内容
                        InputStream inputStream = getAssets().open(filePath);
                        return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                    } catch (Exception e) {
                        ALog.e("资源加载失败: " + e.getMessage());
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }

            // 根据文件扩展名获取MIME类型
            private String getMimeType(String url) {
                if (url.endsWith(".css")) {
                    return "text/css";
                } else if (url.endsWith(".js")) {
                    return "application/javascript";
                } else if (url.endsWith(".png")) {
                    return "image/png";
                } else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
                    return "image/jpeg";
                } else if (url.endsWith(".gif")) {
                    return "image/gif";
                } else if (url.endsWith(".svg")) {
                    return "image/svg+xml";
                } else if (url.endsWith(".json")) {
                    return "application/json";
                } else if (url.endsWith(".woff")) {
                    return "font/woff";
                } else if (url.endsWith(".woff2")) {
                    return "font/woff2";
                } else if (url.endsWith(".ttf")) {
                    return "font/ttf";
                } else if (url.endsWith(".eot")) {
                    return "font/eot";
                } else {
                    return "text/html";
                }
            }
        });

        // Loaded last, after all clients and interfaces are set, so the first navigation already
        // goes through them.
        directionWv.loadUrl(webUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView's own history first and leaves the activity only when
        // there is none.
        if (keyCode == KeyEvent.KEYCODE_BACK && directionWv.canGoBack()) {
            directionWv.goBack(); // 返回上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves into the app's internal files folder under a random UUID plus the URL's suffix, so
     * repeated downloads never overwrite each other.
     */
    private void downFile(String url) {
        if (isDownloading) {
            return;
        }
        isDownloading = true;
        TextLoadingPopupWindow textLoadingPopupWindow = new TextLoadingPopupWindow(getActivity());
        textLoadingPopupWindow.setText("00.0%");
        textLoadingPopupWindow.show();

        String fileUrl = SystemUtils.context.getFilesDir().getPath() + File.separator + UUID.randomUUID().toString() + "." + MyFileUtils.getSuffix(url);
        XyHttpUtils.downFile(url, fileUrl, new OnXyFileListener() {
            @Override
            protected void onSuccess(File data) {
                textLoadingPopupWindow.dismiss();
                isDownloading = false;
                installApp(data);
            }

            @Override
            protected void onProgress(long totalSize, long currentSize, long progress) {
                // Shows one decimal digit: with totalSize 2000 and currentSize 1234 the whole part
                // is 61 and 617 % 10 gives 7, so the text reads "61.7%".
                textLoadingPopupWindow.setText( (int) (currentSize * 100.0 / totalSize) + "." + (int) (currentSize * 1000.0 / totalSize) % 10 + "%");
            }

            @Override
            protected void onError(String errMsg, Exception e) {
                textLoadingPopupWindow.dismiss();
                ToastUtils.showToast(getContext(), "下载出错");
                isDownloading = false;
            }
        });

    }


    // 安装APP
    private void installApp(File file) {
        // Only a file whose saved name ends in ".apk" goes to the installer; the suffix comes from
        // the download URL.
        String filePath = file.getPath();
        if (!filePath.endsWith(".apk"))
            return;
        // Applies a VM policy built with no detections, replacing the previous one; the
        // detectFileUriExposure call afterwards changes only the builder.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer gets a content URI from the FileProvider authority, and the read grant
        // lets it open the private file.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.velverix.dj.fileprovider", file),
                "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
