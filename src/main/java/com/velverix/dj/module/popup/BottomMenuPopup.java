/*
 * Shows a bottom menu whose rows are built in code. initView wires the background and close taps
 * to dismiss and empties the rly_btn container. Each add call then appends one tappable text row
 * with a left icon, and the first call also inserts a 1px gray divider above the rows. Tapping any
 * row runs its callback, if one was given, and then dismisses the popup.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.common.impl.OnCallbackListener;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.DensityUtils;

public class BottomMenuPopup extends BasePopup {
    LinearLayout rlyBtn;
    /**
     * Set to false by the first add call, so the divider is inserted only once, above the first
     * row.
     */
    private boolean isFirst = true;


    public BottomMenuPopup(Activity context) {
        super(context);
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(String title) {
        TextView tvTitle = findView(R.id.tv_title);
        tvTitle.setText(title == null ? "" : title);
    }

    @Override
    protected void initView() {
        // 点击背景、关闭按钮时关闭弹窗
        findView(R.id.tv_bg, (v) -> dismiss());
        findView(R.id.ic_close, (v) -> dismiss());

        rlyBtn = findView(R.id.rly_btn);
        // Clears any children the layout defines, so the container holds only the divider and the
        // rows that add inserts.
        rlyBtn.removeAllViews();
    }

    /**
     * 添加面板项
     *
     * @param text
     * @param rImgId
     * @param textColor
     * @param listener
     */
    public void add(String text, int rImgId, int textColor, OnCallbackListener listener) {
        if (isFirst) {
            isFirst = false;
            // 添加一个分割线
            View view = new View(getActivity());
            view.setBackgroundColor(ColorUtils.getColor(R.color.gray_cccc));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            rlyBtn.addView(view, layoutParams);
        }

        TextView textView = new TextView(getActivity());
        // Each row is full width and 54dp tall; dip2px converts density-independent units to
        // pixels for the current screen.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(54));
        textView.setLayoutParams(layoutParams);//设置宽高
        textView.setGravity(Gravity.FILL);//文字填满
        textView.setTextSize(14);
        textView.setTextColor(textColor);
        // 设置左侧图标
        textView.setCompoundDrawablePadding(DensityUtils.dip2px(8));
        // rImgId is a drawable resource id placed at the start of the text. A 0 in any slot,
        // including this one, means no drawable there.
        textView.setCompoundDrawablesWithIntrinsicBounds(rImgId, 0, 0, 0);
        textView.setText(text);
        textView.setOnClickListener((view) -> {
            if (listener != null) {
                listener.callback();
            }

            // Runs after the callback, so the popup closes whether or not a listener was given.
            dismiss();
        });

        rlyBtn.addView(textView);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_menu1;
    }

    @Override
    public void onClick(View view) {

    }
}
