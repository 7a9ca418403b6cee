/*
 * Callback that delivers a single long value.
 */
package com.velverix.dj.common.impl;

public interface OnLongListener {
    public void onCallback(long value);
}
