/*
 * Two-outcome callback: onSuccess with no data, or onError with a message.
 */
package com.velverix.dj.common.impl;

public interface OnSuccessListener {
    public void onSuccess();
    public void onError(String msg);
}
