/*
 * Shows a modal prompt with an optional title, content text and two buttons, and fades the popup's
 * view in on show and out on dismiss. initView binds the title, content, both buttons and the
 * background, and sends clicks on the last three to onClick. onClick closes through the base class
 * dismiss at once and then runs the matching stored listener. The isShowOrDismiss flag is shared
 * by show and dismiss, so a call made while a fade is running is ignored. The static helpers
 * create, fill and show an instance in one call, and do nothing when the content is empty.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.StrUtils;

public class PromptPopup extends BasePopup implements View.OnClickListener{

    private TextView tvTitle,tvContent;
    private TextView btnLeft,btnRight;
    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;
    /**
     * True from the start of a fade until its callback runs; show and dismiss both return early
     * while it is set.
     */
    private boolean isShowOrDismiss = false;

    public PromptPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast1;
    }

    @Override
    protected void initView() {
        tvTitle = findView(R.id.tv_title);
        tvContent = findView(R.id.tv_content);
        findView(R.id.rly_bg,this);

        btnLeft = findView(R.id.tv_left,this);
        btnRight = findView(R.id.tv_right,this);
    }

    @Override
    public void onClick(View v) {
        // Ids are compared rather than view references. super.dismiss() hides the popup at once,
        // without the fade-out of the overridden dismiss, and it runs before the listener is
        // called.
        if (v.getId() == btnLeft.getId()) {
            super.dismiss();
            if (onClickLeftListener != null) {
                onClickLeftListener.onClick(v);
            }
        }
        if (v.getId() == btnRight.getId()) {
            super.dismiss();
            if (onClickRightListener != null) {
                onClickRightListener.onClick(v);
            }
        }
        // A tap on the background only closes the popup; no listener is called.
        if (v.getId() == R.id.rly_bg) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        // Ignored while any fade is running, including a fade-out, so a repeated show cannot
        // restart the animation.
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;
        super.show();
        // Fades alpha from 0 to 1. The callback clears the flag whatever isOk is, which lets later
        // show or dismiss calls through.
        new AnimatorUtils().startFadeInFadeOut(getView(), 0, 1, new OnBooleanListener() {
            @Override
            public void callback(boolean isOk) {
                isShowOrDismiss = false;
            }
        });
    }

    @Override
    public void dismiss() {
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;
        // The base dismiss waits for this callback, so the view stays attached until alpha reaches
        // 0. A dismiss made during the fade-in returns above and does nothing.
        new AnimatorUtils().startFadeInFadeOut(getView(), 1, 0, new OnBooleanListener() {
            @Override
            public void callback(boolean isOk) {
                PromptPopup.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    public void setContent(String content) {
        setContent(null, content);
    }

    /**
     * A null or empty title or content hides its view with GONE, so setContent(null, "Saved")
     * shows only the content line. Text is set only when it is non-empty, so a hidden view keeps
     * its old text.
     */
    public void setContent(String title, String content) {
        if (!TextUtils.isEmpty(title)) {
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
            tvContent.setVisibility(View.VISIBLE);
        } else {
            tvContent.setVisibility(View.GONE);
        }
    }

    public void setOnClickLeftListener(View.OnClickListener onClickLeftListener) {
        setOnClickLeftListener(null, onClickLeftListener);
    }

    /**
     * An empty label keeps the button's current text. The listener is stored even when it is null,
     * which clears the previous one.
     */
    public void setOnClickLeftListener(String textBtnLeft, View.OnClickListener onClickLeftListener) {
        if (!TextUtils.isEmpty(textBtnLeft)) {
            btnLeft.setText(textBtnLeft);
        }
        this.onClickLeftListener = onClickLeftListener;
    }

    public void setOnClickRightListener(View.OnClickListener onClickRightListener) {
        setOnClickRightListener(null, onClickRightListener);
    }

    public void setOnClickRightListener(String textBtnRight, View.OnClickListener onClickRightListener) {
        if (!TextUtils.isEmpty(textBtnRight)) {
            btnRight.setText(textBtnRight);
        }
        this.onClickRightListener = onClickRightListener;
    }

    /**
     * Empty content returns before any popup is created.
     */
    public static void showByToast(Activity activity, String content) {
        if (StrUtils.isEmpty(content)) {
            return;
        }
        PromptPopup popup = new PromptPopup(activity);
        popup.setContent(content);
        popup.show();
    }

    public static void showByToast(Activity activity, String title, String content) {
        if (StrUtils.isEmpty(content)) {
            return;
        }
        PromptPopup popup = new PromptPopup(activity);
        if (StrUtils.isEmpty(title)) {
            popup.setContent(content);
        } else {
            popup.setContent(title, content);
        }
        popup.show();
    }

    /**
     * Returns null when the content is empty. Otherwise it returns the popup already shown, whose
     * right button runs onClickListener after closing.
     */
    public static PromptPopup showByToastAndConfirm(Activity activity, String content,
                                                  View.OnClickListener onClickListener) {
        if (StrUtils.isEmpty(content)) {
            return null;
        }
        PromptPopup popup = new PromptPopup(activity);
        popup.setContent(content);
        popup.setOnClickRightListener(onClickListener);
        popup.show();
        return popup;
    }

    /**
     * Makes the warning icon in the layout visible. A repeated call changes nothing further.
     */
    public void warning(){
        ImageView v = findView(R.id.iv_warning);
        v.setVisibility(View.VISIBLE);
    }
}
