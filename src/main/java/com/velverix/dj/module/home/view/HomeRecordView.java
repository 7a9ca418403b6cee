/*
 * Drives the home screen of the recorder app: it binds the layout's views and click handlers,
 * shows the connected device in a top bar, and lists live recordings as cards plus a paged list of
 * saved records. Shared state comes from the static lists in DeviceConnUtils (DEVICE_LIST for live
 * devices, MY_DEVICE_LIST for the user's devices) and from the move and write flags in
 * DeviceMoveFileUtils and DeviceConnUtils. initView must bind the fields before onCreateView or
 * any update method runs, because those methods dereference them without null checks. Folder and
 * filter changes reach the saved-record list through the HomeRecordListCache callback, which
 * configures MeetingAdapter and then reloads it, while scrolling to the bottom asks the adapter
 * for the next page.
 */
package com.velverix.dj.module.home.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppView;
import com.velverix.dj.core.cache.AddressCache;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.core.http.FileHttp;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.ble.DeviceMoveFileUtils;
import com.velverix.dj.module.device.DeviceSearchActivity;
import com.velverix.dj.module.device.DeviceSyncActivity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.home.HomeRecordListCache;
import com.velverix.dj.module.home.adapter.MeetingAdapter;
import com.velverix.dj.module.other.SearchActivity;
import com.velverix.dj.module.popup.HomeTopPopup;
import com.velverix.dj.module.popup.MeetingSelectPopup;
import com.velverix.dj.module.popup.SortPopup;
import com.velverix.dj.module.popup.PromptPopup;
import com.velverix.dj.module.popup.ConfirmPopup;
import com.velverix.dj.module.record.DeviceRecordActivity;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;

import lombok.Data;

/**
 * Most of the logic here reads global device state each time it is called, so the update methods
 * can be called again at any point to resync the screen.
 */
public class HomeRecordView extends BaseAppView {

    // 定位相关常量
    private static final int LOCATION_INTERVAL_MS = 2000;
    private static final int REGEOCODE_WAIT_TIME_MS = 3000;
    private static final int LOCATION_TIMEOUT_MS = 30000;
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the location permission
     * request from other requests routed here.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1001;

    // 当前定位状态
    private LocationState currentLocationState = LocationState.IDLE;

    // 定位状态枚举
    private enum LocationState {
        IDLE,           // 空闲
        REQUESTING,     // 请求定位中
        SUCCESS,        // 定位成功
        FAILED,         // 定位失败
        WAITING_REGEO   // 等待逆地理编码
    }


    NestedScrollView nestedScrollView;
    RecyclerView rvList;
    /**
     * The adapter and layout manager are read together by the scroll listener to decide whether
     * another page should be loaded.
     */
    MeetingAdapter adapter;
    LinearLayoutManager layoutManager;

    /**
     * Banner shown by updateMovingView while a file is being written or moved off a device.
     */
    CardView cvMovingFile;
    TextView tv_file_title;
    /**
     * Shows ic_home_top_2 while the top popup is open and ic_home_top_1 after it closes.
     */
    ImageView ivTopRight;






    ImageView ivPhone;
    TextView tvMocoll;
    LinearLayout lly_top_mocoll;
    /**
     * Shown instead of lly_top_mocoll when MY_DEVICE_LIST is empty; see updateTopMocoll.
     */
    LinearLayout lly_add_device;
    /**
     * Container for the live-recording cards, emptied and refilled by every updateRecordList call.
     */
    LinearLayout lly_recording;
    /**
     * Recycle-bin clear button, made visible only when the cache callback reports the recycle
     * folder.
     */
    ImageView ivHs;

    public HomeRecordView(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home_view1;
    }

    @Override
    protected void initView() {
        rvList = findView(R.id.rv_list);
        nestedScrollView = findView(R.id.nested_scroll_view);
        tv_file_title = findView(R.id.tv_file_title);
        cvMovingFile = findView(R.id.cv_moving_file);
        ivTopRight = findView(R.id.iv_top_right);

        findView(R.id.iv_search, view -> {
            getActivity().startActivity(new Intent(getActivity(), SearchActivity.class));
        });

        // Must run after cvMovingFile is bound above, since updateMovingView sets its visibility
        // right away.
        updateMovingView();

        ivPhone = findView(R.id.iv_phone);
        tvMocoll = findView(R.id.tv_mocoll);
        // Tapping the device bar opens HomeTopPopup and swaps the arrow icon; the dismiss listener
        // restores it.
        lly_top_mocoll = findView(R.id.lly_top_mocoll, view -> {
            HomeTopPopup popup = new HomeTopPopup(getActivity());
            popup.showForAlpha();
            popup.setOnDismissListener(() -> {
                ivTopRight.setImageResource(R.drawable.ic_home_top_1);
            });
            ivTopRight.setImageResource(R.drawable.ic_home_top_2);
        });
        lly_add_device = findView(R.id.lly_add_device, view -> {
            DeviceSearchActivity.startThisActivity(getActivity(), false);
        });
        lly_recording = findView(R.id.lly_recording);
        // Clears whatever the layout placed in the container, so only cards added by
        // updateRecordList appear.
        lly_recording.removeAllViews();
        findView(R.id.lly_open_page, view -> {
            // The cast requires the hosting activity to be HomeActivity; any other host throws
            // ClassCastException on tap.
            HomeActivity homeActivity = (HomeActivity) getActivity();
            homeActivity.openFolderView();
        });
        findView(R.id.iv_sort, view -> {
            SortPopup sortPopup = new SortPopup(getActivity());
            sortPopup.showForViewDown(view);
        });
        findView(R.id.iv_select, view -> {
            MeetingSelectPopup selectPopup = new MeetingSelectPopup(getActivity());
            selectPopup.showForAlpha();
        });
        ivHs = findView(R.id.iv_hs, view -> {
            ConfirmPopup confirmPopup = new ConfirmPopup(getActivity());
            confirmPopup.setContent("清空回收站", "被清空的文件将不可恢复。\n您确定要清空吗？");
            confirmPopup.setOnClickRightListenerDel("确定", view1 -> {
                // The recycle bin is cleared only after the user confirms; the boolean result
                // picks the success or failure toast.
                new FileHttp().clearRecycle(result -> {
                    ToastUtils.showToast(getActivity(), result ? "清空成功" : "清空失败");
                });

            });
            confirmPopup.showForAlpha();
        });

    }

    @Override
    protected void onCreateView() {
        // initList must come first because it creates the adapter that the cache callback
        // configures.
        initList();
        initListData();
        updateTopMocoll();
        initFileInfo();


    }

    /**
     * Both methods rebuild every card from DEVICE_LIST instead of editing a single card, so the
     * result depends only on device state.
     */
    public void delRecord(String fileName) {
        updateRecordList();
    }

    public void addRecord(String fileName) {
        updateRecordList();

    }


    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array means the request was interrupted and is handled like a
            // denial; only the first permission's result is read.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ALog.e("定位权限申请成功，开始定位");
            } else {
                // 定位权限被拒绝，弹出提示弹窗
                PromptPopup promptPopup = new PromptPopup(getActivity());
                promptPopup.setContent("无法使用定位功能", "定位权限被拒绝，无法获取位置信息记录录音地址。");
                promptPopup.show();

                ALog.e("定位权限申请失败");
            }
        }
    }


    /**
     * Only logs connectivity; any exception is caught and logged, so calling it never throws.
     */
    private void checkNetworkStatus() {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    getActivity().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                android.net.NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    ALog.e("网络状态：已连接 (" + networkInfo.getTypeName() + ")");
                } else {
                    ALog.e("网络状态：未连接");
                }
            } else {
                ALog.e("网络状态：无法获取ConnectivityManager");
            }
        } catch (Exception e) {
            ALog.e("检查网络状态失败：" + e.getMessage());
        }
    }


    /**
     * Also refreshes the moving-file banner, then adds one card for each device in DEVICE_LIST
     * that is non-null and has an active record.
     */
    public void updateRecordList() {
        updateMovingView();
        lly_recording.removeAllViews();

        for (DeviceInfo deviceInfo : DeviceConnUtils.DEVICE_LIST) {
            if (deviceInfo != null && deviceInfo.getRecord() != null) {
                View view = View.inflate(getActivity(), R.layout.item_home_meeting, null);

                CardView cv_bg = view.findViewById(R.id.cv_bg);
                TextView tvTitle = view.findViewById(R.id.tv_title);
                TextView tv_time = view.findViewById(R.id.tv_time);
                TextView tv_duration = view.findViewById(R.id.tv_duration);
                TextView tv_addr = view.findViewById(R.id.tv_addr);
                TextView tv_status = view.findViewById(R.id.tv_status);
                TextView tv_record_pause = view.findViewById(R.id.tv_record_pause);
                TextView tv_recording = view.findViewById(R.id.tv_recording);
                TextView tv_type = view.findViewById(R.id.tv_type);
                ImageView iv_point = view.findViewById(R.id.iv_point);
                // Live cards hide the status, duration and point views used by saved-record items.
                iv_point.setVisibility(View.GONE);
                tv_status.setVisibility(View.GONE);
                tv_duration.setVisibility(View.GONE);

                tv_recording.setVisibility(View.GONE);
                tv_record_pause.setVisibility(View.GONE);
                // Exactly one of the paused and recording labels stays visible, chosen by the
                // record's pause flag.
                if (deviceInfo.getRecord().isPause()) {
                    tv_record_pause.setVisibility(View.VISIBLE);
                } else {
                    tv_recording.setVisibility(View.VISIBLE);
                }

                // A record with no type shows "Genote".
                String type = deviceInfo.getRecord().getType() != null ? deviceInfo.getRecord().getType() : "Genote";
                tv_type.setText(type);


                // The file name is parsed as a 14-digit yyyyMMddHHmmss stamp and shown in
                // yyyy-MM-dd HH:mm:ss form; an empty or null result puts the placeholder texts in
                // both the time and the title.
                String timeStr = DateUtil.getFormatTime(deviceInfo.getRecord().getFileName(), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
                boolean isTimeStr = StrUtils.isNotEmpty(timeStr);
                tv_time.setText(isTimeStr ? timeStr : "未知时间");
                String name = isTimeStr ? timeStr : "未知文件";
                tvTitle.setText(name);

                // Addresses are cached under the record's file name; a missing one hides the
                // address row rather than leaving it blank.
                String address = AddressCache.getAddress(deviceInfo.getRecord().getFileName());
                if (StrUtils.isEmpty(address)) {
                    tv_addr.setVisibility(View.GONE);
                } else {
                    tv_addr.setVisibility(View.VISIBLE);
                    tv_addr.setText(address);
                }
                lly_recording.addView(view);
                // Each card opens the record screen for its own device, using the serial captured
                // by the loop variable.
                cv_bg.setOnClickListener(v -> {
                    DeviceRecordActivity.startThisActivity(getActivity(), deviceInfo.getDeviceSn());
                });

            }
        }
    }


    /**
     * Both bars are hidden first so exactly one ends up visible: the add-device bar when the user
     * has no devices, otherwise the device bar.
     */
    public void updateTopMocoll() {
        lly_top_mocoll.setVisibility(View.GONE);
        lly_add_device.setVisibility(View.GONE);

        if (DeviceConnUtils.MY_DEVICE_LIST.isEmpty()) {
            lly_add_device.setVisibility(View.VISIBLE);
            return;
        } else {
            lly_top_mocoll.setVisibility(View.VISIBLE);
        }

        // Falls back to the first owned device when no connected device matches.
        DeviceHttp.Records defaultDevice = DeviceConnUtils.MY_DEVICE_LIST.get(0);

        // 以第一个已建立蓝牙连接的设备作为顶部显示的设备
        for (DeviceInfo device : DeviceConnUtils.DEVICE_LIST) {
            if (device.getLa51BleManager() != null) {
                for (DeviceHttp.Records myDevice : DeviceConnUtils.MY_DEVICE_LIST) {
                    if (StrUtils.equals(myDevice.getDeviceSn(), device.getDeviceSn())) {
                        defaultDevice = myDevice;
                        break;
                    }
                }
                // The search stops at the first device with a BLE manager even when its serial is
                // not in MY_DEVICE_LIST, in which case the fallback stays.
                break;
            }
        }

        // Example: MY_DEVICE_LIST holds A and B and only B has a BLE manager, so B's name is shown
        // with connect true; with none connected, A is shown with connect false.
        boolean connect =  false;
        for (DeviceInfo deviceInfo : DeviceConnUtils.DEVICE_LIST) {
            if (StrUtils.equals(deviceInfo.getDeviceSn(), defaultDevice.getDeviceSn())) {
                if (deviceInfo.getLa51BleManager() != null) {
                    connect = true;
                    break;
                }
            }
        }

        String text = defaultDevice.getName() != null ? defaultDevice.getName() : "未知设备";
        tvMocoll.setText(text);
        // The selected state on the name and phone icon marks whether the shown device is
        // connected.
        tvMocoll.setSelected(connect);
        ivPhone.setSelected(connect);
    }



    public void updateMovingView() {
        cvMovingFile.setVisibility(View.GONE);
        ALog.e("DeviceConnUtils.isWriteFile() ：{}", DeviceConnUtils.isWriteFile());
        ALog.e("DeviceMoveFileUtils.isMoving() ：{}", DeviceMoveFileUtils.isMoving());
        // Either an ongoing write or an ongoing move shows the banner, and tapping it opens the
        // sync screen.
        if (DeviceConnUtils.isWriteFile() || DeviceMoveFileUtils.isMoving()) {
            ALog.e("正在迁移文件");
            cvMovingFile.setVisibility(View.VISIBLE);
            cvMovingFile.setOnClickListener(v -> {
                Activity activity = getActivity();
                activity.startActivity(new Intent(activity, DeviceSyncActivity.class));
            });
        } else {
            ALog.e("没有迁移文件");
        }
    }

    /**
     * Clicks are handled by the listeners passed to findView in initView, so this override does
     * nothing.
     */
    @Override
    public void onClick(View v) {

    }


    private void initList() {
        // 创建适配器
        adapter = new MeetingAdapter(getActivity());

        // 创建布局管理器
        layoutManager = new LinearLayoutManager(getActivity());
        rvList.setLayoutManager(layoutManager);
        rvList.setAdapter(adapter);

        // 添加滚动监听器来实现无限滚动
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // 检查是否滚动到底部
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    ALog.e("NestedScrollView滚动到底部，检查是否需要加载更多");

                    // 检查是否可以加载更多数据
                    if (adapter != null && layoutManager != null) {
                        int totalItemCount = layoutManager.getItemCount();

                        ALog.e("滚动检查: scrollY=" + scrollY + ", total=" + totalItemCount +
                                ", isLoading=" + adapter.isLoading() + ", hasMore=" + adapter.hasMoreData());

                        // The checks stop a second request while one is running, stop requests
                        // after the last page, and leave the first load to the adapter when the
                        // list is empty.
                        if (!adapter.isLoading() && adapter.hasMoreData() && totalItemCount > 0) {
                            ALog.e("触发加载更多");
                            adapter.loadMoreData();
                        }
                    }
                } else {
                    int contentHeight = v.getChildAt(0).getMeasuredHeight();
                    int scrollViewHeight = v.getMeasuredHeight();
                    int threshold = 0;
                    // Also covers positions at or past the bottom that do not equal the exact
                    // value above, with the same guards against duplicate loads.
                    if (scrollY + scrollViewHeight >= contentHeight) {
                        ALog.e("NestedScrollView接近底部，检查是否需要加载更多");

                        // 检查是否可以加载更多数据
                        if (adapter != null && layoutManager != null) {
                            int totalItemCount = layoutManager.getItemCount();

                            ALog.e("提前滚动检查: scrollY=" + scrollY + ", threshold=" + threshold +
                                    ", total=" + totalItemCount + ", isLoading=" + adapter.isLoading() +
                                    ", hasMore=" + adapter.hasMoreData());

                            if (!adapter.isLoading() && adapter.hasMoreData() && totalItemCount > 0) {
                                ALog.e("提前触发加载更多");
                                adapter.loadMoreData();
                            }
                        }
                    }

                }
            }
        });

        new HomeRecordListCache(getActivity(), entity -> {
            ALog.e("更新了最新数据:{}", new Gson().toJson(entity));
            // Updates with an empty folder name are ignored and leave the current title and
            // filters unchanged.
            if (StrUtils.isEmpty(entity.getFolderName())) {
                return;
            }

            tv_file_title.setText(entity.getFolderName() != null ? entity.getFolderName() : "全部文件");
            // Hidden first, then shown again only for the recycle folder, so leaving that folder
            // hides the button.
            ivHs.setVisibility(View.GONE);
            if (entity.isRecycle()) {
                ivHs.setVisibility(View.VISIBLE);
            }

            // All filter fields are set before updateData so the reload uses the new folder's
            // settings together.
            adapter.setConLabel(entity.getConLabel());
            adapter.setRecycle(entity.isRecycle());
            adapter.setUncategorized(entity.isUncategorized());
            adapter.setFolderName(entity.getFolderName());
            adapter.setFolderNo(entity.getFolderNo());
            adapter.updateData();
        });
    }

    @Data
    public static class Entity {
        private String folderName = "全部文件";
        private String fileNum;
        private String folderNo;
        private String conLabel;
        private boolean isRecycle;
        private boolean isUncategorized;
    }

    private void initFileInfo() {
    }

    /**
     * Called from onCreateView with an empty body; the list's contents are set through the adapter
     * in the cache callback from initList.
     */
    public void initListData() {
    }


}
