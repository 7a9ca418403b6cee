/*
 * Draws a row of vertical bars of random height that scroll left at a fixed speed past a red line
 * in the middle of the view. Bars at or left of the line are painted in leftWaveColor, and the
 * rest in rightWaveColor. The list waveformData is filled by onSizeChanged once the view has a
 * width, moved on each animator frame by updateWaveformPositions, and read by onDraw.
 * startRecording and resumeRecording start the frame ticks, pauseRecording stops them and leaves
 * the bars frozen, and stopRecording refills the list with fresh bars.
 */
package com.velverix.dj.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * 录音时的波形UI组件，使用了属性动画实现
 * 支持动态添加波形条，点暂停后波形不变
 * 新增：当录音时，中线左边波形为上面文字颜色，右边波形为下面文字颜色
 */
public class RecordWaveformView extends View {

    private Paint waveformPaint;         // 波形画笔
    private Paint centerLinePaint;       // 中线画笔

    private float waveformWidth;         // 单个波形宽度
    private float waveformSpacing;       // 波形间距
    private float centerLineWidth;       // 中线宽度

    private int centerLineColor = 0xFFFF0000; // 中线颜色 - 红色
    private int leftWaveColor = 0xFFBCBCBC;   // 中线左边波形颜色（上面文字颜色）
    private int rightWaveColor = 0xFF333333;  // 中线右边波形颜色（下面文字颜色）

    private boolean isRecording = false; // 是否正在录音

    private float waveformSpeed;         // 波形滚动速度（每秒移动像素）
    private ValueAnimator scrollAnimator; // 持续滚动动画
    private ValueAnimator continuousAnimator; // 持续动画
    private long lastUpdateTime = 0;     // 上次更新时间

    private List<WaveformItem> waveformData; // 波形数据

    /**
     * Extra distance beyond the right edge where new bars are placed, so each bar enters from
     * outside the view instead of appearing at the edge.
     */
    private float rightGeneratePosition; // 右侧生成新波形的位置（视图宽度+此距离处）

    private Random random = new Random();

    public RecordWaveformView(Context context) {
        super(context);
        init();
    }

    public RecordWaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordWaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 适配不同密度的设备
        float density = getContext().getResources().getDisplayMetrics().density;

        // 默认参数
        centerLineWidth = 1;           // 中线宽度
        waveformWidth = 2 * density;   // 单个波形宽度
        waveformSpacing = 4 * density; // 波形间距
        waveformSpeed = 60 * density;  // 滚动速度（像素/秒）
        rightGeneratePosition = 5 * density; // 右侧生成位置

        // 初始化波形画笔
        waveformPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        waveformPaint.setStrokeWidth(waveformWidth);
        waveformPaint.setStrokeCap(Paint.Cap.SQUARE);

        // 初始化中线画笔
        centerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerLinePaint.setColor(centerLineColor);
        centerLinePaint.setStrokeWidth(centerLineWidth);
        centerLinePaint.setStrokeCap(Paint.Cap.SQUARE);

        // 初始化波形数据列表
        waveformData = new ArrayList<>();
    }

    /**
     * Leaves the list empty when the width is 0, as it is before the first layout. onSizeChanged
     * calls this again once a size exists.
     */
    private void generateInitialWaveformData() {
        waveformData.clear();
        if (getWidth() <= 0) return; // 确保视图已经测量完成

        float viewWidth = getWidth();

        // 计算需要填充的波形数量（覆盖整个视图宽度）
        float startX = viewWidth + rightGeneratePosition; // 从右侧生成位置开始
        // The count covers the view plus the margin on both sides. Example at density 2 and width
        // 400: the margin is 10 and the spacing 8, so the count is (int)(420 / 8) + 1 = 53, and
        // bars run from x = 410 down to x = -6.
        int waveformCount = (int)((viewWidth + 2 * rightGeneratePosition) / waveformSpacing) + 1;

        // 生成波形数据
        for (int i = 0; i < waveformCount; i++) {
            float x = startX - i * waveformSpacing;
            float height = generateRandomWaveHeight();
            waveformData.add(new WaveformItem(x, height));
        }

        // 初始化最后更新时间
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Heights fall in [20, 100) raw pixels, are not scaled by density, and are centred on the
     * middle of the view.
     */
    private float generateRandomWaveHeight() {
        // 生成波高，在20到100之间
        return 20 + random.nextFloat() * 80;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // 绘制中线
        float centerY = height / 2.0f;
        // The bars are drawn before the line so the line stays on top of them.
        float centerX = width / 2.0f;

        // 绘制波形（分左右两部分）
        drawWaveform(canvas, centerX, centerY, height);

        // 绘制中线
        canvas.drawLine(centerX, 0, centerX, height, centerLinePaint);
    }

    private void drawWaveform(Canvas canvas, float centerX, float centerY, int height) {
        if (waveformData.isEmpty()) return;

        int width = getWidth();

        // 绘制所有波形
        for (WaveformItem item : waveformData) {
            // Bars more than one bar width outside either edge are skipped. A bar lying exactly at
            // centerX takes the left colour.
            float x = item.x;

            // 检查是否在可见范围内
            if (x >= -waveformWidth && x <= width + waveformWidth) {
                float halfHeight = item.height / 2.0f;
                float topY = centerY - halfHeight;
                float bottomY = centerY + halfHeight;

                // 根据位置选择不同颜色
                if (x <= centerX) {
                    // 中线左边，使用上面文字颜色
                    waveformPaint.setColor(leftWaveColor);
                } else {
                    // 中线右边，使用下面文字颜色
                    waveformPaint.setColor(rightWaveColor);
                }

                canvas.drawLine(x, topY, x, bottomY, waveformPaint);
            }
        }
    }

    /**
     * 开始录音动画
     */
    public void startRecording() {
        if (isRecording) return;
        isRecording = true;
        startScrollAnimation();
    }

    /**
     * 暂停录音动画
     */
    public void pauseRecording() {
        // Leaves waveformData untouched, so the last drawn frame stays on screen until
        // resumeRecording.
        if (!isRecording) return;
        isRecording = false;
        stopScrollAnimation();
    }

    /**
     * 继续录音动画
     */
    public void resumeRecording() {
        if (isRecording) return;
        isRecording = true;
        startScrollAnimation();
    }

    /**
     * 停止录音动画
     */
    public void stopRecording() {
        // Unlike pauseRecording, this replaces the bars with a fresh random set at their starting
        // positions.
        isRecording = false;
        stopScrollAnimation();
        stopContinuousAnimation();

        // 录音结束时重新生成初始数据
        generateInitialWaveformData();
        invalidate();
    }

    /**
     * 启动滚动动画
     */
    private void startScrollAnimation() {
        // Cancels any earlier animator first. The time reset that follows keeps a pause gap out of
        // the first frame's movement.
        stopScrollAnimation();

        // 初始化最后更新时间
        lastUpdateTime = System.currentTimeMillis();

        // 创建持续运行的动画
        scrollAnimator = ValueAnimator.ofFloat(0, Float.MAX_VALUE);
        // The animator serves only as a per-frame tick. Its value is never read, movement comes
        // from wall-clock time, and the huge range and duration keep it running until it is
        // cancelled.
        scrollAnimator.setDuration(Long.MAX_VALUE); // 长时间运行
        scrollAnimator.setInterpolator(new LinearInterpolator());
        scrollAnimator.addUpdateListener(animation -> {
            if (isRecording) {
                updateWaveformPositions();
                invalidate();
            }
        });

        scrollAnimator.start();
    }

    /**
     * 更新波形位置（核心逻辑）
     */
    private void updateWaveformPositions() {
        long currentTime = System.currentTimeMillis();

        // 计算时间差（秒）
        float deltaTime = (currentTime - lastUpdateTime) / 1000f;
        lastUpdateTime = currentTime;

        // 如果时间差太大（可能因为延迟），限制最大值
        if (deltaTime > 0.1f) {
            // Caps one frame's step at 0.1 s. At density 2 (120 px per second), a 16 ms frame
            // moves 1.92 px, while a 1 s stall moves only 12 px instead of 120.
            deltaTime = 0.1f;
        }

        // 计算需要移动的距离
        float moveDistance = waveformSpeed * deltaTime;
        float viewWidth = getWidth();

        // 右侧生成新波形的位置
        float generatePositionX = viewWidth + rightGeneratePosition;

        // 更新现有波形的位置
        Iterator<WaveformItem> iterator = waveformData.iterator();
        // Every bar moves by the same distance, so their spacing is kept. Bars past -waveformWidth
        // are then removed, and the gap on the right is refilled.
        while (iterator.hasNext()) {
            WaveformItem item = iterator.next();
            item.x -= moveDistance;
        }

        // 移除已经移出左侧屏幕的波形
        waveformData.removeIf(item -> item.x < -waveformWidth);

        // 在右侧生成新的波形
        generateNewWaveforms(generatePositionX);
    }

    /**
     * 生成新的波形数据
     */
    private void generateNewWaveforms(float generatePositionX) {
        // 找到最右侧的波形位置
        float maxX = -Float.MAX_VALUE;
        // maxX stays at -Float.MAX_VALUE when the list is empty.
        for (WaveformItem item : waveformData) {
            if (item.x > maxX) {
                maxX = item.x;
            }
        }

        // 计算新波形的位置（从最右侧开始，按间距添加）
        float currentX = maxX;
        // Appends bars one spacing apart until one reaches the generate position, so the last bar
        // may lie up to one spacing beyond it. With maxX 404, spacing 8 and position 410, one bar
        // is added at 412. On an empty list the first pass jumps straight to the generate
        // position, and the loop ends after that single bar.
        while (currentX < generatePositionX) {
            currentX += waveformSpacing;

            // 如果是第一个波形，从右侧位置开始
            if (waveformData.isEmpty()) {
                currentX = generatePositionX;
            }

            // 生成随机波高
            float height = generateRandomWaveHeight();
            waveformData.add(new WaveformItem(currentX, height));
        }
    }

    /**
     * 停止滚动动画
     */
    private void stopScrollAnimation() {
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
    }

    /**
     * 停止持续动画
     */
    private void stopContinuousAnimation() {
        if (continuousAnimator != null && continuousAnimator.isRunning()) {
            continuousAnimator.cancel();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A size change resets the bars even during recording, because the old positions were laid
        // out for the previous width.
        super.onSizeChanged(w, h, oldw, oldh);
        // 当视图大小改变时，重新生成波形数据
        generateInitialWaveformData();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the frame ticks so no animator keeps updating a view that is no longer attached to
        // a window.
        stopScrollAnimation();
        stopContinuousAnimation();
    }

    // 波形数据类
    private static class WaveformItem {
        float x;        // x坐标
        float height;   // 波高

        WaveformItem(float x, float height) {
            this.x = x;
            this.height = height;
        }
    }
}
