/*
 * Collects a folder title and one of seven preset colors, then sends them with the stored folder
 * number through FileHttp.update. initView binds the views, selects the first swatch and wires the
 * input, swatch, submit and close handlers. Callers may then use setTitle, setSelectedColor and
 * setFolderNo to prefill an existing folder. The shared selectedColorIndex ties the highlighted
 * swatch in colorList to the colorValues entry that gets submitted, so both arrays must keep the
 * same order and length.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.core.http.FileHttp;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.ToastUtils;

/**
 * 添加文件夹弹窗
 */
public class AddFolderPopup extends BasePopup {

    TextView tvSubmit;
    EditText etInput;
    /**
     * Swatch containers where position i pairs with colorValues[i]; the selected state of a
     * container is what marks the current color.
     */
    RelativeLayout[] colorList;

    // 颜色值列表（与颜色选择器对应）
    private final int[] colorValues = {
            R.color.blue_76FF,
            R.color.orange_FF9000,
            R.color.green_20B442,
            R.color.folder_color_purple,
            R.color.red_0000,
            R.color.folder_color_cyan,
            R.color.black
    };

    // 当前选中的颜色索引
    private int selectedColorIndex = 0;

    // 标识是否为修改模式
    private boolean isEditMode = false;

    // 文件夹唯一标识
    private String folderNo;

    public AddFolderPopup(Activity activity) {
        super(activity);
        // Resizes the window for the soft keyboard so the input and submit button stay visible
        // while typing.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Passed unchanged to the update request; it stays null if this is never called.
     */
    public void setFolderNo(String folderNo) {
        this.folderNo = folderNo;
    }

    public String getFolderNo() {
        return folderNo;
    }

    @Override
    protected void initView() {
        tvSubmit = findView(R.id.tv_submit);
        etInput = findView(R.id.et_input);

        // 初始化颜色列表
        colorList = new RelativeLayout[7];
        // Seven containers match the seven entries of colorValues; a different count would let
        // selectColor or setSelectedColor index past one of the arrays.
        colorList[0] = findView(R.id.rly_color_1);
        colorList[1] = findView(R.id.rly_color_2);
        colorList[2] = findView(R.id.rly_color_3);
        colorList[3] = findView(R.id.rly_color_4);
        colorList[4] = findView(R.id.rly_color_5);
        colorList[5] = findView(R.id.rly_color_6);
        colorList[6] = findView(R.id.rly_color_7);

        // 为颜色按钮添加点击监听
        for (int i = 0; i < colorList.length; i++) {
            // Each lambda captures its own copy of the position rather than the changing loop
            // counter.
            final int index = i;
            colorList[i].setOnClickListener(v -> selectColor(index));
        }

        // 默认选中第一个颜色
        selectColor(0);

        // 添加文本变化监听器
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluates the submit highlight on every edit, including the text set by
                // setTitle.
                updateSubmitButtonState();
            }
        });

        // 设置提交按钮点击监听
        tvSubmit.setOnClickListener(v -> onSubmitClicked());

        findView(R.id.iv_close).setOnClickListener(v -> dismiss());
        // The background tap uses the two-argument findView form and closes with dismissForAlpha,
        // while the close icon uses dismiss.
        findView(R.id.tv_bg, v -> dismissForAlpha());
    }

    /**
     * 选择颜色
     * @param index 颜色索引
     */
    private void selectColor(int index) {
        // 取消之前选中的
        colorList[selectedColorIndex].setSelected(false);

        // 设置新的选中
        selectedColorIndex = index;
        // Clearing the previous swatch first keeps exactly one highlighted; if index equals the
        // current one, it is cleared and set again.
        colorList[selectedColorIndex].setSelected(true);
    }

    /**
     * 更新提交按钮状态
     */
    private void updateSubmitButtonState() {
        String title = etInput.getText().toString().trim();
        // Only the visual selected state changes and the button still takes clicks, so
        // onSubmitClicked repeats both checks. Length counts UTF-16 chars after trimming, e.g. "
        // abc  " counts as 3.
        boolean canSubmit = !TextUtils.isEmpty(title) && title.length() <= 20;
        tvSubmit.setSelected(canSubmit);
    }

    /**
     * 设置标题（用于修改文件夹）
     * @param title 标题内容，为null或空则为新建模式
     */
    public void setTitle(String title) {
        // 判断是否为修改模式
        isEditMode = !TextUtils.isEmpty(title);

        // 设置标题文本
        etInput.setText(title);
        // Puts the cursor after the prefilled text, or at 0 for null; this dereferences etInput,
        // so initView must have run first.
        etInput.setSelection(title != null ? title.length() : 0);

        // 更新按钮状态
        updateSubmitButtonState();

        // 更新弹窗标题和按钮文本
        TextView tvTitle = findView(R.id.tv_title);
        // The empty check at the top decides the labels: any non-empty title gives edit wording,
        // null or empty gives create wording.
        tvTitle.setText(isEditMode ? "修改标题" : "添加标题");
        tvSubmit.setText(isEditMode ? "保    存" : "创    建");
    }

    /**
     * 提交按钮点击处理
     */
    private void onSubmitClicked() {
        String title = etInput.getText().toString().trim();

        // 校验标题
        if (TextUtils.isEmpty(title)) {
            // Checked after trimming, so input made only of spaces is rejected here.
            ToastUtils.showToast(getActivity(), "请输入标题");
            return;
        }

        if (title.length() > 20) {
            ToastUtils.showToast(getActivity(), "标题不能超过20个字");
            return;
        }

        // 获取颜色值（转换为十六进制字符串，去除alpha通道）
        int color = getActivity().getResources().getColor(colorValues[selectedColorIndex]) & 0xFFFFFF;
        // getColor returns an ARGB int and the mask drops alpha, so 0xFF123456 becomes 0x123456
        // and formats as "#123456", always six uppercase hex digits.
        String colorHex = String.format("#%06X", color);

        // The popup is dismissed right after the request starts, without waiting for its callback.
        updateFolder(title, colorHex);

        // 关闭弹窗
        dismiss();
    }

    /**
     * 设置选中的颜色（根据颜色值）
     * @param colorHex 颜色值，格式为 "#RRGGBB"
     */
    public void setSelectedColor(String colorHex) {
        // Null or empty leaves the current selection untouched.
        if (TextUtils.isEmpty(colorHex)) {
            return;
        }

        // 将当前选中的取消
        colorList[selectedColorIndex].setSelected(false);

        // 遍历颜色列表，找到匹配的颜色
        for (int i = 0; i < colorValues.length; i++) {
            // Builds the same "#RRGGBB" form as onSubmitClicked, so a value saved by a submission
            // maps back to its swatch.
            int color = getActivity().getResources().getColor(colorValues[i]) & 0xFFFFFF;
            String hex = String.format("#%06X", color);

            // Case-insensitive, so "#abcdef" matches "#ABCDEF"; a value carrying alpha digits such
            // as "#FF123456" matches no entry.
            if (colorHex.equalsIgnoreCase(hex)) {
                selectedColorIndex = i;
                // 选中该颜色
                colorList[selectedColorIndex].setSelected(true);
                return;
            }
        }
    }

    /**
     * 保存文件夹信息
     * @param title 标题
     * @param color 颜色值（十六进制字符串）
     */
    public void updateFolder(String title, String color) {
        // A true result closes the popup with a fade; false shows a failure toast.
        new FileHttp().update(folderNo, title, color, result -> {
            if (result) {
                // 保存成功
                dismissForAlpha();
            } else {
                ToastUtils.showToast(getActivity(), "添加失败");
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_add_folder;
    }

    @Override
    public boolean isAdjustResize() {
        // Reports resize mode to the base popup, consistent with the soft input mode set in the
        // constructor.
        return true;
    }

    @Override
    public void onClick(View v) {

    }
}
