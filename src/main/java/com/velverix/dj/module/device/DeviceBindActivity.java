/*
 * Runs a two-step bind of a Genote: the BLE device first checks the user's alias ID, then the
 * serial number is registered with the server. startThisActivity parks the BluetoothDevice in a
 * static field and passes the SN, alias and isFirst as extras. The bind button sends the alias
 * bytes, the device's verdict comes back through onMainEvent, and a true verdict calls
 * addBindDevice. isBinding ties these steps together, blocking repeated taps and deciding whether
 * a verdict event is used. Success closes the BLE link and posts bind events, while failure shows
 * the bind panel again and sends CMD_BIND_UNBIND.
 */
package com.velverix.dj.module.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.ble.BleMsgUtils;
import com.velverix.dj.core.blemsg.BleMsgEvent;
import com.velverix.dj.core.blemsg.BleSender;
import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.popup.PromptPopup;
import com.syvivel.common.observable.XyCallBack;
import com.syvivel.common.observable.XyObservable;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;

public class DeviceBindActivity extends BaseAppActivity {

    LinearLayout llyConn;
    LinearLayout llyBind;

    TextView tvSnNo;
    ImageView ivLoading;

    /**
     * Static so startThisActivity can hand the BluetoothDevice over without putting it in the
     * intent; every instance shares it, and onDestroy does not clear it.
     */
    private static BluetoothDevice device;
    private String snNo;
    private String aliasId;
    /**
     * True from sending the alias until the device rejects it or the server answers; it guards
     * both the button and the verdict event.
     */
    private boolean isBinding = false;
    /**
     * When true, a successful bind opens DeviceBindSuccessActivity.
     */
    private boolean isFirst = false;

    public static void startThisActivity(Activity activity, BluetoothDevice device, String name, String aliasId, boolean isFirst) {
        // Set before startActivity so initData finds it; the log below reads device, so the caller
        // must pass a non-null device.
        DeviceBindActivity.device = device;
        Intent intent = new Intent(activity, DeviceBindActivity.class);
        intent.putExtra("snNo", name);
        intent.putExtra("aliasId", aliasId);
        intent.putExtra("isFirst", isFirst);
        activity.startActivity(intent);
        // 详细记录设备信息
        ALog.e("设备信息: Alias={}, Address={}, Uuids={}, Type={}",
                aliasId, device.getAddress(), new Gson().toJson(device.getUuids()), device.getType());
    }

    @Override
    protected void initData() {
        isFirst = getIntent().getBooleanExtra("isFirst",false);
        snNo = getIntent().getStringExtra("snNo");
        aliasId = getIntent().getStringExtra("aliasId");
        // Without an SN the server step has nothing to register, and without the device (lost when
        // the process was killed in the background) nothing can be sent, so the screen is finished
        // early.
        if (snNo == null || device == null) {
            ToastUtils.showToast(getActivity(), "设备编号错误");
            getActivity().finish();
        }
    }

    @Override
    protected void initView() {
        llyConn = findView(R.id.lly_conn);
        llyBind = findView(R.id.lly_bind);

        tvSnNo = findView(R.id.tv_sn_no);
        ivLoading = findView(R.id.iv_loading);

        tvSnNo.setText(StrUtils.format("SN:  {}", snNo));

        findView(R.id.tv_bine,(v)->{
            if (isBinding) {
                ToastUtils.showToast(getActivity(), "正在绑定中，请稍候...");
                return;
            }
            String tempAliasId;
            // Falls back to an empty alias when no user, user info or alias ID is cached, and that
            // empty string is still sent to the device.
            if (UserCache.getUser()!=null && UserCache.getUser().getUserInfo()!=null && UserCache.getUser().getUserInfo().getAliasId()!=null){
                tempAliasId = UserCache.getUser().getUserInfo().getAliasId();
            }else {
                tempAliasId = "";
            }
            ALog.e("16位用户ID:{}",tempAliasId);
            if (tempAliasId == null) {
                ToastUtils.showToast(getActivity(), "用户ID格式错误");
                return;
            }
            // Switch to the connecting panel before sending, so the spinner shows during the round
            // trip. A rejected or failed attempt stopped the spinner, so it is started again.
            bindStatus(true);
            startLoadingAnimation();
            startBinding(tempAliasId);
        });

        // 启动绑定动画
        startLoadingAnimation();
    }


    @Override
    protected void onCreateActivity() {
        initTitle("绑定Genote");
        setTitleBack();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_bind;
    }


    /**
     * Hides both panels and then shows exactly one: true shows the connecting panel, false shows
     * the bind panel with the button.
     */
    private void bindStatus(boolean isBind){
        llyBind.setVisibility(View.GONE);
        llyConn.setVisibility(View.GONE);
        if (isBind){
            llyConn.setVisibility(View.VISIBLE);
        }else {
            llyBind.setVisibility(View.VISIBLE);
        }
    }



    private void startBinding(String aliasId) {
        // Set before the message goes out, so the device's reply and any second tap already see
        // the bind in progress.
        isBinding = true;

        // 向BLE设备发送绑定指令
        ALog.e("开始绑定设备，userNo: {}", aliasId);

        // 通过BleSender发送绑定命令
            byte[] data = BleMsgUtils.getAliasIdBytes(aliasId);
            // The payload is the alias ID encoded by getAliasIdBytes. The device answers through event
            // 1012.
            BleSender.sendMessage(getActivity(), device, device.getAddress(),
                BleMsgUtils.createMsg(BleMsgUtils.CMD_BIND_UNBIND,data)
        );
    }

    /**
     * The 1012 payload must be a Boolean, because a null or other type throws on the cast. It is a
     * bind verdict only while binding: the device answers the unbind sent after a refusal the same
     * way. Events 1013 and 1023 (rebind from the error screen) close this screen.
     */
    @Override
    public void onMainEvent(int what, Object obj) {
        if (what == BaseEvent.EVENT_BIND_DEVICE_FIRST && isBinding) {
            // 处理BLE设备的绑定响应
            boolean success = (boolean) obj;
            handleBindResponse(success);
        }

        if (what == BaseEvent.EVENT_BIND_SUCCESS){
            getActivity().finish();
        }
        if (what == BaseEvent.EVENT_DEVICE_REBIND){
            getActivity().finish();
        }
    }

    /**
     * 处理BLE设备的绑定响应
     */
    private void handleBindResponse(boolean success) {
        // A false verdict ends the attempt here without calling the server, and the bind panel
        // returns so the user can tap again.
        if (success) {
            ALog.e("设备端绑定验证成功，开始提交到服务器");
            submitBindingToServer();
        } else {
            // 设备绑定验证失败
            ALog.e("设备端绑定验证失败");
            ToastUtils.showToast(getActivity(), "设备验证失败");
            isBinding = false;
            stopLoadingAnimation();
            bindStatus(false);
        }
    }

    /**
     * 提交绑定信息到服务器
     */
    private void submitBindingToServer() {
        // 调用设备绑定接口
        DeviceHttp deviceHttp = new DeviceHttp();
        // The name is fixed to "Genote" and the SN comes from the extra; the callback is moved to
        // the UI thread because both outcomes change views.
        deviceHttp.addBindDevice(null, "Genote", snNo, (success) -> {
            runOnUiThread(() -> {
                if (success) {
                    bindSuccess();
                } else {
                    bindFailed();
                }
            });
        });
    }

    /**
     * Order is disconnect and release BLE, then navigate, then notify.
     */
    private void bindSuccess() {
        isBinding = false;
        stopLoadingAnimation();

        // 绑定成功后主动断开BLE连接
        if (device != null) {
            BleSender.disconnectDevice(getActivity(), device.getAddress());
            ALog.e("绑定成功，断开BLE连接: {}", device.getAddress());
        }

        BleSender.release(getActivity());

        if (isFirst){
            //绑定Genote成功
            getActivity().startActivity(new Intent(getActivity(), DeviceBindSuccessActivity.class));
            // Finishing does not return from the method, so the toast and the event task below
            // still run when isFirst is true.
            finish();
        }

        ToastUtils.showToast(getActivity(), "绑定成功");

        // run waits 500 ms, then finish posts BleMsgEvent.bindSuccess and DeviceEvent.bindSuccess;
        // the error argument is ignored, and an interrupt during the wait is rethrown as a
        // RuntimeException.
        XyObservable.addTask(new XyCallBack() {
            @Override
            public void run() {
                // 稍微延迟一下确保断开连接完成
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void finish(String error) {
                // 发送设备更新事件
                BleMsgEvent.bindSuccess();
                // 通知设备页面更新数据
                DeviceEvent.bindSuccess();
            }
        });
    }

    /**
     * Reached when the device accepted the alias but the server request failed, so the user is
     * back at the bind panel with a popup.
     */
    private void bindFailed() {
        isBinding = false;
        stopLoadingAnimation();
        bindStatus(false);

        // 弹出提交失败提示
        PromptPopup popup = new PromptPopup(getActivity());
        popup.setContent("提交绑定失败");
        popup.show();

        // A new 17-byte array, so every byte is zero; it goes out with CMD_BIND_UNBIND, which the
        // logs below call the unbind command.
        byte[]data = new byte[17];

        // This overload takes the command and payload separately and reports through a callback;
        // only the send result and notification readiness are logged, and replies and connection
        // changes are ignored.
        BleSender.sendMessage(getActivity(), device, BleMsgUtils.CMD_BIND_UNBIND,data, new BleSender.MessageCallback() {
            @Override
            public void onMessageSent(boolean success, String message) {
                if (success) {
                    ALog.e("解绑指令发送成功");
                } else {
                    ALog.e("解绑指令发送失败: {}", message);
                }
            }

            @Override
            public void onMessageReceived(BluetoothDevice device, byte cmd, byte[] data) {

            }

            @Override
            public void onConnectionChanged(BluetoothDevice device, boolean connected) {

            }

            @Override
            public void onNotificationCallbacksReady(BluetoothDevice device, String deviceAddress) {
                ALog.e("通知回调设置完成，设备地址: {}", deviceAddress);
            }
        });
    }


    @Override
    public void onDestroy() {
        // Disconnects and releases again even if bindSuccess already did; the null check covers
        // the case where initData finished the screen because device was missing.
        super.onDestroy();
        // 确保在Activity销毁时断开BLE连接
        if (device != null) {
            BleSender.disconnectDevice(getActivity(), device.getAddress());
            ALog.e("Activity销毁，断开BLE连接: {}", device.getAddress());
        }

        // 释放BleSender资源
        BleSender.release(getActivity());
        ALog.e("DeviceBindActivity销毁，释放BLE资源");

        // 停止动画
        stopLoadingAnimation();
    }

    // 动画相关变量
    private RotateAnimation rotateAnimation;

    /**
     * 开始加载动画
     */
    private void startLoadingAnimation() {
        // Each call builds a new animation and replaces the running one: a full turn every 1000 ms
        // around the view's centre, linear, repeating forever.
        if (ivLoading != null) {
            // 创建旋转动画
            rotateAnimation = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);  // 1秒转一圈
            rotateAnimation.setRepeatCount(Animation.INFINITE);  // 无限循环
            rotateAnimation.setInterpolator(new LinearInterpolator());  // 匀速旋转

            // 开始动画
            ivLoading.startAnimation(rotateAnimation);
        }
    }

    /**
     * 停止加载动画
     */
    private void stopLoadingAnimation() {
        // Acts only while an animation is stored and then drops it, so a second stop, such as
        // failure followed by onDestroy, does nothing.
        if (ivLoading != null && rotateAnimation != null) {
            ivLoading.clearAnimation();  // 清除动画
            rotateAnimation = null;
        }
    }

}
