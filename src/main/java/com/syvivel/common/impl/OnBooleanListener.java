/*
 * Callback interface that hands one boolean result to the caller.
 */
package com.syvivel.common.impl;

/**
 * 布尔结果回调
 */
public interface OnBooleanListener {
    void callback(boolean b);
}
