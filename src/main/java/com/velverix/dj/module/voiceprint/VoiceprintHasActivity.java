/*
 * Shows a voiceprint that has already been recorded and lets the user play it back or record it
 * again. The data arrives as a JSON string in the launching intent. initData parses it into
 * voiceprintData, and initView then binds the views and calls initAudioData, which reads that
 * field. Audio is loaded and controlled through the static MusicPlayUtils calls. Its position and
 * completion callbacks drive the seek bar, the time label and the play/pause icon, while the two
 * flags below decide which user actions take effect.
 */
package com.velverix.dj.module.voiceprint;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.http.VoiceprintHttp;
import com.velverix.dj.core.utils.MusicPlayUtils;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 已录制的声纹信息展示页
 */
public class VoiceprintHasActivity extends BaseAppActivity {

    private TextView tvRecordDate;
    private ImageView ivPlayPause;
    private TextView tvPlayTime;
    private TextView tvTotalTime;
    private SeekBar seekbarProgress;
    private Button btnReRecord;

    // 音频播放相关变量
    private VoiceprintHttp.VoiceprintData voiceprintData;
    /**
     * Local mirror of the player state: set true by start, false by pause or completion, and read
     * to choose the play/pause icon.
     */
    private boolean isPlaying = false;  // 播放状态
    /**
     * Gate for play/pause and user seeking; it stays false when there is no audio URL or when
     * loading fails.
     */
    private boolean isAudioInitialized = false;  // 音频是否已初始化


    //启动页面
    public static void startThisActivity(Activity activity, VoiceprintHttp.VoiceprintData voiceprintData) {
        Intent intent = new Intent(activity, VoiceprintHasActivity.class);
        // The data travels as a JSON string under the key "voiceprintData", the same key initData
        // reads and parses back.
        String json = new Gson().toJson(voiceprintData);
        intent.putExtra("voiceprintData", json);
        activity.startActivity(intent);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_voiceprint_has;
    }

    @Override
    protected void initData() {
        //获取传参
        String json = getIntent().getStringExtra("voiceprintData");
        // A missing extra gives a null string, and Gson returns null for it, so the check below
        // also covers a launch without data.
        voiceprintData = new Gson().fromJson(json, VoiceprintHttp.VoiceprintData.class);

        if(voiceprintData == null) {
            ToastUtils.showToast(getActivity(), "声纹信息异常");
            // The method still returns normally after finish, so initAudioData repeats its own
            // null check before touching the data.
            finish();
        }

    }

    @Override
    protected void initView() {
        tvRecordDate = findViewById(R.id.tv_record_date);
        ivPlayPause = findViewById(R.id.iv_play_pause);
        tvPlayTime = findViewById(R.id.tv_play_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        seekbarProgress = findViewById(R.id.seekbar_progress);
        btnReRecord = findViewById(R.id.btn_re_record);

        // 设置播放/暂停按钮点击事件
        ivPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        // 重录按钮点击事件
        btnReRecord.setOnClickListener( v -> toRecord());

        // 进度条拖动事件
        seekbarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; setProgress calls from the position listener report
                // fromUser as false and so never feed back into seekTo.
                if (fromUser && isAudioInitialized) {
                    // 更新播放位置
                    double position = (progress / 100.0) * MusicPlayUtils.getDuration();
                    MusicPlayUtils.seekTo((int) position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // 初始化音频数据
        initAudioData();


    }

    @Override
    protected void onCreateActivity() {
        initTitle("已录制声纹");
        setTitleBack();
    }



    /**
     * 初始化音频数据
     */
    private void initAudioData() {
        // Returning here leaves isAudioInitialized false, so a later tap on play only shows the
        // "not initialized" toast.
        if(voiceprintData == null || StrUtils.isEmpty(voiceprintData.getWaveVoiceUrl())) {
            ToastUtils.showToast(this, "声纹音频文件不存在");
            return;
        }

        // 显示录制时间
        if (!StrUtils.isEmpty(voiceprintData.getWaveTime())) {
            tvRecordDate.setText(voiceprintData.getWaveTime());
        } else {
            // 使用当前时间作为录制时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            tvRecordDate.setText(sdf.format(new Date()));
        }

        try {
            // 加载音频文件
            // initMusic reports whether the player is prepared. If loading fails, the flag stays
            // false, which blocks both play/pause and seeking.
            isAudioInitialized = MusicPlayUtils.initMusic(voiceprintData.getWaveVoiceUrl());

            // 获取音频总时长并显示
            int total = MusicPlayUtils.getDuration();
            tvTotalTime.setText(DateUtil.int2mmss(total));
            // A fixed maximum of 100 makes the bar's progress a percentage rather than a position
            // in time units.
            seekbarProgress.setMax(100);

            // 设置播放进度监听器
            MusicPlayUtils.setPlayPositionListener(position -> {
                // View updates are posted to the UI thread because Android views may only be
                // changed there.
                runOnUiThread(() -> {
                    // 显示当前播放时间
                    tvPlayTime.setText(DateUtil.int2mmss(position));
                    // 更新进度条
                    if (isAudioInitialized) {
                        int duration = MusicPlayUtils.getDuration();
                        // Converts the position to a percentage; for example position 30000 of
                        // duration 120000 gives 25.
                        int progress = (int) ((position * 100.0) / duration);
                        seekbarProgress.setProgress(progress);
                    }
                });
            });

            // 设置播放完成监听器
            MusicPlayUtils.setOnCompletionListener(mp -> runOnUiThread(() -> {
                // Resetting the flag, icon, bar and time label makes the next tap start playback
                // again.
                isPlaying = false;
                updatePlayPauseButton();
                seekbarProgress.setProgress(0);
                tvPlayTime.setText("00:00");
            }));

        } catch (Exception e) {
            ALog.e("初始化音频失败: " + e.getMessage());
            ToastUtils.showToast(this, "音频文件加载失败");
        }
    }


    /**
     * 切换播放/暂停状态
     */
    private void togglePlayPause() {
        // Blocks control when loading failed or never ran, so start and pause are never called on
        // an unprepared player.
        if (!isAudioInitialized) {
            ToastUtils.showToast(this, "音频未初始化");
            return;
        }

        try {
            if (isPlaying) {
                // 暂停
                MusicPlayUtils.pause();
                isPlaying = false;
            } else {
                // 播放
                MusicPlayUtils.start();
                isPlaying = true;
            }
            // Runs only if the start or pause call did not throw, so the icon matches the flag
            // that was just set.
            updatePlayPauseButton();
        } catch (Exception e) {
            ALog.e("播放控制失败: " + e.getMessage());
            ToastUtils.showToast(this, "播放控制失败");
        }
    }

    /**
     * 更新播放/暂停按钮图标
     */
    private void updatePlayPauseButton() {
        if (isPlaying) {
            ivPlayPause.setImageResource(R.drawable.ic_pause_blue);
        } else {
            ivPlayPause.setImageResource(R.drawable.ic_play_blue);
        }
    }



    /**
     * 去录音页面
     */
    private void toRecord() {
        // finish removes this page, so going back from the record page does not return to the old
        // playback view.
        getActivity().startActivity(new Intent(getActivity(), VoiceprintRecordActivity.class));
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 停止播放
        try {
            // Stops only while audio is playing; the call is wrapped so that a player error while
            // closing is logged rather than thrown.
            if (MusicPlayUtils.isPlay()) {
                MusicPlayUtils.stop();
            }
        } catch (Exception e) {
            ALog.e("停止播放失败: " + e.getMessage());
        }
    }
}
