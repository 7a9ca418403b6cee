/*
 * Shows a fixed legend of six battery states, each with an icon, a status label and an optional
 * expected duration, all read from string resources. initView binds the views, attaches dismiss
 * handlers to the close icon and background, and then builds the rows. initBatteryItems builds
 * them by inflating one item_battery_level view per BatteryItem through createBatteryItemView. The
 * static show method builds a popup and displays it with the fade variant.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;

/**
 * 电池电量弹窗
 */
public class BatteryLevelPopup extends BasePopup {

    /**
     * Assigned from the two-argument findView form, which also receives the dismiss handler.
     */
    private ImageView ivClose;
    private LinearLayout llBatteryItems;
    private TextView tvNote;

    public BatteryLevelPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected void initView() {
        llBatteryItems = findView(R.id.ll_battery_items);
        ivClose = findView(R.id.iv_close, v -> dismiss());
        tvNote = findView(R.id.tv_note);
        findView(R.id.rly_bg, v -> dismiss());
        initBatteryItems();
        tvNote.setText(getActivity().getString(R.string.battery_note));
    }

    /**
     * 初始化电池项列表
     */
    private void initBatteryItems() {
        // Clearing first means a repeated call rebuilds the list instead of appending another six
        // rows.
        llBatteryItems.removeAllViews();

        // Array order is display order; the last two states pass an empty duration.
        BatteryItem[] items = {
                new BatteryItem(R.drawable.ic_p_2, getActivity().getString(R.string.battery_full), getActivity().getString(R.string.battery_duration_20_30h)),
                new BatteryItem(R.drawable.ic_p_3, getActivity().getString(R.string.battery_high), getActivity().getString(R.string.battery_duration_10_20h)),
                new BatteryItem(R.drawable.ic_p_4, getActivity().getString(R.string.battery_medium), getActivity().getString(R.string.battery_duration_3_10h)),
                new BatteryItem(R.drawable.ic_p_5, getActivity().getString(R.string.battery_low), getActivity().getString(R.string.battery_duration_less_3h)),
                new BatteryItem(R.drawable.ic_p_6, getActivity().getString(R.string.battery_need_charge), ""),
                new BatteryItem(R.drawable.ic_p_1, getActivity().getString(R.string.battery_charging), "")
        };

        for (BatteryItem item : items) {
            View view = createBatteryItemView(item);
            llBatteryItems.addView(view);
        }
    }

    /**
     * 创建电池项视图
     */
    private View createBatteryItemView(BatteryItem item) {
        // Inflated without a parent; initBatteryItems attaches it with addView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_battery_level, null);

        ImageView ivBattery = view.findViewById(R.id.iv_battery);
        TextView tvStatus = view.findViewById(R.id.tv_status);
        TextView tvDuration = view.findViewById(R.id.tv_duration);

        ivBattery.setImageResource(item.iconRes);
        tvStatus.setText(item.status);
        tvDuration.setText(item.duration);

        // 如果没有时长，隐藏时长TextView
        if (item.duration.isEmpty()) {
            // Empty durations, as in the last two rows, use GONE so the view takes no space in the
            // row.
            tvDuration.setVisibility(View.GONE);
        } else {
            tvDuration.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * 静态方法：创建并显示弹窗
     */
    public static void show(Activity activity) {
        // A fresh popup is built on every call and no reference to it is kept.
        BatteryLevelPopup popup = new BatteryLevelPopup(activity);
        popup.showForAlpha();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_battery_level;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 电池项数据类
     */
    private static class BatteryItem {
        /**
         * Plain holder filled once by the constructor and read only by createBatteryItemView.
         */
        int iconRes;      // 图标资源ID
        String status;    // 状态文本
        String duration;  // 预计时长

        BatteryItem(int iconRes, String status, String duration) {
            this.iconRes = iconRes;
            this.status = status;
            this.duration = duration;
        }
    }
}
