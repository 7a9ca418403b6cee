/*
 * Marks the onboarding step in UserNewCache as ADD_DEVICE_SUCCESS on open, then overwrites it with
 * NICKNAME for "later" or RECORD for the record button before closing; leaving through the title
 * back keeps ADD_DEVICE_SUCCESS.
 */
package com.velverix.dj.module.device;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.cache.UserNewCache;

public class DeviceBindSuccessActivity extends BaseAppActivity {

    @Override
    protected void onCreateActivity() {
        UserNewCache.setStatus(UserNewCache.UserNewEnum.ADD_DEVICE_SUCCESS);
        findView(R.id.tv_later,(v)->{
            UserNewCache.setStatus(UserNewCache.UserNewEnum.NICKNAME);
            finish();
        });
        findView(R.id.tv_record,(v)->{
            UserNewCache.setStatus(UserNewCache.UserNewEnum.RECORD);
            finish();
        });
        initTitle("绑定Genote设备");
        setTitleBack();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_bind_success;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {

    }
}
