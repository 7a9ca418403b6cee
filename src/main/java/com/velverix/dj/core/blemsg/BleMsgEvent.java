/*
 * Publishes bind events through BaseEvent's sendEvent: a first-stage result with a success flag,
 * and a success event sent after DeviceConnUtils.updateDevice.
 */
package com.velverix.dj.core.blemsg;

import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.module.ble.DeviceConnUtils;

public class BleMsgEvent extends BaseEvent {

    /**绑定设备结果通知
     * @param isSuccess 是否成功
     */
    public static void bindDevice(boolean isSuccess){
        sendEvent(EVENT_BIND_DEVICE_FIRST,isSuccess);
    }
    /** 绑定成功通知 **/
    public static void bindSuccess(){
        DeviceConnUtils.updateDevice();
        sendEvent(EVENT_BIND_SUCCESS,null);
    }
}
