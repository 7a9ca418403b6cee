/*
 * Ordered parameter list with one entry per name, each value stored as text.
 */
package com.syvivel.xyhttp.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：请求参数集合（键值对），按添加顺序保存
 */
public class HttpParams {

    private final List<HttpParam> httpParamList = new ArrayList<>();

    /**
     * 添加参数，值转为文本（如数字1转为"1"），同名参数替换原值
     * @param key 名称
     * @param value 值
     */
    public void put(String key, Object value) {
        // A null value becomes the four-letter text "null" rather than being dropped.
        String text = String.valueOf(value);
        for (HttpParam param : httpParamList) {
            if (param.key.equals(key)) {
                // Overwriting keeps the parameter at its original position in the list.
                param.value = text;
                return;
            }
        }
        httpParamList.add(new HttpParam(key, text));
    }

    public List<HttpParam> getHttpParamList() {
        return httpParamList;
    }
}
