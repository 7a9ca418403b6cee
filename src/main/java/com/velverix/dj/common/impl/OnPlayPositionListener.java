/*
 * Callback that reports an int position through onPosition.
 */
package com.velverix.dj.common.impl;

public interface OnPlayPositionListener {
    public void onPosition(int position);
}
