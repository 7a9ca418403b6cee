/*
 * Records 16 kHz mono 16-bit microphone audio into a raw PCM file and, once a take's writer task
 * finishes without an "interrupt" result, wraps the data in a WAV header and deletes the PCM file.
 * init stores the activity, path and callback, clears old state and builds the AudioRecord.
 * startRecord then queues two background tasks through XyObservable: a writer that copies recorder
 * reads into the file in append mode, and a timer that reports elapsed time every 50 ms and stops
 * the recording at the limit. The volatile flags isRecording and isRelease are shared by the
 * caller and both tasks, so stopRecord or release ends both loops. recordFinishTime carries the
 * summed time of earlier takes into later ones.
 */
package com.velverix.dj.module.voiceprint;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceprintRecordUtils {
    private final static int mAudioSource = MediaRecorder.AudioSource.MIC;
    private final static int mSampleRateInHz = 16000;
    private final static int mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final static int mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * 60,000 ms plus 200 ms; the timer stops once the total reaches this value.
     */
    private final static long MAX_RECORD_TIME = 60 * 1000 + 200; // 最大录音时长60秒

    private AudioRecord audioRecord = null;
    private File mRecordingFile;
    /**
     * Minimum buffer size reported by AudioRecord for this format; it sizes both the recorder and
     * each read chunk in the writer loop.
     */
    private int recordBufSize = 0;
    /**
     * Volatile because the writer and timer tasks poll these flags while other threads change
     * them.
     */
    private volatile boolean isRecording = false;
    private volatile boolean isRelease = false;
    /**
     * Guards against a second timer task; set when one is queued and cleared when its loop exits.
     */
    private boolean isStartRecordTime = false;
    private long recordStartTime = 0; // 录音开始时间
    /**
     * Milliseconds of all finished takes, added in stopRecord and read by the timer to give the
     * running total.
     */
    private long recordFinishTime = 0; // 结束一次录音后的时间

    private OnVoiceprintRecordCallback onRecordCallback;
    private String saveFilePath;
    private String wavFilePath;
    /**
     * PCM bytes written since init; getDuration turns it into milliseconds.
     */
    private int writeLen = 0;
    private Activity activity;
    /**
     * Set by the timer when the limit is hit, passed to onRecordComplete, then cleared after a
     * successful conversion or at the next startRecord.
     */
    private boolean isAutoStopped = false;

    public boolean isAutoStopped() {
        return isAutoStopped;
    }

    public interface OnVoiceprintRecordCallback {
        void onRecordStart();
        void onRecordStop();
        void onRecordFinish();
        void onInterrupt();
        void onError(String error);
        void onTimeUpdate(long milliseconds);
        void onRecordComplete(String wavFilePath,boolean isAutoStop);
    }

    /**
     * Must run before startRecord; it deletes any PCM file already at the path and resets the byte
     * count and accumulated time, so a new recording starts from zero.
     */
    public void init(Activity act, String savePcmFilePath, OnVoiceprintRecordCallback callback) {
        this.onRecordCallback = callback;
        this.saveFilePath = savePcmFilePath;
        this.activity = act;
        if (MyFileUtils.isFile(savePcmFilePath)) {
            MyFileUtils.deleteFile(savePcmFilePath);
        }
        this.writeLen = 0;
        this.recordFinishTime = 0;
        initRecording(true);
    }

    /**
     * When called from a startRecord retry, isDeleteFile is false, so the file on disk is kept.
     * Without the record-audio permission it only shows a toast and returns, leaving audioRecord
     * unchanged (null on the first call) and mRecordingFile unset.
     */
    private void initRecording(boolean isDeleteFile) {
        isRelease = false;
        recordBufSize = AudioRecord.getMinBufferSize(mSampleRateInHz, mChannelConfig, mAudioFormat);
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ToastUtils.showToast(activity,"录音失败，没有录音权限");
            return;
        }
        // The constructor can leave the recorder in STATE_UNINITIALIZED; startRecord checks for
        // that before recording.
        audioRecord = new AudioRecord(mAudioSource, mSampleRateInHz, mChannelConfig, mAudioFormat, recordBufSize);
        mRecordingFile = new File(this.saveFilePath);
        if (isDeleteFile && mRecordingFile.exists()) {
            mRecordingFile.delete();
        }
        File parentFile = mRecordingFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            // Creates missing parent folders so the FileOutputStream in the writer task can open
            // the file.
            parentFile.mkdirs();
        }
    }

    /**
     * Counts startRecord calls that found the recorder unready. Calls 1 to 10 retry initRecording
     * without starting; the 11th shows a toast and resets the count. In every case the caller must
     * call startRecord again to record.
     */
    private int errorIndex = 0;
    public void startRecord() {
        isAutoStopped = false;
        if (audioRecord == null || audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            ALog.e("录音器尚未初始化完成");
            errorIndex++;
            if (errorIndex > 10) {
                errorIndex = 0;
                ToastUtils.showToast(activity,"录音初始化失败，请检查是否已经设置录音权限？");
            } else {
                initRecording(false);
            }
            return;
        }
        // Taken before startRecording so the timer measures this take from here.
        recordStartTime = DateUtil.getTimeForLong();
        audioRecord.startRecording();
        // Sets isRecording and starts a timer task only if none is already running.
        startRecordTime();

        XyObservable.addTaskNotFinish(new XyCallBack() {
            @Override
            public void run() {
                try {
                    // Append mode, so a later take adds its samples after those already in the
                    // file.
                    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mRecordingFile, true)));
                    byte[] bs = new byte[recordBufSize];
                    // isRecording is set by startRecordTime() above, before this task is
                    // queued, so the loop cannot end before it starts. The loop ends when
                    // stopRecord() or the timer clears it, or release() sets isRelease.
                    while (isRecording && !isRelease) {
                        // Reads up to recordBufSize bytes; a negative result other than
                        // ERROR_INVALID_OPERATION writes nothing and the loop goes on.
                        int r = audioRecord.read(bs, 0, recordBufSize);
                        if (AudioRecord.ERROR_INVALID_OPERATION == r) {
                            continue;
                        } else if (r > 0) {
                            try {
                                dos.write(bs, 0, r);
                                // Sums bytes actually written, so getDuration reflects the data in
                                // the file rather than wall-clock time.
                                writeLen += r;
                            } catch (IOException e) {
                                ALog.e("录音写入文件失败: " + e.getMessage());
                            }
                        }
                    }
                    // Closing flushes the BufferedOutputStream; without it the last buffered bytes
                    // would not reach the file.
                    dos.close();
                } catch (Exception e) {
                    ALog.e("录音异常: " + e.getMessage());
                }
            }
            @Override
            public void finish(String result) {
                // An "interrupt" result clears isRecording so the timer loop also ends, reports
                // onInterrupt and skips conversion; any other result converts the file.
                if (StrUtils.equals(result, "interrupt")) {
                    isRecording = false;
                    if (onRecordCallback != null) {
                        onRecordCallback.onInterrupt();
                    }
                } else {
                    if (onRecordCallback != null) {
                        onRecordCallback.onRecordFinish();
                    }
                    // 录音完成后转换格式
                    convertPcmToWav();
                }
            }
        });
        if (onRecordCallback != null) {
            onRecordCallback.onRecordStart();
        }
    }

    public void stopRecord() {
        // The running take's time is added to the total, so a resumed take continues from it and
        // the 60 s limit counts the whole recording.
        if (isRecording) {
            recordFinishTime += DateUtil.getTimeForLong() - recordStartTime;
        }
        // Clearing the flag ends both the writer and the timer loop on their next check.
        isRecording = false;
        if (audioRecord != null) {
            audioRecord.stop();
        }
        if (onRecordCallback != null) {
            // Called from the timer task's thread when the limit stops the recording.
            onRecordCallback.onRecordStop();
        }
    }

    public void release() {
        // Setting isRelease ends both loops; after the recorder is nulled, the next startRecord
        // sees null and retries initRecording.
        isRelease = true;
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * Marks recording as active each time, but queues a new timer task only when no earlier one is
     * still running.
     */
    private void startRecordTime() {
        isRecording = true;
        if (isStartRecordTime) {
            return;
        }
        isStartRecordTime = true;
        XyObservable.addTask(new XyCallBack() {
            @Override
            public void run() {
                long lastTime = 0L;
                while (isRecording && !isRelease) {
                    // 计算录音时长
                    long recordedTime = recordFinishTime + (DateUtil.getTimeForLong() - recordStartTime);
                    // Limits UI callbacks to when more than 50 ms has passed since the last
                    // reported value.
                    if (recordedTime - lastTime > 50) {
                        // 回调给界面显示
                        if (onRecordCallback != null) {
                            onRecordCallback.onTimeUpdate(recordedTime);
                        }
                        lastTime = recordedTime;
                    }
                    // 检查是否达到最大录音时长
                    if (recordedTime >= MAX_RECORD_TIME) {
                        // 达到最大录音时长，自动停止录音
                        isAutoStopped = true;
                        // Runs on the timer task's thread, so the current take's time is added to
                        // recordFinishTime and the writer loop stops as well.
                        stopRecord();
                        break;
                    }
                    try {
                        Thread.sleep(50);   // 50毫秒
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Lets the next startRecord queue a fresh timer.
                isStartRecordTime = false;
            }
            @Override
            public void finish(String result) {
            }
        });
    }

    /**
     * PCM转WAV格式
     */
    private void convertPcmToWav() {
        // Derives the output path by swapping the extension, for example voice.pcm becomes
        // voice.wav.
        wavFilePath = saveFilePath.replace(".pcm", ".wav");
        try {
            convertPcm2Wav(saveFilePath, wavFilePath, mSampleRateInHz, 1, 16);
            // 删除PCM文件
            File pcmFile = new File(saveFilePath);
            if (pcmFile.exists()) {
                // The PCM file is deleted only after a successful conversion; if conversion
                // throws, it stays and onError is called instead.
                pcmFile.delete();
            }
            if (onRecordCallback != null) {
                onRecordCallback.onRecordComplete(wavFilePath,isAutoStopped);
            }
            // Cleared after reporting, so the next completion does not inherit an earlier
            // auto-stop.
            isAutoStopped = false;

        } catch (Exception e) {
            ALog.e("PCM转WAV失败: " + e.getMessage());
            if (onRecordCallback != null) {
                onRecordCallback.onError("音频格式转换失败: " + e.getMessage());
            }
        }
    }

    /**
     * PCM转WAV工具方法
     */
    public void convertPcm2Wav(String inputPath, String outputFilePath, int sampleRate, int channel, int encodingBit) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        byte[] rawData = new byte[1024];
        // For 16,000 Hz, one channel and 16 bits this is 256,000 bits, giving a byteRate of 32,000
        // bytes per second.
        int bitsPerSecond = sampleRate * channel * encodingBit;
        long byteRate = bitsPerSecond / 8;

        try {
            fis = new FileInputStream(inputPath);
            fos = new FileOutputStream(outputFilePath);

            // The RIFF size excludes the first 8 of the 44 header bytes, hence data size plus 36;
            // for example, 32,000 PCM bytes give 32,036.
            long pcmAudioByteCount = fis.getChannel().size();
            long wavTotalSize = pcmAudioByteCount + 36;
            writeWaveFileHeader(fos, pcmAudioByteCount, wavTotalSize, sampleRate, channel, byteRate);

            int readLen;
            // Copies the PCM data unchanged after the header, 1 KB at a time.
            while ((readLen = fis.read(rawData)) != -1) {
                fos.write(rawData, 0, readLen);
            }
        } finally {
            // Both streams are closed even if the header write or copy throws.
            if (fis != null) {
                fis.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Builds the 44-byte RIFF/WAVE header, with every multi-byte number little-endian. The block
     * align and bits-per-sample fields use a fixed 16 bits, matching the recorder's PCM 16-bit
     * format.
     */
    private void writeWaveFileHeader(FileOutputStream out, long pcmAudioByteCount,
                                     long wavTotalSize, int sampleRate, int channel, long byteRate) throws IOException {
        byte[] header = new byte[44];
        header[0] = 'R'; // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // Low byte first; for example, 32,036 (0x7D24) is stored as 0x24, 0x7D, 0, 0.
        header[4] = (byte) (wavTotalSize & 0xff);
        header[5] = (byte) ((wavTotalSize >> 8) & 0xff);
        header[6] = (byte) ((wavTotalSize >> 16) & 0xff);
        header[7] = (byte) ((wavTotalSize >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // format = 1(PCM)
        header[21] = 0;
        header[22] = (byte) channel;
        header[23] = 0;
        header[24] = (byte) (sampleRate & 0xff);
        header[25] = (byte) ((sampleRate >> 8) & 0xff);
        header[26] = (byte) ((sampleRate >> 16) & 0xff);
        header[27] = (byte) ((sampleRate >> 24) & 0xff);
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        // Bytes per sample frame: 2 for mono 16-bit.
        header[32] = (byte) (channel * 16 / 8); // block align
        header[33] = 0;
        header[34] = 16; // bits per sample
        header[35] = 0;
        header[36] = 'd'; // 'data' chunk
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        // The data chunk size is exactly the PCM byte count copied after the header.
        header[40] = (byte) (pcmAudioByteCount & 0xff);
        header[41] = (byte) ((pcmAudioByteCount >> 8) & 0xff);
        header[42] = (byte) ((pcmAudioByteCount >> 16) & 0xff);
        header[43] = (byte) ((pcmAudioByteCount >> 24) & 0xff);
        out.write(header, 0, 44);
    }

    public boolean isRecording() {
        // Asks the recorder itself rather than the isRecording flag, so it returns false after
        // release or stop.
        return XyObjUtils.isNotEmpty(audioRecord) && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    /**
     * 获取录音时长，毫秒
     */
    public long getDuration() {
        // Divides bytes by 32,000 bytes per second; for example, 64,000 bytes gives 2,000 ms. The
        // result is truncated to whole milliseconds.
        if (writeLen == 0) {
            return 0;
        }
        // 假设采样率为 16000 Hz，位深为 16 位，单声道
        long byteRate = mSampleRateInHz * 1 * 16 / 8; // 每秒字节数
        return writeLen * 1000L / byteRate;
    }

    /**
     * Null until a conversion has run.
     */
    public String getWavFilePath() {
        return wavFilePath;
    }
}
