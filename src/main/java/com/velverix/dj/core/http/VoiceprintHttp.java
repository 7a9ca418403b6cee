/*
 * Calls the voiceprint endpoints to read the user's voiceprint and activation state, and to upload
 * a voiceprint by URL. Requests follow the same pattern as UserHttp: headers from HttpHeadConfig,
 * a 3000 ms connection timeout, no caching and a JSON body. The state query hands the parsed
 * VoiceprintData to the caller's listener. The install call reduces the server's reply to a single
 * boolean.
 */
package com.velverix.dj.core.http;

import android.app.Activity;

import com.google.gson.Gson;
import com.velverix.dj.core.http.config.ApiConfig;
import com.velverix.dj.core.http.config.HttpHeadConfig;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

public class VoiceprintHttp {

    private Activity activity;

    public VoiceprintHttp(Activity activity) {
        this.activity = activity;
    }

    /**
     * 获取用户声纹和激活状态
     */
    public void getVoiceprintState(OnXyTListener<VoiceprintData> listener) {
        // The empty map becomes "{}" in the request.
        Map<String, Object> body = new HashMap<>();
        XyHttpUtils.get(ApiConfig.API_VOICEPRINT_STATE)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(body))
                .noCache()
                .execute(listener);
    }

    @Data
    public static class VoiceprintData {

        private int asrState;

        private String waveVoiceUrl;

        private String waveTime;

    }

    /**
     * 用户安装与更新声纹
     */
    public void installVoiceprint(String waveVoiceUrl, OnBooleanListener listener) {
        // Sends the URL with a sample rate of 16000 and voice format 1, wrapped as {"params":
        // {...}}.
        Map<String, Object> params = new HashMap<>();
        params.put("waveVoiceUrl", waveVoiceUrl);
        params.put("sampleRate", 16000);
        params.put("voiceFormat", 1);
        Map<String, Object> body = new HashMap<>();
        body.put("params", params);
        XyHttpUtils.post(ApiConfig.VOICE_INSERT)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(body))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        // Success requires the body to equal "true"; otherwise onError runs and
                        // its message is ignored, so on either path the listener receives one
                        // boolean.
                        if (StrUtils.equals(data, "true")) {
                            listener.callback(true);
                        } else {
                            onError("上传声纹失败", null);
                        }
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    @Data
    public static class VoiceprintInstallData {

        private int code;

        private String msg;

        private boolean data;

    }

}
