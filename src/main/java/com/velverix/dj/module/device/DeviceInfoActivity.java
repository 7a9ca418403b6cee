/*
 * Shows one bound device's details, received as JSON in the launch Intent, and adds live state
 * when a BLE-connected device with the same serial number is found in DeviceConnUtils.DEVICE_LIST.
 * initData parses the record. initView reads that record, binds the views and wires the listeners,
 * so it depends on initData having run first. onCreateActivity then runs initBleData, which picks
 * the connected device and shows or hides the detail cards; onMainEvent repeats that lookup on
 * device-message events and closes the page on unbind. The switches and the noise popup send
 * one-byte BLE commands through the connected device's manager, while rename and unbind go through
 * DeviceHttp. Every listener reads the shared connectedDevice field, where null means not
 * connected.
 */
package com.velverix.dj.module.device;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.ble.BleMsgUtils;
import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.home.UserEvent;
import com.velverix.dj.module.popup.BatteryLevelPopup;
import com.velverix.dj.module.popup.ConnectionStatusPopup;
import com.velverix.dj.module.popup.EditDeviceNamePopup;
import com.velverix.dj.module.popup.NoiseSettingsPopup;
import com.velverix.dj.module.popup.PromptPopup;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;

public class DeviceInfoActivity extends BaseAppActivity {
    /** 设备基础信息 */
    private DeviceHttp.Records deviceInfo;

    /**
     * 启动本页面
     */
    public static void startThisActivity(Activity activity, DeviceHttp.Records deviceInfo) {
        // The record is serialized to JSON under the key "deviceInfo", which initData reads back,
        // so both sides must use the same key.
        Intent intent = new Intent(activity,DeviceInfoActivity.class);
        String deviceStr = new Gson().toJson(deviceInfo);
        intent.putExtra("deviceInfo",deviceStr);
        activity.startActivity(intent);
    }

    //设备名称、连接状态、电量状态
    TextView tv_device_name, tv_conn_normal, tv_battery_level,tv_connection_status;
    /**
     * Shown instead of tv_conn_normal while a connected device is found; updateConnectionStatus
     * switches between the two.
     */
    LinearLayout lly_conn_press;
    //序列号
    TextView tv_serial_number;
    //存储空间、降噪等级
    TextView tv_storage,tv_noise_level;
    // USB数据读取，屏幕常亮
    CheckBox switch_usb_read,switch_screen_always_on;
    // 设备信息、设备设置、高级设置容器
    CardView cv_device_info,cv_device_settings,cv_advanced_settings;
    // 存储空间布局及分割线
    View ll_storage, v_storage_line;
    // 解绑按钮
    Button btnUnbind;

    // 连接设备信息
    private DeviceInfo connectedDevice;

    /**
     * Each of the three failure paths shows a toast and finishes the page: a missing or empty
     * extra, JSON that parses to null, or a parse exception. In each case deviceInfo may stay
     * null.
     */
    @Override
    protected void initData() {
        try {
            //1、获取传递的设备信息
            String deviceInfoStr = getIntent().getStringExtra("deviceInfo");
            if(deviceInfoStr == null || deviceInfoStr.isEmpty()){
                ToastUtils.showToast(getActivity(),"设备信息异常");
                finish();
                return;
            }

            // 2、解析设备信息
            deviceInfo = new Gson().fromJson(deviceInfoStr, DeviceHttp.Records.class);
            if(deviceInfo == null){
                ToastUtils.showToast(getActivity(),"设备信息异常");
                finish();
                return;
            }
        } catch (Exception e) {
            ALog.e("解析设备信息异常",e);
            ToastUtils.showToast(getActivity(),"设备信息解析失败");
            finish();
        }
    }

    @Override
    protected void initView() {
        //设备名称、连接状态、电量状态
        tv_device_name = findView(R.id.tv_device_name);
        tv_conn_normal = findView(R.id.tv_conn_normal);
        tv_battery_level = findView(R.id.tv_battery_level);
        tv_connection_status = findView(R.id.tv_connection_status);
        lly_conn_press = findView(R.id.lly_conn_press);
        //序列号
        tv_serial_number = findView(R.id.tv_serial_number);
        //存储空间、降噪等级
        tv_storage = findView(R.id.tv_storage);
        tv_noise_level = findView(R.id.tv_noise_level);
        // USB数据读取，屏幕常亮
        switch_usb_read = findView(R.id.switch_usb_read);
        switch_screen_always_on = findView(R.id.switch_screen_always_on);
        // 设备信息、设备设置、高级设置容器
        cv_device_info = findView(R.id.cv_device_info);
        cv_device_settings = findView(R.id.cv_device_settings);
        cv_advanced_settings = findView(R.id.cv_advanced_settings);
        // 存储空间布局及分割线
        ll_storage = findView(R.id.ll_storage);
        v_storage_line = findView(R.id.v_storage_line);

        // 初始化基本设备
        if (deviceInfo != null) {
            // A missing name or serial number is shown as the same fallback text, so the page
            // never shows a blank field.
            tv_device_name.setText(deviceInfo.getName() != null ? deviceInfo.getName() : "设备异常");
            tv_serial_number.setText(deviceInfo.getDeviceSn() != null ? deviceInfo.getDeviceSn() : "设备异常");
        } else {
            tv_device_name.setText("设备异常");
            tv_serial_number.setText("设备异常");
        }


        //点击进入高级设置
        cv_advanced_settings.setOnClickListener(v -> DeviceSettingsActivity.startThisActivity(getActivity(),connectedDevice));

        //解绑按钮
        btnUnbind = findView(R.id.btn_unbind,(v)->{
            try {
                // The unbind request is keyed by deviceNo, so a record without one is rejected
                // before the confirmation prompt appears.
                if(deviceInfo == null || deviceInfo.getDeviceNo() == null){
                    ToastUtils.showToast(getActivity(),"设备信息异常，无法解绑");
                    return;
                }
                // The HTTP unbind runs only from the confirm callback. Cancelling the prompt sends
                // nothing.
                PromptPopup.showByToastAndConfirm(getActivity(), "是否确认解绑设备？",i->{
                    try {
                        new DeviceHttp().unbindDevice(getActivity(), deviceInfo.getDeviceNo(), result -> {
                            if(result){
                                ToastUtils.showToast(getActivity(),"设备解绑成功");
                                // The page finishes first, and then the refresh event goes out to
                                // other listeners.
                                getActivity().finish();
                                // 发送刷新指令
                                UserEvent.unbindSuccess();
                            }else {
                                ALog.e("设备解绑失败");
                                ToastUtils.showToast(getActivity(),"设备解绑失败，未知错误，请联系管理员处理");
                            }
                        });
                    } catch (Exception e) {
                        ALog.e("解绑设备异常",e);
                        ToastUtils.showToast(getActivity(),"解绑设备异常");
                    }
                });
            } catch (Exception e) {
                ALog.e("解绑操作异常",e);
                ToastUtils.showToast(getActivity(),"解绑操作异常");
            }
        });
        // Hidden by default. onCreateActivity shows it once, only when no connected device was
        // found, and later initBleData calls never change its visibility.
        btnUnbind.setVisibility(View.GONE);

        //点击弹出降噪等级设置弹窗
        findView(R.id.lly_noise,(v)->{
            // When connected but no DeviceMsg has arrived yet, the popup opens at level 0.
            try {
                // 检查设备连接状态
                if(connectedDevice == null) {
                    ToastUtils.showToast(getActivity(),"设备未连接，无法设置降噪等级");
                    return;
                }

                // 显示降噪等级设置弹窗
                showNoiseSettingsPopup(connectedDevice.getDeviceMsg() != null ? connectedDevice.getDeviceMsg().getNoiseReductionLevel() : 0);
            } catch (Exception e) {
                ALog.e("降噪设置异常",e);
                ToastUtils.showToast(getActivity(),"降噪设置异常");
            }
        });

        //开启USB读取 (ble指令)
        switch_usb_read.setOnClickListener((v)->{
            try {
                // 检查连接设备状态
                if(connectedDevice == null || connectedDevice.getLa51BleManager() == null) {
                    // A CheckBox has already toggled itself before its click listener runs, so
                    // flipping it back with !isChecked restores the state it had before the tap.
                    ToastUtils.showToast(getActivity(),"设备未连接，无法修改设置");
                    // 恢复开关状态
                    switch_usb_read.setChecked(!switch_usb_read.isChecked());
                    return;
                }

                // 获取当前开关状态
                boolean newState = switch_usb_read.isChecked();
                // newState is the state after the click. It is sent as a one-byte payload, 1 for
                // on and 0 for off, under CMD_USB_SUPPORT.
                byte usbState = newState ? (byte)0x01 : (byte)0x00;

                // 发送BLE指令
                byte content[] = new byte[1];
                content[0] = usbState;
                byte[] bytes = BleMsgUtils.createMsg(BleMsgUtils.CMD_USB_SUPPORT, content);
                // The switch keeps its new state. updateDeviceStatus later sets it from the
                // usbSupport value the device reports.
                connectedDevice.getLa51BleManager().sendCommand(bytes, "开启USB提取");
            } catch (Exception e) {
                // If building or sending the command throws, the switch is reverted in the same
                // way as in the not-connected case.
                ALog.e("USB设置异常",e);
                ToastUtils.showToast(getActivity(),"USB设置失败");
                // 恢复开关状态
                switch_usb_read.setChecked(!switch_usb_read.isChecked());
            }
        });

        //屏幕常亮 (ble指令)
        switch_screen_always_on.setOnClickListener((v)->{
            try {
                // 检查连接设备状态
                if(connectedDevice == null || connectedDevice.getLa51BleManager() == null) {
                    // The same revert-on-refusal pattern as the USB switch applies here, because
                    // the click has already toggled the box.
                    ToastUtils.showToast(getActivity(),"设备未连接，无法修改设置");
                    // 恢复开关状态
                    switch_screen_always_on.setChecked(!switch_screen_always_on.isChecked());
                    return;
                }

                // 获取当前开关状态
                boolean newState = switch_screen_always_on.isChecked();
                // 1 turns the backlight always-on and 0 turns it off, sent under
                // CMD_SCREEN_ALWAYS_ON.
                byte screenState = newState ? (byte)0x01 : (byte)0x00;

                // 发送BLE指令
                byte content[] = new byte[1];
                content[0] = screenState;
                byte[] bytes = BleMsgUtils.createMsg(BleMsgUtils.CMD_SCREEN_ALWAYS_ON, content);
                connectedDevice.getLa51BleManager().sendCommand(bytes, "设置屏幕常亮");
            } catch (Exception e) {
                ALog.e("屏幕设置异常",e);
                ToastUtils.showToast(getActivity(),"屏幕设置失败");
                // 恢复开关状态
                switch_screen_always_on.setChecked(!switch_screen_always_on.isChecked());
            }
        });

        //设备名称点击修改
        findView(R.id.lly_name,(v)->{
            try {
                // 检查设备信息
                if(deviceInfo == null){
                    ToastUtils.showToast(getActivity(),"设备信息异常，无法修改名称");
                    return;
                }

                // 打开设备名称修改弹窗
                EditDeviceNamePopup.init(getActivity(),deviceInfo.getName(),(newName)->{
                    try {
                        // 参数校验
                        if(newName == null || newName.trim().isEmpty()) {
                            // Names that are empty or only whitespace are rejected. Any other name
                            // is sent exactly as typed, without trimming.
                            ToastUtils.showToast(getActivity(),"设备名称不能为空");
                            return;
                        }

                        // 调用网络接口修改设备名称
                        DeviceHttp deviceHttp = new DeviceHttp();
                        deviceHttp.renameDevice(getActivity(), deviceInfo.getDeviceNo(), newName, (success) -> {
                            if(success) {
                                ToastUtils.showToast(getActivity(), "设备名称修改成功");
                                // Updating the local record means the next rename popup opens with
                                // the new name and not the one from the Intent.
                                deviceInfo.setName(newName);

                                DeviceConnUtils.updateDevice();

                                // 更新UI显示
                                if(tv_device_name != null) {
                                    // The title is updated only after the server reports success.
                                    // On failure the old name stays on screen.
                                    tv_device_name.setText(newName);
                                }
                            } else {
                                ToastUtils.showToast(getActivity(), "设备名称修改失败");
                            }
                        });
                    } catch (Exception e) {
                        ALog.e("修改设备名称异常",e);
                        ToastUtils.showToast(getActivity(),"修改设备名称异常");
                    }
                });
            } catch (Exception e) {
                ALog.e("设备名称修改操作异常",e);
                ToastUtils.showToast(getActivity(),"设备名称修改操作异常");
            }
        });

        // 电池电量点击弹窗
        tv_battery_level.setOnClickListener(v -> {
            try {
                // Neither popup receives device data from this page. They only open on tap.
                BatteryLevelPopup.show(getActivity());
            } catch (Exception e) {
                ALog.e("显示电池电量弹窗异常",e);
                ToastUtils.showToast(getActivity(),"显示电池信息异常");
            }
        });

        // 连接状态点击弹窗
        tv_connection_status.setOnClickListener(v->{
            try {
                ConnectionStatusPopup.show(getActivity());
            } catch (Exception e) {
                ALog.e("显示连接状态弹窗异常",e);
                ToastUtils.showToast(getActivity(),"显示连接状态异常");
            }
        });

    }

    @Override
    protected void onCreateActivity() {
        // Runs after initView has bound btnUnbind and the detail views, because initBleData and
        // the visibility call below both use them.
        initTitle("Genote");
        setTitleBack();

        // 初始化仅连接设备后才有的数据
        initBleData();

        // 根据设备连接状态设置解绑按钮的可见性
        if(connectedDevice == null) {
            btnUnbind.setVisibility(View.VISIBLE);
        }
    }

    /** 初始化仅连接设备后才有的数据 */
    private void initBleData(){
        // Rebuilds the connection view from scratch on each call. It is called at creation and on
        // every device-message event.
        try {
            // 1、重置连接设备信息
            connectedDevice = null;

            // 2、尝试获取连接设备
            if(DeviceConnUtils.DEVICE_LIST != null &&
                    deviceInfo != null &&
                    deviceInfo.getDeviceSn() != null) {
                // Linear search that takes the first entry whose serial number matches. If
                // deviceInfo has no serial number, no device is matched and the page shows the
                // disconnected state.
                for(DeviceInfo device : DeviceConnUtils.DEVICE_LIST) {
                    if(device != null && StrUtils.equals(device.getDeviceSn(), deviceInfo.getDeviceSn())) {
                        connectedDevice = device;
                        break;
                    }
                }
            }

            // 3、根据连接状态更新 UI
            updateConnectionStatus();

            // 4、根据是否连接设备隐藏/显示相关内容
            if(this.connectedDevice == null){
                // 设备未连接：隐藏存储空间、设备设置、高级设置
                hideDeviceDetails();
            } else {
                // 设备已连接：显示相关内容并更新数据
                showDeviceDetails();
            }
        } catch (Exception e) {
            // Any failure leaves the detail cards hidden, the same as the disconnected layout.
            ALog.e("初始化蓝牙设备数据异常",e);
            // 发生异常时，确保UI处于安全状态
            hideDeviceDetails();
        }
    }

    @Override
    public void onMainEvent(int eventCode, Object eventData) {
        try {
            // 关闭页面事件
            if(eventCode == UserEvent.EVENT_UNBIND_DEVICE_SUCCESS){
                // The page closes when any unbind success is broadcast, not only one started from
                // this screen.
                finish();
            }

            // 设备连接状态变化事件
            if(eventCode == BaseEvent.EVENT_UPDATE_DEVICE_MSG){
                // 更新连接状态
                // initBleData searches DEVICE_LIST again by deviceInfo's serial number, so a device
                // that connected after the page opened is shown, and one that left the list is
                // shown as disconnected.
                initBleData();
            }
        } catch (Exception e) {
            ALog.e("处理主事件异常",e);
        }
    }

    /** 隐藏设备详细信息 */
    private void hideDeviceDetails() {
        // v_storage_line is toggled together with ll_storage under the same null check.
        if(ll_storage != null) {
            ll_storage.setVisibility(View.GONE);
            v_storage_line.setVisibility(View.GONE);
        }

        if(cv_device_settings != null) {
            cv_device_settings.setVisibility(View.GONE);
        }

        if(cv_advanced_settings != null) {
            cv_advanced_settings.setVisibility(View.GONE);
        }
    }

    /** 显示设备详细信息 */
    private void showDeviceDetails() {
        // The cards become visible first, and then updateDeviceStatus fills them from the device's
        // latest DeviceMsg.
        if(ll_storage != null) {
            ll_storage.setVisibility(View.VISIBLE);
            v_storage_line.setVisibility(View.VISIBLE);
        }

        if(cv_device_settings != null) {
            cv_device_settings.setVisibility(View.VISIBLE);
        }

        if(cv_advanced_settings != null) {
            cv_advanced_settings.setVisibility(View.VISIBLE);
        }

        // 更新设备状态信息
        updateDeviceStatus();
    }

    /** 更新设备状态信息 */
    private void updateDeviceStatus() {
        try {
            // A connected device may not have reported a DeviceMsg yet. In that case placeholders
            // are shown instead of stale values.
            if(this.connectedDevice == null || this.connectedDevice.getDeviceMsg() == null) {
                // 如果没有连接设备或设备信息，设置默认值
                setDefaultDeviceStatus();
                return;
            }

            DeviceInfo.DeviceMsg deviceMsg = this.connectedDevice.getDeviceMsg();

            // 获取设备的真实存储空间信息
            long totalMemoryMB = deviceMsg.getTotalMemoryMB();
            long remainingMemoryMB = deviceMsg.getRemainingMemoryMB();
            // Example: 32768 total and 8192 remaining gives 24576 MB used.
            long occupiedMemoryMB = totalMemoryMB - remainingMemoryMB; // 已用空间 = 总容量 - 剩余空间

            // 数据校验
            if (totalMemoryMB <= 0) {
                ALog.e("DeviceInfoActivity", "设备总容量数据异常: " + totalMemoryMB + "MB");
                if (tv_storage != null) {
                    tv_storage.setText("容量异常");
                }
            } else if (remainingMemoryMB < 0) {
                ALog.e("DeviceInfoActivity", "设备剩余容量数据异常: " + remainingMemoryMB + "MB");
                if (tv_storage != null) {
                    tv_storage.setText("容量异常");
                }
            } else {
                // 格式化存储空间显示 - 使用公式A/B（已用空间/总空间）
                String storageText = formatStorageSize(occupiedMemoryMB, totalMemoryMB);

                if (tv_storage != null) {
                    tv_storage.setText(storageText);
                }

                // 调试日志，验证数据
                ALog.e("DeviceInfoActivity", String.format("存储空间显示 - 总容量: %dMB, 剩余: %dMB, 已用: %dMB, 显示: %s",
                        totalMemoryMB, remainingMemoryMB, occupiedMemoryMB, storageText));
            }

            // 更新降噪等级显示
            int deviceNoiseLevel = deviceMsg.getNoiseReductionLevel();
            // Maps the raw level to a band. For example, 7 falls in 6–10 and shows as medium.
            String noiseLevelDesc = getNoiseReductionLevelDesc(deviceNoiseLevel);

            if (tv_noise_level != null) {
                tv_noise_level.setText(noiseLevelDesc);
            }

            // 更新USB读取开关状态（根据设备状态设置）
            if (switch_usb_read != null) {
                // Only the value 1 counts as enabled. Any other value leaves the switch off.
                boolean usbEnabled = deviceMsg.getUsbSupport() == 1;
                switch_usb_read.setChecked(usbEnabled);
            }

            // 更新屏幕常亮开关状态
            if (switch_screen_always_on != null) {
                // 1=常亮
                boolean screenAlwaysOn = deviceMsg.getScreenBacklightStatus() == 1;
                // As with USB, only 1 means always-on, and any other reported value unchecks the
                // switch.
                switch_screen_always_on.setChecked(screenAlwaysOn);
            }

            // 更新电量显示和图标
            updateBatteryLevel(deviceMsg);

            // 更新连接状态显示（根据模式显示图标）
            updateConnectionStatusDisplay(deviceMsg);

        } catch (Exception e) {
            ALog.e("更新设备状态异常",e);
            setDefaultDeviceStatus();
        }
    }

    /** 设置默认设备状态 */
    private void setDefaultDeviceStatus() {
        try {
            // 显示默认值
            if (tv_storage != null) {
                // Placeholder state used before data arrives or after an update fails.
                tv_storage.setText("获取中...");
            }
            if (tv_noise_level != null) {
                tv_noise_level.setText("获取中...");
            }
            if (switch_usb_read != null) {
                switch_usb_read.setChecked(false);
            }
            if (switch_screen_always_on != null) {
                // The default is the opposite of the USB switch: screen on, USB off.
                switch_screen_always_on.setChecked(true); // 默认屏幕常亮
            }
            // The battery placeholder uses the high-battery icon with the same trailing arrow
            // drawable as the live display.
            if (tv_battery_level != null) {
                // 设置电量默认图标和文本
                tv_battery_level.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_p_3,
                    0,
                    R.drawable.ic_toast_msg_1,
                    0
                );
                tv_battery_level.setText("获取中...");
            }
            // 设置连接状态默认图标和文本（默认为会议模式）
            if (tv_connection_status != null) {
                tv_connection_status.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_d_type_meeting,
                    0,
                    R.drawable.ic_toast_msg_1,
                    0
                );
                tv_connection_status.setText("获取中...");
            }
        } catch (Exception e) {
            ALog.e("设置默认设备状态异常",e);
        }
    }

    /** 更新连接状态 */
    private void updateConnectionStatus() {
        // Along with toggling the connected and disconnected views, this also refreshes battery
        // and mode. showDeviceDetails then refreshes them again through updateDeviceStatus.
        try {
            if (this.connectedDevice != null) {
                // 显示连接状态
                if (lly_conn_press != null) {
                    lly_conn_press.setVisibility(View.VISIBLE);
                }
                if (tv_conn_normal != null) {
                    tv_conn_normal.setVisibility(View.GONE);
                }
                // 更新电量显示和图标
                if (this.connectedDevice.getDeviceMsg() != null) {
                    updateBatteryLevel(this.connectedDevice.getDeviceMsg());
                    updateConnectionStatusDisplay(this.connectedDevice.getDeviceMsg());
                }
            } else {
                // 显示未连接状态
                if (lly_conn_press != null) {
                    lly_conn_press.setVisibility(View.GONE);
                }
                if (tv_conn_normal != null) {
                    tv_conn_normal.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            ALog.e("更新连接状态异常",e);
        }
    }

    /** 获取降噪等级描述 */
    private String getNoiseReductionLevelDesc(int level) {
        // Bands: 0 is off, 1–5 low, 6–10 medium and 11–15 high. Negative values or values above
        // 15, such as 16, show as unknown.
        if (level == 0) {
            return "关";
        } else if (level > 0 && level <= 5) {
            return "低";
        } else if (level > 5 && level <= 10) {
            return "中";
        } else if (level > 10 && level <= 15) {
            return "高";
        }
        return "未知";
    }

    /** 更新电量显示 */
    private void updateBatteryLevel(DeviceInfo.DeviceMsg deviceMsg) {
        try {
            if (deviceMsg == null || tv_battery_level == null) {
                return;
            }
            // 获取真实电量值
            int batteryLevel = deviceMsg.getBatteryLevel();

            // 获取充电状态
            int chargingStatus = deviceMsg.getChargingStatus();

            String batteryText;
            int drawableRes;

            // Charging status 1 takes priority. At 100% while charging, the text shows charging,
            // not full. Status 2 or exactly 100 shows full. Otherwise thresholds apply: 85 is
            // high, 50 medium, 20 low and 9 needs charging.
            if (chargingStatus == 1) {
                // 正在充电
                batteryText = "充电中 ";
                drawableRes = R.drawable.ic_p_1; // 充电中图标
            } else if (chargingStatus == 2 || batteryLevel == 100) {
                // 已充满
                batteryText = "满电";
                drawableRes = R.drawable.ic_p_2; // 满电图标
            } else {
                // 根据电量显示对应图标和文本
                if (batteryLevel >= 80) {
                    // 高电量 (80-100%) - P3
                    batteryText = "高电量 ";
                    drawableRes = R.drawable.ic_p_3; // 高电量图标
                } else if (batteryLevel >= 40) {
                    // 中等电量 (40-79%) - P4
                    batteryText = "中等电量 ";
                    drawableRes = R.drawable.ic_p_4; // 中等电量图标
                } else if (batteryLevel >= 10) {
                    // 低电量 (10-39%) - P5
                    batteryText = "低电量 ";
                    drawableRes = R.drawable.ic_p_5; // 低电量图标
                } else {
                    // 极低电量 (0-9%) - P6 需要充电
                    batteryText = "需要充电 ";
                    drawableRes = R.drawable.ic_p_6; // 需要充电图标
                }
            }

            // 设置电量图标、文本和箭头图标
            tv_battery_level.setCompoundDrawablesWithIntrinsicBounds(
                drawableRes,
                0,
                R.drawable.ic_toast_msg_1,
                0
            );
            // The icon goes on the left and the arrow on the right. Passing 0 for top and bottom
            // leaves those sides empty.
            tv_battery_level.setText(batteryText);

            // 设置图标和文本之间的间距
            tv_battery_level.setCompoundDrawablePadding(4);

        } catch (Exception e) {
            ALog.e("更新电量显示异常",e);
        }
    }

    /** 更新连接状态显示（根据模式显示图标） */
    private void updateConnectionStatusDisplay(DeviceInfo.DeviceMsg deviceMsg) {
        try {
            if (deviceMsg == null || tv_connection_status == null) {
                return;
            }
            // 获取设备当前模式 (1=会议  2=通话)
            int currentMode = deviceMsg.getCurrentMode();

            // 根据模式显示对应图标和文本
            String modeText;
            int drawableRes;

            // Mode 1 is meeting and 2 is call. Any other value falls back to meeting, matching the
            // default in setDefaultDeviceStatus.
            if (currentMode == 1) {
                // 会议模式
                modeText = "会议模式";
                drawableRes = R.drawable.ic_d_type_meeting; // 会议图标
            } else if (currentMode == 2) {
                // 通话模式
                modeText = "通话模式";
                drawableRes = R.drawable.ic_d_type_call; // 通话图标
            } else {
                // 默认为会议模式
                modeText = "会议模式";
                drawableRes = R.drawable.ic_d_type_meeting;
            }

            // 设置模式图标、文本和箭头图标
            tv_connection_status.setCompoundDrawablesWithIntrinsicBounds(
                drawableRes,
                0,
                R.drawable.ic_toast_msg_1,
                0
            );

            tv_connection_status.setText(modeText);

            // 设置图标和文本之间的间距
            tv_connection_status.setCompoundDrawablePadding(4);

        } catch (Exception e) {
            ALog.e("更新连接状态显示异常",e);
        }
    }

    /**
     * 显示降噪等级设置弹窗
     */
    private void showNoiseSettingsPopup(int currentNoiseLevel) {
        // A new popup is created on each tap and opened at the device's current level.
        NoiseSettingsPopup popup = new NoiseSettingsPopup(getActivity());
        popup.setNoiseLevel(currentNoiseLevel);
        popup.setOnNoiseSettingsListener(new NoiseSettingsPopup.OnNoiseSettingsListener() {
            @Override
            public void onNoiseLevelChanged(int level) {
                // Live slider changes are only logged. Nothing is sent to the device until the
                // user confirms.
                ALog.e("降噪等级实时变化: " + level + " (" + getNoiseReductionLevelDesc(level) + ")");
            }

            @Override
            public void onNoiseLevelSet(int level) {
                // 发送降噪等级设置指令
                sendNoiseReductionCommand(level);
                popup.dismissForAlpha();
            }
        });

        popup.showForAlpha();
    }

    /**
     * 发送降噪等级设置指令
     * @param level 降噪等级值
     */
    private void sendNoiseReductionCommand(int level) {
        // 检查设备连接状态
        if (connectedDevice == null) {
            // The connection is checked again here because the device may have dropped while the
            // popup was open.
            ToastUtils.showToast(getActivity(), "设备未连接，无法设置降噪等级");
            return;
        }

        // 取等级值的低8位作为指令字节
        byte noiseLevel = (byte) (level & 0xFF);

        // Only the low eight bits of the level are sent. For example, 12 becomes 0x0C, and 300
        // would become 0x2C.
        try {
            // 创建指令内容
            byte[] content = new byte[1];
            content[0] = noiseLevel;

            // 发送BLE指令
            byte[] bytes = BleMsgUtils.createMsg(BleMsgUtils.CMD_SET_NOISE, content);
            // If the BLE manager is null here, the resulting exception goes to the catch below and
            // is shown in a toast.
            connectedDevice.getLa51BleManager().sendCommand(bytes, "设置降噪等级: " + level);

            // 更新UI显示
            String levelDesc = getNoiseReductionLevelDesc(level);
            // The label and the cached DeviceMsg are updated right after sending, without waiting
            // for a device reply, so reopening the popup starts from this level.
            tv_noise_level.setText(levelDesc);

            // 更新设备信息中的降噪等级
            if (connectedDevice.getDeviceMsg() != null) {
                connectedDevice.getDeviceMsg().setNoiseReductionLevel(level);
            }

            // 显示成功消息
            ToastUtils.showToast(getActivity(), "降噪等级已设置为: " + levelDesc);

            ALog.e("降噪等级设置成功: " + level + " (" + levelDesc + ")");

        } catch (Exception e) {
            ToastUtils.showToast(getActivity(), "降噪等级设置异常: " + e.getMessage());
            ALog.e("降噪等级设置异常", e);
        }
    }

    /**
     * 格式化存储空间显示
     * @param usedMB 已用空间(MB)
     * @param totalMB 总空间(MB)
     * @return 格式化后的存储空间字符串，形如 "已用/总量"
     */
    private String formatStorageSize(long usedMB, long totalMB) {
        // 将MB转换为字节，然后使用MyFileUtils格式化
        long usedBytes = usedMB * 1024 * 1024;
        // Long arithmetic keeps large sizes from overflowing. For example, 24576 MB becomes
        // 25769803776 bytes.
        long totalBytes = totalMB * 1024 * 1024;

        // Both values go through the same helper, so used and total share its unit formatting.
        String usedSize = MyFileUtils.getFileSizeName(getActivity(), usedBytes);
        String totalSize = MyFileUtils.getFileSizeName(getActivity(), totalBytes);

        // The two formatted sizes are joined as "used/total" through the {} placeholders.
        return StrUtils.format("{}/{}", usedSize, totalSize);
    }

    @Override
    protected int getLayoutId() {
        // Every findView id used in initView must exist in this layout.
        return R.layout.activity_device_info;
    }
}
