/*
 * Drives the device-pairing search screen. On each start it fetches the user's bound devices from
 * the server, then starts a Bluetooth scan whose callback decides where to go next. A found device
 * with no bound user, or one bound to the current user but absent from the fetched list, opens the
 * bind screen. A device bound to another user opens the bind-error screen, and a device already in
 * the list is ignored while scanning continues. A scan timeout swaps the searching panel for the
 * no-device panel, and the retry button swaps it back and scans again.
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

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.ble.BleSearchQueryUtils;
import com.velverix.dj.core.cache.UserNewCache;
import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.ble.BlePermissionUtils;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备搜索
 */
public class DeviceSearchActivity extends BaseAppActivity {

    /**
     * Lives for the whole activity; onDestroy stops, releases and nulls it, so null here means the
     * page has closed and later callbacks must skip the scanner.
     */
    BleSearchQueryUtils bleSearchQueryUtils = new BleSearchQueryUtils();
    ImageView ivLoading;
    LinearLayout lly_device_search;
    LinearLayout lly_no_device;

    // 旋转动画
    private RotateAnimation rotateAnimation;
    // 蓝牙开启请求码
    private static final int BLUETOOTH_ENABLE_REQUEST_CODE = 1001;

    /**
     * Read once from the "isFirst" extra and passed unchanged to the bind screen.
     */
    private boolean isFirst;

    /**
     * Bound devices from the last server reply. It starts empty, so a scan running before any
     * reply treats no device as already bound; each successful fetch replaces it.
     */
    private List<DeviceHttp.Records> deviceList = new ArrayList<>();

    // 权限检查请求码
    private static final int BLE_PERMISSION_REQUEST_CODE = 1008;
    // 权限申请结果
    private static final int PERMISSION_GRANTED = 0;

    /**
     * Only the flag travels in the intent; initData reads it back under the same "isFirst" key.
     */
    public static void startThisActivity(Activity context, boolean isFirst) {
        Intent intent = new Intent(context, DeviceSearchActivity.class);
        intent.putExtra("isFirst", isFirst);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_search;
    }

    @Override
    protected void initData() {
        // Defaults to false when the activity was started without the extra.
        isFirst = getIntent().getBooleanExtra("isFirst", false);
    }

    @Override
    protected void initView() {
        findView(R.id.tv_no_device, v -> {
            DeviceNoPopup popup = new DeviceNoPopup(getActivity());
            popup.showForAlpha();
        });
        ivLoading = findView(R.id.iv_loading);
        lly_device_search = findView(R.id.lly_device_search);
        lly_no_device = findView(R.id.lly_no_device);
        // The searching panel shows first; the no-device panel appears only after a scan times
        // out.
        lly_device_search.setVisibility(View.VISIBLE);
        lly_no_device.setVisibility(View.GONE);

        // Retry undoes what onTimeout did to the panels before scanning again.
        findView(R.id.tv_research, v -> {
            lly_device_search.setVisibility(View.VISIBLE);
            lly_no_device.setVisibility(View.GONE);
            startDeviceSearch();
        });
    }

    @Override
    protected void onCreateActivity() {
        initTitle("绑定Genote设备");
        setTitleBack();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting runs the fetch after the current start pass. Because this is in onStart,
        // returning from the bind screen refetches the list and rescans.
        getView().post(() -> initDeviceData());
    }

    /**
     * 获取设备数据
     */
    private void initDeviceData() {
        DeviceHttp deviceHttp = new DeviceHttp();
        deviceHttp.getDeviceList(new OnXyTListener<DeviceHttp.DevicePageResponse>(DeviceHttp.DevicePageResponse.class) {
            @Override
            protected void onSuccess(DeviceHttp.DevicePageResponse response) {
                // A null reply goes to onError, which still scans, so a failed fetch only leaves
                // the bound list stale or empty.
                if (null == response) {
                    onError("请求失败", null);
                    return;
                }

                // A response without records means no devices on the server.
                deviceList = response.getRecords() != null ? response.getRecords()
                        : new ArrayList<>();
                // The scan starts only after the reply, so the bound-device check in onDeviceFound
                // uses the fresh list.
                startDeviceSearch();
            }

            @Override
            protected void onError(String msg, Exception e) {
                startDeviceSearch();
            }
        });
    }

    /**
     * 开始加载动画
     */
    private void startLoadingAnimation() {
        if (ivLoading != null) {
            // Pivots at the view's centre (0.5, 0.5 of its own size) and turns one full 360° every
            // 1000 ms, at constant speed because the interpolator is linear.
            rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            rotateAnimation.setRepeatCount(Animation.INFINITE); // 无限循环
            rotateAnimation.setInterpolator(new LinearInterpolator());
            ivLoading.startAnimation(rotateAnimation);
        }
    }

    /**
     * 停止加载动画
     */
    private void stopLoadingAnimation() {
        // Does nothing if no animation was started; nulling the field makes a second call a no-op.
        if (ivLoading != null && rotateAnimation != null) {
            ivLoading.clearAnimation();
            rotateAnimation = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLoadingAnimation();
        // Stop before release so no scan keeps running on a released helper.
        if (bleSearchQueryUtils != null) {
            ALog.e("页面关闭，检查并停止设备扫描");
            bleSearchQueryUtils.stopSearch();
            bleSearchQueryUtils.release();
            bleSearchQueryUtils = null;
        }
    }

    @Override
    public void onMainEvent(int code, Object object) {
        // finish() here also advances the new-user guide step through the override below.
        if (code == BaseEvent.EVENT_BIND_SUCCESS) {
            getActivity().finish();
        }
        if (code == BaseEvent.EVENT_DEVICE_REBIND) {
            // 重新扫描
            startDeviceSearch();
        }
    }

    /**
     * 处理权限申请结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 使用权限工具类处理结果
        BlePermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == BLE_PERMISSION_REQUEST_CODE) {
            // Starts false so a null or empty result array, as from a cancelled request, counts as
            // denied; for {0, -1} the loop sets it false at the second entry.
            boolean allGranted = false;
            if (grantResults != null && grantResults.length > 0) {
                allGranted = true;
                for (int result : grantResults) {
                    if (result != PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            if (allGranted) {
                ALog.e("权限授权成功，重新开始搜索设备");
                // 重新开始搜索设备
                getView().post(() -> {
                    if (bleSearchQueryUtils != null) {
                        bleSearchQueryUtils.stopSearch();
                        bleSearchQueryUtils.startSearch();
                    }
                });
            } else {
                ALog.e("权限授权失败，停止加载动画");
                // 权限被拒绝，停止加载动画
                stopLoadingAnimation();
            }
        }
    }

    /**
     * 处理蓝牙开启结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BLUETOOTH_ENABLE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ALog.e("蓝牙开启成功，重新开始搜索设备");
                // 用户开启了蓝牙，重新开始搜索设备
                getView().post(() -> {
                    // Same restart as after a permission grant, here after the user turned
                    // Bluetooth on.
                    if (bleSearchQueryUtils != null) {
                        bleSearchQueryUtils.stopSearch();
                        bleSearchQueryUtils.startSearch();
                    }
                });
            } else {
                ALog.e("用户拒绝开启蓝牙，停止加载动画");
                // 用户拒绝开启蓝牙，停止加载动画
                stopLoadingAnimation();
            }
        }
    }

    /**
     * Called from the device-list reply, the retry button and the rebind event; each call re-inits
     * the shared helper with a new callback.
     */
    private void startDeviceSearch() {
        // The device-list request can answer after the page has closed.
        if (bleSearchQueryUtils == null) {
            return;
        }
        // 开始加载动画
        startLoadingAnimation();

        ALog.e("开始搜索设备");
        bleSearchQueryUtils.init(getActivity(), new BleSearchQueryUtils.BleSearchCallback() {

            @Override
            public void onDeviceFound(BluetoothDevice device, String deviceSn, String aliasId) {
                //返回设备信息
                //设备名、设备mac地址、设备序列号、绑定用户
                ALog.e("返回设备信息：{}/{}/{}/{}", device.getName(), device.getAddress(), deviceSn, aliasId);
                // An empty aliasId means the device reports no bound user.
                if (StrUtils.isEmpty(aliasId)) {
                    ALog.e("设备未绑定");
                    // 设备未绑定，正常对接

                    // 停止搜索
                    bleSearchQueryUtils.stopSearch();
                    bleSearchQueryUtils.release();
                    DeviceBindActivity.startThisActivity(getActivity(), device, deviceSn, aliasId, isFirst);
                } else {
                    // A device already in the user's server list is skipped without stopping the
                    // scan, so the search goes on; if deviceList holds serial "A", finding "A"
                    // returns here.
                    for (DeviceHttp.Records item : deviceList) {
                        if (StrUtils.equals(item.getDeviceSn(), deviceSn)) {
                            ALog.e("设备已绑定,无需重复绑定");
                            return;
                        }
                    }
                    // 停止搜索
                    bleSearchQueryUtils.stopSearch();
                    bleSearchQueryUtils.release();
                    // Compares the device's bound user with the logged-in user's aliasId to choose
                    // pairing or the error screen.
                    if (StrUtils.equals(aliasId, UserCache.getUser().getUserInfo().getAliasId())) {
                        // 绑定到当前用户，跳过绑定操作，走配对流程
                        DeviceBindActivity.startThisActivity(getActivity(), device, deviceSn, aliasId, isFirst);
                    } else {
                        // 这一步处理 获取到的绑定用户不是当前用户的异常情况
                        DeviceBindErrorActivity.startThisActivity(getActivity(), deviceSn, aliasId);
                    }
                }
            }

            @Override
            public void onTimeout() {
                //判断当前Activity 是否是正常状态
                ALog.e("超时停止扫描了");
                // The timeout can arrive after the page has closed, so the panels are only touched
                // while the activity is live.
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    //显示未找到设备的界面
                    lly_device_search.setVisibility(View.GONE);
                    lly_no_device.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPermission(boolean b) {
                ALog.e("权限状态:{}", b);
                // The granted branch only logs; the animation keeps running until a device is
                // found or the scan times out.
                if (b) {
                    ALog.e("权限授权成功，等待开始搜索设备");
                    // 权限已授予，等待搜索回调
                } else {
                    // 如果权限被拒绝，停止加载动画
                    stopLoadingAnimation();
                    ALog.e("权限授权失败，无法搜索设备");
                }
            }
        });
    }

    @Override
    public void finish() {
        // 新用户引导处于添加设备阶段时，切换到昵称阶段
        if (UserNewCache.getStatus() == UserNewCache.UserNewEnum.ADD_DEVICE) {
            UserNewCache.setStatus(UserNewCache.UserNewEnum.NICKNAME);
        }
        super.finish();
    }
}
