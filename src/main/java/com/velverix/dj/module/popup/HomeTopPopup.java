/*
 * A popup that lists the saved devices in MY_DEVICE_LIST with an entry for adding a device. A row
 * is marked selected when a DEVICE_LIST entry has the same serial and a non-null La51BleManager.
 * Tapping a device name opens its info screen and closes the popup, and the add view opens the
 * device search screen. The list is built once in initView, so the marks show the connections as
 * they stood when the popup was set up.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.R;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.device.DeviceInfoActivity;
import com.velverix.dj.module.device.DeviceSearchActivity;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.StrUtils;

public class HomeTopPopup extends BasePopup {

    RecyclerView rvList;
    XRecyclerAdapter<DeviceHttp.Records> adapter;

    public HomeTopPopup(Activity activity){
        super(activity);
    }

    @Override
    protected void initView(){

        // Starts the search screen first and then closes the popup.
        findView(R.id.tv_add,v ->{
            DeviceSearchActivity.startThisActivity(getActivity(), false);
            dismiss();
        });
        findView(R.id.lly_bg,v ->{dismiss();});
        // cv_bg gets its own empty handler, so a tap on it does nothing.
        findView(R.id.cv_bg,v ->{});
        rvList = findView(R.id.rv_list);

        initList();
    }

    private void initList() {
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new XRecyclerAdapter<DeviceHttp.Records>(getActivity()) {

            @Override
            public void showItemView(XBaseRecViewHolder holder, DeviceHttp.Records records, int position) {
                TextView tvDevice = holder.findView(R.id.tv_device);
                LinearLayout rlBg = holder.findView(R.id.rly_bg);

                tvDevice.setText(records.getName() != null ? records.getName() : "未知设备");
                // The tap is bound to the name text, not to the whole row, and opens the info
                // screen before closing.
                tvDevice.setOnClickListener(v ->{
                    DeviceInfoActivity.startThisActivity(getActivity(),records);
                    dismiss();
                });

                // Only the selected state depends on the connection; the first DEVICE_LIST entry
                // with the same serial and a non-null La51BleManager settles it.
                boolean isConn = false;
                for(DeviceInfo deviceInfo:DeviceConnUtils.DEVICE_LIST){
                    if(StrUtils.equals(deviceInfo.getDeviceSn(),records.getDeviceSn())
                            && deviceInfo.getLa51BleManager() != null){
                        isConn = true;
                        break;
                    }
                }
                rlBg.setSelected(isConn);

            }

            @Override
            public int getItemLayoutId() {
                return R.layout.item_home_top;
            }
        };
        rvList.setAdapter(adapter);
        adapter.setData(DeviceConnUtils.MY_DEVICE_LIST);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_home_top;
    }

    @Override
    public void onClick(View view) {

    }
}
