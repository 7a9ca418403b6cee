/*
 * Launch screen that first gets privacy consent. If consent is already stored, showByInit runs
 * initApp at once; otherwise it runs initApp after the user agrees. initApp sets up the HTTP
 * client, then sends a user who is not logged in to the H5 login page, or goes straight to
 * HomeActivity. A login-success event triggers getUserInfo, which picks between the first-time
 * setup path and the normal redirect.
 */
package com.velverix.dj.domain;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.cache.RedPointCache;
import com.velverix.dj.core.cache.UserNewCache;
import com.velverix.dj.core.custom.CustomApplication;
import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.core.http.UserHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.core.utils.MyUniAppUtils;
import com.velverix.dj.module.home.HomeActivity;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

public class MainActivity extends BaseAppActivity {

    @Override
    protected void initView() {
        // Lets the user run initApp again without going through the privacy popup.
        findView(R.id.iv_login, view -> {
            initApp();
        });
    }

    @Override
    protected void onCreateActivity() {
        RedPointCache.init();

        // Posted so the popup is shown once the layout is attached to a window.
        getView().post(() -> {
            PrivacyPopupWindow.showByInit(getActivity(), () -> {
                initApp();
            });
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initApp(){
        // The HTTP client is set up before the login check and any request.
        XyHttpUtils.init(CustomApplication.customApplication);
        // 没登录进入登录页面
        if (UserCache.isNotLogin()){
            MyUniAppUtils.open(getActivity(), "pages/login/index");
            return;
        }
        redirectTo();

    }

    public void redirectTo(){
        ALog.e("进入主页");
        // A returning user who is still marked ADD_DEVICE moves on to the NICKNAME step.
        if (UserNewCache.getStatus() == UserNewCache.UserNewEnum.ADD_DEVICE){
            UserNewCache.setStatus(UserNewCache.UserNewEnum.NICKNAME);
        }
        HomeActivity.startThisActivity(getActivity());
        // Finished so that Back from the home screen does not return here.
        finish();
    }

    /**
     * 测试登录
     */
    private void testLogin() {

        new UserHttp().sendCode(() -> {
            new UserHttp().login(new OnXyTListener<String>(String.class) {
                @Override
                protected void onSuccess(String data) {
                    ALog.e("登录成功:{}", data);

                    new UserHttp().info();
                    UserCache.setToken(data);

                    getUserInfo();

                }

                @Override
                protected void onError(String code, Exception e) {
                    ToastUtils.showToast(getActivity(), "登录失败");
                }
            });
        });

    }

    @Override
    public void onMainEvent(int eventType, Object object) {
        if(eventType == BaseEvent.EVENT_LOGIN_SUCCESS){
            ALog.e("登录成功1");
            getUserInfo();
        }
    }

    public void getUserInfo() {
        // A first-time user is marked ADD_DEVICE and home opens without finishing this activity.
        // Going through redirectTo instead would turn ADD_DEVICE into NICKNAME.
        new UserHttp().getInfo(isFirst -> {
            if (isFirst) {
                UserNewCache.setStatus(UserNewCache.UserNewEnum.ADD_DEVICE);
                HomeActivity.startThisActivity(getActivity());
            } else {
                redirectTo();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData() {
    }

}
