/*
 * Edits a title in a popup with a submit button. It follows the device-name popup but with looser
 * rules: up to 200 characters, inner spaces allowed, and a larger set of ASCII and full-width
 * symbols. Submit trims the input, validates it, starts the fade-out and passes the text to the
 * OnStringListener. The static init constructs the popup, prefills it, attaches the listener and
 * shows it; without a listener, submit does nothing.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.utils.ToastUtils;

/**
 * 标题修改弹窗
 */
public class EditTitlePopup extends BasePopup {

    EditText etInput;
    private OnStringListener onStringListener;

    public OnStringListener getOnStringListener() {
        return onStringListener;
    }

    public EditTitlePopup(Activity activity) {
        super(activity);
        // Resizes the window for the soft keyboard so the input stays visible while typing.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void initView() {
        // The background and close icon close with dismiss, while a successful submit closes with
        // dismissForAlpha.
        findView(R.id.tv_bg, v -> dismiss());
        findView(R.id.iv_close, v -> dismiss());

        etInput = findView(R.id.et_input);

        findView(R.id.tv_submit, v -> {
            if (onStringListener == null) {
                return;
            }

            // 获取输入内容
            String inputText = etInput.getText().toString().trim();

            // 校验输入内容
            if (!validateTitle(inputText)) {
                return;
            }

            dismissForAlpha();

            onStringListener.callback(inputText);

            dismissForAlpha();
        });
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        // 设置标题
        etInput.setText(title);
        // Puts the cursor after the prefilled text, or at 0 for null; this needs etInput from
        // initView.
        etInput.setSelection(title != null ? title.length() : 0);
    }

    /**
     * 校验标题
     * @param title 标题内容
     * @return 是否通过校验
     */
    private boolean validateTitle(String title) {
        // 校验空值
        if (TextUtils.isEmpty(title)) {
            ToastUtils.showToast(getActivity(), "标题不能为空");
            return false;
        }

        // 校验长度
        if (title.length() > 200) {
            // Measured after trimming in UTF-16 chars, so 201 characters are rejected.
            ToastUtils.showToast(getActivity(), "标题不能超过200个字符");
            return false;
        }

        // 校验非法字符
        if (title.contains("\n") || title.contains("\r") ||
                title.contains("\t")) {
            // Spaces are not rejected here because the allowed-symbol string below includes the
            // space character.
            ToastUtils.showToast(getActivity(), "标题不能包含换行符或制表符");
            return false;
        }

        // 校验是否只包含允许的字符（中英文、数字、常用符号）
        for (int i = 0; i < title.length(); i++) {
            char c = title.charAt(i);
            // Each char must be a CJK ideograph, an ASCII letter or digit, or appear in the symbol
            // string; e.g. "Plan B: 50%" passes, while "a/b" fails on '/'.
            if (!((c >= 0x4E00 && c <= 0x9FA5) ||  // 中文
                    (c >= 'a' && c <= 'z') ||          // 小写字母
                    (c >= 'A' && c <= 'Z') ||          // 大写字母
                    (c >= '0' && c <= '9') ||          // 数字
                    ("。，！？；：、 : - , . % # @ ! ！ ".indexOf(c) >= 0))) {  // 常用符号
                ToastUtils.showToast(getActivity(), "标题包含不允许的特殊字符");
                return false;
            }
        }

        return true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * 初始化弹窗
     *
     * @param activity    Activity实例
     * @param title       标题内容
     * @param listener    确认按钮回调监听器
     */
    public static void init(Activity activity, String title, OnStringListener listener) {
        EditTitlePopup popup = new EditTitlePopup(activity);
        popup.setTitle(title);
        popup.onStringListener = listener;
        popup.showForAlpha();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_edit_title;
    }

    @Override
    public boolean isAdjustResize() {
        return true;
    }

    @Override
    public void onClick(View v) {

    }
}
