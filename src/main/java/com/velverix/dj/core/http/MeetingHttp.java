/*
 * Wraps the meeting-record HTTP endpoints: each method builds either query parameters or a JSON
 * body, then sends it through XyHttpUtils with a 3000 ms connect timeout, the shared headers from
 * HttpHeadConfig and caching turned off. The list queries pass the parsed MeetingData page
 * straight to the caller's typed listener. The boolean-listener methods (create, update,
 * transcribe, delete, batch destroy/restore/delete/move) report only true or false, and on success
 * also call FileHttp.updateFileList. JSON bodies always nest the real fields under one top-level
 * "params" key. The class keeps no state of its own; the only outside state read is the static
 * sort choice in SortPopup.Cache.
 */
package com.velverix.dj.core.http;

import com.google.gson.Gson;
import com.velverix.dj.core.http.config.ApiConfig;
import com.velverix.dj.core.http.config.HttpHeadConfig;
import com.velverix.dj.module.popup.SortPopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.entity.HttpParams;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Has no fields, so a fresh instance per call behaves the same as a shared one.
 */
public class MeetingHttp {

    /**
     * 会议列表查询
     * @param title
     * @param listener
     */
    public void getList(int current, String title, OnXyTListener<MeetingData> listener){
        // Pages are 1-based: a current of 0 or -3 is clamped to 1 before it is sent, so the first
        // page is requested.
        if(current < 1)current = 1;
        HttpParams params = new HttpParams();
        params.put("current", current);
        // The page size is fixed at 30 and cannot be changed by the caller.
        params.put("size", 30);

        // The title filter is sent only when StrUtils reports it non-empty; otherwise the request
        // carries no title parameter at all.
        if(StrUtils.isNotEmpty(title))
            params.put("title", title);

        XyHttpUtils.get(ApiConfig.MEETING_LIST)
            .connTimeOut(3000)
            .headers(HttpHeadConfig.getHttpHeadConfig())
            .params(params)
            .noCache()
            .execute(listener);
    }

    /**
     * Same paging rules as getList, plus optional label, folder, recycle-bin and uncategorized
     * filters and the sort order cached by SortPopup.
     */
    public void getFilteredList(int current, String title, String conLabel, String folderNo, boolean isRecycle, boolean isUnfold, OnXyTListener<MeetingData> listener) {
        if (current < 1) current = 1;
        HttpParams params = new HttpParams();
        params.put("current", current);
        params.put("size", 30);
        if (StrUtils.isNotEmpty(title))
            params.put("title", title);
        if (StrUtils.isNotEmpty(conLabel)) {
            params.put("conLabel", conLabel);
        }
        if (StrUtils.isNotEmpty(folderNo)) {
            params.put("folderNo", folderNo);
        }
        // The two flags are sent as the string "1" only when true; false leaves the parameter out
        // rather than sending "0".
        if(isRecycle) {
            params.put("queryRecycle", "1");
        }
        if(isUnfold){
            params.put("queryUncategorized", "1");
        }

        // Sorting is sent only when a sortBy value is cached; with none cached, neither sortBy nor
        // sortOrder goes out.
        if (StrUtils.isNotEmpty(SortPopup.Cache.getSortBy())) {
            params.put("sortBy", SortPopup.Cache.getSortBy());
            String sortOrder = SortPopup.Cache.getSortOrder();
            // Only a null order falls back to "desc"; an empty string from the cache is sent
            // unchanged.
            if (sortOrder == null) {
                sortOrder = "desc";
            }
            params.put("sortOrder",sortOrder);
        }

        XyHttpUtils.get(ApiConfig.MEETING_LIST)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(params)
                .noCache()
                .execute(listener);
    }

    /**
     * @param title 标题
     * @param listener 回调
     */
    public void createRecord(String title, String conDate, String address,
                             int conDuration, String recordAudioUrl, String photoList, String conLabel,long mediaFileSize,
                             OnBooleanListener listener) {
        // Adapts the typed overload to a boolean result; the response body is ignored and only
        // success or failure reaches the caller.
        createRecord(title,conDate,address,conDuration,recordAudioUrl,photoList, conLabel, mediaFileSize ,new OnXyTListener<String>(String.class) {
            @Override
            protected void onSuccess(String data) {
                listener.callback(true);
                // The refresh starts after the caller's callback has already been told true, and
                // it is skipped entirely on error.
                new FileHttp().updateFileList();
            }

            @Override
            protected void onError(String err, Exception e) {
                listener.callback(false);
            }
        });
    }

    /**
     * @param title 标题，为空时使用 conDate
     * @param listener
     */
    public void createRecord(String title, String conDate, String address, int conDuration, String recordAudioUrl, String photoList,String conLabel,long mediaFileSize, OnXyTListener listener){
        // jgson is the outer envelope, so the posted JSON has the form {"params": {...}} with the
        // fields inside.
        Map<String, Object> jgson = new HashMap<>();
        // An empty title is replaced by conDate, so a record created with a null title is named
        // after its date string.
        String resTitle = StrUtils.isEmpty(title) ? conDate : title;
        Map<String, Object> params = new HashMap<>();
        params.put("title", resTitle);
        params.put("conDate", conDate);
        // conLabel is put unconditionally, unlike address and photoList, which are added only when
        // non-empty.
        params.put("conLabel", conLabel);
        if(StrUtils.isNotEmpty(address)){
            params.put("address", address);
        }

        // conDuration arrives in milliseconds and is sent as whole seconds by integer division.
        // Anything below one second, including 0 or negative values, is raised to 1000 so at least
        // 1 is sent. For example, 999 gives 0, becomes 1000 and sends 1, while 65432 sends 65.
        if(conDuration / 1000 <= 0){
            conDuration = 1000;
        }
        params.put("conDuration", conDuration / 1000);
        params.put("recordAudioUrl", recordAudioUrl);
        params.put("mediaFileSize", mediaFileSize);
        if(StrUtils.isNotEmpty(photoList)){
            params.put("photoList", photoList);
        }

        jgson.put("params", params);

        // Unlike the list queries, the parameters go as one JSON string produced by Gson rather
        // than as HttpParams.
        XyHttpUtils.post(ApiConfig.API_MEETING_CREATE)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(jgson))
                .noCache()
                .execute(listener);
    }

    /**
     * conNo is always sent. Title and address are included only when non-empty, so an empty value
     * leaves that field out of the request instead of sending a blank one.
     */
    public void updateInfo(String conNo, String title, String address, OnBooleanListener listener){
        Map<String, Object> jgson = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("conNo", conNo);
        if(StrUtils.isNotEmpty(title))
            params.put("title", title);
        if(StrUtils.isNotEmpty(address))
            params.put("address", address);

        jgson.put("params", params);

        XyHttpUtils.post(ApiConfig.API_MEETING_UPDATE_INFO)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(jgson))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        new FileHttp().updateFileList();
                    }

                    @Override
                    protected void onError(String err, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    /**
     * 会议转写
     * @param conNo
     * @param promptNo
     * @param languageNo
     * @param listener
     */
    public void transfer(String conNo, String promptNo, String languageNo, OnBooleanListener listener){
        Map<String, Object> jgson = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("conNo", conNo);
        params.put("promptNo", promptNo);
        // The caller's languageNo is sent under the key asrLanguageCode.
        params.put("asrLanguageCode", languageNo);

        // The "c-imei" key is put into the map with a null value.
        params.put("c-imei", null);

        jgson.put("params", params);

        XyHttpUtils.post(ApiConfig.API_MEETING_TRANSFER)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(jgson))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        new FileHttp().updateFileList();
                    }

                    @Override
                    protected void onError(String err, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    /**
     * conNo is appended directly to the end of the endpoint string, and the POST carries no
     * parameters or body.
     */
    public void delete(String conNo, OnBooleanListener listener) {
        String url = ApiConfig.API_MEETING_DELETE+conNo ;

        XyHttpUtils.post(url)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        new FileHttp().updateFileList();
                    }

                    @Override
                    protected void onError(String err, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    /**
     * batchDestroy, batchRestore and batchDelete send the same body,
     * {"params":{"conNoList":[...]}}, with Gson writing the list as a JSON array; only the
     * endpoint differs between them.
     */
    public void batchDestroy(List<String> conNos, OnBooleanListener listener) {

        Map<String, Object> jgson = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("conNoList", conNos);
        jgson.put("params", params);

        XyHttpUtils.post(ApiConfig.API_MEETING_BATCH_DESTROY)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(jgson))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        new FileHttp().updateFileList();
                    }

                    @Override
                    protected void onError(String err, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    public void batchRestore(List<String> conNos, OnBooleanListener listener) {
        Map<String, Object> jgson = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("conNoList", conNos);
        jgson.put("params", params);

        XyHttpUtils.post(ApiConfig.API_MEETING_BATCH_RESTORE)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(jgson))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        new FileHttp().updateFileList();
                    }

                    @Override
                    protected void onError(String err, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    public void batchDelete(List<String> conNos, OnBooleanListener listener) {
        Map<String, Object> jgson = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("conNoList", conNos);
        jgson.put("params", params);

        XyHttpUtils.post(ApiConfig.API_MEETING_BATCH_DELETE)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(jgson))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        new FileHttp().updateFileList();
                    }

                    @Override
                    protected void onError(String err, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    /**
     * Moves meetings by posting folderNo alongside conNoList to the folder-move endpoint; the
     * success path matches the other batch calls.
     */
    public void batchMove(String folderNo, List<String> conNos, OnBooleanListener listener) {
        Map<String, Object> jgson = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("folderNo", folderNo);
        params.put("conNoList", conNos);
        jgson.put("params", params);

        XyHttpUtils.post(ApiConfig.API_FOLDER_MOVE)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(jgson))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        new FileHttp().updateFileList();
                    }

                    @Override
                    protected void onError(String err, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    @Data
    public static class MeetingData{
       private List<Record> records;
       private int total;
       private int size;
       private int current;

    }

    /**
     * Holds one meeting row from the list response; conNo is the key the update, transcribe,
     * delete and batch calls expect.
     */
    @Data
    public static class Record {
        private int id;
        private String conNo;
        private String title;
        private String address;
        private String conDate;
        /**
         * Declared as a String here, while createRecord sends conDuration as an integer count of
         * seconds.
         */
        private String conDuration;
        /**
         * state and errorInfo are copied from the response as-is; this class does not check or
         * interpret them.
         */
        private int state;
        private String errorInfo;
        private String conLabel;
        /**
         * folderNo matches the value batchMove and getFilteredList send; folderName and
         * folderColor are carried only for display by callers.
         */
        private String folderNo;
        private String folderName;
        private String folderColor;
    }

}
