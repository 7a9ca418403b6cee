/*
 * Infers whether the soft keyboard is shown from how far this layout's bottom edge has moved up
 * since its first layout. The first onLayout records that bottom as the reference and measures the
 * navigation bar height, then reports KEYBOARD_STATE_INIT. Every layout, the first one included,
 * then reports SHOW when the bottom has shrunk by more than the bar height and HIDE otherwise. The
 * listener gets a state on every layout pass, not only when the state changes, and must be set
 * before the first layout to receive INIT.
 */
package com.syvivel.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

/**
 * 根据布局高度变化判断软键盘的显示与隐藏
 */
public class KeyboardLayout extends RelativeLayout {

    private static final String TAG = "KeyboardLayout";
    //键盘初始化状态，作为默认值
    public static final byte KEYBOARD_STATE_INIT = -1;
    //键盘隐藏状态,一般初始化后就是这个值了
    public static final byte KEYBOARD_STATE_HIDE = -2;
    //键盘显示状态
    public static final byte KEYBOARD_STATE_SHOW = -3;

    //给一个默认值，，以防获取虚拟按键切换状态之前，出现了判定错误
    public int  keyHeight = 0;
    /**
     * Holds the largest bottom seen after the first layout; it starts at 0.
     */
    private int mHeight;
    //记录初始高度
    private int initialHeight = 0;
    //是否初始化完成
    private boolean mHasInit;

    private OnKeyboardStateChangeListener mListener;

    public void setOnKeyboardStateListener(OnKeyboardStateChangeListener listener) {
        mListener = listener;
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardLayout(Context context) {
        super(context);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //must be written
        super.onLayout(changed, l, t, r, b);

        /**
         * 初始化时，高度一般是屏幕原高度（包含虚拟按键）
         */
        if (!mHasInit) {
            //初始化完成
            mHasInit = true;
            //获取，虚拟按键高度
            keyHeight = getVirtualBarHeight();
            //初始是全高
            initialHeight = b;
            if (mListener != null) {
                //初始化状态
                mListener.onKeyBoardStateChange(KEYBOARD_STATE_INIT);
            }
        } else {
            //防止出现不断差值
            mHeight = mHeight < b ? b : mHeight;
        }

        if (mHasInit) {
            // Subtracting the bar height stops a navigation bar toggle from counting as the
            // keyboard. Example: initialHeight 1920 and keyHeight 126; the keyboard moves b to
            // 1100, and 820 > 126 gives SHOW; hiding only the bar gives b 1794, and 126 > 126 is
            // false, giving HIDE. On the first pass the difference is 0, so HIDE follows INIT when
            // keyHeight is 0 or more.
            if (initialHeight - b > keyHeight) {
                //说明，键盘显示了(显示键盘，虽然b新值有变化，initialHeight不可能变，所以根据initialHeight判定)
                if (mListener != null) {
                    mListener.onKeyBoardStateChange(KEYBOARD_STATE_SHOW);
                }
            } else {
                //说明隐藏了
                if (mListener != null) {
                    mListener.onKeyBoardStateChange(KEYBOARD_STATE_HIDE);
                }
            }
        }
    }

    /**
     * 三种状态
     */
    public interface OnKeyboardStateChangeListener {
        /**
         * state is one of the three byte constants, widened to int.
         */
        void onKeyBoardStateChange(int state);
    }

    /**
     * Real display height, which includes system bars, minus the usable height from getHeight. For
     * example, 2340 - 2214 gives 126. getRealMetrics is called by reflection, and any exception
     * leaves the result at 0.
     */
    public int getVirtualBarHeight() {
        int vh = 0;
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        try {
            @SuppressWarnings("rawtypes")
            Class c = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, dm);
            vh = dm.heightPixels - windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vh;
    }
}
