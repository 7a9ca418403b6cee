/*
 * Seek bar that draws a rounded green bubble above its thumb, showing the progress value followed
 * by "%", plus a small triangle under the text. onMeasure enlarges the measured height so there is
 * room for the bubble above the bar. drawBubble maps progress onto the padded width to find the
 * thumb x, centres the bubble there and shifts it back inside the view at either edge. The paints
 * and colours are set up once in init, and setShowBubble turns the bubble on or off.
 */
package com.velverix.dj.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.velverix.dj.R;

public class BubbleSeekBar extends AppCompatSeekBar {
    private Paint bubblePaint;
    private Paint textPaint;
    private RectF bubbleRect;
    private boolean showBubble = true;
    /**
     * Raw pixel sizes, not scaled by screen density.
     */
    private float bubbleRadius = 20f;
    private float bubbleHeight = 40f;
    private float bubbleWidth = 60f;
    private int bubbleColor;
    private int textColor;

    public BubbleSeekBar(Context context) {
        super(context);
        init();
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        bubbleColor = ContextCompat.getColor(getContext(), R.color.green_CB84);
        textColor = ContextCompat.getColor(getContext(), R.color.white);
        
        bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bubblePaint.setColor(bubbleColor);
        bubblePaint.setStyle(Paint.Style.FILL);
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        // Also a raw pixel size.
        textPaint.setTextSize(24f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        
        bubbleRect = new RectF();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (showBubble) {
            drawBubble(canvas);
        }
    }

    private void drawBubble(Canvas canvas) {
        int progress = getProgress();
        int max = getMax();
        
        // Skips drawing when max is 0, which would otherwise divide by zero.
        if (max == 0) return;
        
        // 计算当前进度滑块的位置
        float progressPercent = (float) progress / max;
        // Example: width 400, padding 20 on each side, progress 50 of 100 gives 20 + 0.5 × 360 =
        // 200.
        float thumbX = getPaddingLeft() + (progressPercent * (getWidth() - getPaddingLeft() - getPaddingRight()));
        float thumbY = getHeight() / 2;
        
        // 计算气泡位置
        float bubbleLeft = thumbX - bubbleWidth / 2;
        float bubbleRight = thumbX + bubbleWidth / 2;
        // The bubble ends 30 px above the bar's vertical centre and starts 70 px above it.
        float bubbleTop = thumbY - bubbleHeight - 30; // 气泡在滑块上方
        float bubbleBottom = thumbY - 30;
        
        // Keeps the whole bubble inside the view; for example, a thumb at x = 10 gives left −20,
        // which becomes 0 to 60. The triangle still follows the thumb.
        if (bubbleLeft < 0) {
            bubbleLeft = 0;
            bubbleRight = bubbleWidth;
        } else if (bubbleRight > getWidth()) {
            bubbleRight = getWidth();
            bubbleLeft = getWidth() - bubbleWidth;
        }
        
        // 绘制气泡背景
        bubbleRect.set(bubbleLeft, bubbleTop, bubbleRight, bubbleBottom);
        canvas.drawRoundRect(bubbleRect, bubbleRadius, bubbleRadius, bubblePaint);
        
        // 绘制气泡箭头
        Path arrowPath = createTrianglePath(thumbX, bubbleBottom, 8);
        canvas.drawPath(arrowPath, bubblePaint);
        
        // 绘制进度文字
        String progressText = progress + "%";
        float textX = (bubbleLeft + bubbleRight) / 2;
        // Puts the baseline about halfway down the bubble, adjusted by the text size and 5 px.
        float textY = bubbleTop + (bubbleHeight + textPaint.getTextSize()) / 2f - 5;
        canvas.drawText(progressText, textX, textY, textPaint);
    }

    private Path createTrianglePath(float centerX, float topY, float size) {
        Path path = new Path();
        path.moveTo(centerX, topY);
        path.lineTo(centerX - size, topY - size);
        path.lineTo(centerX + size, topY - size);
        path.close();
        return path;
    }

    public void setShowBubble(boolean show) {
        this.showBubble = show;
        // Triggers a redraw so the change shows at once.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Adds the bubble height plus 20 px of headroom to the height the seek bar would normally
        // measure.
        int height = getMeasuredHeight() + (int)(bubbleHeight + 20);
        setMeasuredDimension(getMeasuredWidth(), height);
    }
}
