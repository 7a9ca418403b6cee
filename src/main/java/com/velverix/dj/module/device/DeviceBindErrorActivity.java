/*
 * Shows a bind error with the device SN, passed in as the uuid extra, and a rebind button. A
 * hidden label holds the device's alias ID next to the cached user's. initData reads both extras
 * that initView then formats.
 */
package com.velverix.dj.module.device;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.http.cache.UserCache;
import com.syvivel.common.utils.StrUtils;

public class DeviceBindErrorActivity extends BaseAppActivity {

    private String uuid;
    private String aliasId;

    public static void startThisActivity(Activity activity, String uuid, String aliasId) {
        Intent intent = new Intent(activity, DeviceBindErrorActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("aliasId", aliasId);
        activity.startActivity(intent);
    }



    @Override
    protected void onCreateActivity() {
        // Posts EVENT_DEVICE_REBIND before finishing, and DeviceBindActivity's onMainEvent closes
        // itself on that event, so both screens go away.
        findView(R.id.tv_rebind,(v)->{
            DeviceEvent.rebind();
            finish();

        });
        initTitle("绑定Genote设备");
        setTitleBack();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_bind_error;
    }

    @Override
    protected void initData() {
        uuid = getIntent().getStringExtra("uuid");
        aliasId = getIntent().getStringExtra("aliasId");
    }

    @Override
    protected void initView() {
        TextView tvSn = findView(R.id.tv_sn);
        tvSn.setText(StrUtils.format("SN:  {}", uuid));

        TextView tvTest = findView(R.id.tv_test);
        // Built as "device alias / user alias", reading the cached user's alias directly, then
        // hidden with GONE so it takes no space.
        tvTest.setText(StrUtils.format("设备绑定的alisaID:{}/用户的alisaID:{}",aliasId,UserCache.getUser().getUserInfo().getAliasId()));
        tvTest.setVisibility(View.GONE);
    }
}
