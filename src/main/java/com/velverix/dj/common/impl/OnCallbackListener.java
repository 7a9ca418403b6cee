/*
 * Single no-argument callback for listeners that need no data.
 */
package com.velverix.dj.common.impl;

public interface OnCallbackListener {
    void callback();
}
