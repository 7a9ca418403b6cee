/*
 * Declares user account event codes with static senders that pass each code to
 * BaseEvent.sendEvent, using 0 as the payload except for the dial code. Login and logout use 1002
 * and 1003, the same values as HomeEvent, so comparisons against HomeEvent's constants match these
 * codes as well.
 */
package com.velverix.dj.module.home;

import com.velverix.dj.core.event.base.BaseEvent;

public class UserEvent extends BaseEvent {

    public static final int EVENT_LOGIN_SUCCESS = 1002;

    public static final int EVENT_LOGOUT_SUCCESS = 1003;

    public static final int EVENT_UPDATE_DIAL_CODE = 1004;

    public static final int EVENT_SEND_DELETE = 1011;

    public static final int EVENT_UNBIND_DEVICE_SUCCESS = 1014;

    public static void loginSuccess() {
        sendEvent(EVENT_LOGIN_SUCCESS, 0);
    }

    public static void logout() {
        sendEvent(EVENT_LOGOUT_SUCCESS, 0);
    }

    public static void updateDialCode(Object dialCode) {
        sendEvent(EVENT_UPDATE_DIAL_CODE, dialCode);
    }

    public static void sendDelete() {
        sendEvent(EVENT_SEND_DELETE, 0);
    }

    public static void unbindSuccess() {
        sendEvent(EVENT_UNBIND_DEVICE_SUCCESS, 0);
    }
}
