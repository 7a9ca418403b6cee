/*
 * Response envelope exposed read-only; data stays an untyped JsonElement so each caller converts
 * it to its own type.
 */
package com.syvivel.xyhttp.entity;

import com.google.gson.JsonElement;

/**
 * 说明：接口统一返回格式 {"code": int, "msg": string, "data": ...}
 */
public class MobileApiEntity {

    /**
     * 状态码，0为成功
     */
    private int code;

    /**
     * 提示信息
     */
    private String msg;

    /**
     * 数据，保持Json原样（数字按原文返回，如12不会变成12.0）
     */
    private JsonElement data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JsonElement getData() {
        return data;
    }
}
