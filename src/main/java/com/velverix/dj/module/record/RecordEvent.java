/*
 * Provides static helpers that broadcast a device-record start, stop or pause event with no
 * payload, then ask the home module to refresh its search status.
 */
package com.velverix.dj.module.record;

import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.module.home.HomeEvent;

public class RecordEvent extends BaseEvent {

    public static void startRecord() {
        sendEvent(EVENT_DEVICE_RECORD_START, null);
        HomeEvent.updateSearchStatus();
    }

    public static void stopRecord() {
        sendEvent(EVENT_DEVICE_RECORD_STOP, null);
        HomeEvent.updateSearchStatus();
    }

    public static void pauseRecord() {
        sendEvent(EVENT_DEVICE_RECORD_PAUSE, null);
        HomeEvent.updateSearchStatus();
    }
}
