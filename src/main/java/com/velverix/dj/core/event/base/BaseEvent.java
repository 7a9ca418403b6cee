/*
 * Defines integer codes for app-wide notifications and a helper that broadcasts them. Each code
 * names one kind of event, such as login, recording, device binding, file moves or H5 page
 * actions. sendEvent packs a code and an optional payload into an EventEntity and posts it on the
 * default greenrobot EventBus. Any subscriber registered there receives every posted entity and
 * tells events apart by the code. Nothing ties a code to a payload type, so senders and receivers
 * must agree on what data goes with each code.
 */
package com.velverix.dj.core.event.base;

import com.velverix.dj.core.event.entity.EventEntity;

import org.greenrobot.eventbus.EventBus;

public class BaseEvent {


    /**
     * 登录成功
     */
    public static final int EVENT_LOGIN_SUCCESS = 1002;

    /**
     * 退出登录
     */
    public static final int EVENT_LOGOUT = 1003;

    /**
     * 更新验证码
     */
    public static final int EVENT_UPDATE_DIAL_CODE = 1004;

    /**
     * 录音完成
     */
    public static final int EVENT_RECORD_FINISH = 1005;

    /**
     * 新增录音成功
     */
    public static final int EVENT_ADD_RECORD_SUCCESS = 1006;
    /**
     * 新增录音成功（测试）
     */
    public static final int EVENT_ADD_RECORD_SUCCESS_TEST = 1007;

    /**
     * 申请录音权限
     */
    public static final int EVENT_REQUEST_RECORD_PERMISSION = 1008;

    /**
     * 关闭H5页面
     */
    public static final int EVENT_CLOSE_H5 = 1009;


    /**
     * 下载word文档
     */
    public static final int EVENT_DOWN_DOCX = 1010;

    /**
     * 删除用户
     */
    public static final int EVENT_DELETE_USER = 1011;

    /**
     * 绑定，设备第一次
     */
    public static final int EVENT_BIND_DEVICE_FIRST = 1012;


    /**
     * 绑定成功
     */
    public static final int EVENT_BIND_SUCCESS = 1013;


    /**
     * 取消绑定
     */
    public static final int EVENT_UNBIND_SUCCESS = 1014;


    /**
     * 正在移动文件夹
     */
    public static final int EVENT_FILE_MOVING = 1015;


    /**
     * 更新会议列表
     */
    public static final int EVENT_UPDATE_MEETING_LIST = 1016;


    /**
     * 更新设备信息
     */
    public static final int EVENT_UPDATE_DEVICE_MSG = 1017;


    /**
     * 更新设备列表
     */
    public static final int EVENT_UPDATE_DEVICE_LIST = 1018;

    /**
     * 开始录音
     */
    public static final int EVENT_START_RECORD = 1019;


    /**
     * 停止录音
     */
    public static final int EVENT_STOP_RECORD = 1020;


    /**
     * 设备绑定成功
     */
    public static final int EVENT_DEVICE_BIND_SUCCESS = 1021;

    /**
     * 开启服务
     */
    public static final int EVENT_START_SERVICE = 1022;

    /**
     * 设备重新绑定
     */
    public static final int EVENT_DEVICE_REBIND = 1023;


    /**
     * 开始请求数据
     */
    public static final int EVENT_SW = 1024;

    /**
     * The codes run consecutively from 1002 upward, so a new code should take the next unused
     * value to stay distinct from all the others.
     */
    public static final int EVENT_SW_SUCCESS = 1025;

    /**
     * 录音上传成功
     */
    public static final int EVENT_RECORD_UPLOAD_SUCCESS = 1026;

    /**
     * 文件上传进度
     */
    public static final int EVENT_SYNC_FILE_PRO = 1027;


    /**
     * 设备开始录音
     */
    public static final int EVENT_DEVICE_RECORD_START = 1028;

    /**
     * 设备停止录音
     */
    public static final int EVENT_DEVICE_RECORD_STOP = 1029;

    /**
     * 设备暂停录音
     */
    public static final int EVENT_DEVICE_RECORD_PAUSE = 1030;


    /**
     * 首页更新设备搜索列表
     */
    public static final int EVENT_HOME_UPDATE_DEVICE_SEARCH = 1031;


    /**
     * 更新首页录音列表
     */
    public static final int EVENT_UPDATE_HOME_RECORD_LIST = 1032;

    /**
     * 上传音视频
     */
    public static final int EVENT_UPLOAD_MEDIA = 1033;

    /**
     * 打开页面
     */
    public static final int EVENT_OPEN_WEB_VIEW = 1034;

    /**
     * 正在移动文件夹
     */
    public static final int EVENT_FILE_MOVING_2 = 1035;

    /**
     * 发送信息给H5
     */
    public static final int EVENT_SEND_MSG_TO_H5 = 1036;


    /**
     * 发送事件
     */
    public static void sendEvent(int code,Object obj){
        // A fresh entity is built per call, so subscribers never share one mutable message; obj is
        // stored as given and may be null.
        EventEntity message = new EventEntity();
        message.setCode(code);
        message.setData(obj);
        // Posting on the default bus reaches every subscriber registered on EventBus.getDefault();
        // each subscriber's declared ThreadMode decides which thread its handler runs on.
        EventBus.getDefault().post(message);
    }



}
