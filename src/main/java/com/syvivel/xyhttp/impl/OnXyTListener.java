/*
 * Turns a raw response string into a typed result. The JSON is read as MobileApiEntity, and when
 * its code is 0 the data field is converted to the Type given at construction and sent to
 * onSuccess. Every other outcome goes to onError with a message.
 */
package com.syvivel.xyhttp.impl;

import com.google.gson.Gson;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.entity.MobileApiEntity;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * 说明：成功的同时进行自动进行Json解析，自动获取'data'字段
 */
public abstract class OnXyTListener<T> extends OnXyListener {

    /**
     * 范型类型
     */
    private final Type cls;

    protected abstract void onError(String msg, Exception e);

    protected abstract void onSuccess(T data);

    /**
     * Because cls is a Type and not a Class, generic targets such as a Gson TypeToken's type can
     * be given, for example for lists.
     */
    public OnXyTListener(Type cls) {
        this.cls = cls;
    }

    @Override
    public void error(String msg, Exception e) {
        onError(msg, e);
    }

    @Override
    public void success(String json) {
        Gson gson = new Gson();
        if (isJson(json)) {
            try {
                MobileApiEntity result = gson.fromJson(json, MobileApiEntity.class);
                if (result != null) {
                    /* 接口状态码判断 */
                    if (result.getCode() == 0) {
                        // data is written back to JSON and parsed again as cls, which turns
                        // whatever object the entity holds into T.
                        onSuccess(gson.fromJson(gson.toJson(result.getData()), cls));
                    } else {
                        // Code 140002 gets a fixed message and no toast. Any other non-zero code
                        // passes the server's msg to onError and shows it as a toast when it is
                        // non-null.
                        if (result.getCode() == 140002) {
                            onError("登录过期强制跳转到登录", null);
                        } else {
                            onError(result.getMsg(), null);
                        }
                        if (Objects.isNull(result.getMsg())==false && result.getCode() != 140002) {
                            ToastUtils.showToast(XyHttpUtils.context, result.getMsg());
                        }
                    }
                } else {
                    onError("json格式错误,data为空", null);
                }
            } catch (Exception e) {
                // onSuccess runs inside this try, so an exception it throws is also reported here
                // as a parse error.
                onError("XyHttps-json解析出错:" + e.toString(), e);
            }
        } else {
            onError("json格式错误", null);
        }
    }
}
