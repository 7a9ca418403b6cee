/*
 * Shows a list of every file reported by the devices in DeviceConnUtils.DEVICE_LIST. Each row has
 * a title, a device name, a time and a sync status. updateListData gathers the files and orders
 * them with the one being uploaded first, then the one being written, then the rest, and hands
 * them to the adapter. The adapter's showItemView works out each row's status again from the same
 * shared state in DeviceConnUtils and DeviceMoveFileUtils. The list is rebuilt on creation and on
 * each EVENT_SYNC_FILE_PRO event, so progress text is only as fresh as the last event. initList
 * must run before updateListData, which does nothing while the adapter is null.
 */
package com.velverix.dj.module.device;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.ble.DeviceMoveFileUtils;
import com.velverix.dj.module.record.DeviceRecordActivity;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.MusicTimeUtils;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.StrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 同步任务页面
 */
public class DeviceSyncActivity extends BaseAppActivity {

    /**
     * Looked up in initView, which throws if either the list or the empty-state view is missing,
     * so a wrong layout fails when the page opens instead of silently showing nothing.
     */
    RecyclerView rvList;
    /**
     * Created once in initList; updateListData replaces its whole data set on every refresh.
     */
    XRecyclerAdapter<DeviceInfo.DeviceFile> adapter;
    TextView tvNoData;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_sync;
    }

    @Override
    protected void initView() {
        rvList = findView(R.id.rv_list);
        tvNoData = findView(R.id.tv_no_data);

        // 验证关键组件是否找到
        if (rvList == null) throw new IllegalStateException("RecyclerView rv_list not found in layout");
        if (tvNoData == null) throw new IllegalStateException("TextView tv_no_data not found in layout");
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onCreateActivity() {
        initTitle("同步任务");
        setTitleBack();

        initList();
        updateListData();
    }

	private void initList() {
        // Without an activity context no adapter is created, and updateListData then leaves the
        // list untouched.
        if (getActivity() == null) return;
        if (rvList == null) return;

		adapter = new XRecyclerAdapter<DeviceInfo.DeviceFile>(getActivity()) {

			@Override
			public int getItemLayoutId() {
				return R.layout.item_device_sync;
			}

			// Binds one row. Each lookup below scans the shared device lists, so binding cost
			// grows with the total number of device files.
			@Override
			public void showItemView(XBaseRecViewHolder holder, DeviceInfo.DeviceFile item, int position) {
                if (holder == null) return;
                if (item == null) return;

                TextView tvTitle = holder.findView(R.id.tv_title);
                TextView tvStatus = holder.findView(R.id.tv_status);
                TextView tvDeviceName = holder.findView(R.id.tv_device_name);
                TextView tvTime = holder.findView(R.id.tv_time);
                TextView tvDuration = holder.findView(R.id.tv_duration);

                // 检查是否所有必要的View都存在
                if (tvTitle == null || tvStatus == null || tvDeviceName == null
                    || tvTime == null || tvDuration == null) {
                    // A row layout missing any of the five views is left exactly as it was, with
                    // no text set.
                    return;
                }

                // 默认不显示时长
                tvDuration.setVisibility(View.GONE);

                // 从文件名提取时间
                String formattedTime = null;
                // Duration was hidden just above because row views are reused, and only the row
                // for the file being uploaded turns it back on. The file name is parsed as a
                // yyyyMMddHHmmss timestamp and reformatted; any parse failure leaves formattedTime
                // null, which later becomes the unknown-time placeholder.
                try {
                    String fileName = item.getFileName();
                    if (fileName != null && !fileName.trim().isEmpty()) {
                        formattedTime = DateUtil.getFormatTime(fileName, "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
                    }
                } catch (Exception e) {
                    // 忽略异常
                }

                // 获取设备SN（用于查找本地录制记录）
                String deviceSn = "";
                // Finds the serial number of the device that lists this file. break leaves only
                // the inner loop, so when several devices list the same name the last one scanned
                // wins; with no match the serial stays empty and is still passed as the cache key.
                for (DeviceInfo device : DeviceConnUtils.DEVICE_LIST) {
                    if (device == null) continue;
                    if (device.getFileList() == null) continue;
                    for (DeviceInfo.DeviceFile df : device.getFileList()) {
                        if (df == null) continue;
                        if (item.getFileName().equals(df.getFileName())) {
                            deviceSn = device.getDeviceSn();
                            break;
                        }
                    }
                }

                // 获取本地录制记录（包含保存名称）
                DeviceRecordActivity.RecordStatus localRecord = DeviceRecordActivity.Cache.getDeviceRecordStatus(
                    deviceSn,
                    item.getFileName()
                );

                // 有本地录制记录且有保存名称，优先使用保存名称作为标题
                if (localRecord != null && localRecord.getSaveName() != null) {
                    // A saved name from the local record takes priority over the timestamp; only
                    // null is checked, so an empty saved name is still shown.
                    tvTitle.setText(localRecord.getSaveName());
                } else {
                    // 否则使用格式化时间作为标题
                    tvTitle.setText(formattedTime != null ? formattedTime : "未知标题");
                }

                // 设置时间
                tvTime.setText(formattedTime != null ? formattedTime : "未知时间");

                // 获取设备名
                String deviceName = "Genote";
                // Falls back to the default name if the lookup throws; the lookup itself also
                // returns the default when the file or its device's registered record cannot be
                // found.
                try {
                    deviceName = getDeviceNameByFileName(item.getFileName());
                } catch (Exception e) {
                    // 使用默认值
                }
                tvDeviceName.setText(deviceName != null ? deviceName : "Genote");

                // 状态：根据文件列表类型设置
                // 1. 待同步的文件
                tvStatus.setText("待同步");
                // Pending is the starting status; the write and upload checks below overwrite it
                // in that order, so a file that matches both ends up showing the upload status.
                tvStatus.setTextColor(ColorUtils.getColor(R.color.gray_8888));

                // 2. 如果文件正在写入
                try {
                    // A row counts as being written when the base name of
                    // DeviceConnUtils.nowWriteFilePath equals this device file's name.
                    if (DeviceConnUtils.isWriteFile()) {
                        String nowWriteFilePath = DeviceConnUtils.nowWriteFilePath;
                        if (nowWriteFilePath != null && !nowWriteFilePath.trim().isEmpty()) {
                            String realFileName = MyFileUtils.getRealFileName(nowWriteFilePath);
                            if (realFileName != null && item.getFileName() != null) {
                                if (StrUtils.equals(item.getFileName(), realFileName)) {
                                    tvStatus.setTextColor(ColorUtils.getColor(R.color.green_CB84));

                                    // 计算下载进度
                                    try {
                                        File file = new File(DeviceConnUtils.nowWriteFilePath);
                                        if (file.exists()) {
                                            long downloadedSize = file.length();
                                            long totalSize = item.getFileLen();
                                            if (totalSize > 0) {
                                                // 计算进度：百分比，保留一位小数
                                                long progress = downloadedSize * 1000 / totalSize;
                                                tvStatus.setText(StrUtils.format("正在同步...{}.{}%", (int)(downloadedSize * 100 / totalSize), progress % 10));
                                            } else {
                                                tvStatus.setText("正在同步...0%");
                                            }
                                        } else {
                                            tvStatus.setText("正在同步...0%");
                                        }
                                    } catch (Exception e) {
                                        tvStatus.setText("正在同步...0%");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // 忽略异常
                }

                // 3. 如果文件正在上传
                try {
                    // The upload text comes ready-made from DeviceMoveFileUtils.getUploadPro; only
                    // a null or blank value falls back to the 0% placeholder.
                    if (DeviceMoveFileUtils.isMoving()) {
                        DeviceInfo.DeviceFile nowUploadFile = DeviceMoveFileUtils.getNowUploadFile();
                        if (nowUploadFile != null && nowUploadFile.getFileName() != null
                            && item.getFileName() != null) {
                            if (StrUtils.equals(nowUploadFile.getFileName(), item.getFileName())) {
                                tvStatus.setTextColor(ColorUtils.getColor(R.color.green_CB84));
                                String uploadPro = DeviceMoveFileUtils.getUploadPro();
                                if (uploadPro != null && !uploadPro.trim().isEmpty()) {
                                    tvStatus.setText(uploadPro);
                                } else {
                                    tvStatus.setText("正在上传...00.0%");
                                }

                                // 设置时长
                                if (item.getFilePath() != null && !item.getFilePath().isEmpty()) {
                                    try {
                                        // Duration is shown only on the uploading row and is read
                                        // from the file's path; without a path, or if reading
                                        // fails, the label says the duration is unknown, and the
                                        // view is made visible either way.
                                        int duration = DeviceMoveFileUtils.getDurationByPath(item.getFilePath());
                                        String formatTime = MusicTimeUtils.intToChineseSecond(duration);
                                        tvDuration.setText(formatTime);
                                        tvDuration.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        tvDuration.setText("时长未知");
                                    }
                                } else {
                                    tvDuration.setText("时长未知");
                                }
                                tvDuration.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Exception e) {
                    // 忽略异常
                }
			}

		};

        // Failures while attaching the layout manager or adapter are only printed, leaving an
        // empty list instead of closing the page.
        try {
            // 设置LayoutManager
            rvList.setLayoutManager(new LinearLayoutManager(getActivity()));

            // 设置适配器
            rvList.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * 更新列表数据
     */
    public void updateListData() {
        // Rebuilds the whole list from DeviceConnUtils.DEVICE_LIST; onMainEvent also calls it.
        // Files with a null or blank name are dropped, and no de-duplication is done, so a file
        // listed twice appears twice.
        if (adapter == null) return;

        // 1. 收集所有文件
        List<DeviceInfo.DeviceFile> allFiles = new ArrayList<>();
        if (DeviceConnUtils.DEVICE_LIST != null && !DeviceConnUtils.DEVICE_LIST.isEmpty()) {
            for (DeviceInfo device : DeviceConnUtils.DEVICE_LIST) {
                if (device == null) continue;
                if (device.getFileList() == null) continue;
                if (device.getFileList().isEmpty()) continue;

                for (DeviceInfo.DeviceFile file : device.getFileList()) {
                    if (file == null) continue;
                    if (file.getFileName() == null) continue;
                    if (file.getFileName().trim().isEmpty()) continue;

                    allFiles.add(file);
                }
            }
        }

        // 2. 按状态分类文件
        List<DeviceInfo.DeviceFile> uploadingFiles = new ArrayList<>();  // 正在上传
        List<DeviceInfo.DeviceFile> writingFiles = new ArrayList<>();    // 正在写入
        List<DeviceInfo.DeviceFile> waitingFiles = new ArrayList<>();    // 待同步

        // Each file lands in exactly one group. Within a group, the order of DEVICE_LIST and of
        // each device's file list is kept, because the groups are only appended to.
        for (DeviceInfo.DeviceFile file : allFiles) {
            if (file == null || file.getFileName() == null || file.getFileName().trim().isEmpty()) {
                continue;
            }

            // 检查是否正在上传
            boolean isUploading = false;
            try {
                if (DeviceMoveFileUtils.isMoving()) {
                    DeviceInfo.DeviceFile nowUploadFile = DeviceMoveFileUtils.getNowUploadFile();
                    if (nowUploadFile != null && nowUploadFile.getFileName() != null) {
                        if (StrUtils.equals(nowUploadFile.getFileName(), file.getFileName())) {
                            isUploading = true;
                        }
                    }
                }
            } catch (Exception e) {
                // 忽略异常
            }

            // 检查是否正在写入（只有在不是上传状态时才检查）
            boolean isWriting = false;
            try {
                // Skipped for a file already marked as uploading, so that file goes to the upload
                // group even if it also matches the write path.
                if (!isUploading && DeviceConnUtils.isWriteFile()) {
                    String nowWriteFilePath = DeviceConnUtils.nowWriteFilePath;
                    if (nowWriteFilePath != null && !nowWriteFilePath.trim().isEmpty()) {
                        String realFileName = MyFileUtils.getRealFileName(nowWriteFilePath);
                        if (realFileName != null) {
                            if (StrUtils.equals(file.getFileName(), realFileName)) {
                                isWriting = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // 忽略异常
            }

            // 分类存储
            if (isUploading) {
                uploadingFiles.add(file);
            } else if (isWriting) {
                writingFiles.add(file);
            } else {
                waitingFiles.add(file);
            }
        }

        // 3. 按优先级排序：上传状态 > 写入状态 > 普通状态
        List<DeviceInfo.DeviceFile> sortedFiles = new ArrayList<>();

        // 先添加正在上传的文件
        if (!uploadingFiles.isEmpty()) {
            // Concatenating the three groups gives the display order of uploading, then being
            // written, then waiting; no other sorting is applied.
            sortedFiles.addAll(uploadingFiles);
        }

        // 再添加正在写入的文件
        if (!writingFiles.isEmpty()) {
            sortedFiles.addAll(writingFiles);
        }

        // 最后添加普通文件
        if (!waitingFiles.isEmpty()) {
            sortedFiles.addAll(waitingFiles);
        }

        // 设置数据
        try {
            // If setting the data throws, the adapter is cleared so the empty-state view below
            // shows instead of stale rows.
            adapter.setData(sortedFiles);
        } catch (Exception e) {
            e.printStackTrace();
            // 如果设置数据失败，至少不要崩溃
            adapter.setData(new ArrayList<>());
        }

        // 设置空状态显示
        try {
            // Follows the adapter's own size, so the empty-state text also appears when every
            // device file was filtered out for a blank name.
            if (tvNoData != null) {
                if (adapter.getDataSize() > 0) {
                    tvNoData.setVisibility(View.GONE);
                } else {
                    tvNoData.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**通过文件名获取设备名*/
	private String getDeviceNameByFileName(String fileName) {
        // Maps a file name to a display name in two steps: file name to serial number through
        // DEVICE_LIST, then serial number to the registered name through MY_DEVICE_LIST. Every
        // failure path returns the default name.
        String deviceName = "Genote";

        // 检查参数
        if (fileName == null || fileName.trim().isEmpty()) {
            return deviceName;
        }

        // 检查设备列表
        if (DeviceConnUtils.DEVICE_LIST == null) {
            return deviceName;
        }

        try {
            for (DeviceInfo d : DeviceConnUtils.DEVICE_LIST) {
                if (d == null) continue;
                if (d.getFileList() == null) continue;

                for (DeviceInfo.DeviceFile file : d.getFileList()) {
                    if (file == null) continue;

                    // The first device that lists this name decides the result; the method returns
                    // from here whether or not a registered name is found.
                    if (fileName.equals(file.getFileName())) {
                        String deviceSn = d.getDeviceSn();
                        if (deviceSn == null) return deviceName;

                        // 查找我的设备列表
                        if (DeviceConnUtils.MY_DEVICE_LIST == null) return deviceName;

                        // The registered record with the same serial supplies the name; a null or
                        // blank name there keeps the default.
                        for (DeviceHttp.Records r : DeviceConnUtils.MY_DEVICE_LIST) {
                            if (r == null) continue;

                            if (deviceSn.equals(r.getDeviceSn())) {
                                String name = r.getName();
                                if (name != null && !name.trim().isEmpty()) {
                                    deviceName = name;
                                }
                                break;
                            }
                        }
                        return deviceName;
                    }
                }
            }
        } catch (Exception e) {
            // 遍历过程发生异常
            e.printStackTrace();
        }

        // Reached when no device lists the file or the scan throws.
        return "Genote";
    }

    @Override
    public void onMainEvent(int what, Object obj) {
        // Only sync progress events are handled; each one rebuilds and re-sorts the full list so
        // both status text and row order refresh. Other event codes are ignored.
        switch (what){
            case BaseEvent.EVENT_SYNC_FILE_PRO:
                try {
                    updateListData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
