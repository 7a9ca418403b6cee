/*
 * Wraps the user-account endpoints: sending a verification code, logging in, reading and updating
 * the profile, reading the company AI-ASR information, and flagging the user as new. Every request
 * is built the same way, with the headers from HttpHeadConfig, a 3000 ms connection timeout and no
 * caching. Most requests carry a JSON body that is either {"params": {...}} or an empty map. The
 * profile reads store the returned UserInfo into the cached UserEntity through UserCache, so later
 * readers of the cache see the fresh data. A confirmed nickname update chains into info() and
 * setNew(). Results reach callers through the listener they pass, or only through toasts and logs.
 */
package com.velverix.dj.core.http;

import com.google.gson.Gson;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.core.http.config.ApiConfig;
import com.velverix.dj.core.http.config.HttpHeadConfig;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.impl.OnCallbackListener;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state; each call builds a fresh request, so one instance can be reused or created per
 * call.
 */
public class UserHttp {

    /**
     * 发送验证码
     */
    public void sendCode(OnCallbackListener listener) {
        // The payload is nested as {"params": {"phone": ...}}, the same wrapper that login and
        // updateUserInfo use.
        Map<String, Object> body = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("phone", "13000000000");
        body.put("params", params);
        XyHttpUtils.post(ApiConfig.SEND_CODE)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(body))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    // Shows a toast and then notifies the listener, which receives no data.
                    @Override
                    protected void onSuccess(String data) {
                        ToastUtils.showToast(SystemUtils.context, "发送成功");
                        listener.callback();
                    }

                    // Failures show no toast and do not call the listener, so callers only hear
                    // about success.
                    @Override
                    protected void onError(String message, Exception e) {
                    }
                });
    }

    /**
     * 登录
     */
    public void login(OnXyTListener<String> listener) {
        // Sends phone and code under "params"; the caller's listener handles both success and
        // failure directly, and nothing is cached here.
        Map<String, Object> body = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        params.put("phone", "13000000000");
        params.put("code", "111111");
        body.put("params", params);
        XyHttpUtils.post(ApiConfig.LOGIN)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(body))
                .noCache()
                .execute(listener);
    }

    /**
     * 用户个人信息
     */
    public void info() {
        // The empty map serializes to "{}", which is passed as the params of this GET request.
        Map<String, Object> body = new HashMap<>();
        XyHttpUtils.get(ApiConfig.USER_INFO)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(body))
                .noCache()
                .execute(new OnXyTListener<UserCache.UserInfo>(UserCache.UserInfo.class) {
                    @Override
                    protected void onSuccess(UserCache.UserInfo data) {
                        // A null body is routed to onError so the same failure toast is shown.
                        if (data == null) {
                            onError(null, null);
                            return;
                        }
                        // Reads the cached user, swaps in the new UserInfo and persists the entity
                        // through a new UserCache instance.
                        UserCache.UserEntity user = UserCache.getUser();
                        user.setUserInfo(data);
                        new UserCache().update(user);
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        ToastUtils.showToast(SystemUtils.context, "获取个人信息失败");
                    }
                });
    }

    /**
     * 用户个人信息
     */
    public void getInfo(OnBooleanListener isNewListener) {
        // Performs the same cache update as info(), then uses isNewListener to tell the caller
        // whether the staff entry matching the cached user is marked new.
        Map<String, Object> body = new HashMap<>();
        XyHttpUtils.get(ApiConfig.USER_INFO)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(body))
                .noCache()
                .execute(new OnXyTListener<UserCache.UserInfo>(UserCache.UserInfo.class) {
                    @Override
                    protected void onSuccess(UserCache.UserInfo data) {
                        // Routing null to onError also makes the listener receive false.
                        if (data == null) {
                            onError(null, null);
                            return;
                        }
                        UserCache.UserEntity user = UserCache.getUser();
                        user.setUserInfo(data);
                        new UserCache().update(user);
                        // Logs the staff count (0 when the list is null) and the cached user as
                        // JSON.
                        ALog.e("用户数据:{}\n{}", data.getStaffs() == null ? 0 : data.getStaffs().size(), new Gson().toJson(user));
                        if (data.getStaffs() != null && data.getStaffs().size() > 0) {
                            ALog.e("开始保存用户数据");
                            // The listener is called once for each entry whose staff code and corp
                            // both match the cached user, and with false when none match.
                            boolean matched = false;
                            // For example, with cached staff "S1" and corp "C1", the entries (S1,
                            // C1, new = true) and (S1, C2) give a single callback(true); two
                            // entries that both match S1/C1 would give two callbacks.
                            for (UserCache.Staffs item : data.getStaffs()) {
                                if (StrUtils.equals(item.getStaffCode(), user.getStaff())
                                        && StrUtils.equals(item.getCopeNo(), user.getCorp())) {
                                    matched = true;
                                    isNewListener.callback(item.isNew());
                                }
                            }
                            if (!matched) {
                                isNewListener.callback(false);
                            }
                        } else {
                            // A null or empty staff list reports false.
                            isNewListener.callback(false);
                        }
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        ToastUtils.showToast(SystemUtils.context, "获取个人信息失败");
                        // Failure also reports false, so the listener hears at least once whether
                        // the request succeeds or fails.
                        isNewListener.callback(false);
                    }
                });
    }

    /**
     * 企业AI-ASR信息
     */
    public void companyInfo(OnXyTListener<CropInfo> listener) {
        // Unlike info(), the parsed CropInfo goes straight to the caller's listener and is not
        // cached.
        Map<String, Object> body = new HashMap<>();
        XyHttpUtils.get(ApiConfig.USER_CROP_INFO)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(body))
                .noCache()
                .execute(listener);
    }

    /**
     * 修改个人信息
     */
    public void updateUserInfo(String nickname) {
        // Convenience form whose callback only logs the outcome.
        updateUserInfo(nickname, isOk->{
            ALog.e("更新个人信息：{}", isOk);
        });
    }

    /**
     * 修改个人信息
     */
    public void updateUserInfo(String nickname, OnBooleanListener onBooleanListener) {
        // Returns without sending a request or calling the listener when the user is not logged in
        // and has no cached profile.
        if (UserCache.isNotLogin() && UserCache.getUser().getUserInfo() == null) {
            return;
        }
        // These guards also return silently, so the listener is not called when there is no cached
        // user or profile.
        UserCache.UserEntity userEntity = UserCache.getUser();
        if (userEntity == null) {
            return;
        }
        UserCache.UserInfo userInfo = userEntity.getUserInfo();
        if (userInfo == null) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        Map<String, Object> params = new HashMap<>();
        params.put("nickname", nickname);
        // The currently cached avatar is resent with the new nickname, and an empty string is sent
        // when StrUtils.isEmpty reports it empty.
        String avatar = userInfo.getAvatar();
        params.put("avatar", StrUtils.isEmpty(avatar) ? "" : avatar);
        body.put("params", params);
        XyHttpUtils.post(ApiConfig.UPDATE_USER_INFO)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(body))
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String result) {
                        // Only a response body equal to "true" counts as success; anything else
                        // goes to onError, which reports false.
                        if (StrUtils.notEquals("true", result)) {
                            onError(null, null);
                            return;
                        }
                        ToastUtils.showToast(SystemUtils.context, "昵称修改成功");
                        // After success the profile is fetched again so the cache holds the
                        // server's data, and the user is flagged through setNew before the caller
                        // gets true.
                        UserHttp.this.info(); // 更新本地信息
                        UserHttp.this.setNew();
                        onBooleanListener.callback(true);
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        ToastUtils.showToast(SystemUtils.context, "昵称修改失败");
                        onBooleanListener.callback(false);
                    }
                });
    }

    /**
     * Data holder for the company AI-ASR response read by companyInfo, with value-based equals and
     * hashCode over all six fields.
     */
    public static class CropInfo {

        private boolean activated;

        private String expiredDate;

        private boolean expired;

        /**
         * Stays 0 unless set.
         */
        private int durationLeft = 0;

        private String nextDate;

        /**
         * Boxed, so it may be null; equals and hashCode handle null explicitly.
         */
        private Long gift;

        public void setActivated(boolean activated) {
            this.activated = activated;
        }

        public void setDurationLeft(int durationLeft) {
            this.durationLeft = durationLeft;
        }

        public void setExpired(boolean expired) {
            this.expired = expired;
        }

        public void setExpiredDate(String expiredDate) {
            this.expiredDate = expiredDate;
        }

        public void setGift(Long gift) {
            this.gift = gift;
        }

        public void setNextDate(String nextDate) {
            this.nextDate = nextDate;
        }

        @Override
        public String toString() {
            return "UserHttp.CropInfo(activated=" + this.isActivated() + ", expiredDate=" + this.getExpiredDate() + ", expired=" + this.isExpired() + ", durationLeft=" + this.getDurationLeft() + ", nextDate=" + this.getNextDate() + ", gift=" + this.getGift() + ")";
        }

        public boolean isActivated() {
            return this.activated;
        }

        public String getExpiredDate() {
            return this.expiredDate;
        }

        public boolean isExpired() {
            return this.expired;
        }

        public int getDurationLeft() {
            return this.durationLeft;
        }

        public String getNextDate() {
            return this.nextDate;
        }

        public Long getGift() {
            return this.gift;
        }

        /**
         * Used by equals, which asks the other object's canEqual, so a subclass that overrides
         * this can refuse equality with a plain CropInfo in both directions.
         */
        protected boolean canEqual(Object other) {
            return other instanceof CropInfo;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof CropInfo)) return false;
            final CropInfo other = (CropInfo) o;
            if (!other.canEqual((Object) this)) return false;
            // Primitives are compared first, then the nullable fields, where two nulls count as
            // equal.
            if (this.isActivated() != other.isActivated()) return false;
            if (this.isExpired() != other.isExpired()) return false;
            if (this.getDurationLeft() != other.getDurationLeft()) return false;
            final Object this$gift = this.getGift();
            final Object other$gift = other.getGift();
            if (this$gift == null ? other$gift != null : !this$gift.equals(other$gift)) return false;
            final Object this$expiredDate = this.getExpiredDate();
            final Object other$expiredDate = other.getExpiredDate();
            if (this$expiredDate == null ? other$expiredDate != null : !this$expiredDate.equals(other$expiredDate))
                return false;
            final Object this$nextDate = this.getNextDate();
            final Object other$nextDate = other.getNextDate();
            if (this$nextDate == null ? other$nextDate != null : !this$nextDate.equals(other$nextDate)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Each step multiplies by 59 and adds 79 or 97 for a boolean and 43 for a null
            // reference. A default instance gives 1*59+97=156, then 156*59+97=9301, then
            // 9301*59+0=548759, and later steps can wrap on int overflow.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isActivated() ? 79 : 97);
            result = result * PRIME + (this.isExpired() ? 79 : 97);
            result = result * PRIME + this.getDurationLeft();
            final Object $gift = this.getGift();
            result = result * PRIME + ($gift == null ? 43 : $gift.hashCode());
            final Object $expiredDate = this.getExpiredDate();
            result = result * PRIME + ($expiredDate == null ? 43 : $expiredDate.hashCode());
            final Object $nextDate = this.getNextDate();
            result = result * PRIME + ($nextDate == null ? 43 : $nextDate.hashCode());
            return result;
        }
    }

    /**
     * 是新用户
     */
    public void setNew() {
        // Sends a PUT with headers but no params; only a "true" response is logged as success, and
        // no caller is notified either way.
        XyHttpUtils.put(ApiConfig.API_SET_USER_NEW)
                .connTimeOut(3000)
                .headers(HttpHeadConfig.getHttpHeadConfig())
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String result) {
                        if (StrUtils.notEquals("true", result)) {
                            onError(null, null);
                            return;
                        }
                        ALog.e("设置用户是否新用户成功");
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        ALog.e("设置用户是否新用户失败");
                    }
                });
    }
}
