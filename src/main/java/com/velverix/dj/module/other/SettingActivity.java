/*
 * Settings screen linking to the user agreement and privacy pages, the account security page and
 * logout. Logout clears the cached user, reopens MainActivity, finishes this screen and only then
 * posts the logout event.
 */
package com.velverix.dj.module.other;

import android.content.Intent;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.core.utils.MyUniAppUtils;
import com.velverix.dj.domain.MainActivity;
import com.velverix.dj.module.direction.DirectionActivity;
import com.velverix.dj.module.home.UserEvent;

public class SettingActivity extends BaseAppActivity {

    @Override
    protected void initView() {
        findView(R.id.tv_yonghu ,v->{
            DirectionActivity.startThisActivity(getActivity(), "用户协议", "https://www.vendor.example/user_agreement.html");
        });

        findView(R.id.tv_yinsi,v->{
            DirectionActivity.startThisActivity(getActivity(), "隐私政策", "https://www.vendor.example/privacy_policy.html");
        });
        findView(R.id.tv_account_security,v->{
            MyUniAppUtils.open(getActivity(), "subpages/my/reset");
        });

        findView(R.id.tv_logout,v->{
            logout();
        });
    }

    private void logout(){
        // The cache is cleared with update(null) before MainActivity starts, so the next screen
        // launches after the stored user is gone.
        UserCache cache = new UserCache();
        cache.update(null);
        getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
        getActivity().finish();
        // The logout event is posted after finish has been called, so listeners receive it while
        // this screen is already closing.
        UserEvent.logout();
    }

    @Override
    protected void onCreateActivity() {
        initTitle("设置");
        setTitleBack();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    public void onMainEvent(int type, Object event){
        // EVENT_SEND_DELETE runs the same logout as the button.
        if(type == UserEvent.EVENT_SEND_DELETE){
            logout();
        }
    }


}
