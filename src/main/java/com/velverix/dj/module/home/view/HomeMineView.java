/*
 * Builds the profile page: it wires each menu entry to another screen, a web page or a toast,
 * fills the nickname, phone and avatar from the cached user, and loads the account's plan and
 * remaining transcription time over HTTP. initView finds the views and registers the handlers, and
 * onCreateView starts the plan request. The success callback writes into tv_vip_time, so that
 * field must already be assigned by initView when the response arrives.
 */
package com.velverix.dj.module.home.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppView;
import com.velverix.dj.core.config.WechatConfig;
import com.velverix.dj.core.http.UserHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.device.DeviceListActivity;
import com.velverix.dj.module.feedback.FeedbackActivity;
import com.velverix.dj.module.h5.H5Utils;
import com.velverix.dj.module.other.SettingActivity;
import com.velverix.dj.module.popup.EditorNicknamePopup;
import com.velverix.dj.module.voiceprint.VoiceprintRecordActivity;
import com.syvivel.common.glide.LoadImageHelper;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

public class HomeMineView extends BaseAppView {


    ImageView ivAvatar;
    private TextView tvNickname;
    private TextView tvPhone;

    public HomeMineView(Activity activity) {
        super(activity);
    }

    @Override
    protected void initView() {
        ivAvatar = findView(R.id.iv_avatar);
        findView(R.id.tv_feedback, v -> FeedbackActivity.startThisActivity(getActivity()));
        findView(R.id.tv_fingerprint, v -> VoiceprintRecordActivity.startThisActivity(getActivity(), false));
        findView(R.id.tv_settings, v -> getActivity().startActivity(new Intent(getActivity(), SettingActivity.class)));
        findView(R.id.tv_my_mocoll, v -> getActivity().startActivity(new Intent(getActivity(), DeviceListActivity.class)));
        findView(R.id.tv_time_change, v -> H5Utils.start(getActivity(), "subpages/my/time_record", null));
        findView(R.id.tv_kefu, v -> {
            WechatConfig.open(getActivity());
        });
        findView(R.id.tv_hot_words, v -> {
            H5Utils.start(getActivity(), "subpages/hotworld/index", null);
        });

        tvNickname = findView(R.id.tv_nickname);
        tvPhone = findView(R.id.tv_phone);
        tv_vip_time = findView(R.id.tv_vip_time);


        // The callback fills the header only when the cached response has a token; otherwise the
        // labels keep whatever the layout shows. A missing UserInfo gives the fixed placeholder
        // name and phone text and an empty avatar. A present UserInfo falls back to the same
        // placeholders field by field, so a user with a phone but no nickname shows the real phone
        // and the placeholder name.
        new UserCache(getActivity(), response -> {
            if (response != null && response.getToken() != null) {
                UserCache.UserInfo userInfo = response.getUserInfo();

                if (userInfo == null) {
                    tvNickname.setText("Genote");
                    tvPhone.setText("未知手机号");
                    ivAvatar.setImageDrawable(null);
                }else{
                    String nickname = userInfo.getNickname();
                    String phone = userInfo.getPhone();
                    tvNickname.setText(StrUtils.isNotEmpty(nickname) ? nickname : "Genote");
                    tvPhone.setText(StrUtils.isNotEmpty(phone) ? phone : "未知手机号");

                    // An empty avatar URL shows the bundled default icon rather than leaving the
                    // image empty.
                    if (StrUtils.isNotEmpty(userInfo.getAvatar())) {
                        LoadImageHelper.loadImage(getActivity(), ivAvatar, userInfo.getAvatar());
                    } else {
                        ALog.e("设置了头像");
                        ivAvatar.setImageResource(R.drawable.ic_default_icon);
                    }
                }
            }
        });

        findView(R.id.lly_editor_nickname, v -> {
            editorNickname();
        });
        // The recharge and VIP buttons only show a fixed toast; initCropInfo later relabels the
        // VIP button but does not change this handler.
        findView(R.id.tv_recharge_package,v->{
            ToastUtils.showToast(getActivity(), "功能开发中...");
        });
        findView(R.id.tv_vip_button,v->{
            ToastUtils.showToast(getActivity(), "功能开发中...");
        });

    }

    @Override
    protected void onCreateView() {
        initCropInfo();
    }

    private TextView tv_vip_time;
    /**
     * Requests the company plan info and renders it into the plan panel. Any error, and also a
     * successful but null response, hides the whole panel with GONE.
     */
    public void initCropInfo() {

        LinearLayout lly_crop_info = findView(R.id.lly_crop_info);
        new UserHttp().companyInfo(new OnXyTListener<UserHttp.CropInfo>(UserHttp.CropInfo.class) {
            @Override
            protected void onSuccess(UserHttp.CropInfo response) {
                if (response == null) {
                    onError(null,null);
                    return;
                }

                // Every label is first set to the non-VIP state, so the branches below only
                // override what differs from that default.
                tv_vip_time.setText("开通VIP享更多时长和高级功能");
                TextView tvTimeConvert = findView(R.id.tv_time_convert);

                TextView tvVipStatus = findView(R.id.tv_vip_status);
                // Remaining duration is divided by 60 to show minutes, so 3600 shows 60.
                tvTimeConvert.setText("转写时长：剩余"+(response.getDurationLeft() / 60)+"分钟");

                ImageView iv_vip = findView(R.id.iv_vip);
                iv_vip.setVisibility(View.INVISIBLE);
                tvVipStatus.setText("未开通VIP用户");

                TextView tvVipButton = findView(R.id.tv_vip_button);
                tvVipButton.setText("立即开通");

                TextView tvCropSuccess = findView(R.id.tv_crop_info);
                tvCropSuccess.setText("");
                // There are three outcomes. Not activated keeps the defaults. Activated and
                // unexpired shows the VIP labels, the expiry date and the badge. Activated but
                // expired shows the expired labels and leaves the badge hidden.
                if (response.isActivated()) {

                    if(!response.isExpired()){
                        tvVipStatus.setText("尊贵的VIP用户");
                        tvCropSuccess.setText("尊贵的VIP用户");
                        tvVipButton.setText("续费");
                        tv_vip_time.setText(StrUtils.format("有效期截止：{}", response.getExpiredDate()));
                        iv_vip.setVisibility(View.VISIBLE);
                    }else{
                        tvVipStatus.setText("VIP已过期");
                        tvCropSuccess.setText("VIP已过期");
                        tvVipButton.setText("重新开通");
                    }

                }
                // This runs last, so an upcoming gift overrides whatever tv_crop_info was given
                // above. A next date with a gift of 1800 shows that date followed by 30 minutes,
                // while a gift of 0 or an empty date leaves the earlier text.
                if (StrUtils.isNotEmpty(response.getNextDate()) && response.getGift() > 0) {
                    tvCropSuccess.setText(response.getNextDate() + "将发放" + (response.getGift() / 60) + "分钟时长");
                }
            }
            @Override
            protected void onError(String msg, Exception e) {
                lly_crop_info.setVisibility(View.GONE);
            }
        });

    }


    /**
     * Pre-fills the popup with the cached nickname only when the user is logged in and both
     * UserInfo and its nickname are non-null; otherwise the popup gets null. Only a non-null,
     * non-empty result is sent, through the one-argument updateUserInfo, which reports nothing
     * back here.
     */
    private void editorNickname() {
        String nickname = null;
        if(UserCache.isLogin() && UserCache.getUser().getUserInfo() != null && UserCache.getUser().getUserInfo().getNickname() != null) {
            nickname = UserCache.getUser().getUserInfo().getNickname();
        }
        EditorNicknamePopup.init(getActivity(), nickname, (res)->{
            if(res != null && !res.isEmpty()){
                new UserHttp().updateUserInfo(res);
            }
        });

    }



    @Override
    public void onClick(View v) {
    }



    @Override
    protected int getLayoutId() {
        return R.layout.activity_home_view21;
    }

}
