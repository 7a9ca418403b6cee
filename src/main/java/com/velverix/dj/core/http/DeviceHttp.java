/*
 * Wraps the device-management REST calls for binding, listing, unbinding and renaming devices.
 * Most calls build a Gson body shaped {"params": {...}}; unbind instead puts the device number in
 * the URL path. Each request goes through XyHttpUtils with the headers from HttpHeadConfig and a
 * 3000L connect timeout, and its result comes back asynchronously. Bind, unbind and rename show a
 * LoadingPopup while the request runs and reduce the outcome to a boolean callback. The list call
 * passes the parsed page response straight to the caller's listener.
 */
package com.velverix.dj.core.http;

import android.app.Activity;

import com.google.gson.Gson;
import com.velverix.dj.core.http.config.ApiConfig;
import com.velverix.dj.core.http.config.HttpHeadConfig;
import com.syvivel.common.base.popup.LoadingPopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

public class DeviceHttp {


    /**
     * Holds the popup of the latest addBindDevice call so its anonymous callbacks can dismiss it.
     * It is only assigned when an activity is passed and stays null until then, which is why those
     * callbacks null-check it; unbind and rename use local popups instead.
     */
    LoadingPopup loadingPopup = null;


    public void addBindDevice(Activity activity, String name, String deviceSn, OnBooleanListener onBooleanListener) {
        // A null activity still sends the request and skips only the popup, so binding can be
        // started without a screen.
        if(activity != null) {
            loadingPopup = new LoadingPopup(activity);
            loadingPopup.show();
        }
        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        param.put("deviceSn", deviceSn);

        Map<String, Object> body = new HashMap<>();
        // Example: name "Desk" and deviceSn "A1" serialize to
        // {"params":{"name":"Desk","deviceSn":"A1"}}; HashMap leaves the key order unspecified.
        body.put("params", param);
        String params = new Gson().toJson(body);

        XyHttpUtils.post(ApiConfig.BIND_DEVICE)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(params)
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        if (loadingPopup != null) {
                            loadingPopup.dismiss();
                        }
                        // The body is not parsed. Any non-blank response counts as a successful
                        // bind, and a null or whitespace-only body counts as failure.
                        if (data == null || data.trim().isEmpty()) {
                            onBooleanListener.callback(false);
                        } else {
                            onBooleanListener.callback(true);
                        }

                    }

                    @Override
                    protected void onError(String error, Exception e) {
                        if (loadingPopup != null) {
                            loadingPopup.dismiss();
                        }
                        // Network and server errors reach the caller only as false, after the
                        // popup has been dismissed.
                        onBooleanListener.callback(false);
                    }
                });
    }


    public void getDeviceList(OnXyTListener<DevicePageResponse> listener) {
        Map<String, Object> param = new HashMap<>();
        // Asks for page 1 with a page size of 100, so if the server honours paging, a caller sees
        // at most the first 100 devices.
        param.put("size", 100);
        param.put("current", 1);

        Map<String, Object> body = new HashMap<>();
        body.put("params", param);
        String params = new Gson().toJson(body);

        // No popup is shown here, and the caller's listener receives either the parsed
        // DevicePageResponse or the error directly.
        XyHttpUtils.post(ApiConfig.DEVICE_LIST)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(params)
                .execute(listener);
    }


    /**
     * Paging envelope filled by Gson reflection; only getters are exposed. Fields missing from the
     * JSON stay null or 0, so getRecords() can return null.
     */
    public class DevicePageResponse {
        private List<Records> records;
        private int total;
        private int size;
        private int current;

        public List<Records> getRecords() {
            return records;
        }

        public int getTotal() {
            return total;
        }

        public int getSize() {
            return size;
        }

        public int getCurrent() {
            return current;
        }
    }

    @Data
    public static class Records {
        //设备名称
        private String name;
        //设备物理id
        private String deviceNo;
        //设备sn
        private String deviceSn;
    }


    public void unbindDevice(Activity activity, String deviceNo, OnBooleanListener onBooleanListener) {
        LoadingPopup loadingPopup = new LoadingPopup(activity);
        loadingPopup.show();
        // The device number becomes the last path segment; for example, deviceNo "D7" yields
        // UNBIND_DEVICE + "/D7".
        XyHttpUtils.del(ApiConfig.UNBIND_DEVICE + "/" + deviceNo)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        loadingPopup.dismiss();
                        // Only a body exactly equal to "true" counts as success. Any other body is
                        // routed through onError, so the caller gets false.
                        if (StrUtils.equals(data, "true")) {
                            onBooleanListener.callback(true);
                        } else {
                            onError("上传声纹失败", null);
                        }
                    }

                    @Override
                    protected void onError(String error, Exception e) {
                        loadingPopup.dismiss();
                        onBooleanListener.callback(false);
                    }
                });
    }


    public void renameDevice(Activity activity, String deviceNo, String name, OnBooleanListener onBooleanListener) {


        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        param.put("deviceNo", deviceNo);

        Map<String, Object> body = new HashMap<>();
        body.put("params", param);
        String params = new Gson().toJson(body);

        LoadingPopup loadingPopup = new LoadingPopup(activity);
        loadingPopup.show();
        XyHttpUtils.post(ApiConfig.RENAME_DEVICE)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(params)
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        loadingPopup.dismiss();
                        // Uses the same success rule as unbind: the rename succeeds only when the
                        // server answers exactly "true".
                        if (StrUtils.equals(data, "true")) {
                            onBooleanListener.callback(true);
                        } else {
                            onError("上传声纹失败", null);
                        }
                    }

                    @Override
                    protected void onError(String error, Exception e) {
                        loadingPopup.dismiss();
                        onBooleanListener.callback(false);
                    }
                });
    }


}
