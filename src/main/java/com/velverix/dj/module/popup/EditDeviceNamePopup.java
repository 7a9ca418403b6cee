/*
 * Edits a device name: setTitle prefills the field, and the right button trims and validates the
 * input. A valid name is handed to the OnStringListener after the popup starts to fade away.
 * validateTitle accepts 1 to 50 characters drawn only from CJK ideographs, ASCII letters and
 * digits, and seven full-width punctuation marks, and shows a toast for the first rule that fails.
 * The static init builds the popup, prefills it, sets the listener and shows it; without a
 * listener the confirm button does nothing.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.utils.ToastUtils;

/**
 * 设备名称修改弹窗
 * <p>
 * 功能说明：
 * 1. 支持修改设备名称
 * 2. 设备名称不允许空格
 */
public class EditDeviceNamePopup extends BasePopup {

    EditText etInput;
    private OnStringListener onStringListener;

    public OnStringListener getOnStringListener() {
        return onStringListener;
    }

    public EditDeviceNamePopup(Activity activity) {
        super(activity);
    }

    @Override
    protected void initView() {
        etInput = findView(R.id.et_input);

        findView(R.id.tv_right, v -> {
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

        findView(R.id.tv_left, v -> dismissForAlpha());
        findView(R.id.tv_bg, v -> dismissForAlpha());
    }

    /**
     * 设置设备名称
     */
    public void setTitle(String deviceName) {
        // 设置设备名称
        etInput.setText(deviceName);
        etInput.setSelection(deviceName != null ? deviceName.length() : 0);
    }

    /**
     * 校验设备名称
     * @param deviceName 设备名称
     * @return 是否通过校验
     */
    private boolean validateTitle(String deviceName) {
        // 校验空值
        if (TextUtils.isEmpty(deviceName)) {
            ToastUtils.showToast(getActivity(), "标题不能为空");
            return false;
        }

        // 校验长度
        if (deviceName.length() > 50) {
            ToastUtils.showToast(getActivity(), "标题不能超过50个字符");
            return false;
        }

        // 校验非法字符
        if (deviceName.contains(" ") || deviceName.contains("\n") ||
                deviceName.contains("\r") || deviceName.contains("\t")) {
            // Whitespace gets its own message here; the character loop below would reject these
            // characters too.
            ToastUtils.showToast(getActivity(), "标题不能包含空格或换行符");
            return false;
        }

        for (int i = 0; i < deviceName.length(); i++) {
            char c = deviceName.charAt(i);
            // 0x4E00 to 0x9FA5 is the CJK Unified Ideographs range. For example "Room1" passes,
            // "Room-1" fails on '-', and "Room 1" has already failed on the space.
            if (!((c >= 0x4E00 && c <= 0x9FA5) ||
                    (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') ||
                    ("。，！？；：、".indexOf(c) >= 0))) {
                ToastUtils.showToast(getActivity(), "标题包含不允许的特殊字符");
                return false;
            }
        }

        return true;
    }

    /**
     * 初始化弹窗
     *
     * @param activity    Activity实例
     * @param deviceName  设备名称
     * @param listener    确认按钮回调监听器
     */
    public static void init(Activity activity, String deviceName, OnStringListener listener) {
        EditDeviceNamePopup popup = new EditDeviceNamePopup(activity);
        popup.setTitle(deviceName);
        // Set directly on the field, since the class offers a getter but no setter for the
        // listener.
        popup.onStringListener = listener;
        popup.showForAlpha();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_edit_device_name;
    }

    @Override
    public boolean isAdjustResize() {
        return true;
    }

    @Override
    public void onClick(View v) {

    }
}
