package com.syvivel.xyhttp.impl;

/**
 * 说明：以文本接收返回结果的监听
 */
public abstract class OnXyStringListener extends OnXyListener {
}
