/*
 * Asks for a recording title in an editable field, which init prefills with a hint and the cursor
 * at its end. The right button validates the text; if it passes, the text goes to the listener and
 * the popup dismisses. The left and close buttons fade the popup out without a callback. The mode
 * decides whether the left button is shown.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.utils.ToastUtils;

/**
 * 保存录音标题弹窗
 */
public class RecordSavePopup extends BasePopup {
    EditText etInput;
    TextView tvLeft;

    OnStringListener listener;

    /**
     * May be set before initView runs; updateMode at the end of initView applies it then.
     */
    private Mode mode = Mode.MANUAL; // 默认手动保存

    public enum Mode {
        MANUAL,  // 左右都显示
        AUTO  // 只显示右侧
    }

    public OnStringListener getListener() {
        return listener;
    }

    public void setListener(OnStringListener listener) {
        this.listener = listener;
    }

    public RecordSavePopup(Activity context) {
        super(context);
    }

    @Override
    protected void initView() {
        etInput = findView(R.id.et_title);
        tvLeft = findView(R.id.tv_left, (v) -> dismissForAlpha());
        findView(R.id.tv_right, (v) -> saveTitle());
        // The background gets a no-op handler, so taps on it are consumed without closing the
        // popup.
        findView(R.id.rly_bg, (view) -> {
        });

        findView(R.id.iv_close, (v) -> dismissForAlpha());
        updateMode();
    }

    /**
     * 保存名称
     */
    private boolean saveTitle() {
        String title = etInput.getText().toString();
        
        // 验证标题：不能为空
        if (TextUtils.isEmpty(title)) {
            // The checks stop at the first failure and leave the popup open with a toast. A title
            // of only spaces is not empty, so it passes this check.
            ToastUtils.showToast(getActivity(), "标题不能为空");
            return false;
        }
        
        // 验证标题：长度限制（最大200字符）
        if (title.length() > 200) {
            // Length counts UTF-16 chars, so a 200-char title is still accepted.
            ToastUtils.showToast(getActivity(), "标题不能超过200个字符");
            return false;
        }

        // 验证标题：不能包含换行符或制表符
        if (title.contains("\n") || title.contains("\r") || title.contains("\t")) {
            // Any newline, carriage return or tab anywhere in the title rejects it.
            ToastUtils.showToast(getActivity(), "标题不能包含换行符或制表符");
            return false;
        }

        // 回调结果
        if (listener != null) {
            listener.callback(title);
        }

        dismiss();
        return true;
    }

    public static RecordSavePopup init(Activity activity, String hint, OnStringListener listener) {
        RecordSavePopup dialog = new RecordSavePopup(activity);
        dialog.setListener(listener);
        dialog.setTitle(hint);
        dialog.show();
        return dialog;
    }

    /**
     * 设置初始标题和光标位置
     */
    private void setTitle(String title) {
        // 设置初始标题
        etInput.setText(title != null ? title : "");

        // 将光标移动到文本末尾
        etInput.setSelection(title != null ? title.length() : 0);
    }

    /**
     * 设置模式：
     * MANUAL：左右都显示（默认）
     * AUTO：左隐右显
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        // Before initView, tvLeft is null, so the mode is only stored and applied later.
        if (tvLeft != null) {
            updateMode();
        }
    }

    private void updateMode() {
        if (tvLeft != null) {
            tvLeft.setVisibility(mode == Mode.MANUAL ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_record_save;
    }

    @Override
    public boolean isAdjustResize() {
        return true;
    }

    @Override
    public void onClick(View view) {

    }
}
