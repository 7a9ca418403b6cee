/*
 * Scrolling time ruler for a recording screen: "mm:ss" labels slide from right to left past a
 * fixed red centre line, and each label gives the recorded seconds at its x position. The current
 * duration comes from totalRecordDuration plus, while isRecording, the time since recordStartTime.
 * startRecording and resumeRecording run a ValueAnimator. On each frame it moves every item by
 * timeSpeed times the frame time, drops items far off the left and adds new ones on the right.
 * pauseRecording adds the running time to the total and stops the animator. stopRecording resets
 * the total to zero and rebuilds the labels.
 */
package com.velverix.dj.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordTimelineView extends View {
    private Paint centerLinePaint;
    private Paint timePaint;

    // 时间轴相关
    private List<TimeItem> timeItems;
    /**
     * Set in init to 60 dp per second and 120 dp spacing, so neighbouring labels are 2 s apart; at
     * density 2 that is 120 px/s and 240 px.
     */
    private float timeSpeed; // 像素/秒
    private float timeSpacing; // 时间刻度间距

    // 录音状态
    private boolean isRecording = false;
    /**
     * Clock time of the previous frame, used to work out how far items move.
     */
    private long lastUpdateTime = 0;
    private ValueAnimator scrollAnimator;

    // 时间基准
    private long recordStartTime = 0;    // 录音开始时间
    private long totalRecordDuration = 0; // 总录音时长（毫秒）

    private int centerLineColor = Color.RED;
    private float centerLineWidth = 1f;

    public RecordTimelineView(Context context) {
        super(context);
        init();
    }

    public RecordTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordTimelineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 根据设备密度调整参数
        float densityMultiplier = getContext().getResources().getDisplayMetrics().density;
        timeSpeed = 60 * densityMultiplier; // 每秒滚动距离
        timeSpacing = 120 * densityMultiplier; // 每个时间刻度间距

        // 初始化画笔
        timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setColor(Color.GRAY);
        timePaint.setTextSize(12 * getContext().getResources().getDisplayMetrics().scaledDensity);
        timePaint.setTextAlign(Paint.Align.CENTER);

        centerLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerLinePaint.setColor(centerLineColor);
        centerLinePaint.setStrokeWidth(centerLineWidth);
        centerLinePaint.setStrokeCap(Paint.Cap.SQUARE);

        // 初始化时间项列表
        timeItems = new ArrayList<>();
    }

    /**
     * 生成初始时间数据
     */
    private void generateInitialTimeData() {
        timeItems.clear();

        // The width is 0 before layout; onSizeChanged calls this method again once the size is
        // known.
        if (getWidth() <= 0) return;

        // 计算当前时间基准（秒）
        long currentTimeSeconds = getCurrentTimeSeconds();

        // 从右侧向左生成时间刻度
        float startX = getWidth() + timeSpacing; // 从右侧外开始
        // Example: width 1080 and spacing 240 give (1080 + 480) / 240 = 6.5, truncated to 6, plus
        // 1, so 7 items from x = 1320 down to x = −120.
        int itemCount = (int) ((getWidth() + timeSpacing * 2) / timeSpacing) + 1;

        for (int i = 0; i < itemCount; i++) {
            float x = startX - i * timeSpacing;
            // 计算该位置对应的时间
            // Seconds from the centre line, as in generateNewTimeItems: later times to its right.
            long timeOffsetSeconds = (long)((x - getWidth() / 2f) / timeSpeed);
            // Example: current time 10 s, width 1080, speed 120 px/s, x = 1320 gives (1320 − 540)
            // / 120 = 6.5, cast to 6, so 16 s.
            long timeValueSeconds = currentTimeSeconds + timeOffsetSeconds;

            // 只添加有效的时间值（非负）
            if (timeValueSeconds >= 0) {
                // Negative times are skipped, so early in a recording there are no labels to the
                // left of the centre.
                timeItems.add(new TimeItem(x, timeValueSeconds));
            }
        }

        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * 获取当前时间基准（秒）
     */
    private long getCurrentTimeSeconds() {
        long totalDuration = isRecording ?
                totalRecordDuration + (System.currentTimeMillis() - recordStartTime) :
                totalRecordDuration;
        // Integer division drops the partial second, for example 2,999 ms becomes 2.
        return totalDuration / 1000; // 转换为秒
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        float centerX = width / 2f;

        // 绘制时间刻度
        drawTimeScale(canvas, centerX, height);
        // 绘制中心红线
        canvas.drawLine(centerX, 0, centerX, height, centerLinePaint);
    }

    /**
     * 绘制时间刻度
     */
    private void drawTimeScale(Canvas canvas, float centerX, int height) {
        // Text baseline 20 px above the bottom edge.
        float textY = height - 20; // 时间刻度显示在底部

        for (TimeItem item : timeItems) {
            float x = item.x;

            // 只绘制在可见区域内的刻度
            if (x < -100 || x > getWidth() + 100) continue;

            // 绘制时间文本
            timePaint.setColor(Color.GRAY);
            // Colour and size are set again for each label before drawing.
            timePaint.setTextSize(12 * getContext().getResources().getDisplayMetrics().scaledDensity);
            canvas.drawText(item.timeText, x, textY, timePaint);
        }
    }

    /**
     * 格式化时间显示
     */
    private String formatTime(long milliseconds) {
        // Example: 75,000 ms gives 75 s, shown as "01:15".
        long totalSeconds = milliseconds / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * 开始录音 - 从当前总时长继续
     */
    public void startRecording() {
        // Ignored if already recording; unlike resumeRecording, it rebuilds the labels from the
        // current duration.
        if (isRecording) return;

        isRecording = true;
        recordStartTime = System.currentTimeMillis();

        // 重新生成时间轴数据
        generateInitialTimeData();

        startScrollAnimation();
    }

    /**
     * 暂停录音 - 保持当前总时长
     */
    public void pauseRecording() {
        if (!isRecording) return;

        isRecording = false;
        // 累计当前录音时长
        totalRecordDuration += System.currentTimeMillis() - recordStartTime;

        stopScrollAnimation();
    }

    /**
     * 恢复录音 - 从暂停的时长继续
     */
    public void resumeRecording() {
        if (isRecording) return;

        // Keeps the existing labels and only restarts the clock and animation.
        isRecording = true;
        recordStartTime = System.currentTimeMillis();
        startScrollAnimation();
    }

    /**
     * 停止录音并重置所有状态
     */
    public void stopRecording() {
        isRecording = false;
        // Resets the total, so the rebuilt labels start from 00:00.
        totalRecordDuration = 0; // 重置总时长
        stopScrollAnimation();
        // 重新生成时间轴数据（从0开始）
        generateInitialTimeData();
        invalidate();
    }

    /**
     * 开始滚动动画
     */
    private void startScrollAnimation() {
        // Cancels any previous animator so only one drives updates.
        stopScrollAnimation();
        lastUpdateTime = System.currentTimeMillis();
        // The animated value is never read; the huge range and duration just keep the animator
        // running until it is cancelled, giving a per-frame callback.
        scrollAnimator = ValueAnimator.ofFloat(0, Float.MAX_VALUE);
        scrollAnimator.setDuration(Long.MAX_VALUE);
        scrollAnimator.setInterpolator(new LinearInterpolator());
        scrollAnimator.addUpdateListener(animation -> {
            if (isRecording) {
                updateTimePositions();
                invalidate();
            }
        });
        scrollAnimator.start();
    }

    /**
     * 更新时间项位置（从右向左移动）
     */
    private void updateTimePositions() {
        long currentTime = System.currentTimeMillis();
        // Frame time in seconds, measured by the clock rather than the animator value.
        float deltaTime = (currentTime - lastUpdateTime) / 1000f;
        lastUpdateTime = currentTime;

        // 防止时间跳跃过大
        if (deltaTime > 0.1f) deltaTime = 0.1f;

        // New labels are added up to one spacing past the right edge, so they scroll in from off
        // screen.
        float rightEdge = getWidth() + timeSpacing;

        // 所有时间项向左移动
        Iterator<TimeItem> iterator = timeItems.iterator();
        while (iterator.hasNext()) {
            TimeItem item = iterator.next();
            // Example: at 120 px/s a 16 ms frame moves each label about 1.92 px left.
            item.x -= timeSpeed * deltaTime;
        }

        // 移除完全移出左侧屏幕的时间项
        timeItems.removeIf(item -> item.x < -100);

        // 添加新的时间项到右侧
        generateNewTimeItems(rightEdge);
    }

    /**
     * 生成新的时间项
     */
    private void generateNewTimeItems(float rightEdge) {
        // 计算当前最右侧时间项的位置
        float lastItemX = -Float.MAX_VALUE;
        // Finds the rightmost existing label so new ones continue its spacing.
        for (TimeItem item : timeItems) {
            if (item.x > lastItemX) {
                lastItemX = item.x;
            }
        }

        // 如果最右侧时间项不在屏幕外，继续添加
        while (lastItemX < rightEdge) {
            // Each new slot is one spacing to the right of the last.
            lastItemX += timeSpacing;

            // 如果列表为空，从右边界开始
            if (timeItems.isEmpty()) {
                // With no items, lastItemX starts near −Float.MAX_VALUE, so the first slot is
                // placed at rightEdge instead.
                lastItemX = rightEdge;
            }

            // 计算新的时间值（基于当前时间基准）
            long currentTimeSeconds = getCurrentTimeSeconds();
            float offsetFromCenter = lastItemX - (getWidth() / 2f);
            long timeOffsetSeconds = (long)(offsetFromCenter / timeSpeed);
            long newTimeValueSeconds = currentTimeSeconds + timeOffsetSeconds;

            // 只添加有效时间（非负）
            if (newTimeValueSeconds >= 0) {
                // A skipped negative time still advances lastItemX, so the loop always ends.
                timeItems.add(new TimeItem(lastItemX, newTimeValueSeconds));
            }
        }
    }

    /**
     * 停止滚动动画
     */
    private void stopScrollAnimation() {
        // Only a running animator is cancelled.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
    }

    /**
     * 设置总录音时长（用于外部同步）
     */
    public void setTotalRecordDuration(long duration) {
        // Does not redraw or rebuild the labels; the new total shows up when values are next
        // computed.
        this.totalRecordDuration = duration;
    }

    /**
     * 获取当前录音时长（用于外部同步）
     */
    public long getCurrentRecordDuration() {
        return isRecording ?
                totalRecordDuration + (System.currentTimeMillis() - recordStartTime) :
                totalRecordDuration;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Label positions depend on the width, so they are rebuilt whenever the size changes.
        generateInitialTimeData();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animator so it no longer calls invalidate on the detached view.
        stopScrollAnimation();
    }

    /**
     * 时间项类
     */
    private static class TimeItem {
        float x;
        String timeText;
        long timeSeconds;

        TimeItem(float x, long timeSeconds) {
            this.x = x;
            this.timeSeconds = timeSeconds;
            // Seconds are turned into milliseconds only for formatTimeStatic, which divides by
            // 1000 again; the text is computed once here.
            this.timeText = formatTimeStatic(timeSeconds * 1000); // 转换为毫秒显示
        }

        private static String formatTimeStatic(long milliseconds) {
            long totalSeconds = milliseconds / 1000;
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;
            // Minutes are not wrapped, so 3,725 s is shown as "62:05".
            return String.format("%02d:%02d", minutes, seconds);
        }
    }
}
