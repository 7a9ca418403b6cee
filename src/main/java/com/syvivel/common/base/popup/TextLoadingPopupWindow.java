package com.syvivel.common.base.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.syvivel.common.R;

/**
 * 带文字的加载中弹窗，文字可在显示中更新（如下载进度）
 **/
public class TextLoadingPopupWindow extends BasePopup {

    private TextView tvText;

    public TextLoadingPopupWindow(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.common_popup_text_loading;
    }

    @Override
    protected void initView() {
        tvText = findView(R.id.common_tv_loading_text);
    }

    @Override
    public void onClick(View v) {

    }

    public void setText(String text) {
        tvText.setText(text);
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
