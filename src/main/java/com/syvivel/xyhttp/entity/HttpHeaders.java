/*
 * Ordered header list where each name appears once; lookup is a linear scan.
 */
package com.syvivel.xyhttp.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：请求头部参数集合，按添加顺序保存
 */
public class HttpHeaders {

    private final List<HttpHead> httpHeadList = new ArrayList<>();

    /**
     * 添加头部参数，同名参数替换原值
     * @param key 名称
     * @param value 值
     */
    public void put(String key, String value) {
        for (HttpHead head : httpHeadList) {
            // The match is exact and case-sensitive, so "Token" and "token" are kept as two
            // headers; a replaced header keeps its first position.
            if (head.key.equals(key)) {
                head.value = value;
                return;
            }
        }
        httpHeadList.add(new HttpHead(key, value));
    }

    public List<HttpHead> getHttpHeadList() {
        return httpHeadList;
    }
}
