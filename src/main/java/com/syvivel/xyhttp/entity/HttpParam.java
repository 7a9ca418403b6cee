/*
 * Name and text value of one parameter; HttpParams.put stores values already converted with
 * String.valueOf.
 */
package com.syvivel.xyhttp.entity;

/**
 * 说明：单个请求参数
 */
public class HttpParam {

    /**
     * 参数名称
     */
    public String key;

    /**
     * 参数值（文本形式）
     */
    public String value;

    public HttpParam(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
