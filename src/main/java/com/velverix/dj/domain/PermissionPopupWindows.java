/*
 * Popup whose one button runs the callback stored by show and then fades the popup out. Showing it
 * any other way leaves no callback, so the button only closes it.
 */
package com.velverix.dj.domain;

import android.app.Activity;
import android.view.View;

import com.velverix.dj.R;
import com.velverix.dj.common.impl.OnCallbackListener;
import com.syvivel.common.base.popup.BasePopup;

public class PermissionPopupWindows extends BasePopup {

    private OnCallbackListener onCallbackListener;

    public PermissionPopupWindows(Activity context) {
        super(context);
    }

    @Override
    protected void initView() {

        findView(R.id.tv_go, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No callback is set unless the popup was opened through show.
                if (onCallbackListener != null){
                    onCallbackListener.callback();
                }
                dismissForAlpha();
            }
        });

    }

    public void show(OnCallbackListener onCallbackListener){
        this.onCallbackListener = onCallbackListener;
        showForAlpha();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_window_permission;
    }

    @Override
    public void onClick(View view) {

    }
}
