/*
 * Builds and sends one-off HTTP requests with OkHttp, and downloads files with progress reports. A
 * static factory sets the method and URL. Chained setters store headers, form or JSON params, the
 * timeout and the cache policy. execute stores the listener and queues an XyCallBack task whose
 * run builds the Request and enqueues it on a new client. The body text or the failure text is
 * reported through setFinish or setError, and the task's finish and error methods pass it on to
 * the listener. downFile uses the same task pattern and wraps the response body in
 * ProgressResponseBody, so copying it to disk reports progress.
 */
package com.syvivel.xyhttp.base;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvivel.common.observable.XyCallBack;
import com.syvivel.common.observable.XyObservable;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.entity.HttpHead;
import com.syvivel.xyhttp.entity.HttpHeaders;
import com.syvivel.xyhttp.entity.HttpParam;
import com.syvivel.xyhttp.entity.HttpParams;
import com.syvivel.xyhttp.impl.OnXyFileListener;
import com.syvivel.xyhttp.impl.OnXyListener;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 说明：okhttp封装
 */
public class BaseHttpUtils {

    /**
     * 本类日志TAG
     */
    private static final String TAG = "XyHttpUtils";

    /**
     * 是否显示本类日志
     */
    public static boolean isLog = false;

    /**
     * 请求方式
     */
    private String methodType = "GET";

    /**
     * 接口地址
     */
    private String url;

    /**
     * 自定义请求头部参数
     */
    private HttpHeaders httpHeaders;

    /**
     * 自定义提交参数
     */
    private HttpParams httpParams;

    /**
     * 提交参数，Json类型字符串
     */
    private String httpParamJson;

    /**
     * 链接超时时间（秒）
     */
    private long timeOut = 3000;

    /**
     * 监听器
     */
    private OnXyListener onXyListener;

    /**
     * Get请求
     * @param url 网络地址
     * @return 对象
     */
    public static BaseHttpUtils get(String url) {
        // Each factory returns a new instance, so settings are never shared between requests built
        // from separate factory calls.
        BaseHttpUtils utils = new BaseHttpUtils();
        utils.methodType = "GET";
        utils.url = url;
        return utils;
    }

    /**
     * Post请求
     * @param url 网络地址
     * @return 对象
     */
    public static BaseHttpUtils post(String url) {
        BaseHttpUtils utils = new BaseHttpUtils();
        utils.methodType = "POST";
        utils.url = url;
        return utils;
    }

    /**
     * Del请求
     * @param url 网络地址
     * @return 对象
     */
    public static BaseHttpUtils del(String url) {
        BaseHttpUtils utils = new BaseHttpUtils();
        utils.methodType = "DELETE";
        utils.url = url;
        return utils;
    }

    /**
     * Put请求
     * @param url 网络地址
     * @return 对象
     */
    public static BaseHttpUtils put(String url) {
        BaseHttpUtils utils = new BaseHttpUtils();
        utils.methodType = "PUT";
        utils.url = url;
        return utils;
    }

    /**
     * 请求头部(可用于添加请求token)
     * @param httpHeaders 自定义头参
     * @return 对象
     */
    public BaseHttpUtils headers(HttpHeaders httpHeaders) {
        // Null is allowed here; request swaps in an empty HttpHeaders before it reads the list.
        this.httpHeaders = httpHeaders;
        return this;
    }

    /**
     * 设置请求参数（键值对格式）
     * @param httpParams 请求参数
     * @return 对象
     */
    public BaseHttpUtils params(HttpParams httpParams) {
        // Both this and the JSON overload may be set. GET and DELETE use only these pairs. For
        // POST and PUT, a non-empty JSON string replaces them as the body.
        this.httpParams = httpParams;
        return this;
    }

    /**
     * 设置请求参数（json格式）
     * @param httpParamJson 参数json
     * @return 对象
     */
    public BaseHttpUtils params(String httpParamJson) {
        this.httpParamJson = httpParamJson;
        return this;
    }

    /**
     * 连接超时时间（单位：秒）
     * @param seconds 秒
     * @return 对象
     */
    public BaseHttpUtils connTimeOut(long seconds) {
        // Only the connect timeout comes from this value, read as seconds; read and write timeouts
        // keep OkHttp's defaults.
        this.timeOut = seconds;
        return this;
    }

    /**
     * Null unless noCache or useCache was called. Each call replaces the builder, so the last one
     * wins, and request adds a Cache-Control header only when this is set.
     */
    private CacheControl.Builder cacheBuilder;

    /**
     * 不使用缓存
     * @return 对象
     */
    public BaseHttpUtils noCache() {
        cacheBuilder = new CacheControl.Builder();
        cacheBuilder.noCache();
        return this;
    }

    /**
     * 使用缓存
     * @return 对象
     */
    public BaseHttpUtils useCache(int seconds) {
        cacheBuilder = new CacheControl.Builder();
        cacheBuilder.maxAge(seconds, TimeUnit.SECONDS);
        return this;
    }

    /**
     * 开始请求
     * @param onXyListener 监听
     * @return 对象
     */
    public BaseHttpUtils execute(OnXyListener onXyListener) {
        // The listener is stored before request runs because finish and error read this field when
        // results arrive.
        this.onXyListener = onXyListener;
        request();
        return this;
    }



    /**
     * 单个接口的请求封装（异步方式）
     */
    private void request() {

        XyObservable.addTaskNotFinish(new XyCallBack() {
            @Override
            public void run() {
                /* 如果未设置头部参数（默认可进行设置一些必要的头部参数）*/
                if (httpHeaders == null) {
                    // The empty headers object lets the header loop below iterate without a null
                    // check.
                    httpHeaders = new HttpHeaders();
                }
                /* 打印请求参数（键值对格式）*/
                if (httpParams != null) {
                    ALog.e("params: {}", new Gson().toJson(httpParams));
                }
                /* 打印请求参数（json格式）*/
                if (httpParamJson != null) {
                    ALog.e("params: {}", httpParamJson);
                }
                /* 创建Request对象 */
                Request.Builder builder = new Request.Builder();
                /* 设置请求头 */
                for (HttpHead head : httpHeaders.getHttpHeadList()) {
                    // Each value is cast to String, so a header with a non-String value throws
                    // ClassCastException here.
                    builder.addHeader(head.key, (String) head.value);
                }
                if (cacheBuilder != null) {
                    // Turns the chosen policy into a Cache-Control request header, either no-cache
                    // or max-age in seconds.
                    builder.cacheControl(cacheBuilder.build());
                }
                /* 设置请求方式 */
                if (StrUtils.equals(methodType, "DELETE")) {
                    if (httpParams!=null) {
                        // The "1=1" pair lets every real param be joined with '&' alike. For
                        // example, "/x" with a=1 and b=2 becomes "/x?1=1&a=1&b=2". Keys and values
                        // are percent-encoded.
                        url = url+ "?1=1";
                        for (HttpParam t : httpParams.getHttpParamList()) {
                            url = url+ "&" + Uri.encode(t.key) + "=" + Uri.encode(t.value);
                        }
                    }
                    builder.url(url);
                    builder.method("DELETE", null);
                }
                if (StrUtils.equals(methodType, "GET")) {
                    if (httpParams!=null) {
                        // This uses the same "?1=1" query scheme as the DELETE branch.
                        url = url + "?1=1";
                        for (HttpParam t : httpParams.getHttpParamList()) {
                            url = url + "&" + Uri.encode(t.key) + "=" + Uri.encode(t.value);
                        }
                    }
                    builder.url(url);
                    builder.method("GET", null);
                }
                if (StrUtils.equals(methodType, "POST")) {
                    builder.url(url);
                    // The form builder is filled even when JSON is given, but it is only sent when
                    // the JSON string is null or empty.
                    FormBody.Builder builderBody = new FormBody.Builder();
                    if (httpParams!=null) {
                        for (HttpParam t : httpParams.getHttpParamList()) {
                            builderBody.add(t.key, t.value);
                        }
                    }
                    if (!TextUtils.isEmpty(httpParamJson)) {
                        try {
                            // The JSON text is sent as given, with the application/json UTF-8
                            // type; RequestBody.create does not check that it is valid JSON.
                            builder.post(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), httpParamJson));
                        } catch (Exception e) {
                            ALog.e("JSON请求体创建失败: %s", e.getMessage());
                            setError("JSON格式错误");
                        }
                    } else {
                        builder.post(builderBody.build());
                    }
                }
                // PUT follows the POST branch step for step, with builder.put in place of
                // builder.post.
                if (StrUtils.equals(methodType, "PUT")) {
                    builder.url(url);
                    FormBody.Builder builderBody = new FormBody.Builder();
                    if (httpParams!=null) {
                        for (HttpParam t : httpParams.getHttpParamList()) {
                            builderBody.add(t.key, t.value);
                        }
                    }
                    if (!TextUtils.isEmpty(httpParamJson)) {
                        try {
                            builder.put(RequestBody.create(MediaType.parse("application/json;charset=utf-8"), httpParamJson));
                        } catch (Exception e) {
                            ALog.e("JSON请求体创建失败: %s", e.getMessage());
                            setError("JSON格式错误");
                        }
                    } else {
                        builder.put(builderBody.build());
                    }
                }

                // At most one of the four method branches above has run, because the factories set
                // methodType to exactly one of these four values.
                Request request = builder.build();
                /* 正式创建Call，进行网络请求 */
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                // A new OkHttpClient is built for every request, so connection pools and caches
                // are not shared between calls.
                clientBuilder.connectTimeout(timeOut, TimeUnit.SECONDS);

                /* 是否进行日志打印 */
                if (XyHttpUtils.isLog) {
                    // Controlled by XyHttpUtils.isLog, not by this class's isLog. Level HEADERS
                    // logs request and response lines and headers through ALog, but not bodies.
                    clientBuilder.addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                        @Override
                        public void log(String message) {
                            ALog.e("log: {}", message);
                        }
                    }).setLevel(HttpLoggingInterceptor.Level.HEADERS));
                }

                clientBuilder.build().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The failure message is the exception's toString, which includes its
                        // class name.
                        String err = e.toString();
                        setError(err);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        ResponseBody body = response.body();
                        // Every response with a body goes to setFinish whatever its status code,
                        // including 4xx and 5xx. A null body leads to no finish or error call.
                        if(body!=null) {
                            // string() reads the whole body into memory and closes it.
                            String json = body.string();
                            ALog.e("json: {}", json);
                            setFinish(json);
                        }
                    }
                });
            }

            @Override
            public void finish(String json) {
                // If no listener was given, the result is dropped.
                if (onXyListener != null) {
                    onXyListener.setSuccess(json);
                }
            }

            @Override
            public void error(String msg) {
                if (onXyListener != null) {
                    // On this path the exception argument passed to the listener is always null.
                    onXyListener.error(msg, null);
                }
            }
        });
    }

    /**
     * Downloads url with a plain GET and writes the body to saveFilePath. Progress, success with
     * the path, and errors go to onXyFileListener.
     */
    public static void downFile(String url, final String saveFilePath, OnXyFileListener onXyFileListener) {
        XyObservable.addTaskNotFinish(new XyCallBack() {
            @Override
            public void run() {
                // Added as a network interceptor, so the body OkHttp hands back is already the
                // progress-counting wrapper when onResponse reads it.
                Interceptor mInterceptor = chain -> {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), (bytesRead, contentLength, done) -> {
                        // The first argument is the running total kept by ProgressResponseBody,
                        // not one chunk. The done flag is ignored, and percent is always passed as
                        // 0.
                        setProgress(bytesRead, contentLength, 0);
                    })).build();
                };
                OkHttpClient.Builder builder = new OkHttpClient.Builder().addNetworkInterceptor(mInterceptor);
                OkHttpClient client = builder.build();
                // The request carries no custom headers, timeout or cache settings; only the URL
                // is set.
                Request request = new Request.Builder().url(url).build();

                Call call = client.newCall(request);

                call.enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        setError(e.toString());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An error status or a missing body is a failed download, and no file is written.
                        if (!response.isSuccessful() || response.body() == null) {
                            response.close();
                            setError(response.toString());
                            return;
                        }
                        // Okio.sink(File) creates or truncates the file and throws if the parent
                        // directory does not exist. writeAll drains the wrapped source, which is
                        // what drives the progress callbacks. The body and the file are closed
                        // however the copy ends, and a failed copy is reported as an error.
                        try (BufferedSource source = response.body().source();
                             BufferedSink sink = Okio.buffer(Okio.sink(new File(saveFilePath)))) {
                            sink.writeAll(source);
                        } catch (IOException e) {
                            setError(e.toString());
                            return;
                        }
                        setFinish("");
                    }
                });
            }

            @Override
            public void progress(long bytesRead, long contentLength, long percent) {
                // The percent argument is dropped and 0 is forwarded, so listeners must work out
                // progress from bytesRead and contentLength.
                onXyFileListener.progress(bytesRead, contentLength, 0);
            }

            @Override
            public void finish(String json) {
                // The string argument is ignored; success reports the saved file path.
                onXyFileListener.success(saveFilePath);
            }

            @Override
            public void error(String msg) {
                onXyFileListener.error(msg);
            }
        });
    }

    /**
     * Wraps a response body and passes every read through a counting source. Type and length come
     * from the wrapped body unchanged.
     */
    private static class ProgressResponseBody extends ResponseBody {
        //实际响应体
        private final ResponseBody responseBody;
        //下载进度回调接口
        private final ProgressListener progressListener;
        //BufferedSource 是okio库中的输入流，这里就当inputStream来使用。
        private BufferedSource bufferedSource;

        /**
         * 构造函数，赋值
         *
         * @param responseBody     需要包装的响应体
         * @param progressListener 回调接口
         */
        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        /**
         * 重写调用实际的响应体的contentType
         *
         * @return MediaType
         */
        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        /**
         * 重写调用实际的响应体的contentLength
         *
         * @return contentLength
         */
        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        /**
         * 重写进行包装source
         *
         * @return BufferedSource
         */
        @Override
        public BufferedSource source() {
            // The wrapper is created once and reused, so every read shares one counter and one
            // buffer.
            if (bufferedSource == null) {
                //包装完成的BufferedSource
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        /**
         * 读取，回调进度接口
         *
         * @param source Source
         * @return Source
         */
        private Source source(Source source) {
            return new ForwardingSource(source) {
                //当前读取字节数
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // Example: with contentLength 1000 read as 600 then 400 bytes, the updates are
                    // (600,1000,false), then (1000,1000,false), then at end of stream
                    // (1000,1000,true).
                    long bytesRead = super.read(sink, byteCount);

                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    //回调，如果contentLength()不知道长度，会返回-1
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Returns the lowercased text after the last dot. "a/File.MP4" gives "mp4", "a.b/c" gives
     * "b/c", and a trailing dot gives "". A URL with no dot returns null, and so does a null url,
     * because the NullPointerException is caught.
     */
    public static String getSuffix(String url) {//获取后缀名函数
        try {
            if (url.lastIndexOf(".") < 0) return null;
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (!Objects.isNull(ext)) {
                ext = ext.toLowerCase();
            }
            return ext;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Receives the running byte total, the declared length (-1 when unknown) and whether the end
     * of the stream was reached.
     */
    private interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }
}
