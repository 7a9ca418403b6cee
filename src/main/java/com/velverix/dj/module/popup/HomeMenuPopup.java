/*
 * A device menu popup that lists the saved devices in MY_DEVICE_LIST and offers import-audio and
 * extract-audio entries. Each row's state comes from matching the row against the connected
 * entries in DEVICE_LIST. A connected row shows a recording status and opens the recording screen
 * or starts a recording. A row that is not connected shows a spinner while a search runs, or a
 * not-connected icon otherwise. initView, refreshAndShow and updateDeviceSearchState all call
 * initList, so every call recomputes the rows from those shared static lists. Because dismiss is
 * overridden to fade, every dismiss call in this class fades the popup.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.R;
import com.velverix.dj.common.widget.RotatingImageView;
import com.velverix.dj.core.ble.BleMsgUtils;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.device.DeviceInfoActivity;
import com.velverix.dj.module.h5.H5Utils;
import com.velverix.dj.module.record.DeviceRecordActivity;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.base.popup.LoadingPopup;
import com.syvivel.common.utils.StrUtils;

import java.util.HashMap;
import java.util.Map;

public class HomeMenuPopup extends BasePopup {

    RecyclerView rvMenu;
    XRecyclerAdapter<DeviceHttp.Records> adapter;

    public HomeMenuPopup(Activity activity){
        super(activity);
    }

    @Override
    protected void initView(){
        rvMenu = findView(R.id.rv_menu);

        // Closes this menu before opening SelectMediaPopup, so only the media picker is left on
        // screen.
        findView(R.id.tv_import_audio,v ->{
            dismissForAlpha();
            new SelectMediaPopup(getActivity()).showForAlpha();
        });
        findView(R.id.tv_extract_audio,v ->{
            // The H5 page is opened with an empty parameter map.
            Map<String,Object> map = new HashMap<>();
            H5Utils.start(getActivity(), "subpages/bot/index",map);
            dismiss();
        });
        findView(R.id.lly_bg,v ->{
            dismiss();
        });

        initList();
    }
    /**
     * Routes every dismiss() here, including the plain calls in the row click handlers, through
     * the alpha dismissal.
     */
    @Override
    public void dismiss() {
        super.dismissForAlpha();
    }

    /**
     * Rebuilds the list before showing, so each row reflects the current connections and search
     * state.
     */
    public void refreshAndShow(){
        initList();
        showForAlpha();
    }

    /**
     * Each call creates a new layout manager and adapter and sets MY_DEVICE_LIST again, rather
     * than refreshing the old adapter.
     */
    private void initList() {
        rvMenu.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new XRecyclerAdapter<DeviceHttp.Records>(getActivity()) {

            @Override
            public void showItemView(XBaseRecViewHolder holder, DeviceHttp.Records records, int position) {
                TextView tvSn = holder.findView(R.id.tv_sn);
                TextView tvDevice = holder.findView(R.id.tv_device);
                LinearLayout rlBg = holder.findView(R.id.rly_bg);
                ImageView ivRight = holder.findView(R.id.iv_right);
                ImageView ivNoConn = holder.findView(R.id.iv_no_conn);
                RotatingImageView ivLoading = holder.findView(R.id.iv_loading);
                // Rows are recycled, so all three icons reset to GONE before the state picks which
                // one to show, and the serial line and the tap, set only for a connected device,
                // are cleared: a tap on a row not connected reaches the background, as on a new
                // row.
                ivRight.setVisibility(View.GONE);
                ivNoConn.setVisibility(View.GONE);
                ivLoading.setVisibility(View.GONE);
                tvSn.setText("");
                rlBg.setOnClickListener(null);
                rlBg.setClickable(false);

                tvDevice.setText(records.getName() != null ? records.getName() : "未知设备");

                // A row counts as connected only when some DEVICE_LIST entry has the same serial
                // and a non-null La51BleManager; the loop stops at the first match, and that entry
                // supplies the recording state.
                boolean isConn = false;
                DeviceInfo targetDeviceInfo = null;
                for(DeviceInfo deviceInfo:DeviceConnUtils.DEVICE_LIST){
                    if(StrUtils.equals(deviceInfo.getDeviceSn(),records.getDeviceSn())
                            && deviceInfo.getLa51BleManager() != null){
                        isConn = true;
                        tvSn.setText(StrUtils.format("SN:{}",records.getDeviceSn() != null ? records.getDeviceSn() : "未知"));
                        targetDeviceInfo = deviceInfo;
                        break;
                    }
                }

                // A connected row is marked selected, and tvSn ends up holding the device name.
                // tvDevice is then reused for the recording status: paused, running, or
                // start-recording.
                rlBg.setSelected(isConn);
                if(isConn){
                    ivRight.setVisibility(View.VISIBLE);
                    rlBg.setOnClickListener(v ->{
                        DeviceInfoActivity.startThisActivity(getActivity(),records);
                    });

                    // 第一行改为显示设备名称
                    tvSn.setText(tvDevice.getText());
                    
                    // 判断录音状态：检查设备是否有录音会话
                    // When a recording session exists, the text shows paused or running from
                    // isPause(), and a tap goes straight to the recording screen.
                    if(targetDeviceInfo != null && targetDeviceInfo.getRecord() != null){
                        // 设备有录音会话，显示暂停或进行中状态
                        if (targetDeviceInfo.getRecord().isPause()) {
                            tvDevice.setText("录音暂停中");
                        } else {
                            tvDevice.setText("正在录音...");
                        }
                        // This dismiss() fades the popup through the override above, then opens
                        // the recording screen for this serial.
                        rlBg.setOnClickListener(v ->{
                            dismiss();
                            DeviceRecordActivity.startThisActivity(getActivity(),records.getDeviceSn());
                        });
                    } else {
                        // 设备没有录音会话，显示开始录音选项
                        tvDevice.setText("开始录音");
                        // Starts a recording in this order: fade the menu, send CMD_RECORD_START
                        // to the device, show a LoadingPopup, then after a fixed 1000 ms close it
                        // and open the recording screen. The delay is fixed and does not wait for
                        // a reply from the device.
                        rlBg.setOnClickListener(v ->{
                            dismissForAlpha();
                            // 发送开始会话消息
                            DeviceConnUtils.sendMsg(records.getDeviceSn(), BleMsgUtils.createMsg(BleMsgUtils.CMD_RECORD_START, null),"开始录音");
                            
                            // 显示加载动画并等待1秒
                            LoadingPopup loadingPopup = new LoadingPopup(getActivity());
                            loadingPopup.show();
                            
                            // 延迟1秒后关闭加载提示并进入录音界面
                            getView().postDelayed(() -> {
                                loadingPopup.dismiss();
                                DeviceRecordActivity.startThisActivity(getActivity(),records.getDeviceSn());
                            }, 1000);
                        });
                    }
                } else {
                    // The search state is read only when the row is bound, so the icon changes
                    // only when the list is rebuilt, for example through updateDeviceSearchState.
                    if(DeviceConnUtils.isSearching()){
                        ivLoading.setVisibility(View.VISIBLE);
                    } else {
                        ivNoConn.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public int getItemLayoutId() {
                return R.layout.item_home_menu;
            }
        };
        rvMenu.setAdapter(adapter);
        adapter.setData(DeviceConnUtils.MY_DEVICE_LIST);
    }

    /**
     * Rebuilds the whole list, so every row picks up the current search and connection state.
     */
    public void updateDeviceSearchState() {
        initList();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_home_menu;
    }

    @Override
    public void onClick(View view) {

    }
}
