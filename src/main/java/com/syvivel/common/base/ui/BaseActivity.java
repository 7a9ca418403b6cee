/*
 * Abstract base activity that sets up each screen's window and layout, forwards lifecycle events,
 * and routes permission results back to callers. onCreate hides the window title and lets content
 * draw under a transparent status bar with dark icons. It then inflates the subclass layout either
 * alone or inside a shell with a title container, and runs the subclass hooks initData, initView
 * and onCreateActivity in that order. The title helpers fill that container with a TitleView and
 * TitleItemView buttons, and a lazily built popup shows loading text. Every permission method
 * stores its listener in one shared field, so results that arrive later through
 * onRequestPermissionsResult or onActivityResult reach only the most recently stored listener.
 */
package com.syvivel.common.base.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.IntDef;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.syvivel.common.R;
import com.syvivel.common.base.popup.TextLoadingPopupWindow;
import com.syvivel.common.base.presenter.BasePresenter;
import com.syvivel.common.base.utils.BaseSystemUtils;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.ViewUtil;
import com.velverix.dj.common.widget.TitleItemView;
import com.syvivel.common.widget.TitleView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Subclasses must supply getLayoutId and the three setup hooks; isInitTitle and onKeyBack are
 * optional overrides.
 */
public abstract class BaseActivity extends Activity {

    /**
     * 设置类型
     * MIUI系统
     */
    public static final int TYPE_MIUI = 0;

    /**
     * 设置类型
     * Flyme系统
     */
    public static final int TYPE_FLYME = 1;

    /**
     * 设置类型
     * Android M原生系统
     */
    public static final int TYPE_M = 3;

    /**
     * Source-retained marker that lets lint limit the type argument of setStatusBarFontIconDark to
     * these constants; it adds nothing at run time, and any other int still reaches the default
     * branch.
     */
    @IntDef({TYPE_MIUI, TYPE_FLYME, TYPE_M})
    @Retention(RetentionPolicy.SOURCE)
    @interface ViewType {

    }

    /**
     * Root view built by findView and returned by getView; it stays null until onCreate has set
     * the content.
     */
    private View mView;

    /**
     * Title container looked up by initTitle in the current content.
     */
    private RelativeLayout rlyTitle;

    /**
     * Built by initTitle, or lazily by the setTitleLeft and setTitleRight helpers; setTitleBack,
     * titleAddLeft and titleAddRight use it without a null check.
     */
    private TitleView titleView;

    /**
     * Created on the first showTextLoading call and reused afterwards.
     */
    private TextLoadingPopupWindow textLoadingPopupWindow;

    /**
     * Single listener slot shared by all permission methods; each call replaces it, so if two
     * requests overlap, both results go to the second listener.
     */
    private OnBooleanListener onPermissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this runs first, ahead
        // of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // 修改沉浸式样式
        setStyle(getWindow());
        // Always asks for dark status bar icons; setStyle has already made the bar transparent
        // over the content.
        setStatusBarDarkTheme(getActivity(), true);
        // findView calls getLayoutId, so subclasses must return a valid layout before any of their
        // own setup runs.
        setContentView(findView());
        // initData runs before initView, and both run after the content is set, so findViewById
        // already works inside initView.
        initData();
        initView();
        onCreateActivity();
        // Presenters are told about creation only after all subclass hooks have run.
        BasePresenter.doCreate(this);
    }
    /**
     * LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the layout extend under the status bar; the window
     * must draw system bar backgrounds for setStatusBarColor to take effect.
     */
    public void setStyle(Window window) {
        // 布局延伸到状态栏下方
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // 由窗口绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // 状态栏透明
        window.setStatusBarColor(Color.TRANSPARENT);
    }
    /**
     * 设置状态栏深色浅色切换
     */
    public static boolean setStatusBarDarkTheme(final Activity activity, final boolean isDarkTheme) {
        // Both branches call the same helper with TYPE_M, so only the platform light-status-bar
        // flag is used from here. The helper's result is ignored and true is always returned.
        if (isDarkTheme) {
            setStatusBarFontIconDark(activity, TYPE_M, true);
        } else {
            setStatusBarFontIconDark(activity, TYPE_M, false);
        }
        return true;
    }
    /**
     * 修改状态栏字体图标颜色
     */
    public static boolean setStatusBarFontIconDark(Activity activity,@ViewType int type, boolean dark) {
        // 小米MIUI
        switch (type) {
            // Dispatches on the vendor type; TYPE_M and any unknown value fall through to the
            // platform flag path.
            case TYPE_MIUI:
                return setMiuiUI(activity, dark);
                // 魅族FLYME
            case TYPE_FLYME:
                return setFlymeUI(activity, dark);
                // android6.0+系统
            case TYPE_M:
            default:
                return setCommonUI(activity, dark);

        }
    }

    /**
     * 设置普通模式状态栏深色浅色切换
     */
    public static boolean setCommonUI(Activity activity, boolean dark) {
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            // Reads the current flags first so the other system UI bits, including the layout
            // flags set by setStyle, are kept.
            int vis = decorView.getSystemUiVisibility();
            if (dark) {
                // LIGHT_STATUS_BAR asks for dark icons on a light bar, so dark=true sets the bit
                // and dark=false clears it.
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            // Writes back only when the value actually changed, avoiding a redundant system UI
            // update.
            if (decorView.getSystemUiVisibility() != vis) {
                decorView.setSystemUiVisibility(vis);
            }
            return true;
        }
        // Reached only when the window has no decor view.
        return false;
    }

    /**
     * 设置魅族系统状态栏深色浅色切换
     */
    public static boolean setFlymeUI(Activity activity, boolean dark) {
        // Reads a flag constant and a flag field from WindowManager.LayoutParams by reflection.
        // Where either field does not exist, getDeclaredField throws, the stack trace is printed
        // and false is returned.
        try {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class
                    .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class
                    .getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            // The constant is static, so it is read with a null receiver; the flag field is read
            // from this window's own attributes.
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            // Sets or clears just that one bit, leaving the other bits in the field unchanged.
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            // The edited attributes take effect only once they are set back on the window.
            window.setAttributes(lp);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * 设置小米系统状态栏深色浅色切换
     */
    public static boolean setMiuiUI(Activity activity, boolean dark) {
        // Loads a vendor LayoutParams class by name and calls setExtraFlags on the window by
        // reflection; a missing class, field or method throws, and the method then returns false.
        try {
            Window window = activity.getWindow();
            Class clazz = activity.getWindow().getClass();
            Class layoutParams = Class
                    .forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams
                    .getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the receiver object passed here is not used.
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField;
            // getDeclaredMethod finds only methods declared on the window's own runtime class, not
            // inherited ones.
            extraFlagField = clazz.getDeclaredMethod("setExtraFlags",
                    int.class, int.class);
            extraFlagField.setAccessible(true);
            // Both calls pass the flag as the second argument; only the first differs, the flag to
            // turn dark mode on or 0 to turn it off.
            if (dark) {
                // 状态栏亮色且黑色字体
                extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
            } else {
                // 清除亮色，设置状态栏为默认的暗色且白色字体
                extraFlagField.invoke(window, 0, darkModeFlag);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * 判断是否展示标题栏
     * @return
     */
    public boolean isInitTitle() {
        // With the default false, findView wraps the content in the activity_base shell that holds
        // the title container. A subclass returning true gets its layout as the whole content, and
        // initTitle then finds title_rly only if that layout defines it.
        return false;
    }

    private View findView() {
        // True means the subclass layout is used alone; false means it is placed inside the shell.
        if (isInitTitle()) {
            mView = ViewUtil.getView(getActivity(), getLayoutId());
        } else {
            // 需要展示标题
            mView = ViewUtil.getView(getActivity(), R.layout.activity_base);
            // 内容
            View view = ViewUtil.getView(getActivity(), getLayoutId());
            // 放入内容容器
            RelativeLayout contentRly = mView.findViewById(R.id.content_rly);
            // Reuses the container's own LayoutParams object forced to MATCH_PARENT, so the
            // inflated content fills content_rly whatever its root declared; because the object is
            // shared, content_rly's own params become MATCH_PARENT as well.
            ViewGroup.LayoutParams vlp = contentRly.getLayoutParams();
            vlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            vlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            view.setLayoutParams(vlp);
            contentRly.addView(view,vlp);
        }
        // Returns the shell when wrapped, otherwise the subclass layout; either way it is kept in
        // mView.
        return mView;
    }

    /**
     * Layout resource inflated by findView during onCreate.
     */
    protected abstract int getLayoutId();

    protected abstract void initData();

    protected abstract void initView();

    /**
     * Last subclass hook, called after initView and before presenters are notified.
     */
    protected abstract void onCreateActivity();

    public View getView() {
        return mView;
    }

    /**
     * Typed shortcut for findViewById; the caller's target type decides the cast, so a wrong type
     * fails with ClassCastException at the assignment.
     */
    public final <E extends View> E findView(int resId) {
        return findViewById(resId);
    }

    /**
     * The id must exist in the current content: findViewById returns null otherwise, and setting
     * the listener then throws NullPointerException. The cast to E is unchecked.
     */
    public final <E extends View> E findView(int resId, View.OnClickListener onClickListener) {
        View view = findViewById(resId);
        view.setOnClickListener(onClickListener);
        return (E) view;
    }

    /**
     * Needs the title_rly container, which the activity_base shell provides when isInitTitle
     * returns false. Each call adds one more TitleView to that container and replaces the
     * titleView field.
     */
    public void initTitle(String name) {
        rlyTitle = findViewById(R.id.title_rly);
        titleView = new TitleView(this);
        titleView.setTitleName(name);
        rlyTitle.addView(titleView.getView());
    }

    /**
     * Resolves a string resource id and delegates to the String version.
     */
    public void initTitle(int id) {
        initTitle(getString(id));
    }

    /**
     * Needs initTitle first, since titleView is used without a null check; the button finishes the
     * activity and carries a content description for accessibility.
     */
    public void setTitleBack() {
        TitleItemView titleItemView = new TitleItemView(this);
        titleItemView.setIc(R.drawable.ic_back);
        titleItemView.getView().setContentDescription(getString(R.string.common_btn_004));
        titleItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setLeftView(titleItemView.getView());
    }

    /**
     * The listener, if any, runs before finish, so it cannot keep the activity open.
     */
    public void setTitleBack(View.OnClickListener listener) {
        TitleItemView titleItemView = new TitleItemView(this);
        titleItemView.setIc(R.drawable.ic_back);
        titleItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                finish();
            }
        });
        titleView.setLeftView(titleItemView.getView());
    }

    /**
     * When titleView is still null, the item goes into a new TitleView that this method does not
     * add to any container; that TitleView can be reached through getTitleView.
     */
    public void setTitleLeft(int icId, View.OnClickListener listener) {
        TitleItemView titleItemView = new TitleItemView(this);
        titleItemView.setIc(icId);
        titleItemView.setOnClickListener(listener);
        if (titleView == null) {
            titleView = new TitleView(this);
        }
        titleView.setLeftView(titleItemView.getView());
    }

    /**
     * Concatenating with an empty string turns a null text into the string "null" rather than
     * passing null as the description.
     */
    public void setTitleLeft(String text, View.OnClickListener listener) {
        TitleItemView titleItemView = new TitleItemView(this);
        titleItemView.setText(text);
        titleItemView.getView().setContentDescription(text+"");
        titleItemView.setOnClickListener(listener);
        if (titleView == null) {
            titleView = new TitleView(this);
        }
        titleView.setLeftView(titleItemView.getView());
    }

    /**
     * Same as the icon form of setTitleLeft, but fills the right slot.
     */
    public void setTitleRight(int icId, View.OnClickListener listener) {
        TitleItemView titleItemView = new TitleItemView(this);
        titleItemView.setIc(icId);
        titleItemView.setOnClickListener(listener);
        if (titleView == null) {
            titleView = new TitleView(this);
        }
        titleView.setRightView(titleItemView.getView());
    }

    /**
     * Same as the text form of setTitleLeft, but fills the right slot.
     */
    public void setTitleRight(String text, View.OnClickListener listener) {
        TitleItemView titleItemView = new TitleItemView(this);
        titleItemView.setText(text);
        titleItemView.getView().setContentDescription(text+"");
        titleItemView.setOnClickListener(listener);
        if (titleView == null) {
            titleView = new TitleView(this);
        }
        titleView.setRightView(titleItemView.getView());
    }

    /**
     * Unlike setTitleRight, this never creates a TitleView, so initTitle must have run first.
     */
    public void titleAddRight(View.OnClickListener onClickListener, int ic) {
        TitleItemView titleItemView = new TitleItemView(getContext());
        titleItemView.setIc(ic);
        titleItemView.setOnClickListener(onClickListener);
        titleView.setRightView(titleItemView.getView());
    }

    /**
     * Like titleAddRight, this needs an existing titleView from initTitle.
     */
    public void titleAddLeft(View.OnClickListener onClickListener, int ic) {
        TitleItemView titleItemView = new TitleItemView(getContext());
        titleItemView.setIc(ic);
        titleItemView.setOnClickListener(onClickListener);
        titleView.setLeftView(titleItemView.getView());
    }

    /**
     * Both accessors return the activity itself, so helpers taking an Activity or Context can be
     * called without casts.
     */
    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    /**
     * Creates the popup on first use; a null or empty text keeps whatever text it showed before.
     */
    public void showTextLoading(String text) {
        if (textLoadingPopupWindow == null) {
            textLoadingPopupWindow = new TextLoadingPopupWindow(this);
        }
        if (!TextUtils.isEmpty(text)) {
            textLoadingPopupWindow.setText(text);
        }
        // Showing is posted to the root view's queue, so it runs after the current pass rather
        // than inline. getView must already be non-null, so call this only after onCreate has set
        // the content.
        getView().post(new Runnable() {
            @Override
            public void run() {
                textLoadingPopupWindow.show();
            }
        });

    }

    public void dismissTextLoading() {
        // Does nothing when the popup was never created.
        if (textLoadingPopupWindow != null) {
            textLoadingPopupWindow.dismiss();
        }
    }

    public TitleView getTitleView() {
        return titleView;
    }

    /**
     * 返回键
     */
    public void onKeyBack() {

    }

    /**
     * 拦截返回键
     * 返回 false 为拦截
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Calls the onKeyBack hook only on the first event of a held back key, then always passes
        // the event to the platform, so the default back handling still runs after the hook.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onKeyBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 通用权限申请方式
     * @param context
     * @param permission
     * @param onPermissionListener
     */
    public void permissionRequests(Activity context, String permission, OnBooleanListener onPermissionListener) {
        // An already granted permission is reported at once with true. Otherwise the system dialog
        // is requested with code 1006, and the answer arrives later in onRequestPermissionsResult.
        this.onPermissionListener = onPermissionListener;
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            ALog.e("没有权限，申请一下");
            //权限没有授予要申请权限，该方法可以一次请求多个权限
            ActivityCompat.requestPermissions(context, new String[]{
                    permission
            }, 1006);
        }else{
            ALog.e("权限已有");
            if (this.onPermissionListener != null) {
                this.onPermissionListener.callback(true);
            }
        }
    }

    /**
     * 权限回调
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only codes 1006 and 1007, the ones this class sends; other codes are left for
        // subclasses.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1006 && requestCode != 1007) {
            return;
        }
        // By default every result must be granted; a null or empty result array, as when the
        // request is interrupted, counts as denied.
        boolean allPermissionsGranted = true;
        if (grantResults != null && grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
        } else {
            allPermissionsGranted = false;
        }
        //适配Android 13 的图片权限
        if (requestCode == 1007 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For the media request on Android 13 and later, one granted permission is enough.
            // Example: results granted, denied, denied give false above but true here.
            allPermissionsGranted = grantResults != null && grantResults.length > 0 &&
                    Arrays.stream(grantResults).anyMatch(result -> result == PackageManager.PERMISSION_GRANTED);
        }
        // Delivered to whichever listener was stored last.
        if (onPermissionListener != null) {
            onPermissionListener.callback(allPermissionsGranted);
        }
    }
    
    // 所有文件访问权限设置页返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1008 comes from the all-files-access settings screen opened by
        // requestManageExternalStoragePermission; the result code is ignored and the state is read
        // back from Environment.isExternalStorageManager.
        if (requestCode == 1008 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean granted = Environment.isExternalStorageManager();
            if (onPermissionListener != null) {
                onPermissionListener.callback(granted);
            }
        }
    }
    /**
     * 统一方式获取单个权限状态
     * @param context
     * @param permission
     */
    public void permissionCheck1(Activity context, String permission, OnBooleanListener onPermissionListener) {
        // Only reports the current grant state, synchronously, and never shows a dialog; it
        // behaves the same as permissionCheck below.
        this.onPermissionListener = onPermissionListener;
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            if (this.onPermissionListener != null) {
                this.onPermissionListener.callback(true);
            }
        }else{
            if (this.onPermissionListener != null) {
                this.onPermissionListener.callback(false);
            }
        }
    }

    /**
     * 统一方式获取单个权限状态
     * @param context
     * @param permission
     */
    public void permissionCheck(Activity context, String permission, OnBooleanListener onPermissionListener) {
        // Reports the current state synchronously as true or false without requesting anything.
        this.onPermissionListener = onPermissionListener;
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            if (this.onPermissionListener != null) {
               this.onPermissionListener.callback(true);
            }
        }else{
            if (this.onPermissionListener != null) {
               this.onPermissionListener.callback(false);
            }
        }
    }

    @Override
    public void onStart() {
        // The view and presenter hooks run after the platform step, here and in resume, pause and
        // stop.
        super.onStart();
        BaseView.doStart(this);
        BasePresenter.doStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseView.doResume(this);
        BasePresenter.doResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BaseView.doPause(this);
        BasePresenter.doPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BaseView.doStop(this);
        BasePresenter.doStop(this);
    }

    @Override
    public void onDestroy() {
        // On destroy the order is reversed: views and presenters are torn down before
        // super.onDestroy.
        BaseView.doDestroy(this);
        BasePresenter.doDestroy(this);
        super.onDestroy();
    }

    /**
     * 多权限检查
     * @param onPermissionListener
     * @param permissions 权限可以通过【Manifest.permission】拿出来
     */
    public void permissionApply(Activity context, OnBooleanListener onPermissionListener, String ...permissions) {
        // Reports false at the first permission that is not granted and stops. Reports true when
        // the loop reaches an entry equal to the last one. Example: with A granted and B denied, A
        // reports nothing and B reports false. An empty list reports nothing, and the listener is
        // called without a null check.
        this.onPermissionListener = onPermissionListener;
        int i = permissions.length;
        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(context, s) != PackageManager.PERMISSION_GRANTED) {
                this.onPermissionListener.callback(false);
                break;
            }
            // Matches by string content, not position: for the list A, B, A with all granted, true
            // is reported at the first A and again at the last.
            if (s.equals(permissions[i-1])) {
                this.onPermissionListener.callback(true);
            }
        }
    }

    /**
     * 权限申请 - 增强版本
     * 已有权限直接回调，没有则申请
     * @param permission 单个权限
     * @param onPermissionListener 回调
     */
    public void permissionRequestsEnhanced(String permission, OnBooleanListener onPermissionListener) {
        // A granted permission is reported at once. Otherwise the dialog is requested with code
        // 1006 and the answer comes through onRequestPermissionsResult; the rationale check only
        // logs and shows nothing to the user.
        this.onPermissionListener = onPermissionListener;
        
        try {
            // 1. 检查系统权限
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                // 权限已有
                if (this.onPermissionListener != null) {
                    this.onPermissionListener.callback(true);
                }
                return;
            }
            
            // 2. 申请系统权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // 需要向用户解释权限用途
                ALog.e("需要向用户解释权限用途");
            }
            
            ALog.e("申请权限: " + permission);
            ActivityCompat.requestPermissions(this, new String[]{permission}, 1006);
            
        } catch (Exception e) {
            // Any exception during the check or the request is reported as denied.
            ALog.e("权限处理异常: " + e.getMessage());
            if (onPermissionListener != null) {
                onPermissionListener.callback(false);
            }
        }
    }
    /**
     * 权限检查 - 增强版本
     * 检查权限状态，存储、媒体类权限再做额外检查
     * @param permission 单个权限
     * @param onPermissionListener 回调
     */
    public void permissionCheckEnhanced(String permission, OnBooleanListener onPermissionListener) {
        // Synchronous check: a granted storage or media permission must also pass
        // checkSpecialPermission before true is reported, and exceptions report false.
        this.onPermissionListener = onPermissionListener;
        
        try {
            // 检查系统权限状态
            boolean systemPermissionGranted = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
            
            // 如果系统权限已授予，再检查特殊权限
            if (systemPermissionGranted && isSpecialPermission(permission)) {
                // 检查存储、媒体类特殊权限
                systemPermissionGranted = checkSpecialPermission(permission);
            }
            
            if (this.onPermissionListener != null) {
                this.onPermissionListener.callback(systemPermissionGranted);
            }
            
        } catch (Exception e) {
            ALog.e("权限检查异常: " + e.getMessage());
            if (this.onPermissionListener != null) {
                this.onPermissionListener.callback(false);
            }
        }
    }

    /**
     * 是否为存储、媒体类权限
     */
    private boolean isSpecialPermission(String permission) {
        // Exact string match against the six storage and media permissions.
        return Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                || Manifest.permission.READ_MEDIA_IMAGES.equals(permission)
                || Manifest.permission.READ_MEDIA_VIDEO.equals(permission)
                || Manifest.permission.READ_MEDIA_AUDIO.equals(permission);
    }

    /**
     * 检查特殊权限（存储、媒体类权限）
     */
    private boolean checkSpecialPermission(String permission) {
        // The legacy storage permissions are judged by version: from 33 by the media grants, from
        // 30 to 32 by all-files access, and below 29 by whether external storage is mounted. On 29
        // none of these apply, so control reaches the later checks and ends in true.
        try {
            // 检查是否为存储权限
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) || 
                Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                
                // Android 13+ (API 33+) 使用新的存储权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13+ 不再需要传统存储权限，而是需要细分的媒体权限
                    ALog.e("Android 13+版本，传统存储权限已废弃，使用细分媒体权限");
                    // 检查新的媒体权限
                    return checkMediaPermissions();
                }
                
                // Android 11+ (API 30+) 特殊处理
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Android 11+ 检查所有文件访问权限
                    return Environment.isExternalStorageManager();
                }
                
                // Android 10 以下检查外部存储是否挂载
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                }
            }
            
            // 检查 Android 11+ 的特殊权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // MANAGE_EXTERNAL_STORAGE 权限
                if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
                    // MANAGE_EXTERNAL_STORAGE is judged by all-files access on 30 and later; on
                    // older versions it falls through to true.
                    return Environment.isExternalStorageManager();
                }
            }
            
            // 检查 Android 13+ 的细分媒体权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On 33 and later the media permissions are checked again directly.
                if (Manifest.permission.READ_MEDIA_IMAGES.equals(permission) ||
                    Manifest.permission.READ_MEDIA_VIDEO.equals(permission) ||
                    Manifest.permission.READ_MEDIA_AUDIO.equals(permission)) {
                    
                    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
                }
            }
            
            // permissionCheckEnhanced calls this only after the platform check has already
            // granted, so anything unmatched keeps that result.
            return true; // 其他权限默认通过
            
        } catch (Exception e) {
            ALog.e("特殊权限检查异常: " + e.getMessage());
            // Errors here count as granted, unlike the public callers, which report false on their
            // own exceptions.
            return true;
        }
    }
    
    /**
     * 检查Android 13+版本的细分媒体权限
     * @return 是否具有所需的媒体权限
     */
    private boolean checkMediaPermissions() {
        // Any one of the three media grants is enough; for example, images alone gives true. Below
        // Android 13 the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 检查图片权限
            boolean imagesPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            // 检查视频权限
            boolean videoPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
            // 检查音频权限
            boolean audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
            
            // 这里检查是否至少有一个媒体权限
            return imagesPermission || videoPermission || audioPermission;
        }
        return true;
    }
    
    /**
     * 存储权限申请
     * 按系统版本适配细分媒体权限、所有文件访问权限或传统权限
     * @param onPermissionListener 回调
     */
    public void requestStoragePermission(OnBooleanListener onPermissionListener) {
        // Picks one path by version. The result arrives through the stored listener: by code 1007
        // on 33 and later, by code 1008 on 30 to 32 unless access is already held, and by code
        // 1006 below 30. Exceptions report false at once.
        this.onPermissionListener = onPermissionListener;
        
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 申请细分媒体权限
                requestMediaPermissions();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 检查 MANAGE_EXTERNAL_STORAGE 权限
                requestManageExternalStoragePermission();
            } else {
                // Android 10及以下使用传统权限
                requestLegacyStoragePermissions();
            }
        } catch (Exception e) {
            ALog.e("存储权限申请异常: " + e.getMessage());
            if (onPermissionListener != null) {
                onPermissionListener.callback(false);
            }
        }
    }
    
    /**
     * 申请Android 13+的细分媒体权限
     */
    private void requestMediaPermissions() {
        // Asks for all three media permissions in one dialog with code 1007, which
        // onRequestPermissionsResult treats as granted when any one is granted.
        ActivityCompat.requestPermissions(this, 
            new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            }, 
            1007);
    }
    
    /**
     * 申请Android 11+的MANAGE_EXTERNAL_STORAGE权限
     */
    private void requestManageExternalStoragePermission() {
        // If all-files access is already held, true is reported right away without leaving the
        // screen.
        if (Environment.isExternalStorageManager()) {
            // 已有权限
            if (onPermissionListener != null) {
                onPermissionListener.callback(true);
            }
        } else {
            // 跳转到设置页面申请权限
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // The package URI points the settings screen at this app.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1008);
            } catch (Exception e) {
                // If the settings screen cannot be started, the request falls back to the legacy
                // dialog with code 1006.
                ALog.e("跳转设置页面失败: " + e.getMessage());
                // 降级到传统权限申请
                requestLegacyStoragePermissions();
            }
        }
    }
    
    /**
     * 申请传统存储权限（Android 10及以下）
     */
    private void requestLegacyStoragePermissions() {
        // Requests read and write together with code 1006; onRequestPermissionsResult reports true
        // only when both are granted.
        ActivityCompat.requestPermissions(this, 
            new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 
            1006);
    }
    
    /**
     * 检查存储权限状态 - Android 13+版本适配
     * @param onPermissionListener 回调
     */
    public void checkStoragePermission(OnBooleanListener onPermissionListener) {
        this.onPermissionListener = onPermissionListener;
        
        try {
            // Follows the same version split as requestStoragePermission but only reads state and
            // answers synchronously. Below 30, both read and write must be granted; on 33 and
            // later, any one media permission is enough.
            boolean hasPermission = false;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 检查细分媒体权限
                hasPermission = checkMediaPermissions();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ 检查 MANAGE_EXTERNAL_STORAGE 权限
                hasPermission = Environment.isExternalStorageManager();
            } else {
                // Android 10及以下检查传统权限
                hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
            
            if (this.onPermissionListener != null) {
                this.onPermissionListener.callback(hasPermission);
            }
            
        } catch (Exception e) {
            ALog.e("存储权限检查异常: " + e.getMessage());
            if (this.onPermissionListener != null) {
                this.onPermissionListener.callback(false);
            }
        }
    }

    /**
     * 是否是9:16的屏幕
     * @return
     */
    public boolean is16b9() {
        // Divides width by height as floats and returns true when the ratio is at least 9/16 =
        // 0.5625. For example, 1080x1920 gives 0.5625 and returns true, while 1080x2340 gives
        // about 0.46 and returns false.
        if ((float) BaseSystemUtils.getScreenSize(this.getActivity()).getWidth()
                / BaseSystemUtils.getScreenSize(getActivity()).getHeight()
                >= 9f / 16f) {
            ALog.e("9:16的屏幕，过滤掉横幅广告");
            return true;
        }
        return false;
    }
}
