/*
 * Records a voice sample to a PCM file, converts it to WAV and uploads it to cloud object storage,
 * then reports the result through HomeEvent.swSuccess and closes. The record button or an
 * auto-start flag first checks the microphone permission and shows a countdown popup. After the
 * countdown, startRecordInternal drives VoiceprintRecordUtils, whose callbacks update the UI and
 * hand the finished file to uploadVoiceprint. That method converts the file in a background task
 * and chains into uploadFile, which ends in insertVoiceprint or a retry prompt. The isRecording
 * and isUploading flags and currentState guard the two back paths, and onDestroy deletes the
 * recorder's PCM and WAV files.
 */
package com.velverix.dj.module.voiceprint;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.cos.CosUtils;
import com.velverix.dj.core.http.VoiceprintHttp;
import com.velverix.dj.module.h5.H5Utils;
import com.velverix.dj.module.home.HomeEvent;
import com.velverix.dj.module.popup.CountdownPopup;
import com.velverix.dj.module.popup.PromptPopup;
import com.syvivel.common.base.popup.LoadingPopup;
import com.syvivel.common.observable.XyCallBack;
import com.syvivel.common.observable.XyObservable;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class VoiceprintRecordActivity extends BaseAppActivity {

    /**
     * Request code for the system permission dialog; onRequestPermissionsResult only reacts when
     * the result carries this same value.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    // UI组件
    private ImageView ivBack;
    private TextView tvRecordTime;
    private TextView tvRecord;
    private TextView btnStop;

    // 录音相关
    private VoiceprintRecordUtils recordUtils;
    /**
     * Points at a new timestamped PCM file before each recording; onRecordComplete may replace it
     * with the path the recorder reports, and uploadVoiceprint reads it.
     */
    private String recordFilePath;
    /**
     * These flags guard only the on-screen back icon; the system back button checks currentState
     * instead, so both must be kept in step when the state changes.
     */
    private boolean isRecording = false;
    private boolean isUploading = false;

    // 状态管理
    private enum RecordState {
        READY,      // 准备状态
        RECORDING,  // 录制中
        UPLOADING,  // 上传中
        SUCCESS     // 上传成功
    }

    /**
     * Set only through updateRecordState, so the visible controls and this value always agree.
     */
    private RecordState currentState = RecordState.READY;
    RelativeLayout rly_record_bg;

    /**
     * 启动到当前Activity
     */
    public static void startThisActivity(Activity activity, boolean isStart) {
        // With isStart true the screen opens at once, and onCreateActivity starts the countdown
        // itself. Otherwise the server state is queried first: no stored voice URL opens this
        // screen without auto-start, a stored URL opens the H5 page instead, and a request error
        // also falls back to this screen.
        if (isStart) {
            Intent intent = new Intent(activity, VoiceprintRecordActivity.class);
            intent.putExtra("isStart", isStart);
            activity.startActivity(intent);
        } else {
            new VoiceprintHttp(activity).getVoiceprintState(new OnXyTListener<VoiceprintHttp.VoiceprintData>(VoiceprintHttp.VoiceprintData.class) {
                @Override
                protected void onSuccess(VoiceprintHttp.VoiceprintData data) {
                    // A null payload is routed through onError, so it opens the recording screen
                    // just like a failed request.
                    if (data == null) {
                        onError("获取声纹信息失败", null);
                        return;
                    }
                    if (StrUtils.isEmpty(data.getWaveVoiceUrl())) {
                        activity.startActivity(new Intent(activity, VoiceprintRecordActivity.class));
                    } else {
                        H5Utils.startSw(activity, 2, data.getWaveVoiceUrl(), data.getWaveTime());
                    }
                }

                @Override
                protected void onError(String message, Exception e) {
                    activity.startActivity(new Intent(activity, VoiceprintRecordActivity.class));
                }
            });
        }
    }

    @Override
    protected void initData() {
        voiceprintHttp = new VoiceprintHttp(this);
        recordUtils = new VoiceprintRecordUtils();
        // 生成录音文件路径
        generateRecordFilePath();
    }

    @Override
    protected void initView() {
        // 初始化UI组件
        ivBack = findViewById(R.id.iv_back);
        tvRecordTime = findViewById(R.id.tv_record_time);
        tvRecord = findViewById(R.id.tv_record);
        btnStop = findViewById(R.id.btn_stop);
        rly_record_bg = findViewById(R.id.rly_record_bg);

        // 设置点击监听
        setupClickListeners();

        // 初始化提示信息
        updateRecordPrompt();
        // 设置初始状态
        updateRecordState(RecordState.READY);
    }

    @Override
    protected void onCreateActivity() {
        initTitle("声纹录制");
        setTitleBack();
        // The auto-start is posted to the view's queue so it runs after the layout is attached. A
        // missing permission goes through checkRecordPermission, which starts the countdown once
        // access is granted.
        if (getIntent().getBooleanExtra("isStart", false)) {
            getView().post(() -> {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    checkRecordPermission();
                    return;
                }
                showCountdownAndStartRecord();
            });
        }
    }

    /**
     * 设置点击监听
     */
    private void setupClickListeners() {
        // 返回按钮
        ivBack.setOnClickListener(view -> {
            // Leaving mid-recording or mid-upload is refused with a toast; in any other state the
            // screen closes.
            if (isRecording) {
                ToastUtils.showToast(this, "正在录制中，请先停止录制");
                return;
            } else if (isUploading) {
                ToastUtils.showToast(this, "正在上传中，请稍候");
                return;
            }
            finish();
        });

        // 录制按钮
        tvRecord.setOnClickListener(view -> {
            // The permission is checked on every tap, because the user may have revoked it since
            // the screen opened.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                checkRecordPermission();
                return;
            }
            showCountdownAndStartRecord();
        });

        // 停止按钮
        btnStop.setOnClickListener(view -> stopRecord());
    }

    private CountdownPopup countdownPopup;


    /**
     * 显示倒计时并启动录音
     */
    private void showCountdownAndStartRecord() {
        // Destroying the old popup first keeps a repeated tap from leaving two countdowns that
        // would each call startRecordInternal.
        if (countdownPopup != null) {
            countdownPopup.destroy();
        }

        countdownPopup = new CountdownPopup(this);
        countdownPopup.setOnCountdownFinishListener(() -> {
            // 倒计时结束，开始录音
            startRecordInternal();
        });

        // Showing is posted to the view queue so the popup is attached only once the view can host
        // it.
        getView().post(() -> {
            // 显示倒计时弹框
            countdownPopup.show();
        });
    }

    private void checkRecordPermission() {
        // If permissionCheck reports a denial, a prompt explains the need and offers a button that
        // asks the system again; the answer arrives in onRequestPermissionsResult.
        permissionCheck(getActivity(), Manifest.permission.RECORD_AUDIO, b -> {
            if (b) {
                showCountdownAndStartRecord();
            } else {
                PromptPopup toastPopup = new PromptPopup(getActivity());
                toastPopup.setContent("当前功能需要访问您的录音权限，用于录制您的声音之后用作声纹识别，是否前往授权？");
                toastPopup.show();
                toastPopup.setOnClickRightListener("前往授权", v -> {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_RECORD_AUDIO_PERMISSION);
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // An empty result array, as when the request is cancelled, counts as a denial, and any
            // denial closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，显示倒计时并开始录音
                showCountdownAndStartRecord();
            } else {
                PromptPopup.showByToast(getActivity(), "暂无录音权限");
                finish();
            }
        }
    }

    private void generateRecordFilePath() {
        File voiceprintDir = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "voiceprint");
        if (!voiceprintDir.exists()) {
            voiceprintDir.mkdirs();
        }

        // The millisecond timestamp gives each call its own file name, so a new attempt does not
        // overwrite the previous PCM file.
        String fileName = "voiceprint_" + System.currentTimeMillis() + ".pcm";
        recordFilePath = new File(voiceprintDir, fileName).getAbsolutePath();
    }

    private void updateRecordPrompt() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        String dateStr = sdf.format(new Date());

    }

    /**
     * Every recorder callback is wrapped in runOnUiThread because each one touches views or the
     * flags that the UI-thread handlers read.
     */
    private void startRecordInternal() {
        // 倒计时结束后才开始录音
        // 重新生成文件路径
        generateRecordFilePath();

        // 初始化录音工具
        recordUtils.init(this, recordFilePath, new VoiceprintRecordUtils.OnVoiceprintRecordCallback() {
            @Override
            public void onRecordStart() {
                runOnUiThread(() -> {
                    updateRecordState(RecordState.RECORDING);
                    isRecording = true;
                });
            }

            @Override
            public void onRecordStop() {
                runOnUiThread(() -> {
                    // Stopping goes straight to upload with the current recordFilePath; the
                    // auto-stop flag is only logged.
                    ALog.e("停止录音：{}", recordUtils.isAutoStopped());
                    isRecording = false;
                    // 提交录制
                    uploadVoiceprint();
                });
            }

            @Override
            public void onRecordFinish() {
                runOnUiThread(() -> {
                });
            }

            @Override
            public void onRecordComplete(String filePath, boolean isFormalUpload) {
                ALog.e("是否是正式上传：{}", isFormalUpload);
                runOnUiThread(() -> {
                    // The path reported by the recorder replaces the generated one before upload,
                    // so uploadVoiceprint checks and converts the file the recorder actually
                    // wrote.
                    recordFilePath = filePath;
                    isRecording = false;
                    // 录制完成，直接调用uploadVoiceprint方法
                    uploadVoiceprint();
                });
            }

            @Override
            public void onInterrupt() {
                runOnUiThread(() -> {
                    // An interruption returns to READY without uploading; the partial file stays
                    // on disk until onDestroy.
                    updateRecordState(RecordState.READY);
                    isRecording = false;
                    ToastUtils.showToast(VoiceprintRecordActivity.this,
                            "录制被中断");
                });
            }

            @Override
            public void onTimeUpdate(long millisUntilFinished) {
                runOnUiThread(() -> {
                    updateRecordTime(millisUntilFinished);
                });
            }

            @Override
            public void onError(String errorMessage) {
                runOnUiThread(() -> {
                    // Both flags are cleared so the back icon works again after a failure.
                    isRecording = false;
                    isUploading = false;
                    updateRecordState(RecordState.READY);
                    ToastUtils.showToast(VoiceprintRecordActivity.this,
                            "录制失败: " + errorMessage);
                });
            }
        });

        // Must follow init, which supplies the file path and callback this recording uses.
        recordUtils.startRecord();
    }


    /**
     * 停止录制
     */
    private void stopRecord() {
        // Only asks the recorder to stop; the state change and the upload happen in its
        // onRecordStop or onRecordComplete callback.
        if (recordUtils != null) {
            recordUtils.stopRecord();
        }
    }

    /**
     * 更新录制状态
     */
    private void updateRecordState(RecordState state) {
        currentState = state;
        switch (state) {
            case READY:
                tvRecord.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);
                rly_record_bg.setBackgroundResource(R.drawable.hm_record_bg);

                tvRecordTime.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
                break;
            case RECORDING:
                tvRecord.setVisibility(View.GONE);
                btnStop.setVisibility(View.VISIBLE);
                // While recording, only the stop button is visible, so a second recording cannot
                // be started on top of the first.
                btnStop.setBackgroundResource(R.drawable.bg_warning_yellow);

                rly_record_bg.setBackgroundResource(R.drawable.hm_record_bg_press);
                tvRecordTime.setTextColor(ContextCompat.getColor(this, R.color.app_title_color));
                break;
            case UPLOADING:
                tvRecord.setVisibility(View.GONE);
                // Both buttons are hidden during upload, leaving no way to start or stop a
                // recording until the upload ends.
                btnStop.setVisibility(View.GONE);
                rly_record_bg.setBackgroundResource(R.drawable.hm_record_bg_press);
                tvRecordTime.setTextColor(ContextCompat.getColor(this, R.color.app_title_color));
                break;
            case SUCCESS:
                tvRecord.setVisibility(View.VISIBLE);
                btnStop.setVisibility(View.GONE);
                rly_record_bg.setBackgroundResource(R.drawable.hm_record_bg);
                tvRecordTime.setTextColor(ContextCompat.getColor(this, R.color.text_gray));
                // Only SUCCESS resets the timer text; READY keeps the last time shown.
                tvRecordTime.setText("00:00");
                break;
        }
    }


    private void updateRecordTime(long millisUntilFinished) {
        // Division truncates, so 125400 ms gives 125 s, minute 2 and second 5, shown as "02:05".
        // Values of 100 minutes or more print with three digits.
        int second = (int) (millisUntilFinished / 1000);
        int minute = second / 60;
        int _second = second % 60;
        String time = StrUtils.format("{}:{}", minute < 10 ? "0" + minute : minute, _second < 10 ? "0" + _second : _second);
        tvRecordTime.setText(time);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The recorder is released before its files are deleted, so nothing is still writing to
        // them.
        if (recordUtils != null) {
            recordUtils.release();
        }

        // 删除临时文件
        if (StrUtils.isNotEmpty(recordFilePath)) {
            File file = new File(recordFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        // Also removes the WAV path held by the recorder; the UUID-named WAV from getWav is a
        // separate path and is not deleted here.
        if (recordUtils != null && StrUtils.isNotEmpty(recordUtils.getWavFilePath())) {
            File file = new File(recordUtils.getWavFilePath());
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back button is blocked only in these two states. READY and SUCCESS let it
        // close the screen.
        if (currentState == RecordState.RECORDING
                || currentState == RecordState.UPLOADING) {
            ToastUtils.showToast(getActivity(), "录音或上传进行中，请稍后再试");
            return;
        }

        super.onBackPressed();
    }

    /**
     * 提交录制
     */
    private void submitVoiceprint() {
        // 验证录制文件是否存在
        if (recordFilePath == null || !new File(recordFilePath).exists()) {
            ToastUtils.showToast(this, "录制文件不存在，请重新录制");
            return;
        }

        // 开始上传
        uploadVoiceprint();
    }


    /**
     * 上传声纹文件
     */
    private void uploadVoiceprint() {
        // 开始上传
        if (recordFilePath == null || !new File(recordFilePath).exists()) {
            ToastUtils.showToast(this, "录制文件不存在，请重新录制");
            return;
        }

        updateRecordState(RecordState.UPLOADING);
        isUploading = true;
        // The paths are copied to locals so the background task works on fixed values even if
        // recordFilePath changes while it runs.
        String pcmPath = recordFilePath;
        String wavPath = getWav();

        loadingPopup = new LoadingPopup(getActivity());
        loadingPopup.show();

        XyObservable.addTask(new XyCallBack() {
            @Override
            public void run() {
                try {
                    // These format values must match the PCM the recorder produced, or the WAV
                    // header will describe the samples wrongly.
                    recordUtils.convertPcm2Wav(pcmPath, wavPath, 16000, 1, 16);
                } catch (IOException e) {
                    // Routes a conversion failure to error(), which closes the loading popup and
                    // returns to READY; the uploadFile step is skipped.
                    setError("转换失败");
                }
            }

            @Override
            public void finish(String msg) {
                // Conversion succeeded, so the WAV moves on to upload. The loading popup stays
                // open until uploadFile ends.
                uploadFile(wavPath);
            }

            @Override
            public void error(String errorMsg) {
                // 关闭进度提示
                loadingPopup.dismiss();
                isUploading = false;
                updateRecordState(RecordState.READY);
                ToastUtils.showToast(getActivity(), "未知错误");
            }
        });
    }

    private void uploadFile(String wavPath) {
        // 上传文件
        XyObservable.addTaskNotFinish(new XyCallBack() {
            @Override
            public void run() {
                // The object key is app_audio/, then the day as yyyy-MM-dd, then a random UUID
                // with .wav, so two uploads on the same day do not share a key. Progress is only
                // logged.
                CosUtils.uploadFile(getActivity(), wavPath, StrUtils.format("app_audio/{}/{}.wav", DateUtil.long2String(DateUtil.getTimeForLong(), "yyyy-MM-dd"), UUID.randomUUID().toString()),
                        (complete, target) -> ALog.e("上传进度:{}/{}", complete, target),
                        new CosXmlResultListener() {
                            @Override
                            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                                ALog.e("上传成功：result.result={}", result.accessUrl);
                                // The public URL of the stored object becomes the message passed
                                // to finish(), and from there to insertVoiceprint.
                                setFinish(result.accessUrl);
                            }

                            @Override
                            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                                setError("文件上传失败");
                            }
                        });
            }

            @Override
            public void finish(String msg) {
                loadingPopup.dismiss();
                isUploading = false;
                // SUCCESS is set before insertVoiceprint finishes the screen, so the closing UI
                // shows the reset timer.
                updateRecordState(RecordState.SUCCESS);

                insertVoiceprint(wavPath, msg);
            }

            @Override
            public void error(String errorMsg) {
                // 关闭进度提示
                loadingPopup.dismiss();
                isUploading = false;
                updateRecordState(RecordState.READY);
                // Returns to READY and then offers a retry that reuses the already converted WAV.
                errorAndRetry(wavPath);
            }
        });
    }

    /**
     * 处理上传结果
     *
     * @param wavPath  wav路径
     * @param response 上传结果
     */
    private void insertVoiceprint(String wavPath, String response) {
        // Reports both the local WAV path and the uploaded URL, then closes this screen, which
        // lets onDestroy clean up the recorder's files.
        HomeEvent.swSuccess(wavPath, response);
        finish();
    }

    @Override
    public void onMainEvent(int code, Object object) {
        try {
            // The checks are separate ifs rather than else-ifs, so each code is tested on its own;
            // either closing event ends the screen.
            if (code == HomeEvent.EVENT_OPEN_SW) {
                // 启动声纹
                ALog.e("启动声纹");
                showCountdownAndStartRecord();
            }
            if (code == HomeEvent.EVENT_CLOSE_H5) {
                // 关闭声纹
                getActivity().finish();
            }
            if (code == HomeEvent.EVENT_UPLOAD_RECORD_SUCCESS) {
                // 关闭声纹
                getActivity().finish();
            }
        } catch (Exception e) {
            // Any exception while handling an event is logged and swallowed, so it cannot take
            // down the screen.
            ALog.e("处理主事件异常", e);
        }
    }

    /**
     * Created in uploadVoiceprint and shown again by errorAndRetry, so a retry always follows an
     * upload that has already created it.
     */
    private LoadingPopup loadingPopup;
    private VoiceprintHttp voiceprintHttp;

    private void errorAndRetry(String wavPath) {
        // Retries skip the PCM conversion and upload the same WAV file again under a fresh object
        // key.
        PromptPopup promptPopup = new PromptPopup(getActivity());
        promptPopup.show();
        promptPopup.setContent("未知错误，文件上传失败");
        // The prompt is dismissed before the upload is retried with the same WAV, in the
        // uploading state with its loading popup, as the first attempt.
        promptPopup.setOnClickRightListener("重新上传", v -> {
            promptPopup.dismiss();
            updateRecordState(RecordState.UPLOADING);
            isUploading = true;
            loadingPopup.show();
            uploadFile(wavPath);
        });
    }

    private String getWav() {
        // Uses the same directory as the PCM files, and the UUID gives each conversion its own WAV
        // file.
        File voiceprintDir = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "voiceprint");
        if (!voiceprintDir.exists()) {
            voiceprintDir.mkdirs();
        }

        String fileName = UUID.randomUUID().toString() + ".wav";
        return new File(voiceprintDir, fileName).getAbsolutePath();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_voiceprint_record;
    }
}
