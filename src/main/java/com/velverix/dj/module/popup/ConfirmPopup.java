/*
 * Builds a confirmation or notice dialog from popup_toast4 with a title, a message, an optional
 * checkbox and left and right buttons, and offers static helpers that configure and show it in one
 * call. Setters store the caller's click listeners, and onClick runs them after closing the popup
 * at once. show and dismiss fade the view in and out and share isShowOrDismiss, so only one fade
 * runs at a time. The close icon and the dimmed background leave through dismissForAlpha instead,
 * and no listener is called for them.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.StrUtils;

public class ConfirmPopup extends BasePopup implements View.OnClickListener {

    private TextView btnLeft, btnRight;
    private TextView tvTitle, tvContent;

    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;

    private boolean isShowOrDismiss = false;  // true while a fade animation is running

    public ConfirmPopup(Activity activity) {
        super(activity);
    }

    /**
     * Gives the right button the delete background and label. It fades in through showForAlpha.
     * The left button keeps its layout label and has no listener, so tapping it only closes the
     * popup.
     */
    public static void showByDelete(Activity activity, String title, String content, String btnText, View.OnClickListener listener) {
        ConfirmPopup popup = new ConfirmPopup(activity);
        popup.setContent(title, content);
        popup.setOnClickRightListenerDel(btnText, listener);
        popup.showForAlpha();
    }

    /**
     * When DeviceConnUtils.isWriteFile() is true, content2 is shown in the red warning colour in
     * place of content. Otherwise content is shown in grey.
     */
    public static void showByReset(Activity activity, String title, String content, String content2, String btnText, View.OnClickListener listener) {
        ConfirmPopup popup = new ConfirmPopup(activity);
        if (DeviceConnUtils.isWriteFile()) {
            popup.setContentWarn(title, content2);
        } else {
            popup.setContent(title, content);
        }
        popup.setOnClickRightListener(btnText, listener);
        popup.showForAlpha();
    }


    /**
     * Picks the text the same way as showByReset and also shows the checkbox. A right tap passes
     * the checkbox state to the listener, for example true if the user ticked it before tapping.
     */
    public static void showByUnbind(Activity activity, String title, String content, String content2, String cbMsg, String btnText, OnBooleanListener listener) {
        ConfirmPopup popup = new ConfirmPopup(activity);
        if (DeviceConnUtils.isWriteFile()) {
            popup.setContentWarn(title, content2);
        } else {
            popup.setContent(title, content);
        }
        popup.setCbStr(cbMsg);
        popup.setOnClickRightListener(btnText, view -> {
            listener.callback(popup.isCheck());
        });
        popup.showForAlpha();
    }

    private boolean isCheck() {
        return cb.isChecked();
    }

    private CheckBox cb;
    /**
     * Makes the checkbox visible, and a null label becomes empty text. It needs cb, which initView
     * assigns.
     */
    private void setCbStr(String string) {
        cb.setVisibility(View.VISIBLE);
        if (string == null) {
            string = "";
        }
        cb.setText(string);
    }

    @Override
    protected void initView() {
        tvTitle = findView(R.id.tv_title);
        tvContent = findView(R.id.tv_content);
        cb = findView(R.id.cb);

        // The two-argument findView calls pass this popup as the listener, so taps on both buttons
        // arrive in onClick.
        btnLeft = findView(R.id.tv_left, this);
        btnRight = findView(R.id.tv_right, this);

        findView(R.id.iv_close, view -> dismissForAlpha());
        findView(R.id.tv_bg, view -> dismissForAlpha());
    }

    @Override
    public void onClick(View v) {
        // Buttons close through super.dismiss, which skips the fade and leaves isShowOrDismiss
        // untouched. The popup is gone before the listener runs.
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
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast4;
    }

    @Override
    public void show() {
        // A second show during a running fade is ignored. The flag is cleared only in the
        // animator's callback.
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;
        super.show();
        new AnimatorUtils().startFadeInFadeOut(getView(), 0f, 1f, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                isShowOrDismiss = false;
            }
        });
    }

    @Override
    public void dismiss() {
        // This is also ignored while the fade-in runs, so a dismiss straight after show does
        // nothing. The real dismissal waits for the fade-out callback.
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;
        new AnimatorUtils().startFadeInFadeOut(getView(), 1f, 0f, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                ConfirmPopup.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    public void setContent(String content) {
        setContent(null, content);
    }

    /**
     * A null or empty title or content hides its view instead of showing blank space. The text
     * colour is always reset to grey, which undoes an earlier setContentWarn on the same popup.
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
        tvContent.setTextColor(ColorUtils.getColor(R.color.gray_8888));
    }

    /**
     * This matches setContent except that the message is coloured red.
     */
    public void setContentWarn(String title, String content) {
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
        tvContent.setTextColor(ColorUtils.getColor(R.color.red_4040));
    }

    public void setOnClickLeftListener(View.OnClickListener listener) {
        setOnClickLeftListener(null, listener);
    }

    /**
     * Empty text keeps the layout's label. The listener is always replaced, so passing null
     * removes the previous one.
     */
    public void setOnClickLeftListener(String text, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            btnLeft.setText(text);
        }
        this.onClickLeftListener = listener;
    }

    public void setOnClickRightListener(View.OnClickListener listener) {
        setOnClickRightListener(null, listener);
    }

    public void setOnClickRightListener(String text, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            btnRight.setText(text);
        }
        this.onClickRightListener = listener;
    }

    /**
     * Works like setOnClickRightListener and also swaps the right button's background drawable.
     */
    public void setOnClickRightListenerDel(String text, View.OnClickListener listener) {
        if (!TextUtils.isEmpty(text)) {
            btnRight.setText(text);
        }
        btnRight.setBackgroundResource(R.drawable.bg_record_save_btn3);
        this.onClickRightListener = listener;
    }

    /**
     * Returns without a popup when text is null or empty, so there is no blank dialog. Otherwise
     * the text shows with no title and fades in through show.
     */
    public static void showByToast(Activity activity, String text) {
        if (StrUtils.isEmpty(text)) {
            return;
        }
        ConfirmPopup popup = new ConfirmPopup(activity);
        popup.setContent(text);
        popup.show();
    }

    /**
     * text2 is required. With text "" and text2 "Saved", only "Saved" appears and the title is
     * hidden.
     */
    public static void showByToast(Activity activity, String text, String text2) {
        if (StrUtils.isEmpty(text2)) {
            return;
        }
        ConfirmPopup popup = new ConfirmPopup(activity);
        if (StrUtils.isEmpty(text)) {
            popup.setContent(text2);
        } else {
            popup.setContent(text, text2);
        }
        popup.show();
    }

    /**
     * Returns null when text is empty, so callers must check before using the result.
     */
    public static ConfirmPopup showByToastAndConfirm(Activity activity, String text, View.OnClickListener listener) {
        if (StrUtils.isEmpty(text)) {
            return null;
        }
        ConfirmPopup popup = new ConfirmPopup(activity);
        popup.setContent(text);
        popup.setOnClickRightListener(listener);
        popup.show();
        return popup;
    }

    /**
     * Looks up the warning icon on each call and makes it visible. Nothing in this class hides it
     * again.
     */
    public void warning() {
        ImageView imgwarn = findView(R.id.iv_warning);
        imgwarn.setVisibility(View.VISIBLE);
    }

}
