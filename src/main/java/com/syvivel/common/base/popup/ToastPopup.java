/*
 * Shows a confirmation popup with an optional title, content text and left and right buttons,
 * using the full-window show of BasePopup. Its show and dismiss fade the root view and share
 * isShowOrDismiss, so while either fade runs the other call is ignored. Button and background taps
 * instead close the popup at once through BasePopup.dismiss, which restores the window alpha, and
 * then run the stored listener. The static showByToast helpers create, fill and show a new
 * instance in one call, and do nothing when the content is empty.
 */
package com.syvivel.common.base.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvivel.common.R;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.StrUtils;

/**
 * Toast的公共弹窗
 **/
public class ToastPopup extends BasePopup implements View.OnClickListener {
    /**
     * These fields are assigned in initView during the BasePopup constructor. They have no
     * initializer, so those assignments survive construction.
     */
    private TextView tvTitle;
    private TextView tvContent;
    private TextView btnLeft;
    private TextView btnRight;

    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;

    /**
     * This initializer runs after the BasePopup constructor. That does no harm, because initView
     * never touches this flag.
     */
    private boolean isShowOrDismiss = false;

    public ToastPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast;
    }

    @Override
    protected void initView() {
        tvTitle = findView(R.id.tv_title);
        tvContent = findView(R.id.tv_content);

        findView(R.id.rly_bg, this);

        btnLeft = findView(R.id.tv_left, this);
        btnRight = findView(R.id.tv_right, this);
    }

    @Override
    public void onClick(View v) {
        // The popup is closed first and the listener runs after, so the listener sees it already
        // closed. BasePopup.dismiss is immediate and skips the fade-out this class adds.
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
        if (v.getId() == R.id.rly_bg) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        if(isShowOrDismiss){
            return;
        }
        isShowOrDismiss = true;
        super.show();
        new AnimatorUtils().startFadeInFadeOut(getView(), 0F, 1F, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                isShowOrDismiss = false;
            }
        });
    }

    /**
     * Fades the view out and closes the window only in the callback, so the popup stays visible
     * during the fade. A call made during a fade-in is dropped, not queued.
     */
    public void dismiss() {
        if(isShowOrDismiss){
            return;
        }
        isShowOrDismiss = true;
        new AnimatorUtils().startFadeInFadeOut(getView(), 1F, 0F, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                ToastPopup.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    public void setContent(String content) {
        setContent(null, content);
    }

    /**
     * A null or empty title or content hides the matching view with GONE rather than leaving a
     * blank line. For example, setContent("Hi") passes a null title and shows only the content.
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
     * A null or empty text keeps the button's current label. The listener is always replaced, and
     * null is allowed because onClick checks for it.
     */
    public void setOnClickLeftListener(String btnLeftTxt, View.OnClickListener onClickLeftListener) {
        if (!TextUtils.isEmpty(btnLeftTxt)) {
            btnLeft.setText(btnLeftTxt);
        }
        this.onClickLeftListener = onClickLeftListener;
    }

    public void setOnClickRightListener(View.OnClickListener onClickRightListener) {
        setOnClickRightListener(null, onClickRightListener);
    }

    public void setOnClickRightListener(String btnRightTxt, View.OnClickListener onClickRightListener) {
        if (!TextUtils.isEmpty(btnRightTxt)) {
            btnRight.setText(btnRightTxt);
        }
        this.onClickRightListener = onClickRightListener;
    }

    public static void showByToast(Activity activity, String content) {
        if (StrUtils.isEmpty(content)) {
            return;
        }
        ToastPopup toastPopup = new ToastPopup(activity);
        toastPopup.setContent(content);
        toastPopup.show();
    }

    public static void showByToast(Activity activity, String title, String content) {
        if (StrUtils.isEmpty(content)) {
            return;
        }
        ToastPopup toastPopup = new ToastPopup(activity);
        // An empty title takes the single-argument path, which hides the title view.
        if(StrUtils.isEmpty(title)){
            toastPopup.setContent(content);
        }else{
            toastPopup.setContent(title, content);
        }
        toastPopup.show();

    }

    /**
     * The passed listener runs after the right button closes the popup. The left button has no
     * listener here, so it only closes the popup.
     */
    public static void showByToastAndConfirm(Activity activity, String content, View.OnClickListener onClickListener) {
        if (StrUtils.isEmpty(content)) {
            return;
        }
        ToastPopup toastPopup = new ToastPopup(activity);
        toastPopup.setContent(content);
        toastPopup.setOnClickRightListener(onClickListener);
        toastPopup.show();

    }
}
