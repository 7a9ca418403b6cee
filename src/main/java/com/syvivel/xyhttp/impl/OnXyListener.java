package com.syvivel.xyhttp.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * 说明：请求结果监听
 */
public abstract class OnXyListener {

    /**
     * 请求成功
     * @param json 返回的原文
     */
    public abstract void success(String json);

    /**
     * 请求失败
     * @param msg 错误信息
     * @param e 异常，可为null
     */
    public abstract void error(String msg, Exception e);

    /**
     * 请求完成时调用，转交success
     * @param json 返回的原文
     */
    public void setSuccess(String json) {
        success(json);
    }

    /**
     * 是否为Json对象或数组文本
     * @param json 文本
     * @return 是否Json
     */
    public boolean isJson(String json) {
        if (json == null) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonObject() || element.isJsonArray();
        } catch (Exception e) {
            return false;
        }
    }
}
