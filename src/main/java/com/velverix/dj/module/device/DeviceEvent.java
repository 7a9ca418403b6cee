package com.velverix.dj.module.device;

import com.velverix.dj.core.event.base.BaseEvent;

/**
 * These codes must match the numbers checked in onMainEvent handlers, such as 1023 in
 * DeviceBindActivity.
 */
public class DeviceEvent extends BaseEvent {

    public static void updateDeviceMsg(){
        sendEvent(1017, null);
    }

    public static void bindSuccess(){
        sendEvent(1021, null);
    }
    public static void  rebind(){
        sendEvent(1023, null);
    }

}
