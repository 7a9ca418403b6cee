/*
 * Privacy consent gate. showByInit checks an agreement flag kept in shared preferences: if the
 * flag is set it runs the callback at once, otherwise it shows this popup. Agree stores the flag,
 * runs the callback, drops the static popup and dismisses it. Close drops the popup and finishes
 * the host activity without storing anything. The message holds two clickable spans that open the
 * agreement and policy pages in DirectionActivity.
 */
package com.velverix.dj.domain;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.module.direction.DirectionActivity;
import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.impl.OnCallbackListener;

public class PrivacyPopupWindow extends BasePopup {


    /**
     * Static so repeated showByInit calls reuse one popup instead of stacking several. Cleared on
     * agree or close, and replaced when another activity asks, so that call builds a fresh one.
     */
    private static PrivacyPopupWindow popupWindow;

    /**
     * Set by showByInit through setOnClickListener and run by the agree button.
     */
    private View.OnClickListener onClickListener;

    public PrivacyPopupWindow(Activity context) {
        super(context);
    }

    public static void showByInit(Activity activity, OnCallbackListener listener){
        // Stored in preferences, so once the flag is saved the popup is skipped on later launches.
        if (Cache.isAgree(activity)){
            listener.callback();
            return;
        }
        if (popupWindow == null || popupWindow.getActivity() != activity){
            popupWindow = new PrivacyPopupWindow(activity);
            // Activity and listener come from the call that built the popup. Later calls from the
            // same activity while it exists only show it again; another activity gets its own.
            popupWindow.setOnClickListener(view -> {
                Cache.setAgree(activity, true);
                listener.callback();
                // Releases the static reference, and with it the activity the popup holds.
                popupWindow = null;
            });
        }
        popupWindow.show();
    }


    @Override
    protected void initView() {
        // 直接关闭应用
        findView(R.id.tv_close, v -> {
            popupWindow = null;
            // Consent is not stored, so the popup appears again on the next launch.
            getActivity().finish();
        });
        // 点击同意事件
        findView(R.id.tv_agree, v -> {
            if (onClickListener != null){
                onClickListener.onClick(v);
            }
            // The listener runs before dismiss, so the callback, such as starting the next
            // activity, begins while the popup is still showing.
            dismiss();
        });

        TextView msg = findView(R.id.tv_msg);

        SpannableString spannableString = new SpannableString("    请你务必审慎阅读、充分理解\u201c用户协议\u201d和\u201c隐私政策\u201d各条款，包括但不限于:为了更好的向你提供服务我们需要收集你的设备标识(包括IMEI、OAID、MAC地址)、操作日志等信息用于分析、优化应用性能。\n    你可阅读《用户协议》和《隐私政策》了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。");
        // Both span ranges are fixed character offsets into the string above, so any edit to the
        // text means recomputing them. SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
        // out of the link.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                DirectionActivity.startThisActivity(getActivity(), "用户协议", "https://www.vendor.example/user_agreement.html");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Colored without an underline, so the link reads as colored text.
                ds.setColor(getActivity().getColor(R.color.blue_76FF));
                ds.setUnderlineText(false);
            }
        },112, 118, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        /**
         * ClickableSpan实现点击事件，TextPaint可以更改样式
         * start 需要点击文字的开始位置
         * end   需要点击文字的结束位置
         */
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 点击当前文字的事件回调
                DirectionActivity.startThisActivity(getActivity(), "隐私政策", "https://www.vendor.example/privacy_policy.html");
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getActivity().getColor(R.color.blue_76FF));     //将需要设置的文本颜色
                ds.setUnderlineText(false);//设置是否需要下划线
            }
        },119, 125, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        msg.setText(spannableString);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpans.
        msg.setMovementMethod(LinkMovementMethod.getInstance());

    }



    public void setOnClickListener(View.OnClickListener listener){
        this.onClickListener = listener;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_policy;
    }

    @Override
    public void onClick(View view) {

    }


    public static class Cache extends BaseSharedPreferences {

        private static final String KEY_IS_AGREE = "KEY_IS_AGREE";


        public static boolean isAgree(Activity activity){
            // Defaults to false, so a fresh install shows the popup.
            return getBoolean(activity, KEY_IS_AGREE, false);
        }

        public static void setAgree(Activity activity, boolean is){
            setBoolean(activity, KEY_IS_AGREE, is);
        }

    }

}
