/*
 * Manages cloud folders and keeps a local folder summary in step with the server. Each call sends
 * a Gson-built {"params": {...}} body through XyHttpUtils with the headers from HttpHeadConfig, a
 * 3000L connect timeout and caching turned off. Every mutating call reports a boolean to its
 * listener, and on success it then calls updateFileList, which fetches the folder summary and
 * passes it to CloudFileCache. The listener is told before that refresh is even sent, so code
 * reading the cache inside the callback may still see the previous summary. update chooses between
 * edit and add by whether an id is present.
 */
package com.velverix.dj.core.http;

import com.google.gson.Gson;
import com.velverix.dj.core.http.cache.CloudFileCache;
import com.velverix.dj.core.http.config.ApiConfig;
import com.velverix.dj.core.http.config.HttpHeadConfig;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileHttp {


    /**
     * 更新文件列表
     */
    public void updateFileList() {

        // The empty map serializes to "{}", so the summary request carries no filter.
        HashMap<String, Object> m = new HashMap<>();

        XyHttpUtils.get(ApiConfig.API_FOLDER_INFO)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(m))
                .noCache()
                .execute(new OnXyTListener<CloudFileCache.Entity>(CloudFileCache.Entity.class) {
                    @Override
                    protected void onSuccess(CloudFileCache.Entity data) {
                        // A null parsed body is treated as a failure and only logged, so the cache
                        // is left unchanged.
                        if (data == null) {
                            onError("获取文件汇总统计失败", null);
                            return;
                        }
                        // A new CloudFileCache is created for each successful response and given
                        // the whole summary.
                        new CloudFileCache().update(data);
                    }

                    @Override
                    protected void onError(String error, Exception e) {
                       // Refresh failures are only logged. A mutating call's listener has already
                       // received true by now, so a failed refresh leaves the cache out of step
                       // with the server without telling anyone.
                       ALog.e("获取文件汇总统计失败:{};{}",error,e);
                    }
                });


    }



    public void add(String name, String color, OnBooleanListener listener){
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> param = new HashMap<>();
        param.put("name", name);
        param.put("color", color);

        params.put("params", param);

        XyHttpUtils.post(ApiConfig.API_FOLDER_ADD)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(params))
                .noCache()
                .execute(new OnXyTListener<CloudFileCache.Folder>(CloudFileCache.Folder.class) {
                    @Override
                    protected void onSuccess(CloudFileCache.Folder folder) {
                        // The returned Folder is ignored: any response that parses counts as
                        // success, and the refresh follows the callback.
                        listener.callback(true);
                        updateFileList();
                    }

                    @Override
                    protected void onError(String error, Exception e) {
                        listener.callback(false);
                    }
                });
    }



    public void edit(String id,String name,String color, OnBooleanListener listener){
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> param = new HashMap<>();
        // The folder id is sent under the key "folderNo"; del and delList use the same key.
        param.put("folderNo", id);
        param.put("name", name);
        param.put("color", color);

        params.put("params", param);

        XyHttpUtils.post(ApiConfig.API_FOLDER_EDIT)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(params))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        updateFileList();
                    }

                    @Override
                    protected void onError(String error, Exception e) {
                        listener.callback(false);
                    }
                });
    }




    public void del(String id, OnBooleanListener listener){
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> param = new HashMap<>();
        param.put("folderNo", id);

        params.put("params", param);

        XyHttpUtils.post(ApiConfig.API_FOLDER_DEL)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(params))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        // The refresh runs only on success; a failed delete leaves the cached
                        // summary as it was.
                        listener.callback(true);
                        updateFileList();
                    }

                    @Override
                    protected void onError(String error, Exception e) {
                        listener.callback(false);
                    }
                });
    }


    public void clearRecycle( OnBooleanListener listener){
        // Unlike the other folder calls, this one sends no body at all.
        XyHttpUtils.post(ApiConfig.API_FOLDER_CLEAR_RECYCLE)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        updateFileList();
                    }

                    @Override
                    protected void onError(String error, Exception e) {
                        listener.callback(false);
                    }
                });
    }



    public void delList(List<String> ids, OnBooleanListener listener){
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> param = new HashMap<>();
        // The whole list goes under the same "folderNo" key that del uses for a single id, to the
        // same endpoint. For example, ["a","b"] becomes {"params":{"folderNo":["a","b"]}}.
        param.put("folderNo", ids);

        params.put("params", param);

        XyHttpUtils.post(ApiConfig.API_FOLDER_DEL)
                .connTimeOut(3000L)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(params))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                        updateFileList();
                    }

                    @Override
                    protected void onError(String error, Exception e) {
                        listener.callback(false);
                    }
                });
    }





    public void update(String id, String name,String color, OnBooleanListener listener) {
        // A null or empty id means a new folder: update(null, "Work", "red", l) calls add, while
        // update("F1", "Work", "red", l) calls edit on folder F1.
        if(StrUtils.isNotEmpty(id)){
            edit(id,name,color,listener);
            return;
        }
        add(name,color,listener);
    }
}
