package com.syvivel.common.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import com.syvivel.common.impl.OnBooleanListener;

/**
 * 动画工具
 */
public class AnimatorUtils {

    private static final long FADE_DURATION = 200;

    /**
     * Fades the view's alpha from one value to another; onEnd gets true when the fade ends (also
     * when it is cancelled).
     */
    public void startFadeInFadeOut(View view, float from, float to, OnBooleanListener onEnd) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", from, to);
        animator.setDuration(FADE_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onEnd != null) {
                    onEnd.callback(true);
                }
            }
        });
        animator.start();
    }
}
