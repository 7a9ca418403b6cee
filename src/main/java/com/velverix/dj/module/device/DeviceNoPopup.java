/*
 * A popup built from popup_device_no that offers customer service through WechatConfig, and its
 * buttons are wired in initView.
 */
package com.velverix.dj.module.device;

import android.app.Activity;
import android.view.View;

import com.velverix.dj.R;
import com.velverix.dj.core.config.WechatConfig;
import com.syvivel.common.base.popup.BasePopup;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * Both close controls dismiss through dismissForAlpha. The customer-service button opens through
 * WechatConfig and leaves the popup showing.
 */
public class DeviceNoPopup extends BasePopup {

    IWXAPI api;

    public DeviceNoPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected void initView() {
        findView(R.id.tv_close,(v)->{
            dismissForAlpha();
        });
        findView(R.id.iv_close,v->{
            dismissForAlpha();
        });
        findView(R.id.btn_kefu,(v)->{
            WechatConfig.open(getActivity());
        });
        }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_device_no;
    }

    /**
     * Left empty; the buttons are handled by the lambdas given to findView in initView.
     */
    @Override
    public void onClick(View v) {

    }
}
