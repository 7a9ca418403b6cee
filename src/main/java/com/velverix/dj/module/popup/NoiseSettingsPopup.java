/*
 * Shows a slider for a noise reduction level from 0 to 15, with a label that names the band. When
 * the user drags, the level and label update and each step is reported through
 * onNoiseLevelChanged. Releasing the thumb reports the final value through onNoiseLevelSet.
 * setNoiseLevel moves the slider from code without notifying the listener, and tapping the rly_bg
 * view dismisses the popup.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;

public class NoiseSettingsPopup extends BasePopup implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private boolean isShowOrDismiss = false; //是否处于显示或消失过程中

    private TextView tvNoiseLevel;
    private SeekBar seekBarNoise;
    private View.OnClickListener onUnbindClickListener;
    private OnNoiseSettingsListener onNoiseSettingsListener;
    
    /**
     * Kept in step with the slider so that onStopTrackingTouch can report the last value.
     */
    private int currentNoiseLevel = 0; // 当前降噪等级，范围0-15
    
    public interface OnNoiseSettingsListener {
        void onNoiseLevelChanged(int level);
        void onNoiseLevelSet(int level);
    }
    
    public NoiseSettingsPopup(Activity context) {
        super(context);
    }

    @Override
    protected void initView() {
        tvNoiseLevel = findView(R.id.tv_noise_level);
        seekBarNoise = findView(R.id.seekbar_noise);
        // Passes this popup as the click handler for the background view; onClick below dismisses
        // when that view is tapped.
        findView(R.id.rly_bg, this);
        
        initSeekBar();
    }

    /**
     * 初始化SeekBar
     */
    private void initSeekBar() {
        // A max of 15 with the default minimum of 0 gives the 0–15 range that the label bands
        // expect.
        seekBarNoise.setMax(15);
        seekBarNoise.setProgress(0);
        seekBarNoise.setOnSeekBarChangeListener(this);
        updateNoiseValueDisplay(0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_noise_settings;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rly_bg) {
            dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Calls to setProgress from code report fromUser as false, so setNoiseLevel does not echo
        // back to the listener.
        if (fromUser) {
            currentNoiseLevel = progress;
            updateNoiseValueDisplay(progress);
            
            // 通知监听器
            if (onNoiseSettingsListener != null) {
                onNoiseSettingsListener.onNoiseLevelChanged(progress);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // 当用户停止拖拽时，通知监听器设置降噪等级
        if (onNoiseSettingsListener != null) {
            onNoiseSettingsListener.onNoiseLevelSet(currentNoiseLevel);
        }
    }

    /**
     * 更新降噪等级显示
     */
    private void updateNoiseValueDisplay(int level) {
        // 等级0表示关闭，等级1-5表示低，等级6-10表示中，等级11-15表示高
        String levelText = getNoiseReductionLevelDesc(level);
        // Example: level 7 falls in the 6–10 band and shows "降噪等级: 中 (7)".
        tvNoiseLevel.setText("降噪等级: " + levelText + " (" + level + ")");
    }

    /**
     * 根据降噪等级获取等级描述
     */
    private String getNoiseReductionLevelDesc(int level) {
        // Values outside 0–15 map to "未知"; the slider itself cannot produce them.
        if (level == 0) {
            return "关";
        } else if (level > 0 && level <= 5) {
            return "低";
        } else if (level > 5 && level <= 10) {
            return "中";
        } else if (level > 10 && level <= 15) {
            return "高";
        } else {
            return "未知";
        }
    }

    /**
     * 设置降噪等级
     * @param level 降噪等级，范围0-15
     */
    public void setNoiseLevel(int level) {
        // Out-of-range values are ignored, leaving the current level, slider and label unchanged.
        if (level >= 0 && level <= 15) {
            currentNoiseLevel = level;
            seekBarNoise.setProgress(level);
            updateNoiseValueDisplay(level);
        }
    }

    /**
     * 获取当前降噪等级
     * @return 当前降噪等级，范围0-15
     */
    public int getNoiseLevel() {
        return currentNoiseLevel;
    }

    /**
     * 设置解绑按钮点击事件
     * @param listener
     */
    public void setOnUnbindClickListener(View.OnClickListener listener) {
        this.onUnbindClickListener = listener;
    }
    
    /**
     * 设置降噪设置监听器
     * @param listener
     */
    public void setOnNoiseSettingsListener(OnNoiseSettingsListener listener) {
        this.onNoiseSettingsListener = listener;
    }
}
