package com.syvivel.common.base.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import com.syvivel.common.R;

/**
 * 加载中弹窗：全屏遮挡，居中转圈
 **/
public class LoadingPopup extends BasePopup {

    public LoadingPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.common_popup_loading;
    }

    @Override
    protected void initView() {

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Anchored to the activity's window, so it can be shown before any of its own views is
     * attached.
     */
    @Override
    public void show() {
        show(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
