/*
 * Shows the live timer, controls and photo list for a recording running on a connected device,
 * keyed by device serial number and the record's file name. Per-recording state is a RecordStatus
 * stored in SharedPreferences as JSON and rewritten after each change, so the timer survives
 * reopening the screen. Elapsed time is the summed length of finished segments plus the running
 * segment since currentRecordStartTime, which is 0 while paused; a main-thread Handler redraws the
 * text every 50 ms while recording. Taps send device messages, device events arrive through
 * onMainEvent, and saving stores a name, starts the file upload and closes the screen.
 */
package com.velverix.dj.module.record;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.ble.BleMsgUtils;
import com.velverix.dj.core.event.base.BaseEvent;
import com.velverix.dj.core.http.DeviceHttp;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.ble.DeviceMoveFileUtils;
import com.velverix.dj.module.popup.RecordSavePopup;
import com.velverix.dj.module.popup.PromptPopup;
import com.syvivel.common.base.adapter.XBaseRecViewHolder;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.glide.LoadImageHelper;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.ColorUtils;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;
import com.syvivel.common.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

public class DeviceRecordActivity extends BaseAppActivity {

    RecyclerView rvImg;
    XRecyclerAdapter<RecordImg> adapter;

    /**
     * Opens the screen only when DEVICE_LIST holds an entry with this serial number that has a
     * current record, taking the first such entry; otherwise it shows a toast. A null serial
     * number never matches, so it always toasts.
     */
    public static void startThisActivity(Activity mActivity, String deviceSn) {
        DeviceInfo deviceInfo = null;
        for (DeviceInfo info : DeviceConnUtils.DEVICE_LIST) {
            if (deviceSn != null && info != null && StrUtils.equals(deviceSn, info.getDeviceSn()) && info.getRecord() != null) {
                deviceInfo = info;
                break;
            }
        }
        if (deviceInfo != null) {
            Intent intent = new Intent(mActivity, DeviceRecordActivity.class);
            intent.putExtra("deviceSn", deviceSn);
            mActivity.startActivity(intent);
        } else {
            ToastUtils.showToast(mActivity, "设备不存在或设备没在录音");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_record;
    }

    @Override
    protected void initData() {
        String deviceSn = getIntent().getStringExtra("deviceSn");
        ALog.e("拿到的deviceSn：{}", deviceSn);
        DeviceInfo deviceInfo = null;
        // Unlike startThisActivity, this loop does not break, so when several entries share the
        // serial number the last one wins, and its record is checked only after the loop.
        for (DeviceInfo info : DeviceConnUtils.DEVICE_LIST) {
            if (info != null && StrUtils.equals(info.getDeviceSn(), deviceSn)) {
                deviceInfo = info;
            }
        }
        if (deviceInfo != null && deviceInfo.getRecord() != null) {
            // Loads the cached status for this serial number and file name, or a fresh one with
            // both set when nothing is stored.
            recordStatus = Cache.getDeviceRecordStatus(deviceSn, deviceInfo.getRecord().getFileName());
            ALog.e("开始解析时间");
            // 文件名即录音开始时间
            long recordingStartTime = DateUtil.string2Date(deviceInfo.getRecord().getFileName(), "yyyyMMddHHmmss").getTime();
            ALog.e("文件名:{}", deviceInfo.getRecord().getFileName());
            ALog.e("解析出来的时间:{}", recordingStartTime);
            // A fresh status takes the file's start time as its last pause time; no duration shown
            // on screen reads this field.
            if (recordStatus.getLastPauseTime() == 0) {
                recordStatus.setLastPauseTime(recordingStartTime);
            }
            if (!deviceInfo.getRecord().isPause() && recordStatus.getCurrentRecordStartTime() == 0) {
                long currentTime = System.currentTimeMillis();
                // Only a running recording without a cached segment start gets one, as in
                // updateDeviceView. A cached start is kept, and 0 there means paused.
                long currentSegmentDuration = currentTime - recordingStartTime - recordStatus.getLastPauseDuration();
                // The value equals recordingStartTime plus lastPauseDuration. For example, a file
                // started 600000 ms ago with 30000 ms accumulated gives a start 30000 ms after the
                // file start, and the display then reads 30000 + 570000 = 600000 ms.
                recordStatus.setCurrentRecordStartTime(currentTime - currentSegmentDuration);
            }
            Cache.setDeviceRecordStatus(deviceSn, recordStatus.getFileName(), recordStatus);
            // The handler and runnable must exist before startTimeUpdate or stopTimeUpdate run, or
            // both do nothing; this is the only place they are created.
            initTimeUpdateHandler();
            return;
        }
        ALog.e("设备不存在");
        ToastUtils.showToast(getActivity(), "录音不存在");
        finish();
    }

    @Override
    protected void onCreateActivity() {
        String deviceSn = getIntent().getStringExtra("deviceSn");
        String deviceName = "录音";
        // The title uses the first MY_DEVICE_LIST entry with this serial number and a non-null
        // name, else the default label.
        if (deviceSn != null) {
            for (DeviceHttp.Records records : DeviceConnUtils.MY_DEVICE_LIST) {
                if (records != null && StrUtils.equals(deviceSn, records.getDeviceSn()) && records.getName() != null) {
                    deviceName = records.getName();
                    break;
                }
            }
        }
        initTitle(deviceName);
        setTitleBack();
        // initData has closed the screen when the device or its record is gone.
        if (recordStatus == null) {
            return;
        }
        updateDeviceView();
        // updateDeviceView only redraws the text in its paused branch and posts the first tick in
        // its running branch, so this call shows a value at once in every case.
        updateTimeDisplay();
        initImgList();
    }


    TextView tv_time;
    RelativeLayout rly_record_bg;
    ImageView ivStart;
    ImageView ivPause;
    ImageView ivSave;
    ImageView ivPhoto;

    RecordSavePopup recordSavePopup;


    private Handler timeUpdateHandler;
    private Runnable timeUpdateRunnable;
    /**
     * Tells the timer whether to keep going; the runnable stops rescheduling itself as soon as
     * this is false.
     */
    private boolean isRecording = false;
    private static final int REQUEST_CODE_TAKE_PHOTO = 1001;
    private Uri mPhotoUri;
    /**
     * Path of the file handed to the camera; onActivityResult reads it back, so it must still hold
     * that path when the camera returns.
     */
    private String mCurrentPhotoPath;

    @Override
    protected void initView() {
        tv_time = findView(R.id.tv_time);
        rly_record_bg = findView(R.id.rly_record_bg);
        ivStart = findView(R.id.iv_start);
        ivPause = findView(R.id.iv_pause);
        ivSave = findView(R.id.iv_save);
        ivPhoto = findView(R.id.iv_photo);
        rvImg = findView(R.id.rv_img);

        // 恢复录音
        ivStart.setOnClickListener(v -> {
            // Starts a new segment locally without waiting for the device; if the device later
            // raises its start event, onRecordStart runs again and moves the segment start to that
            // moment.
            DeviceConnUtils.sendMsg(recordStatus.getDeviceSn(), BleMsgUtils.createMsg((byte) 9, null), "恢复录音");
            onRecordStart();
        });

        // 暂停录音
        ivPause.setOnClickListener(v -> {
            // The running segment is added to the total at once; a following pause event finds
            // currentRecordStartTime 0 and adds nothing more.
            DeviceConnUtils.sendMsg(recordStatus.getDeviceSn(), BleMsgUtils.createMsg((byte) 8, null), "暂停录音");
            onRecordPause();
        });

        // 拍照
        ivPhoto.setOnClickListener(v -> {
            requestCameraPermissionAndTakePhoto();
        });

        // 保存录音
        ivSave.setOnClickListener(v -> {
            // The name is stored and persisted before the stop message goes out, so if a stop
            // event arrives before the screen closes, recordStop returns early instead of opening
            // a second popup.
            recordSavePopup = RecordSavePopup.init(getActivity(), recordStatus.getSaveName(), saveName -> {
                recordStatus.setSaveName(saveName);
                Cache.setDeviceRecordStatus(recordStatus.getDeviceSn(), recordStatus.getFileName(), recordStatus);
                DeviceConnUtils.sendMsg(recordStatus.getDeviceSn(), BleMsgUtils.createMsg((byte) 7, null), "停止录音");
                DeviceMoveFileUtils.startUploadFile();
                getActivity().finish();
            });
            recordSavePopup.setMode(RecordSavePopup.Mode.MANUAL);
        });

    }

    private PromptPopup finishPopup;

    @Override
    public void onMainEvent(int type, Object data) {
        // Start and pause events update local timing first, then updateDeviceView reads the
        // device's pause flag again to set icons, colours and the timer.
        if (type == BaseEvent.EVENT_DEVICE_RECORD_START) {
            // 恢复录音
            onRecordStart();
            updateDeviceView();
        } else if (type == BaseEvent.EVENT_DEVICE_RECORD_PAUSE) {
            // 暂停录音
            onRecordPause();
            updateDeviceView();
        } else if (type == BaseEvent.EVENT_DEVICE_RECORD_STOP) {
            // 停止录音
            recordStop();
        } else if (type == 1032) {
            // Event type 1032 only triggers the check that the device is still listed and
            // connected.
            ALog.e("收到心跳包");
            checkAndFinish();
        }
    }

    /**
     * Shows a prompt whose button closes the screen when the device is missing from DEVICE_LIST or
     * its manager or device object is null; a listed, connected device shows nothing. The prompt
     * is built once, so its text keeps the name found on the first call, empty when the serial
     * number is not in MY_DEVICE_LIST.
     */
    private void checkAndFinish() {
        String deviceSn = recordStatus.getDeviceSn();
        // 获取设备名称
        String deviceName = "";
        for (DeviceHttp.Records records : DeviceConnUtils.MY_DEVICE_LIST) {
            if (records.getDeviceSn().equals(deviceSn)) {
                deviceName = records.getName();
                break;
            }
        }
        ALog.e("获取到设备名称:{}", deviceName);
        if (finishPopup == null) {
            finishPopup = new PromptPopup(getActivity());
            finishPopup.setContent("设备[" + deviceName + "]已断开连接");
            finishPopup.setOnClickRightListener(view -> {
                finishPopup.dismiss();
                finish();
            });
        }
        // 判断当前设备是否还在连接
        for (DeviceInfo info : DeviceConnUtils.DEVICE_LIST) {
            if (info.getDeviceSn().equals(deviceSn)) { // 找到了当前设备
                if (info.getLa51BleManager() == null || info.getDevice() == null) { // 蓝牙管理器或设备为空,则认为已断开连接
                    ALog.e("检测到设备断开:{}", deviceName);
                    finishPopup.show();
                }
                // Only the first entry with this serial number is checked.
                return;
            }
        }
        ALog.e("设备不存在:{}", deviceName);
        finishPopup.show();
    }

    /**
     * 停止录音
     */
    private void recordStop() {
        // isRecording is cleared before the early return, so any pending tick stops rescheduling
        // even when nothing else is done.
        isRecording = false;
        if (StrUtils.isNotEmpty(recordStatus.getSaveName())) { // 有保存文件名称。
            // A non-empty save name means a save popup has already completed, as the manual save
            // button does before it sends its stop message.
            return;
        }
        // updateDeviceView may restart the timer if the device's record still reports running;
        // onRecordPause then adds the running segment to the total, clears the segment start and
        // stops the timer.
        stopTimeUpdate();
        updateDeviceView();
        onRecordPause();
        // Adds the file name to RecordSaveCache before the popup opens; onDestroy empties that
        // list again.
        RecordSaveCache.addFileName(recordStatus.getFileName());
        // 弹出保存弹窗，保存后停止写入文件并上传
        recordSavePopup = RecordSavePopup.init(getActivity(), recordStatus.getSaveName(), saveName -> {
            recordStatus.setSaveName(saveName);
            Cache.setDeviceRecordStatus(recordStatus.getDeviceSn(), recordStatus.getFileName(), recordStatus);
            // On this path no stop message is sent; file writing in DeviceConnUtils is turned off
            // before the upload starts.
            DeviceConnUtils.setIsWriteFile(false);
            DeviceMoveFileUtils.startUploadFile();
            getActivity().finish();
        });
        recordSavePopup.setMode(RecordSavePopup.Mode.AUTO);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while either save popup is showing, so the screen can't be left that way
        // until it closes.
        if (recordSavePopup != null && recordSavePopup.isShowing()) {
            ALog.e("屏蔽");
            return;
        }
        super.onBackPressed();
    }

    /**
     * Shows recordStatus's image list, newest first because addPhotoToList inserts at the front.
     */
    private void initImgList() {
        rvImg.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new XRecyclerAdapter<RecordImg>(getActivity()) {
            @Override
            public void showItemView(XBaseRecViewHolder holder, RecordImg data, int position) {
                TextView tv_time = holder.findView(R.id.tv_time);
                ImageView iv_img = holder.findView(R.id.iv_img);
                if (data != null) {
                    // A null path skips loading the image, and a createTime of 0 or less skips the
                    // time text.
                    if (data.getImgPath() != null) {
                        LoadImageHelper.loadLocalImage(getActivity(), iv_img, data.getImgPath());
                    }
                    if (data.getCreateTime() > 0) {
                        tv_time.setText(DateUtil.long2String(data.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }

            @Override
            public int getItemLayoutId() {
                return R.layout.item_record_img;
            }
        };
        rvImg.setAdapter(adapter);
        adapter.setData(recordStatus.getImgList());
    }

    /**
     * Uses the last DEVICE_LIST entry with this serial number; if there is none, or it has no
     * record, nothing changes.
     */
    private void updateDeviceView() {
        DeviceInfo deviceInfo = null;
        for (DeviceInfo info : DeviceConnUtils.DEVICE_LIST) {
            if (info != null && StrUtils.equals(info.getDeviceSn(), recordStatus.getDeviceSn())) {
                deviceInfo = info;
            }
        }
        if (deviceInfo != null && deviceInfo.getRecord() != null) {
            boolean pause = deviceInfo.getRecord().isPause();
            if (pause) {
                ivPause.setVisibility(View.GONE);
                ivStart.setVisibility(View.VISIBLE);
                tv_time.setTextColor(ColorUtils.getColor(R.color.gray_3333));
                rly_record_bg.setBackgroundResource(R.drawable.hm_record_bg);
                isRecording = false;
                // 停止定时器
                stopTimeUpdate();
                // Zero marks the paused state, so the next running update rebuilds the segment
                // start; the accumulated duration is left as it is here.
                recordStatus.setCurrentRecordStartTime(0);
                updateTimeDisplay();
            } else {
                ivPause.setVisibility(View.VISIBLE);
                ivStart.setVisibility(View.GONE);
                tv_time.setTextColor(ColorUtils.getColor(R.color.app_title_color));
                rly_record_bg.setBackgroundResource(R.drawable.hm_record_bg_press);
                isRecording = true;
                // 如果原状态是暂停，恢复录音时需要重新设置录音开始时间
                if (recordStatus.getCurrentRecordStartTime() == 0) {
                    String timeName = deviceInfo.getRecord().getFileName();
                    // 解析文件名时间作为录音开始时间
                    long recordingStartTime = DateUtil.string2Date(timeName, "yyyyMMddHHmmss").getTime();
                    long currentTime = System.currentTimeMillis();
                    long timeInterval = currentTime - recordingStartTime;
                    long currentSegmentDuration = timeInterval - recordStatus.getLastPauseDuration();
                    // Same formula as initData: the start becomes the file start time plus the
                    // accumulated duration.
                    long newStartTime = currentTime - currentSegmentDuration;
                    recordStatus.setCurrentRecordStartTime(newStartTime);
                }
                // 启动定时更新
                startTimeUpdate();
            }
        }
    }

    /**
     * Builds a new runnable on each call; it redraws and reposts itself every 50 ms only while
     * isRecording is true and a status exists, so clearing isRecording ends the loop without
     * removeCallbacks.
     */
    private void initTimeUpdateHandler() {
        if (timeUpdateHandler == null) {
            timeUpdateHandler = new Handler(Looper.getMainLooper());
        }
        timeUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRecording && recordStatus != null) {
                    updateTimeDisplay();
                    // 继续下次更新
                    timeUpdateHandler.postDelayed(this, 50);
                }
            }
        };
    }


    /**
     * Each recording has its own preferences entry, keyed by the prefix, serial number and file
     * name, holding the whole RecordStatus as Gson JSON.
     */
    public static class Cache extends BaseSharedPreferences {
        private static String CACHE_DEVICE_RECORD_STATUS = "cache_device_record_status";

        public static void setDeviceRecordStatus(String deviceSn, String fileName, RecordStatus recordStatus) {
            String key = StrUtils.format("{}-{}-{}", CACHE_DEVICE_RECORD_STATUS, deviceSn, fileName);
            String json = new Gson().toJson(recordStatus);
            BaseSharedPreferences.setString(SystemUtils.context, key, json);
        }

        public static RecordStatus getDeviceRecordStatus(String deviceSn, String fileName) {
            String key = StrUtils.format("{}-{}-{}", CACHE_DEVICE_RECORD_STATUS, deviceSn, fileName);
            String json = BaseSharedPreferences.getString(SystemUtils.context, key, null);
            // Nothing stored yields a new status with only serial number and file name set, every
            // time 0 and an empty image list.
            if (json == null) {
                RecordStatus recordStatus = new RecordStatus();
                recordStatus.setDeviceSn(deviceSn);
                recordStatus.setFileName(fileName);
                return recordStatus;
            } else {
                return new Gson().fromJson(json, RecordStatus.class);
            }
        }
    }


    @Data
    public static class RecordStatus {
        /**
         * 设备SN
         */
        private String deviceSn;
        /**
         * 录音文件名(YYYYMMDDHHMMSS)
         */
        private String fileName;
        /**
         * 保存名称
         */
        private String saveName;
        /**
         * 上次暂停录音时间(毫秒)
         */
        private long lastPauseTime = 0;
        /**
         * 上次暂停前的录音时间时长(毫秒)
         */
        private long lastPauseDuration = 0;
        /**
         * 当前录音开始时间(毫秒)
         */
        private long currentRecordStartTime = 0;
        /**
         * 本次录音拍照列表
         */
        private List<RecordImg> imgList = new ArrayList<>();
    }

    @Data
    public static class RecordImg {
        private String imgPath;
        /**
         * Elapsed recording time in ms when the photo was added, computed like the timer;
         * createTime is wall-clock time.
         */
        private long timeOfRecord;
        private long createTime;
    }


    /**
     * Set only by initData and only when the device's record exists; onRecordStart, onRecordPause
     * and updateTimeDisplay skip their work when it is null.
     */
    RecordStatus recordStatus;


    /**
     * Starts a new segment at the current time; the accumulated duration is untouched, and icons
     * are left for updateDeviceView to set.
     */
    private void onRecordStart() {
        if (recordStatus != null) {
            // 记录当前录音段的开始时间，累计的暂停时间保持不变
            recordStatus.setCurrentRecordStartTime(System.currentTimeMillis());
            // 保存到缓存
            Cache.setDeviceRecordStatus(recordStatus.getDeviceSn(), recordStatus.getFileName(), recordStatus);
            isRecording = true;
            // 启动时间更新
            startTimeUpdate();
            rly_record_bg.setBackgroundResource(R.drawable.hm_record_bg_press);
        }
    }

    /**
     * 录音暂停
     */
    private void onRecordPause() {
        // For example, a segment started 12000 ms ago with 30000 ms accumulated leaves a total of
        // 42000 ms, and the display holds that value while paused.
        if (recordStatus != null) {
            long pauseTime = System.currentTimeMillis();
            // 如果当前在录音中（正在录制），保存这段录音的时长并累加到累计时间
            if (recordStatus.getCurrentRecordStartTime() > 0) {
                // 计算当前这段录音的时长
                long currentSegmentDuration = pauseTime - recordStatus.getCurrentRecordStartTime();
                // 累加到累计时间
                recordStatus.setLastPauseDuration(recordStatus.getLastPauseDuration() + currentSegmentDuration);
            }
            // 更新上次暂停时间（用于记录）
            recordStatus.setLastPauseTime(pauseTime);
            // 清空当前录音段的开始时间（表示正在暂停状态）
            recordStatus.setCurrentRecordStartTime(0);
            // 保存到缓存
            Cache.setDeviceRecordStatus(recordStatus.getDeviceSn(), recordStatus.getFileName(), recordStatus);
            isRecording = false;
            // 停止时间更新
            stopTimeUpdate();
            updateTimeDisplay();
            rly_record_bg.setBackgroundResource(R.drawable.hm_record_bg);
        }
    }


    /**
     * 更新界面上的时间显示
     */
    private void updateTimeDisplay() {
        // Returns early when called before initView has found tv_time or before a status exists.
        if (recordStatus == null || tv_time == null) {
            return;
        }

        long totalDuration;

        if (isRecording) {
            // 录音中：实时累计时间 = 累计时间 + (当前时间 - 当前录音段开始时间)
            if (recordStatus.getCurrentRecordStartTime() > 0) {
                long currentSegmentDuration = System.currentTimeMillis() - recordStatus.getCurrentRecordStartTime();
                totalDuration = recordStatus.getLastPauseDuration() + currentSegmentDuration;
            } else {
                // 刚开始录音，current_record_start_time还未设置
                totalDuration = recordStatus.getLastPauseDuration();
            }
        } else {
            // 已暂停：显示累计时长（已包含所有已录制的时间）
            totalDuration = recordStatus.getLastPauseDuration();
        }

        // 格式化为 00:00:00.0 格式
        String timeText = formatDuration(totalDuration);
        tv_time.setText(timeText);
    }

    /**
     * 格式化时间显示
     *
     * @param durationMs 毫秒
     * @return 格式化后的字符串 00:00:00.0
     */
    private String formatDuration(long durationMs) {
        // Negative input, such as a segment start set later than the current time, is clamped to
        // zero.
        if (durationMs < 0) {
            durationMs = 0;
        }

        // For example, 3723456 ms gives 3723 s, so 1 h, 2 min, 3 s and 4 tenths, shown as
        // 01:02:03.4. Hours are not capped at 24 and widen past two digits.
        long totalSeconds = durationMs / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        long tenths = (durationMs % 1000) / 100; // 毫秒转十分之一秒

        return String.format("%02d:%02d:%02d.%d", hours, minutes, seconds, tenths);
    }

    private void startTimeUpdate() {
        if (timeUpdateHandler != null && timeUpdateRunnable != null) {
            // Removing any pending tick before posting keeps a single chain of updates; the first
            // tick runs on the next pass of the main loop.
            stopTimeUpdate(); // 先停止之前的更新
            timeUpdateHandler.post(timeUpdateRunnable);
        }
    }

    /**
     * 停止定时器更新
     */
    private void stopTimeUpdate() {
        // Does nothing before initTimeUpdateHandler has run.
        if (timeUpdateHandler != null && timeUpdateRunnable != null) {
            timeUpdateHandler.removeCallbacks(timeUpdateRunnable);
        }
    }

    private void requestCameraPermissionAndTakePhoto() {
        // When permission is missing, a prompt offers a second request; a second denial only shows
        // a toast, and a grant at either step opens the camera.
        permissionCheck(this, Manifest.permission.CAMERA, isGranted -> {
            if (isGranted) {
                dispatchTakePictureIntent();
            } else {
                PromptPopup promptPopup = new PromptPopup(this);
                promptPopup.setContent("拍照需要相机权限，请授权");
                promptPopup.setOnClickRightListener("去授权", view -> {
                    permissionRequests(this, Manifest.permission.CAMERA, isGrantedOnRequest -> {
                        if (isGrantedOnRequest) {
                            dispatchTakePictureIntent();
                        } else {
                            ToastUtils.showToast(this, "未获取到相机权限，无法拍照");
                        }
                    });
                });
                promptPopup.show();
            }
        });
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, nothing happens and no file is created.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (Exception ex) {
                ALog.e("创建图片文件失败", ex);
                ToastUtils.showToast(this, "无法创建图片文件");
                return;
            }
            if (photoFile != null) {
                mCurrentPhotoPath = photoFile.getAbsolutePath();
                // The FileProvider authority must match the provider declared for the app; the
                // content URI lets the camera app write the image into this app's own files
                // directory.
                mPhotoUri = FileProvider.getUriForFile(this, "com.velverix.dj.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    /**
     * File.createTempFile creates an empty file with random characters between prefix and suffix,
     * in the app's external files directory, or in the system temp directory when that directory
     * is null.
     */
    private File createImageFile() throws Exception {
        String timeStamp = System.currentTimeMillis() + "";
        String imageFileName = "record_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(null);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed captures add nothing to the list.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            addPhotoToList(mCurrentPhotoPath);
        }
    }

    private void addPhotoToList(String path) {
        // A null path, such as when no capture was started, adds nothing.
        if (path != null) {
            RecordImg img = new RecordImg();
            img.setImgPath(path);
            img.setCreateTime(System.currentTimeMillis());
            long timeOfRecord = recordStatus.getLastPauseDuration();
            // Mirrors updateTimeDisplay: accumulated duration plus the running segment when
            // recording, so a photo taken while paused gets the frozen total.
            if (isRecording && recordStatus.getCurrentRecordStartTime() > 0) {
                timeOfRecord += (System.currentTimeMillis() - recordStatus.getCurrentRecordStartTime());
            }
            img.setTimeOfRecord(timeOfRecord);
            // Inserted at index 0 so the newest photo is first; the list is then shown and
            // persisted with the status.
            recordStatus.getImgList().add(0, img);
            adapter.setData(recordStatus.getImgList());
            Cache.setDeviceRecordStatus(recordStatus.getDeviceSn(), recordStatus.getFileName(), recordStatus);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清理资源
        stopTimeUpdate();
        // Empties the stored file-name list on every destroy, so isFileNameExist then returns
        // false for any name.
        RecordSaveCache.setList(new ArrayList<>());
    }


    /**
     * One JSON list of recording file names stored under a single preferences key, shared by every
     * device.
     */
    public static class RecordSaveCache extends BaseSharedPreferences {

        private static final String CACHE_RECORD_NOW_LIST = "CACHE_RECORD_NOW_LIST";

        /**
         * 判断当前列表中有没有该fileName(用来判断本机是否存在此录音文件)
         *
         * @param fileName 录音文件名
         * @return true存在，false不存在
         */
        public static boolean isFileNameExist(String fileName) {
            List<String> list = getList();
            // A null list means nothing has been stored yet, which counts as absent.
            if (list == null) {
                return false;
            }
            return list.contains(fileName);
        }

        public static void addFileName(String fileName) {
            List<String> list = getList();
            if (list == null) {
                list = new ArrayList<>();
            }
            // Duplicate names are not added, so repeated stops of the same recording keep one
            // entry.
            if (!list.contains(fileName)) {
                list.add(fileName);
            }
            setList(list);
        }


        public static void setList(List<String> list) {
            String jsons = new Gson().toJson(list);
            BaseSharedPreferences.setString(SystemUtils.context, CACHE_RECORD_NOW_LIST, jsons);
        }

        public static List<String> getList() {
            String json = BaseSharedPreferences.getString(SystemUtils.context, CACHE_RECORD_NOW_LIST, null);
            // A missing or empty value gives null, while a stored empty list, as onDestroy writes,
            // gives an empty list; callers must handle both.
            if (StrUtils.isEmpty(json)) {
                return null;
            } else {
                List<String> list = new Gson().fromJson(json, new TypeToken<List<String>>() {
                }.getType());
                return list == null ? new ArrayList<>() : list;
            }
        }
    }

}
