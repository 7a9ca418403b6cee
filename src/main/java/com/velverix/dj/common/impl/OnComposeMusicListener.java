/*
 * Reports progress, a finished file path, or an error message.
 */
package com.velverix.dj.common.impl;

public interface OnComposeMusicListener {
    void onFinish(String filepath);

    void onError(String msg);

    void onDoing(String name, int currentTime, int totalTime, int p1, int p2);

}
