/*
 * Callback interface that hands one string result to the caller.
 */
package com.syvivel.common.impl;

/**
 * 字符串结果回调
 */
public interface OnStringListener {
    void callback(String s);
}
