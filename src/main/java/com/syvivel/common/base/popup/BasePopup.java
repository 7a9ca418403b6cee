/*
 * Builds popups whose content comes from a subclass layout, shown either across the whole window
 * or anchored to a view. The constructor runs init, which inflates getLayoutId() and sets size and
 * soft-input mode from isWrapContent and isAdjustResize, and then runs initView, where subclasses
 * fetch views through findView. Several show variants dim the activity window through backAlpha,
 * and dismiss and dismissForAlpha restore it. Setting isBack to false turns the dimming off.
 * showForAlpha and dismissForAlpha share the isFading flag, so a call made while either fade runs
 * is dropped.
 */
package com.syvivel.common.base.popup;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.AnimatorUtils;
import com.syvivel.common.utils.SystemUtils;

import java.lang.reflect.Method;

/**
 * Popup基类
 **/
public abstract class BasePopup extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private View view;
    private boolean isFading = false;
    private boolean isBack;
    /**
     * getLayoutId and initView are called here, inside the superclass constructor, so they run
     * before any subclass field initializer. A subclass field assigned in initView must therefore
     * have no initializer, or the initializer would overwrite it afterwards.
     */
    public BasePopup(Activity activity) {
        this.activity = activity;
        isBack = true;
        this.init();
        this.initView();
    }

    public void init() {
        view = LayoutInflater.from(activity).inflate(getLayoutId(), null);

        if (isWrapContent()) {
            this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(true);
        if (isAdjustResize()) {
            this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        this.setContentView(view);
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    public final <E extends View> E findView(int id) {
        return view.findViewById(id);
    }

    /**
     * Binds the listener while fetching the view. The id must exist in the layout, because a
     * missing id gives null and setOnClickListener then throws.
     */
    public final <E extends View> E findView(int id, View.OnClickListener listener) {
        E v = findView(id);
        v.setOnClickListener(listener);
        return v;
    }

    /**
     * Fills the screen from the top-left corner and does not dim the activity window.
     */
    public void show() {
        showAtLocation(view, Gravity.START | Gravity.FILL, 0, 0);
    }

    public void showBottom() {
        backAlpha(0.5F);
        // Raises the popup by the navigation bar height so its bottom edge sits above that bar.
        // The height is 0 when no bar is reported.
        int barHeight = getBarHeight(activity.getResources(), 0);
        showAtLocation(view, Gravity.BOTTOM, 0, barHeight);
    }

    /**
     * 带淡入淡出展示弹窗
     */
    public void showForAlpha() {
        // Drops the call while a fade is still running, because only the animation callback clears
        // the flag.
        if (isFading) {
            return;
        }
        this.show();
        isFading = true;
        new AnimatorUtils().startFadeInFadeOut(getView(), 0, 1, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                isFading = false;
            }
        });
    }

    /**
     * 隐藏弹窗
     */
    public void dismissForAlpha() {
        if (isFading) {
            return;
        }
        isFading = true;
        new AnimatorUtils().startFadeInFadeOut(getView(), 1, 0, new OnBooleanListener() {
            @Override
            public void callback(boolean b) {
                // BasePopup.super.dismiss reaches PopupWindow directly, so a subclass's overridden
                // dismiss is not re-entered; the window's dimming is undone here instead.
                backAlpha(1.0F);
                BasePopup.super.dismiss();
                isFading = false;
            }
        });
    }

    /**
     * Starts from the passed default and changes it only when the platform boolean
     * config_showNavigationBar exists. If that boolean is true, the value becomes
     * navigation_bar_height. The qemu.hw.mainkeys property read below overrides this: "1" gives 0
     * even when the boolean is true, and "0" forces the height. If reflection fails, the value
     * reached so far is kept.
     */
    private int getBarHeight(Resources resources, int barHeight) {
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId > 0) {
            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resources.getBoolean(resourceId)) {
                barHeight = resources.getDimensionPixelSize(id);
            }
            try {
                @SuppressWarnings("rawtypes")
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method m = systemPropertiesClass.getMethod("get", String.class);
                String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
                if ("0".equals(navBarOverride)) {
                    barHeight = resources.getDimensionPixelSize(id);
                } else if ("1".equals(navBarOverride)) {
                    barHeight = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return barHeight;
    }

    /**
     * Dims the activity window, then places the content with this popup's own root view as the
     * parent.
     */
    public void show(int gravity, int x, int y) {
        backAlpha(0.5F);
        showAtLocation(view, gravity, x, y);
    }

    public void show(View view, int gravity, int x, int y) {
        showAtLocation(view, gravity, x, y);
    }

    /**
     * Puts the popup's top below the status bar plus the parent's height, without dimming. For
     * example, a 24 px bar and a 56 px parent give y = 80.
     */
    public void showDown(View parent) {
        int height = SystemUtils.getStatusBarHeight();
        int baseToolHeight = parent.getHeight();
        showAtLocation(parent, Gravity.NO_GRAVITY, 0, height + baseToolHeight);
    }

    public View getView() {
        return view;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Dims the window, then aligns the popup's top-left with the parent's bottom-left edge in
     * screen coordinates.
     */
    public void showDownAtView(View parent) {
        backAlpha(0.5F);
        int[] xy = new int[2];
        parent.getLocationOnScreen(xy);
        showAtLocation(parent, Gravity.NO_GRAVITY, xy[0], xy[1] + parent.getHeight());
    }

    public boolean isAdjustResize() {
        return false;
    }

    public boolean isWrapContent() {
        return false;
    }

    /**
     * When isBack is false, every call uses alpha 1, so the window is neither faded nor flagged.
     * An alpha of exactly 1 clears FLAG_DIM_BEHIND, and any other value sets it.
     */
    private void backAlpha(float alpha) {
        if (!isBack) {
            alpha = 1.0f;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
        if (alpha == 1) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void showCentre() {
        showAtLocation(getView(), Gravity.CENTER, 0, 0);
        backAlpha(0.5F);
    }

    /**
     * Undoes the dimming of the show methods, also when the back key or an outside tap dismisses.
     */
    @Override
    public void dismiss() {
        backAlpha(1.0F);
        super.dismiss();
    }

    public void setIsBack(boolean isBack) {
        this.isBack = isBack;
    }
}
