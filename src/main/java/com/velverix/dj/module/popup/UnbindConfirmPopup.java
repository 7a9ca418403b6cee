/*
 * A fixed-text dialog built from popup_toast2 that asks for confirmation with a "clear" checkbox
 * and reports that checkbox's state when the right button is tapped. Button and background taps go
 * to onClick, which closes the popup at once and then runs any stored listener. show and dismiss
 * fade the view, and isShowOrDismiss keeps a second fade from starting while one is running.
 * Because setContent ignores its arguments, the toast helpers only use their strings to decide
 * whether to show at all.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.StrUtils;

public class UnbindConfirmPopup extends BasePopup implements View.OnClickListener {


    private TextView btnLeft, btnRight;

    private View.OnClickListener onClickLeftListener;
    private View.OnClickListener onClickRightListener;

    private boolean isShowOrDismiss = false;  // true while a fade animation is running

    public UnbindConfirmPopup(Activity activity) {
        super(activity);
    }

    /**
     * The listener is attached after show, which works because it is only read when the button is
     * tapped. The callback receives cbClear's checked state at that moment.
     */
    public static void show(Activity activity, OnBooleanListener l) {
        UnbindConfirmPopup popup = new UnbindConfirmPopup(activity);
        popup.show();
        popup.setOnClickRightListener(view -> {
            l.callback(popup.isClear());
        });
    }

    CheckBox cbClear;

    private boolean isClear() {
        return cbClear.isChecked();
    }

    @Override
    protected void initView() {
        // The background view is registered with this popup too, so taps outside the buttons reach
        // onClick.
        findView(R.id.rly_bg, this);
        btnLeft = findView(R.id.tv_left, this);
        btnRight = findView(R.id.tv_right, this);
        cbClear = findView(R.id.cb_clear);
    }

    @Override
    public void onClick(View v) {
        // Closing uses super.dismiss, which skips the fade, and happens before the stored listener
        // runs.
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
        // A background tap only closes the popup, and no listener is told.
        if (v.getId() == R.id.rly_bg) {
            super.dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_toast2;
    }

    @Override
    public void show() {
        // Repeated calls during a fade return early until the animator callback clears the flag.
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
        // Ignored while the fade-in is running. super.dismiss runs only once the fade-out
        // finishes.
        if (isShowOrDismiss) {
            return;
        }
        isShowOrDismiss = true;
        new AnimatorUtils().startFadeInFadeOut(getView(), 1f, 0f, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                UnbindConfirmPopup.super.dismiss();
                isShowOrDismiss = false;
            }
        });
    }

    public void setContent(String content) {
        setContent(null, content);
    }

    public void setOnClickLeftListener(View.OnClickListener listener) {
        setOnClickLeftListener(null, listener);
    }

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
     * An empty text means no popup. Any other text still shows the layout's own wording.
     */
    public static void showByToast(Activity activity, String text) {
        if (StrUtils.isEmpty(text)) {
            return;
        }
        UnbindConfirmPopup popup = new UnbindConfirmPopup(activity);
        popup.setContent(text);
        popup.show();
    }

    public static void showByToast(Activity activity, String text, String text2) {
        if (StrUtils.isEmpty(text2)) {
            return;
        }
        UnbindConfirmPopup popup = new UnbindConfirmPopup(activity);
        if (StrUtils.isEmpty(text)) {
            popup.setContent(text2);
        } else {
            popup.setContent(text, text2);
        }
        popup.show();
    }

    /**
     * Returns null for empty text, and otherwise returns the shown popup with the right listener
     * set.
     */
    public static UnbindConfirmPopup showByToastAndConfirm(Activity activity, String text, View.OnClickListener listener) {
        if (StrUtils.isEmpty(text)) {
            return null;
        }
        UnbindConfirmPopup popup = new UnbindConfirmPopup(activity);
        popup.setContent(text);
        popup.setOnClickRightListener(listener);
        popup.show();
        return popup;
    }

    /**
     * Shows the layout's warning icon, and nothing here hides it again.
     */
    public void warning() {
        ImageView imgwarn = findView(R.id.iv_warning);
        imgwarn.setVisibility(View.VISIBLE);
    }

    // The text is not shown by this popup.
    public void setContent(String title, String content) {}

}
