/*
 * Callback interface with no argument, used to signal that something happened.
 */
package com.syvivel.common.impl;

/**
 * 无参回调
 */
public interface OnCallbackListener {
    void callback();
}
