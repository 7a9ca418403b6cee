package com.velverix.dj.module.record;

import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.module.home.HomeEvent;

/**
 * Every action sends its own event code first, then calls HomeEvent.updateSearchStatus(), so the
 * home status follows each change.
 */
public class RecordEvent extends BaseEvent {

    public static void startRecord() {
        sendEvent(1028, null);
        HomeEvent.updateSearchStatus();
    }

    public static void stopRecord() {
        sendEvent(1029, null);
        HomeEvent.updateSearchStatus();
    }

    public static void pauseRecord() {
        sendEvent(1030, null);
        HomeEvent.updateSearchStatus();
    }
}
