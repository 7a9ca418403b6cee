/*
 * Lists the user's bound Genote devices from a server request and requests the list again whenever
 * a bind or unbind success event arrives. Each row shows the name and SN with fallbacks and opens
 * DeviceInfoActivity for its record, and the add button opens DeviceSearchActivity.
 */
package com.velverix.dj.module.device;

import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.module.home.UserEvent;
import com.velverix.dj.module.popup.PromptPopup;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.xyhttp.impl.OnXyTListener;

public class DeviceListActivity extends BaseAppActivity {

    RecyclerView rvList;

    XRecyclerAdapter<DeviceHttp.Records> adapter;

    @Override
    protected void initView() {
        rvList = findView(R.id.rv_list);
        findView(R.id.tv_add,(v)->{
            DeviceSearchActivity.startThisActivity(getActivity(),false);
        });

    }

    @Override
    protected void onCreateActivity() {
        initTitle("我的Genote设备");
        setTitleBack();

        // initList creates the adapter before the request is made, because the request's onSuccess
        // writes into it.
        initList();
        getDeviceList();
    }

    private void initList() {
        adapter = new XRecyclerAdapter<DeviceHttp.Records>(getActivity()) {
            @Override
            public void showItemView(XBaseRecViewHolder holder, DeviceHttp.Records records, int position) {
                TextView tvDeviceName = holder.findView(R.id.tv_device_name);
                TextView tvDeviceSn = holder.findView(R.id.tv_device_sn);
                TextView tvViewMore = holder.findView(R.id.tv_view_more);
                ImageView ivDeviceImage = holder.findView(R.id.iv_device_image);

                // 设置设备名称
                if (records.getName() != null && !records.getName().isEmpty()) {
                    tvDeviceName.setText(records.getName());
                } else {
                    tvDeviceName.setText("Genote " + (position + 1));
                }

                // 设置设备SN
                if (records.getDeviceSn()!= null && !records.getDeviceSn().isEmpty()) {
                    tvDeviceSn.setText("SN: " + records.getDeviceSn());
                } else {
                    tvDeviceSn.setText("SN: 未知");
                }

                // 设置查看更多按钮点击事件
                tvViewMore.setOnClickListener(v -> {
                    DeviceInfoActivity.startThisActivity(getActivity(), records);
                });
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.item_device_list;
            }
        };

        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvList.setAdapter(adapter);
    }

    private void getDeviceList() {
        // 获取设备列表
        DeviceHttp deviceHttp = new DeviceHttp();
        deviceHttp.getDeviceList(new OnXyTListener<DeviceHttp.DevicePageResponse>(DeviceHttp.DevicePageResponse.class) {
            @Override
            public void onSuccess(DeviceHttp.DevicePageResponse response) {
                // 检查响应和records是否为null，避免空指针
                if (response == null || response.getRecords() == null) {
                    onError("设备列表数据异常", new NullPointerException("DevicePageResponse or records is null"));
                    return;
                }
                adapter.setData(response.getRecords());
            }

            @Override
            protected void onError(String error, Exception e) {
                PromptPopup.showByToast(getActivity(), "请求失败");
            }
        });
    }

    @Override
    public void onMainEvent(int event, Object data) {
        // Both DeviceBindActivity's bind-success event and UserEvent's unbind success start a full
        // new request instead of editing rows in place; other events are ignored.
        if (event == BaseEvent.EVENT_BIND_SUCCESS) {
            getDeviceList();
        }
        if (event == UserEvent.EVENT_UNBIND_DEVICE_SUCCESS){
            getDeviceList();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_list;
    }

    @Override
    protected void initData() {

    }
}
