/*
 * Shows a 3-2-1 countdown on a fading popup and notifies a listener when it reaches zero. show
 * starts the count and fades in; a main-thread handler then ticks once per second and animates
 * each number. On the last tick it calls dismiss and posts the listener callback 200 ms later.
 * dismiss removes every pending handler message before fading out, so a dismissal from outside
 * cancels the count and the listener is not called. isShowOrDismiss drops show or dismiss calls
 * that arrive during a fade, and destroy clears the listener and handler for teardown.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velverix.dj.R;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;

/**
 * 倒计时弹窗
 */
public class CountdownPopup extends BasePopup {

    private TextView tvCountdown;
    private int countdown = 3;
    private OnCountdownFinishListener onCountdownFinishListener;
    /**
     * Bound to the main looper so ticks run on the UI thread and can touch tvCountdown; destroy
     * sets it to null, and the null checks below respect that.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // 显示/隐藏动画遮罩标识，用于防止快速连续调用
    private boolean isShowOrDismiss = false;

    /**
     * 倒计时结束回调接口
     */
    public interface OnCountdownFinishListener {
        void onCountdownFinish();
    }

    public CountdownPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected void initView() {
        tvCountdown = findView(R.id.tv_countdown);
    }

    /**
     * 设置倒计时结束监听器
     */
    public void setOnCountdownFinishListener(OnCountdownFinishListener listener) {
        this.onCountdownFinishListener = listener;
    }

    @Override
    public void show() {
        if(isShowOrDismiss) {
            return;
        }
        // 设置显示遮罩，防止快速连续调用
        isShowOrDismiss = true;

        // The base show runs first so the countdown text and the fade-in have a view to work on.
        super.show();

        // 开始倒计时
        startCountdown();

        AnimatorUtils util = new AnimatorUtils();
        util.startFadeInFadeOut(getView(), 0F, 1F, new OnBooleanListener() {
            @Override
            public void callback(boolean value) {
                // 动画完成后清除遮罩
                // 此时弹窗已完全显示，可以接受新的显示/隐藏调用
                isShowOrDismiss = false;
            }
        });
    }

    @Override
    public void dismiss() {
        if(isShowOrDismiss) {
            return;
        }
        // 设置隐藏遮罩，防止在动画执行期间用户快速连续调用
        isShowOrDismiss = true;

        // 停止倒计时
        stopCountdown();

        AnimatorUtils util = new AnimatorUtils();
        util.startFadeInFadeOut(getView(), 1F, 0F, new OnBooleanListener() {
            @Override
            public void callback(boolean value) {
                // 淡出动画完成后再真正调用父类 dismiss()
                CountdownPopup.super.dismiss();
                // 清除遮罩，允许新的显示请求
                isShowOrDismiss = false;
            }
        });
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // Reset to 3 so each show restarts the count. Timeline: "3" at show, "2" after 1 s, "1"
        // after 2 s, and at 3 s the count reaches 0, dismiss runs and the listener follows about
        // 200 ms later.
        countdown = 3;
        updateCountdownText();
        scheduleNextCountdown();
    }

    /**
     * 停止倒计时
     */
    private void stopCountdown() {
        if (handler != null) {
            // A null token removes all callbacks and messages, covering both a pending tick and a
            // pending finish callback.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * 更新倒计时文本（带动画效果）
     */
    private void updateCountdownText() {
        if (tvCountdown != null) {
            // 大数字缩放动画
            tvCountdown.setText(String.valueOf(countdown));
            // Each number starts at half size and grows to full size over 300 ms, well inside the
            // 1000 ms between ticks.
            tvCountdown.setScaleX(0.5f);
            tvCountdown.setScaleY(0.5f);
            tvCountdown.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(300)
                    .start();
        }
    }

    /**
     * 调度下一次倒计时
     */
    private void scheduleNextCountdown() {
        if (handler != null) {
            handler.postDelayed(() -> {
                countdown--;
                // Values above zero are shown and the next tick is queued; zero itself is never
                // displayed.
                if (countdown > 0) {
                    updateCountdownText();
                    scheduleNextCountdown();
                } else {
                    // 倒计时结束，通知外部
                    dismiss();
                    // dismiss has already cleared pending messages, so a callback posted after it
                    // survives and fires 200 ms later.
                    if (onCountdownFinishListener != null) {
                        // 延迟 200ms 后回调
                        handler.postDelayed(() -> onCountdownFinishListener.onCountdownFinish(), 200);
                    }
                }
            }, 1000); // 1秒后执行下一次倒计时
        }
    }

    /**
     * 释放资源
     */
    public void destroy() {
        // stopCountdown and the direct removal clear the same handler; once it is null, later
        // schedule and stop calls do nothing.
        stopCountdown();
        onCountdownFinishListener = null;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_countdown;
    }

    @Override
    public void onClick(View v) {
    }
}
