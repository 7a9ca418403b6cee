/*
 * Records mono 16-bit PCM at 32000 Hz from the microphone into a raw file, appending to an
 * existing file so a recording can be resumed. init prepares the AudioRecord and the target file.
 * startRecord launches a task that reads buffers, writes them, treats a run of silent buffers as
 * an interrupt, and ends when the recorder leaves the recording state. pause and stop both only
 * stop the AudioRecord; the read loop then reports pause, or, after stop has set isRelease,
 * reports stop and releases the recorder. A separate timer task reports elapsed time through
 * updateTime while the isRecording flag stays true.
 */
package com.velverix.dj.core.record;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.velverix.dj.core.utils.TimeShowUtils;
import com.syvivel.common.base.popup.ToastPopup;
import com.syvivel.common.observable.XyCallBack;
import com.syvivel.common.observable.XyObservable;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.common.utils.xy.XyObjUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class McRecordUtils {


    //音频输入-麦克风
    private final static int mAudioSource = MediaRecorder.AudioSource.MIC;
    //采样率
    private final static int mSampleRateInHz = 32000;
    //录制通道,单声道
    private final static int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    //量化位数
    private final static int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    //输入流读取工具
    private AudioRecord audioRecord = null;
    //录音的缓冲区间
    private int recordBufSize = 0;
    //录入的目标文件
    private File mRecordingFile ;

    // 实际写入的数据长度
    private long writeLen = 0;

    /**
     * Must be set by init before startRecord, pause or stop, which call it without a null check.
     */
    private OnRecordCallback onRecordCallback;

    /**
     * Set by stop and cleared by initRecording; when the read loop ends, it decides between
     * reporting stop with a release and reporting pause.
     */
    private boolean isRelease = false;

    /**
     * Counts consecutive startRecord attempts that found no usable recorder; it resets to 0 on
     * success or after the settings popup is shown.
     */
    private int errorIndex = 0;
    private Activity activity;



    public interface OnRecordCallback {

        /**
         * 开始录音
         */
        void start();

        /**
         * 录音报错（打断）
         */
        void interrupt();

        /**
         * 暂停录音
         */
        void pause();

        /**
         * 停止录音
         */
        void stop();

        /**
         * 录制时间变更
         * @param time
         */
        void updateTime(long time);
    }

    /**
     * When the file already exists, writeLen and recordFinishTime start from its size, so duration
     * and timer continue from the earlier data; for example, a 640000-byte file resumes at 10000
     * ms. Otherwise the path is deleted if present and recreated empty.
     */
    public void init(Activity activity, String saveFilePath, OnRecordCallback onRecordCallback) {
        this.onRecordCallback = onRecordCallback;
        this.saveFilePath = saveFilePath;
        this.activity = activity;
        if (MyFileUtils.isFile(saveFilePath)) {
            writeLen = new File(saveFilePath).length();
            recordFinishTime = getDuration();
            initRecording(false);
        } else {
            writeLen = 0;
            initRecording(true);
        }

    }

    private void initRecording(boolean isDelete) {
        isRelease = false;
        // This minimum size serves both as the AudioRecord buffer and as the chunk size the
        // recording loop reads.
        recordBufSize = AudioRecord.getMinBufferSize(
                mSampleRateInHz,mChannelConfig,
                mAudioFormat);//计算最小缓冲区

        // Without the permission it returns before creating a recorder, leaving audioRecord and
        // the file unchanged; startRecord then treats a null or uninitialized recorder as a failed
        // init.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showToast(activity, "录音失败，没有录音权限");
            return;
        }
        audioRecord = new AudioRecord(mAudioSource, mSampleRateInHz,
                mChannelConfig,
                mAudioFormat,
                recordBufSize);//创建AudioRecorder对象

        // When resuming, isDelete is false and the file is kept; createNewFile does nothing for an
        // existing file, so the loop appends after its data.
        mRecordingFile = new File(saveFilePath);
        if (isDelete) {
            if (mRecordingFile.exists()) {
                mRecordingFile.delete();
            }
        }

        try {
            mRecordingFile.createNewFile();//创建File
        } catch (IOException e) {
            e.printStackTrace();
            ALog.e("创建储存音频文件出错");
        }


    }



    /**
     * Converts a byte count in this format to milliseconds at 2 bytes per sample and 32000 samples
     * per second. Dividing first gives 500 ms steps: 64000 bytes gives 1000 ms, and 63999 gives
     * 500.
     */
    public static long len2TimeByDefault(long len) {
        return len / mSampleRateInHz * 1000 / 2;
    }


    /**
     * recordFinishTime holds the ms already recorded before the current run, and recordStartTime
     * holds the clock time when that run began; the timer shows their sum plus the time elapsed
     * since.
     */
    private long recordStartTime;
    private long recordFinishTime;


    public void startRecord() {
        // A null or uninitialized recorder triggers immediate re-init and a recursive retry. After
        // 10 such retries, the 11th failure shows a popup that opens the app's system settings
        // page and resets the count.
        if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            ALog.e("尚未初始化完成");

            // 初始化失败的弹窗
            errorIndex++;
            if (errorIndex > 10) {
                errorIndex = 0;
                ToastPopup toastPopup = new ToastPopup(activity);
                toastPopup.setContent("录音初始化失败，请检查是否已经设置录音权限？");
                toastPopup.setOnClickRightListener("去设置", v -> {
                    toastPopup.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                });
                toastPopup.show();

            } else {
                initRecording(false);
                startRecord();
            }

            return;
        }
        errorIndex = 0;
        onRecordCallback.start();
        // The timer base comes from the bytes already in the file, so a resumed recording's shown
        // time continues from its existing length.
        if (MyFileUtils.isFile(mRecordingFile.getPath())) {
            recordFinishTime = len2TimeByDefault(mRecordingFile.length());
        }
        recordStartTime = DateUtil.getTimeForLong();
        startRecordTime();
        // The task opens the file in append mode and closes the stream when the recorder leaves
        // the recording state.
        XyObservable.addTaskNotFinish(new XyCallBack() {
            // 连续读到空数据的次数
            private int interruptSize = 0;

            /**
             * 必须重写这个方法
             */
            @Override
            public void run() {
                try {
                    DataOutputStream dos = new DataOutputStream(
                            new BufferedOutputStream(new FileOutputStream(
                                    mRecordingFile, true)));
                    byte[] buffer = new byte[recordBufSize];

                    audioRecord.startRecording();//开始录制
                    while (true) {
                        int size = audioRecord.read(buffer, 0, recordBufSize);
                        // A negative read is an error code, not data: the recorder has failed or been
                        // released and will give no more, so it ends the loop as a failure does.
                        if (size < 0) {
                            ALog.e("这里拿到的录音数据是空的");
                            throw new IOException("录音读取失败: " + size);
                        }
                        // A buffer is empty only when every byte read is zero; a read of 0 bytes
                        // also counts as empty.
                        boolean isEmpty = true;
                        for (int i = 0; i < size; i++) {
                            if (buffer[i] != 0) {
                                isEmpty = false;
                                break;
                            }
                        }
                        // The first 9 consecutive empty buffers are still written as silence; from
                        // the 10th on, each one is dropped and reports interrupt.
                        if (isEmpty) {
                            // 连续多次读到空数据视为录音被打断
                            if (++interruptSize < 10) {
                                writeLen += size;
                                dos.write(buffer, 0, size);
                            } else {
                                isRecording = false;
                                // Only the 10th buffer rebases the timer on the file's length, so
                                // later empty buffers do not move it; setting isRecording false
                                // also lets the timer task end.
                                if (interruptSize == 10) {
                                    recordFinishTime = len2TimeByDefault(mRecordingFile.length());
                                    recordStartTime = DateUtil.getTimeForLong();
                                }
                                setFinish("interrupt");
                            }
                        } else {
                            writeLen += size;
                            dos.write(buffer, 0, size);
                            // Any audio clears the counter, so only consecutive empty buffers count.
                            // Recovery after a reported interrupt restarts the timer and reports
                            // start.
                            if (interruptSize >= 10) {
                                recordStartTime = DateUtil.getTimeForLong();
                                setFinish("start");
                            }
                            interruptSize = 0;
                        }

                        // writeLen started at the file size from init, so this covers earlier data
                        // plus this session.
                        setProgress(len2TimeByDefault(writeLen), 0L, 0L);

                        // pause and stop both end here by stopping the AudioRecord; the finish
                        // handler then tells them apart through isRelease.
                        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            ALog.e("录音停止");
                            isRecording = false;
                            dos.close();
                            setFinish();

                            break;
                        }
                    }

                } catch (Throwable throwable) {
                    // Any failure in the loop goes through stop(), so the recorder is released
                    // instead of left paused. stop() leaves a running recorder's report to this
                    // loop, which has ended, so finish is posted here.
                    boolean isRunning = audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
                    McRecordUtils.this.stop();
                    if (isRunning) {
                        setFinish();
                    }
                }
            }

            /**
             * 任务执行结束回调
             * @param tag
             */
            @Override
            public void finish(String tag) {
                // For the tags the loop passes to setFinish, interrupt and start only flip
                // isRecording and notify. Any other tag ends the session as pause, or, after stop,
                // as stop with the recorder released.
                if (StrUtils.equals(tag, "interrupt")) {
                    isRecording = false;
                    onRecordCallback.interrupt();
                } else if (StrUtils.equals(tag, "start")) {
                    isRecording = true;
                    // Restarts the timer task, or keeps a running one going if it has not yet
                    // exited since the interrupt.
                    startRecordTime();
                    onRecordCallback.start();
                } else {
                    if (isRelease) {
                        onRecordCallback.stop();
                        // Release happens only for a recorder that initialized.
                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            audioRecord.release();
                        }
                    } else {
                        onRecordCallback.pause();
                    }

                }
            }

            /**
             * 任务进度回调
             * @param one   进度1
             * @param two   进度2
             * @param three 进度3
             */
            @Override
            public void progress(long one, long two, long three) {

            }
        });
    }


    /**
     * Guards against starting a second timer task; the running task clears it when it exits.
     */
    private boolean isStartRecordTime = false;
    /**
     * Written by the recording loop, pause and the finish handler, and polled by the timer task's
     * loop, hence volatile.
     */
    private volatile boolean isRecording = false;


    /**
     * isRecording is set before the guard, so a timer that is still running keeps going instead of
     * a second one starting.
     */
    private void startRecordTime() {
        isRecording = true;
        if (isStartRecordTime) return;
        isStartRecordTime = true;
        XyObservable.addTask(new XyCallBack() {
            /**
             * 必须重写这个方法
             */
            @Override
            public void run() {

                long timeLen = 0;
                do {
                    // For example, 12000 ms already recorded and 350 ms since start gives 12350. A
                    // new value is published only after it moves more than 50 ms past the last
                    // one.
                    long updateTime = recordFinishTime + (DateUtil.getTimeForLong() - recordStartTime);
                    if (updateTime - timeLen > 50) {
                        timeLen = updateTime;
                        setProgress(updateTime, 0L, 0L);
                    }
                } while (isRecording);
                // On exit the base is recomputed from the file, so the next run continues from the
                // bytes actually written rather than from elapsed clock time.
                recordFinishTime = len2TimeByDefault(mRecordingFile.length());
                recordStartTime = DateUtil.getTimeForLong();
                isStartRecordTime = false;
            }

            /**
             * 任务执行结束回调
             * @param tag
             */
            @Override
            public void finish(String tag) {

            }

            /**
             * 任务进度回调
             * @param one   进度1
             * @param two   进度2
             * @param three 进度3
             */
            @Override
            public void progress(long one, long two, long three) {
                // The timer's progress is the only path that reaches updateTime.
                onRecordCallback.updateTime(one);
            }
        });
    }


    private String saveFilePath;


    /**
     * Reports the recorder's own state, unlike the isRecording field, which also turns false
     * during an interrupt while the recorder keeps running.
     */
    public boolean isRecording() {
        return XyObjUtils.isNotEmpty(audioRecord) && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }


    /**
     * Derived from writeLen, so it counts the file's bytes at init plus those written since.
     */
    public long getDuration() {
        ALog.e("预计总时时长：{}", TimeShowUtils.show(len2TimeByDefault(writeLen)));
        return len2TimeByDefault(writeLen);
    }

    /**
     * A running recorder has its pause reported later by the read loop once it sees the stopped
     * state; otherwise pause is reported here at once.
     */
    public void pause() {
        isRecording = false;
        if (XyObjUtils.isNotEmpty(audioRecord) && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        } else {
            onRecordCallback.pause();
        }


    }


    /**
     * isRelease is set even when audioRecord is null, and then it returns with no callback. For a
     * running recorder, the stop report and the release come from the read loop's finish handling.
     */
    public void stop() {
        isRelease = true;
        if (audioRecord == null) return;
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        } else {
            onRecordCallback.stop();
        }



    }



    public String getSaveFilePath() {
        return saveFilePath;
    }

}
