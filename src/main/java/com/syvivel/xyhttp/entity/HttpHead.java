/*
 * Mutable header pair; HttpHeaders.put overwrites value in place when the name repeats.
 */
package com.syvivel.xyhttp.entity;

/**
 * 说明：单个请求头部参数
 */
public class HttpHead {

    /**
     * 头部名称
     */
    public String key;

    /**
     * 头部值（请求时按String使用）
     */
    public Object value;

    public HttpHead(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
