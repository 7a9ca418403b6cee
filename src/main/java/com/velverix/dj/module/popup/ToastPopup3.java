/*
 * Shows a friendly notice with an optional title, content text and two buttons, inflated from
 * popup_toast3, and fades the view in on show and out on dismiss. initView routes clicks on the
 * background and both buttons to onClick, which closes immediately through the base dismiss and
 * then calls the matching stored listener. show and dismiss share isShowOrDismiss to ignore calls
 * made while a fade is running. The static showByToast and showByToastAndConfirm helpers create,
 * fill and show a popup in one step, and skip empty content. PromptPopup follows the same flow
 * with a different layout.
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

/**
 * 吐司友好提示弹框
 */
public class ToastPopup3 extends BasePopup implements View.OnClickListener{

    private TextView tvTitle,tvContent;
    private TextView btnLeft,btnRight;
    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;
    /**
     * Set when a fade starts and cleared in the animation callback; while it is true, show and
     * dismiss return without acting.
     */
    private boolean isShowOrDismiss = false;

    public ToastPopup3(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast3;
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
        // Each branch closes through super.dismiss(), skipping the fade-out, before it calls the
        // listener. A null listener simply closes the popup.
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
        // The background closes the popup without calling either listener.
        if (v.getId() == R.id.rly_bg) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        // A show made while a fade is running, in either direction, returns here, so the animation
        // is not restarted.
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;
        super.show();
        // Animates alpha 0 to 1. The flag is cleared in the callback whatever isOk is.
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
        // The base dismiss runs only in the callback, after alpha reaches 0. A dismiss made during
        // the fade-in is dropped by the guard above.
        new AnimatorUtils().startFadeInFadeOut(getView(), 1, 0, new OnBooleanListener() {
            @Override
            public void callback(boolean isOk) {
                ToastPopup3.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    public void setContent(String content) {
        setContent(null, content);
    }

    /**
     * A null or empty value hides its view with GONE, so setContent("Tip", "") shows only the
     * title. Text is written only when it is non-empty.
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
     * An empty label leaves the button's current text. The listener is stored as given, so null
     * removes any earlier one.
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
     * Empty content shows nothing and creates no popup.
     */
    public static void showByToast(Activity activity, String content) {
        if (StrUtils.isEmpty(content)) {
            return;
        }
        ToastPopup3 popup = new ToastPopup3(activity);
        popup.setContent(content);
        popup.show();
    }

    public static void showByToast(Activity activity, String title, String content) {
        if (StrUtils.isEmpty(content)) {
            return;
        }
        // An empty title goes through the single-argument setContent, which hides the title view.
        ToastPopup3 popup = new ToastPopup3(activity);
        if (StrUtils.isEmpty(title)) {
            popup.setContent(content);
        } else {
            popup.setContent(title, content);
        }
        popup.show();
    }

    /**
     * Returns null for empty content. Otherwise it returns the shown popup, whose right button
     * closes it and then runs onClickListener.
     */
    public static ToastPopup3 showByToastAndConfirm(Activity activity, String content,
                                                  View.OnClickListener onClickListener) {
        if (StrUtils.isEmpty(content)) {
            return null;
        }
        ToastPopup3 popup = new ToastPopup3(activity);
        popup.setContent(content);
        popup.setOnClickRightListener(onClickListener);
        popup.show();
        return popup;
    }

    /**
     * Makes the warning icon visible; the icon is not hidden again anywhere in this class.
     */
    public void warning(){
        ImageView v = findView(R.id.iv_warning);
        v.setVisibility(View.VISIBLE);
    }
}
