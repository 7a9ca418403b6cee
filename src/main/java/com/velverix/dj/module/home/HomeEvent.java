/*
 * Defines integer codes for home-screen events, plus static senders for most of them; each sender
 * hands its code and payload to BaseEvent.sendEvent. HomeActivity.onMainEvent compares against
 * these codes and casts the payload. Senders with no data pass null, while test, startRecord,
 * stopRecord, downDocx, uploadMedia and openNewWebview pass their string and swSuccess passes a
 * map. Codes 1002 and 1003 equal the login and logout codes in UserEvent.
 */
package com.velverix.dj.module.home;

import com.velverix.dj.core.event.base.BaseEvent;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.DateUtil;

import java.util.HashMap;
import java.util.Map;

public class HomeEvent extends BaseEvent {

    public final static int EVENT_LOGIN_SUCCESS = 1002;

    public final static int EVENT_LOGOUT_SUCCESS = 1003;

    public static void loginSuccess() {
        sendEvent(EVENT_LOGIN_SUCCESS, null);
    }

    public final static int EVENT_RECORD_FINISH = 1005;

    public final static int EVENT_ADD_RECORD_SUCCESS = 1006;

    public final static int EVENT_TEST = 1007;

    public final static int EVENT_REQUEST_RECORD_PERMISSION = 1008;

    public final static int EVENT_CLOSE_H5 = 1009;

    public final static int EVENT_DOWN_DOCX = 1010;

    public static void recordFinish() {
        sendEvent(EVENT_RECORD_FINISH, null);
    }

    public static void addRecordSuccess() {
        sendEvent(EVENT_ADD_RECORD_SUCCESS, null);
    }

    public static void test(String msg) {
        sendEvent(EVENT_TEST, msg);
    }

    public static void requestRecordPermission() {
        sendEvent(EVENT_REQUEST_RECORD_PERMISSION, null);
    }

    /**
     * HomeActivity calls this before showing the upload popup for EVENT_UPLOAD_MEDIA.
     */
    public static void closeH5() {
        ALog.e("关闭H5页面1");
        sendEvent(EVENT_CLOSE_H5, null);
    }

    public static void downDocx(String url) {
        sendEvent(EVENT_DOWN_DOCX, url);
    }

    public final static int EVENT_UPDATE_MOVING_STATUS = 1015;

    /**
     * Throttle stamp for updateMovingStatus, shared by all callers.
     */
    private static long lastTime = 0;

    /**
     * Drops, rather than delays, any call within 1000 ms of the last one sent: calls at T, T+400
     * and T+1100 send only at T and T+1100.
     */
    public static void updateMovingStatus() {
        if (DateUtil.getTimeForLong() - lastTime < 1000) {
            return;
        }
        lastTime = DateUtil.getTimeForLong();
        sendEvent(EVENT_UPDATE_MOVING_STATUS, null);
    }

    public final static int EVENT_UPDATE_MOVING_STATUS_2 = 1035;

    /**
     * Sends on every call with no time check; HomeActivity handles both moving-status codes the
     * same way.
     */
    public static void updateMovingStatus2() {
        sendEvent(EVENT_UPDATE_MOVING_STATUS_2, null);
    }

    public final static int EVENT_UPDATE_MEETING_LIST = 1016;

    public static void updateMeetingList() {
        sendEvent(EVENT_UPDATE_MEETING_LIST, null);
    }

    public final static int EVENT_UPDATE_HOME_TOP_DEVICE = 1018;

    public static void updateHomeTopDevice() {
        sendEvent(EVENT_UPDATE_HOME_TOP_DEVICE, null);
    }

    public final static int EVENT_START_RECORD = 1019;

    public static void startRecord(String sn) {
        sendEvent(EVENT_START_RECORD, sn);
    }

    public final static int EVENT_STOP_RECORD = 1020;

    public static void stopRecord(String sn) {
        sendEvent(EVENT_STOP_RECORD, sn);
    }

    /**
     * Has no sender here; HomeActivity answers it by calling DeviceConnUtils.updateDevice.
     */
    public final static int EVENT_UPDATE_SYNC_PRO_START = 1021;

    public final static int EVENT_OPEN_KEFU = 1022;

    public static void startService() {
        sendEvent(EVENT_OPEN_KEFU, null);
    }

    public final static int EVENT_OPEN_SW = 1024;

    public static void startSw() {
        sendEvent(EVENT_OPEN_SW, null);
    }

    public final static int EVENT_OPEN_SW_SUCCESS = 1025;

    /**
     * The map holds swId under wav and path under url; HomeActivity reads only url, to open the H5
     * page.
     */
    public static void swSuccess(String swId, String path) {
        Map<String, Object> map = new HashMap<>();
        map.put("wav", swId);
        map.put("url", path);
        sendEvent(EVENT_OPEN_SW_SUCCESS, map);
    }

    public static final int EVENT_UPLOAD_RECORD_SUCCESS = 1026;

    public static void recordUploadSuccess() {
        sendEvent(EVENT_UPLOAD_RECORD_SUCCESS, null);
    }

    public static final int EVENT_UPDATE_SYNC_FILE_SUCCESS = 1027;

    public static void updateSyncFilePro() {

        sendEvent(EVENT_UPDATE_SYNC_FILE_SUCCESS, null);
    }

    public static final int EVENT_DEVICE_RECORD_CHANGE = 1028;

    public static final int EVENT_UPDATE_SEARCH_STATUS = 1031;

    public static void updateSearchStatus() {
        sendEvent(EVENT_UPDATE_SEARCH_STATUS, null);
    }

    public static final int EVENT_UPDATE_HOME_RECORD_LIST = 1032;

    public static void updateHomeRecordList() {
        sendEvent(EVENT_UPDATE_HOME_RECORD_LIST, null);
    }

    public static final int EVENT_UPLOAD_MEDIA = 1033;

    public static void uploadMedia(String msg) {
        sendEvent(EVENT_UPLOAD_MEDIA, msg);
    }

    public static final int EVENT_OPEN_NEW_WEBVIEW = 1034;

    public static void openNewWebview(String msg) {
        sendEvent(EVENT_OPEN_NEW_WEBVIEW, msg);
    }
}
