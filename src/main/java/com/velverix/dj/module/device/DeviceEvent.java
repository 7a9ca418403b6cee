/*
 * Static helpers that post payload-free device events through BaseEvent.sendEvent; rebind's event
 * is the one that closes DeviceBindActivity.
 */
package com.velverix.dj.module.device;

import com.velverix.dj.core.event.base.BaseEvent;

public class DeviceEvent extends BaseEvent {

    public static void updateDeviceMsg(){
        sendEvent(EVENT_UPDATE_DEVICE_MSG, null);
    }

    public static void bindSuccess(){
        sendEvent(EVENT_DEVICE_BIND_SUCCESS, null);
    }
    public static void  rebind(){
        sendEvent(EVENT_DEVICE_REBIND, null);
    }

}
