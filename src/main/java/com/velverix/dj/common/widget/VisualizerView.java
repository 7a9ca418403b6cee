/*
 * Draws frequency data as 256 vertical bars, with a fainter reflected shadow below them.
 * updateVisualizer stores the newest byte array and invalidates the view. onDraw turns byte pairs
 * into magnitudes, smooths them, scales each bar by a factor that grows with its index, and limits
 * how far a bar may fall in one frame.
 */
package com.velverix.dj.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View
{
    /**
     * length is the number of bytes read per frame, index is the bar count, and downspeed is the
     * most pixels a bar's end may move down in one frame.
     */
    int length = 1024 ;
    int index = 256 ;
    int downspeed = 3*8 ;


    private byte[] mBytes;
    private float[]	   upsetPoints;
    private float[]    mPoints;
    private float[]    mLastPoints;
    private Paint mForePaint = new Paint();
    private Paint upsetPaint = new Paint();

    public VisualizerView(Context context)
    {
        super(context);
        init();
    }

    public VisualizerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        Shader myShader=new LinearGradient(
                0,0,
                0,400,
                new int[] {
                        Color.WHITE,Color.rgb(0, 128, 255)
                } , null , Shader.TileMode.MIRROR);
        mBytes = null;

        mForePaint.setStrokeWidth(2f);
        mForePaint.setAntiAlias(true);
        mForePaint.setShader(myShader);
        // 羽毛阴影
        upsetPaint.setStrokeWidth(2f);
        upsetPaint.setAntiAlias(true);
        upsetPaint.setShader(myShader);
        upsetPaint.setAlpha(150);
    }

    public void updateVisualizer(byte[] bytes)
    {
        mBytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mBytes == null) {
            return;
        }
        // The magnitude loop reads up to index length-1, so each frame must hold at least 1024
        // bytes.
        if (mBytes.length < 3) {
            return ;
        }

        // 按实部/虚部求出每个频段的幅值
        byte[] model = new byte[length/2+1] ;
        model[0] = (byte) Math.abs(mBytes[1]);
        int j = 1 ;
        for (int i = 2; i < length; ) {
            // Each byte pair becomes one magnitude; values above 127 wrap negative in the byte
            // cast, and the loop below clamps them to 127.
            model[j] = (byte) Math.hypot(mBytes[i], mBytes[i+1]);
            i+=2 ;
            j++ ;
        }

        // 相邻两项取最大值后与前一项求平均，使曲线平滑
        byte[] smoothModel = new byte[length/2+1] ;
        smoothModel[0] = (byte) Math.abs(model[1]);
        j = 1 ;
        byte tmp = 0;
        for (int i = 2; i < length/2; ) {
            // Fills smoothModel[1..255]; for example, model[2]=10, model[3]=20 and
            // smoothModel[0]=6 give a max of 20, then (20+6)/2 = 13.
            tmp = smoothModel[j] = (byte) Math.max( model[i], model[i+1] );
            if( j > 0){
                smoothModel[j] = (byte) ((tmp + smoothModel[j-1])/2);
            }
            i+=2;
            j++ ;
        }

        if (mPoints == null || mPoints.length < index * 4) {
            mPoints = new float[index * 4];
            upsetPoints = new float[index * 4];
            mLastPoints = new float[index * 4 ];
        }
        for (int i = 0; i < index; i++)
        {
            if( smoothModel[i] < 0){
                smoothModel[i] = 127 ;
            }

            if( smoothModel[i] > 127){
                smoothModel[i] = 127 ;
            }
            // The scale rises with the bar index: 2.5 at i=0, 9.75 at i=128, and about 16.9 at
            // i=255.
            double adjust =  14.5 * i / index + 2.5 ;

            float ydis = (float)adjust;
            // 幅值过小时使用固定的缩放系数
            if( smoothModel[i] < 5 ){
                ydis = 4 ;
            }
            // Each bar is a segment of four floats: x, a baseline at two thirds of the height, x,
            // and an end above it; height 900 with amplitude 20 at i=0 gives 600 to 551.
            mPoints[i * 4] =  getWidth() * i / index;
            mPoints[i * 4 + 1] = getHeight() / 3 * 2 ;
            mPoints[i * 4 + 2] = getWidth() * i / index;
            mPoints[i * 4 + 3] = getHeight() / 3 * 2 +1 - smoothModel[i] * ydis;

            upsetPoints[i * 4] = mPoints[i * 4] ;
            // The shadow starts 4 px below the baseline and ends 1.5 bar lengths below the bar's
            // top, for example 551 + 75 = 626.
            upsetPoints[i * 4 +  1] = mPoints[i * 4+ 1] + 4;
            upsetPoints[i * 4 +  2] = mPoints[i * 4+ 2];
            upsetPoints[i * 4 +  3] = mPoints[i * 4+ 3] + ( smoothModel[i] * ydis ) * 3/2;

            mLastPoints[i * 4] =  mPoints[i * 4] ;
            mLastPoints[i * 4 + 1] =  mPoints[i * 4] ;
            mLastPoints[i * 4 + 2] =  mPoints[i * 4] ;
            // 慢动作
            if( mLastPoints[i * 4 + 3] > 0 && ( mPoints[i * 4 + 3] > mLastPoints[i * 4 + 3]  + downspeed ) ){
                mPoints[i * 4 + 3] = (mLastPoints[i * 4 + 3] + downspeed) ;
                upsetPoints[i * 4 +  3] =   ( getHeight() * 2 - mPoints[i * 4 + 3]  )/2 - downspeed/2  ;
            }

            mLastPoints[i * 4 + 3] = mPoints[i * 4 + 3] ;
        }

        canvas.drawLines(mPoints, mForePaint);
        canvas.drawLines(upsetPoints, upsetPaint);

    }




}
