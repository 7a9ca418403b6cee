/*
 * Displays a fixed explanation of meeting and call modes with notes, filling each text from string
 * resources, and fades the popup in and out. show and dismiss share isShowOrDismiss: the flag is
 * set when either starts and cleared in the animation callback, so a show or dismiss arriving
 * during a running fade is dropped. dismiss defers the base class dismissal until the fade-out
 * ends, so the view stays attached while it fades. The static show(Activity) rejects a missing or
 * finishing activity before creating and showing a new instance.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;

/**
 * 连接状态弹窗
 */
public class ConnectionStatusPopup extends BasePopup {

    private ImageView ivClose;
    private TextView tvTitle;
    private TextView tvMeetingTitle;
    private TextView tvMeetingDesc;
    private TextView tvCallTitle;
    private TextView tvCallDesc;
    private TextView tvNote;
    private TextView tvNote1;
    private TextView tvNote2;

    // 显示/隐藏动画遮罩标识，用于防止快速连续调用
    private boolean isShowOrDismiss = false;

    public ConnectionStatusPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected void initView() {
        ivClose = findView(R.id.iv_close);
        tvTitle = findView(R.id.tv_title);
        tvMeetingTitle = findView(R.id.tv_meeting_title);
        tvMeetingDesc = findView(R.id.tv_meeting_desc);
        tvCallTitle = findView(R.id.tv_call_title);
        tvCallDesc = findView(R.id.tv_call_desc);
        tvNote = findView(R.id.tv_note);
        tvNote1 = findView(R.id.tv_note1);
        tvNote2 = findView(R.id.tv_note2);

        ivClose.setOnClickListener(v -> dismiss());
        View rlyBg = findView(R.id.rly_bg);
        // The background and each text view are null-checked, so the layout may omit them; the
        // close icon is not checked and must exist.
        if (rlyBg != null) {
            rlyBg.setOnClickListener(v -> dismiss());
        }

        // 设置文本内容
        if (tvTitle != null) {
            tvTitle.setText(getActivity().getString(R.string.connection_status_title));
        }
        if (tvMeetingTitle != null) {
            tvMeetingTitle.setText(getActivity().getString(R.string.meeting_mode_title));
        }
        if (tvMeetingDesc != null) {
            tvMeetingDesc.setText(getActivity().getString(R.string.meeting_mode_desc));
        }
        if (tvCallTitle != null) {
            tvCallTitle.setText(getActivity().getString(R.string.call_mode_title));
        }
        if (tvCallDesc != null) {
            tvCallDesc.setText(getActivity().getString(R.string.call_mode_desc));
        }
        if (tvNote != null) {
            tvNote.setText(getActivity().getString(R.string.connection_note));
        }
        if (tvNote1 != null) {
            tvNote1.setText(getActivity().getString(R.string.connection_note1));
        }
        if (tvNote2 != null) {
            tvNote2.setText(getActivity().getString(R.string.connection_note2));
        }
    }

    @Override
    public void show() {
        // Ignored while a fade runs; e.g. a second show during the fade-in returns here with no
        // effect.
        if(isShowOrDismiss) {
            return;
        }
        // 设置显示遮罩，防止快速连续调用
        isShowOrDismiss = true;
        // The base show runs before the fade-in so the view exists to animate from alpha 0 to 1.
        super.show();

        AnimatorUtils util = new AnimatorUtils();
        util.startFadeInFadeOut(getView(), 0F, 1F, new OnBooleanListener() {
            @Override
            public void callback(boolean value) {
                // 动画完成后清除遮罩
                // 此时弹窗已完全显示，可以接受新的显示/隐藏调用
                isShowOrDismiss = false;
            }
        });
    }

    @Override
    public void dismiss() {
        if(isShowOrDismiss) {
            return;
        }
        // 设置隐藏遮罩，防止在动画执行期间用户快速连续调用
        isShowOrDismiss = true;

        // Nothing is removed yet; the fade runs on the still-attached view.
        AnimatorUtils util = new AnimatorUtils();
        // Inside the anonymous listener the qualified ConnectionStatusPopup.super is needed to
        // reach BasePopup.dismiss, since a bare super would refer to the listener's own
        // superclass.
        util.startFadeInFadeOut(getView(), 1F, 0F, new OnBooleanListener() {
            @Override
            public void callback(boolean value) {
                // 淡出动画完成后再真正调用父类 dismiss()
                ConnectionStatusPopup.super.dismiss();
                // 清除遮罩，允许新的显示请求
                isShowOrDismiss = false;
            }
        });
    }

    /**
     * 静态方法：创建并显示弹窗
     */
    public static void show(Activity activity) {
        // A finishing activity cannot host a new window, so the request is dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Calls the instance show, so the flag check and fade-in apply.
        new ConnectionStatusPopup(activity).show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_connection_status;
    }

    @Override
    public void onClick(View v) {
    }
}
