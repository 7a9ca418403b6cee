/*
 * Receives JSON messages from page scripts through receiveFromWeb and hands them to a main-thread
 * Handler, which parses each into a MsgEntity and runs the native actions matching its Event
 * string. Most actions send app events that close the web page, refresh lists, start services or
 * upload media. Some events schedule an XyObservable task whose run only sleeps before finish does
 * the work. The login event copies the message's user fields into the cached user, closes the page
 * and announces the login. User and MsgEntity are the Gson targets for these messages.
 */
package com.velverix.dj.module.h5;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.home.HomeEvent;
import com.velverix.dj.module.home.UserEvent;
import com.syvivel.common.observable.XyCallBack;
import com.syvivel.common.observable.XyObservable;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;
import com.syvivel.common.utils.ToastUtils;

public class JSBridge {

    /**
     * JavascriptInterface methods are called on a WebView thread rather than the UI thread, so the
     * raw string is posted to the main-looper handler.
     */
    @JavascriptInterface
    public void receiveFromWeb(String data) {
        ALog.e("收到Web的传值：{}", data);
        Message message = new Message();
        message.obj = data;
        xyHandler.sendMessage(message);
    }

    /**
     * Each Event check is separate, but the strings differ, so at most one matches; a null message
     * string parses to null and is ignored, while malformed JSON makes fromJson throw here.
     */
    public Handler xyHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            MsgEntity msgEntity = new Gson().fromJson((String) msg.obj, MsgEntity.class);
            if (msgEntity == null) {
                return;
            }
            ALog.e("收到动作:" + msgEntity.getEvent());
            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-dialCode")) {
                // The data object is serialized back to JSON text before it is handed on.
                UserEvent.updateDialCode((new Gson().toJson(msgEntity.getData())));
            }
            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-delete-user")) {// 删除动作
                UserEvent.sendDelete();
            }
            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-start-service")) {// 小程序跳转 开始服务
                HomeEvent.closeH5();
                HomeEvent.startService();
            }
            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-playvoice")) {
                HomeEvent.closeH5();
                HomeEvent.recordUploadSuccess();
            }
            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-close-reload")) {// 关闭小程序并刷新会议列表
                // run only sleeps 500 ms and rethrows an interrupt as a RuntimeException; closing
                // the page and refreshing the list happen in finish.
                XyObservable.addTask(new XyCallBack() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void finish(String data) {
                        HomeEvent.closeH5();
                        HomeEvent.updateMeetingList();
                    }
                });

            }
            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-webviewSubmit-service")) {// 小程序跳转 提交服务
                // Uses the same 500 ms sleep in run; finish closes the page and passes the message
                // data, re-serialized as JSON, to the upload event.
                XyObservable.addTask(new XyCallBack() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void finish(String data) {
                        HomeEvent.closeH5();
                        HomeEvent.uploadMedia(new Gson().toJson(msgEntity.getData()));
                    }
                });
            }
            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-playvoice-reset")) {// 采集下一个声纹
                // The page is closed at once, and startSw is called from finish after a 200 ms
                // sleep in run.
                HomeEvent.closeH5();
                ALog.e("开始录制声纹");
                XyObservable.addTask(new XyCallBack() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    @Override
                    public void finish(String data) {
                        HomeEvent.startSw();
                    }
                });
            }
            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-info")) {// 小程序跳转 授权
                ALog.e("登录成功");
                Gson gson = new Gson();
                String jsonData = gson.toJson(msgEntity.getData());
                // Data is re-serialized and parsed as User by field name; if data is null it
                // serializes to "null", which parses to null and shows the failure toast.
                User user = gson.fromJson(jsonData, User.class);
                if(user == null) {
                    ToastUtils.showToast(SystemUtils.context, "登录失败，未知错误");
                    return;
                }
                // 获取用户信息
                UserCache userCache = new UserCache();
                UserCache.UserEntity userInfo = userCache.getData();
                if(userInfo == null) {
                    userInfo = new UserCache.UserEntity();
                }
                // The token is kept unless a non-empty one arrives, but corp and staff are always
                // overwritten, even with null.
                if(StrUtils.isNotEmpty(user.getToken())) {
                    userInfo.setToken(user.getToken());
                }
                userInfo.setCorp(user.getCopeNo());
                userInfo.setStaff(user.getStaffCode());

                // 关闭小程序
                HomeEvent.closeH5();

                // 保存用户信息
                userCache.update(userInfo);
                // Login success is announced only after the updated user is saved.
                UserEvent.loginSuccess();
                ALog.e("登录成功5");
            }
            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-close")) {
                ALog.e("关闭小程序");
                HomeEvent.closeH5();
            }

            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-download")) {
                ALog.e("需要打开的网址：{}", ((String) msgEntity.getData()));
                // Data is cast directly, so it must arrive as a JSON string here, not an object.
                HomeEvent.downDocx(((String) msgEntity.getData()));
            }

            if(StrUtils.equals(msgEntity.getEvent(), "unimp-event-openNewWebview-service")) {
                ALog.e("需要打开的网址：{}", new Gson().toJson(msgEntity.getData()));
                HomeEvent.openNewWebview(new Gson().toJson(msgEntity.getData()));
            }

            if(StrUtils.equals(msgEntity.getEvent(), "batch-generation")) {
                // H5Activity answers this event by pushing its stored media list into the page.
                BaseEvent.sendEvent(BaseEvent.EVENT_SEND_MSG_TO_H5, null);
            }

        }
    };

    /**
     * Holds the login fields parsed from an "unimp-event-info" message; Gson fills the fields by
     * their names token, copeNo and staffCode.
     */
    class User {
        private String token;
        private String copeNo;
        private String staffCode;

        // 构造函数
        public User() {
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getCopeNo() {
            return copeNo;
        }

        public void setCopeNo(String copeNo) {
            this.copeNo = copeNo;
        }

        public String getStaffCode() {
            return staffCode;
        }

        public void setStaffCode(String staffCode) {
            this.staffCode = staffCode;
        }

        /**
         * Compares the three fields in order, treating two nulls as equal; canEqual lets a
         * subclass refuse equality.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof User)) return false;
            final User other = (User) o;
            if (!other.canEqual(this)) return false;
            final Object this$token = this.getToken();
            final Object other$token = other.getToken();
            if (this$token == null ? other$token != null : !this$token.equals(other$token)) return false;
            final Object this$copeNo = this.getCopeNo();
            final Object other$copeNo = other.getCopeNo();
            if (this$copeNo == null ? other$copeNo != null : !this$copeNo.equals(other$copeNo)) return false;
            final Object this$staffCode = this.getStaffCode();
            final Object other$staffCode = other.getStaffCode();
            if (this$staffCode == null ? other$staffCode != null : !this$staffCode.equals(other$staffCode)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof User;
        }

        @Override
        public int hashCode() {
            // Each field adds its hash, or 43 when null, after multiplying by 59: all three null
            // gives ((1*59+43)*59+43)*59+43 = 357642.
            final int PRIME = 59;
            int result = 1;
            final Object $token = this.getToken();
            result = result * PRIME + ($token == null ? 43 : $token.hashCode());
            final Object $copeNo = this.getCopeNo();
            result = result * PRIME + ($copeNo == null ? 43 : $copeNo.hashCode());
            final Object $staffCode = this.getStaffCode();
            result = result * PRIME + ($staffCode == null ? 43 : $staffCode.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "JSBridge.User(" +
                    "token=" + getToken() +
                    ", copeNo=" + getCopeNo() +
                    ", staffCode=" + getStaffCode() +
                    ')';
        }
    }

    /**
     * Gson maps JSON keys to field names case-sensitively, so pages must send {"Event": ...,
     * "data": ...} with a capital E.
     */
    public static class MsgEntity {
        private String Event;
        private Object data;

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof MsgEntity)) return false;
            final MsgEntity other = (MsgEntity) o;
            if (!other.canEqual(this)) return false;
            final Object this$Event = this.getEvent();
            final Object other$Event = other.getEvent();
            if (this$Event == null ? other$Event != null : !this$Event.equals(other$Event)) return false;
            final Object this$data = this.getData();
            final Object other$data = other.getData();
            if (this$data == null ? other$data != null : !this$data.equals(other$data)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof MsgEntity;
        }

        @Override
        public int hashCode() {
            // With both fields null the result is (1*59+43)*59+43 = 6061.
            final int PRIME = 59;
            int result = 1;
            final Object $Event = this.getEvent();
            result = result * PRIME + ($Event == null ? 43 : $Event.hashCode());
            final Object $data = this.getData();
            result = result * PRIME + ($data == null ? 43 : $data.hashCode());
            return result;
        }

        public Object getData() {
            return data;
        }

        public void setData(Object data) {
            this.data = data;
        }

        public String getEvent() {
            return Event;
        }

        public void setEvent(String event) {
            Event = event;
        }

        @Override
        public String toString() {
            return "JSBridge.MsgEntity(" +
                    "Event=" + getEvent() +
                    ", data=" + getData() +
                    ')';
        }
    }

}
