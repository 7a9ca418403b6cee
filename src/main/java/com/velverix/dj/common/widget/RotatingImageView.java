/*
 * Image view that spins itself: while the rotating flag is set, each draw advances its rotation by
 * 10 degrees and schedules another draw for the next animation frame. The flag starts true, so a
 * newly shown view spins without any call to startRotation. stopRotation only clears the flag,
 * which leaves the view at its last angle.
 */
package com.velverix.dj.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RotatingImageView extends AppCompatImageView {
    private float rotationAngle = 0f;
    private boolean isRotating = true; // 控制是否旋转

    public RotatingImageView(Context context) {
        super(context);
    }

    public RotatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isRotating) {
            rotationAngle = (rotationAngle + 10) % 360;
            setRotation(rotationAngle);
            postInvalidateOnAnimation(); // 继续动画
        }
    }

    // 启动旋转
    public void startRotation() {
        isRotating = true;
        postInvalidateOnAnimation();
    }

    // 停止旋转
    public void stopRotation() {
        isRotating = false;
    }

    // 判断是否正在旋转
    public boolean isRotating() {
        return isRotating;
    }
}
