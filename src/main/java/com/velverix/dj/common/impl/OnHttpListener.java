/*
 * Callback that receives a single response string through onReq.
 */
package com.velverix.dj.common.impl;

public interface OnHttpListener {
    public void onReq(String rsp);
}
