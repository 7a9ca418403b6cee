/*
 * Advanced settings for one connected device, offering three confirmed actions: delete all
 * recordings, factory reset and unbind. The device arrives through a static field set by
 * startThisActivity before launch, and initData closes the screen when it is empty. Commands go
 * over the device's BLE manager as BleMsgUtils messages. Unbind first checks that the device is in
 * the user's bound list and stops a running file transfer if needed, waiting before going on. It
 * then sends the unbind command and calls the server, removing the device locally only when the
 * server reports success.
 */
package com.velverix.dj.module.device;

import android.app.Activity;
import android.content.Intent;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.ble.BleMsgUtils;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.home.HomeEvent;
import com.velverix.dj.module.home.UserEvent;
import com.velverix.dj.module.popup.PromptPopup;
import com.velverix.dj.module.popup.ConfirmPopup;
import com.syvivel.common.observable.XyCallBack;
import com.syvivel.common.observable.XyObservable;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;

import java.util.List;

/**
 * 高级设置
 */
public class DeviceSettingsActivity extends BaseAppActivity {

    /**
     * Static, so it is shared by all instances: set before each launch and overwritten by the next
     * one.
     */
    private static DeviceInfo connectedDevice;

    public static void startThisActivity(Activity context, DeviceInfo device) {
        connectedDevice = device;
        Intent intent = new Intent(context, DeviceSettingsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_settigns;
    }

    @Override
    protected void initData() {
        // The device is lost when the process was killed in the background: nothing to act on.
        if (connectedDevice == null) {
            finish();
        }
    }

    @Override
    protected void initView() {
        // 清空录音文件
        findView(R.id.tv_clear_recordings, v -> {
            ConfirmPopup.showByReset(getActivity(),
                    "清空设备里的所有录音文件",
                    "您确定要清空设备的全部录音文件吗？",
                    "有文件正在同步，还原可能引起数据异常",
                    "确定", v1 -> {
                        // 获取设备文件
                        boolean sent = false;
                        // The file list lives on the entry in the connected-device list, found by
                        // matching serial; with no match or no files, sent stays false.
                        for (DeviceInfo item : DeviceConnUtils.DEVICE_LIST) {
                            if (StrUtils.equals(item.getDeviceSn(), connectedDevice.getDeviceSn())) {
                                List<DeviceInfo.DeviceFile> fileList = item.getFileList();
                                for (DeviceInfo.DeviceFile file : fileList) {
                                    ALog.e("开始删除文件:{}", file.getFileName());
                                    // One delete command per file, each carrying the file name's
                                    // bytes in the platform default charset.
                                    byte[] typeBytes = file.getFileName().getBytes();
                                    item.getLa51BleManager().sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_FILE_DELETE, typeBytes), "删除文件");
                                    sent = true;
                                }
                                // Only the first entry with a matching serial is used.
                                break;
                            }
                        }
                        // Success is shown only when a delete command was sent.
                        ToastUtils.showToast(getActivity(),
                                sent ? "清空设备录音文件成功" : "设备未连接或没有录音文件");
                    });
        });

        // 还原出厂设置
        findView(R.id.tv_factory_reset, v -> {
            ConfirmPopup.showByReset(getActivity(),
                    "还原出厂设置",
                    "您确定要还原出厂设置吗？",
                    "有文件正在同步，还原可能引起数据异常",
                    "确定", v1 -> {
                        // The device is removed locally once the reset command has been written,
                        // without waiting for a reply: removing it first would drop the command.
                        connectedDevice.getLa51BleManager().sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_RESET_FACTORY, null), "恢复出厂设置", sent -> {
                            DeviceConnUtils.removeDevice(connectedDevice.getDeviceSn());
                            DeviceConnUtils.updateDevice();
                        });
                        // Shown as soon as the command is queued, not after the device answers.
                        ToastUtils.showToast(getActivity(), "恢复出厂设置成功");
                        // 发送状态更新事件
                        UserEvent.unbindSuccess();
                        getActivity().finish();
                    });
        });

        // 解绑设备
        findView(R.id.tv_unbind_device, v -> {
            ConfirmPopup.showByUnbind(getActivity(),
                    "解除绑定",
                    "您确定要解除绑定吗？",
                    "有文件正在同步，还原可能引起数据异常",
                    "同时清空设备里的文件",
                    "解除绑定", deleteFiles -> {
                        // deleteFiles is the state of the popup's "also clear files" option.
                        unbindDevice(deleteFiles);
                    });
        });
    }

    @Override
    protected void onCreateActivity() {
        initTitle("高级设置");
        setTitleBack();
    }

    private void unbindDevice(boolean deleteFiles) {
        // 查询是否绑定
        for (DeviceHttp.Records item : DeviceConnUtils.MY_DEVICE_LIST) {
            if (StrUtils.equals(item.getDeviceSn(), connectedDevice.getDeviceSn())) {
                // A file transfer in progress is stopped before unbinding.
                if (DeviceConnUtils.isWriteFile()) {
                    ALog.e("触发停止传输任务");
                    DeviceConnUtils.sendMsg(connectedDevice.getDeviceSn(), BleMsgUtils.createMsg(BleMsgUtils.CMD_STOP_FILE, null), "停止传输任务");
                    // The 500 ms wait runs in the task's run step, and finish then calls
                    // sendUnbind, which looks the device up again in the bound list.
                    XyObservable.addTask(new XyCallBack() {
                        @Override
                        public void run() {
                            // 等待500毫秒，再进行解绑
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                throw new RuntimeException(e);
                            }
                        }

                        @Override
                        public void finish(String s) {
                            sendUnbind(deleteFiles);
                        }
                    });
                } else {
                    sendUnbind(deleteFiles);
                }
                // Returning after the first match means falling out of the loop only happens when
                // no bound record has this serial.
                return;
            }
        }
        ToastUtils.showToast(getActivity(), "未知错误，设备不存在");
    }

    private void sendUnbind(boolean deleteFiles) {
        // 查询是否绑定
        for (DeviceHttp.Records item : DeviceConnUtils.MY_DEVICE_LIST) {
            if (StrUtils.equals(item.getDeviceSn(), connectedDevice.getDeviceSn())) {
                // 解绑过程：
                // 首先发送解绑命令 3
                // 然后走网络进行解绑
                byte[] bytes = new byte[17];
                if (deleteFiles) {
                    bytes[16] = 1;
                } else {
                    bytes[16] = 0;
                }
                // Sent without waiting for a device reply; the server unbind follows either way.
                connectedDevice.getLa51BleManager().sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_BIND_UNBIND, bytes), "解除绑定");
                ALog.e("设备解绑成功，开始走网络解绑");
                DeviceHttp deviceHttp = new DeviceHttp();
                // The server call takes the record's deviceNo, not the serial used for matching.
                deviceHttp.unbindDevice(getActivity(), item.getDeviceNo(), result -> {
                    if (result) {
                        // 表示解绑成功
                        ALog.e("设备解绑成功");
                        ToastUtils.showToast(getActivity(), "设备解绑成功");
                        // 发送状态更新事件
                        UserEvent.unbindSuccess();
                        // Local removal happens only on server success; on failure the device
                        // stays in the lists and the page stays open.
                        DeviceConnUtils.removeDevice(item.getDeviceSn());
                        DeviceConnUtils.updateDevice();
                        // 发送移动状态给首页
                        HomeEvent.updateMovingStatus2();
                        // 关闭当前页面
                        getActivity().finish();
                    } else {
                        // 解绑失败
                        ALog.e("设备解绑失败");
                        PromptPopup.showByToast(getActivity(), "设备解绑失败，未知错误，请联系管理员处理");
                    }
                });
                return;
            }
        }
        ToastUtils.showToast(getActivity(), "未知错误，设备不存在");
    }
}
