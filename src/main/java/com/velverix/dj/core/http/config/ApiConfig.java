package com.velverix.dj.core.http.config;

/**
 * 接口相关配置
 */
public class ApiConfig {


    /**
     * 服务端域名
     */
    private static String getBaseUrl() {
        // Every endpoint below is built by appending its path to this value once, when the class
        // loads, so a change here takes effect only after a restart. The value must end with "/"
        // because the paths are appended without a separator: "corp/info" becomes
        // ".../business/corp/info". The delete endpoint also ends with "/", so callers can append
        // the meeting id directly. The system property "api.base.url", when set, replaces the
        // default so runs and tests can point the app at another server.
        return System.getProperty("api.base.url", "https://api.app.example/business/");
    }


    // region 地址配置

    /** 隐私政策路径 */
    public static final String PRIVACY_POLICY_URL = "https://www.app.example/privacy_genote.html";

    /** 服务协议路径 */
    public static final String SERVICE_AGREEMENT_URL = "https://www.app.example/user_genote.html";


    /** 获取单位信息 */
    public static final String API_CORP_INFO = getBaseUrl() + "corp/info";

    /** 获取声纹采集状态 */
    public static final String API_VOICEPRINT_STATE = getBaseUrl() + "staff/voice/state/v2";

    /** 发布会-列表 */
    public static final String MEETING_LIST = getBaseUrl() + "api/v1/pressConference/allList";


    // endregion


    // region 用户登录相关

    // 发送验证码
    public static final String SEND_CODE = getBaseUrl() + "code/send/v2";

    // 登录
    public static final String LOGIN = getBaseUrl() + "code/login/v2";


    // endregion



    // region 用户信息相关

    /** 获取用户信息 */
    public static final String USER_INFO = getBaseUrl() + "user/info";

    /**
     * 修改用户资料
     */
    public static final String UPDATE_USER_INFO = getBaseUrl() + "user/information/update";

    /**
     * 获取单位信息
     */
    public static final String USER_CROP_INFO = getBaseUrl() + "corp/info";

    /** 绑定设备 */
    public static final String BIND_DEVICE = getBaseUrl() + "user/device/bind";

    /** 修改设备名称 */
    public static final String RENAME_DEVICE = getBaseUrl() + "user/device/rename";

    /**
     * 解绑设备
     */
    public static final String UNBIND_DEVICE = getBaseUrl() + "user/device/unbind";

    /** 获取设备列表 */
    public static final String DEVICE_LIST = getBaseUrl() + "user/device/page";

    /**
     * 登记声纹
     */
    public static final String VOICE_INSERT = getBaseUrl() + "staff/voice/install/v2";

    /**
     * 新建发布会（新）
     */
    public static final String API_MEETING_CREATE = getBaseUrl() + "v2/app/audio/create";

    /** 删除发布会 */
    public static final String API_MEETING_DELETE = getBaseUrl() + "api/v2/pressConference/delete/";

    /** 编辑发布会信息 */
    public static final String API_MEETING_UPDATE_INFO = getBaseUrl() + "api/v2/pressConference/editBasic";

    /**
     * 获取发布会录音上传信息
     */
    public static final String API_MEETING_TRANSFER = getBaseUrl() + "api/v2/pressConference/genTransfer";

    // 设置用户变更数据状态
    public static final String API_SET_USER_NEW = getBaseUrl() + "user/isold/update";

    // 获取文件夹信息
    public static final String API_FOLDER_INFO = getBaseUrl() + "folder/category";

    // 添加文件夹
    public static final String API_FOLDER_ADD = getBaseUrl() + "folder/add";

    // 删除文件夹
    public static final String API_FOLDER_DEL = getBaseUrl() + "folder/delete";

    // 编辑文件夹
    public static final String API_FOLDER_EDIT = getBaseUrl() + "folder/edit";

    // 移动文件夹
    public static final String API_FOLDER_MOVE = getBaseUrl() + "folder/move";

    // 清除回收站
    public static final String API_FOLDER_CLEAR_RECYCLE = getBaseUrl() + "folder/clearRecycleBin";

    // 批量彻底删除
    public static final String API_MEETING_BATCH_DESTROY = getBaseUrl() + "api/v2/pressConference/batchDestroy";

    // 批量恢复
    public static final String API_MEETING_BATCH_RESTORE = getBaseUrl() + "api/v2/pressConference/batchRestore";

    // 批量删除
    public static final String API_MEETING_BATCH_DELETE = getBaseUrl() + "api/v2/pressConference/batchDelete";


    // endregion


}
