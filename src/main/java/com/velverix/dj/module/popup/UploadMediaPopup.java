/*
 * Uploads a local audio or video file to cloud object storage through CosUtils and shows its
 * progress in a popup, then registers the uploaded file as a meeting record and requests its
 * transcription. showAndUpload parses the JSON into dataEntity, shows the popup and starts the
 * upload; on success createTask calls MeetingHttp.createRecord and, with the returned id,
 * MeetingHttp.transfer. Each outcome ends by dismissing the popup with a toast, and the record
 * stages also refresh the home meeting list. uploadTask is kept so the cancel button can stop an
 * upload that is running.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velverix.dj.R;
import com.velverix.dj.core.cos.CosUtils;
import com.velverix.dj.core.http.MeetingHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.home.HomeEvent;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.xyhttp.impl.OnXyTListener;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;

import java.io.File;
import java.io.IOException;

import lombok.Data;

/**
 * 上传声音视频
 */
public class UploadMediaPopup extends BasePopup {

    private TextView tv_file_name;
    private SeekBar sbUpload;
    private TextView tvCancel;
    private DataEntity dataEntity;
    /**
     * Assigned only once uploadFileToCos reaches CosUtils.uploadFile, so it stays null when that
     * method stops early on a bad path.
     */
    private COSXMLUploadTask uploadTask;

    public DataEntity getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DataEntity dataEntity) {
        this.dataEntity = dataEntity;
    }

    public UploadMediaPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected void initView() {
        sbUpload = findView(R.id.sb_upload);
        tvCancel = findView(R.id.tv_cancel);
        tv_file_name = findView(R.id.tv_file_name);
        tvCancel.setOnClickListener(view -> {
            cancelUpload();
        });
        // The close icon only dismisses the popup; unlike cancel it neither calls CosUtils.release
        // nor cancels uploadTask.
        findView(R.id.iv_close, view -> {
            dismissForAlpha();
        });
    }

    /**
     * 新建任务页面上传文件
     *
     * @param data JSON格式的上传参数
     */
    public static UploadMediaPopup showAndUpload(Activity activity, String data) {
        UploadMediaPopup popup = new UploadMediaPopup(activity);
        // Gson fills DataEntity by matching JSON keys to field names, for example filePath, title
        // and promptNo; the entity must be set before uploadFileToCos, which reads it.
        popup.setDataEntity(new Gson().fromJson(data, DataEntity.class));
        popup.show();
        popup.uploadFileToCos();
        return popup;
    }


    /**
     * 上传文件到COS
     */
    private void uploadFileToCos() {
        // An empty path or a missing file shows a toast and dismisses before any upload task is
        // created.
        if (StrUtils.isEmpty(dataEntity.getFilePath())) {
            ToastUtils.showToast(getActivity(), "文件路径为空");
            dismiss();
            return;
        }
        File file = new File(dataEntity.getFilePath());
        if (!file.exists()) {
            ToastUtils.showToast(getActivity(), "文件不存在");
            dismiss();
            return;
        }
        String fileName = file.getName() != null ? file.getName() : "文件名称获取失败";
        //文件名称赋值
        tv_file_name.setText(fileName);

        //拼接成新文件名
        String fName = file.getName();
        //判断是音频还是视频
        //音频后缀
        String[] audioEx = {"mp3", "wav", "m4a", "aac", "wma", "ogg", "amr"};
        // Files go under app_video unless the name ends with one of the audio extensions; the
        // match is case-sensitive, so "a.mp3" goes to app_audio but "a.MP3" stays in app_video.
        String dir = "app_video";
        for (String ex : audioEx) {
            if (fName.endsWith(ex)) {
                dir = "app_audio";
                break;
            }
        }
        String name = MyFileUtils.getRealFileName(fName);  //文件名称
        //文件名称截取前15个字符
        if (name.length() > 15) {
            name = name.substring(0, 15);
        }
        // Builds the key dir/yyyy-MM-dd/staff_NNNNN_1_name.suffix; random() times 90000 floors to
        // 0..89999, and adding 10000 gives a five-digit number from 10000 to 99999.
        dir += "/" + DateUtil.long2String(DateUtil.getTimeForLong(), "yyyy-MM-dd") + "/"
                + UserCache.getUser().getStaff() + "_" +
                ((int) (Math.floor(Math.random() * 90000) + 10000)) + "_1_"
                + name
                + "." + MyFileUtils.getSuffix(fName);  //后缀

        uploadTask = CosUtils.uploadFile(getActivity(), dataEntity.getFilePath(), dir,
                (complete, target) -> {
                    ALog.e("上传进度:{}/{}", complete, target);
                    // Progress is applied only when the total is positive; the SeekBar max is set
                    // to the total each time, so complete maps straight onto it.
                    if (target > 0) {  // 兼容进度为负数
                        sbUpload.setMax((int) target);
                        sbUpload.setProgress((int) complete);
                    }

                }, new CosXmlResultListener() {
                    @Override
                    public void onSuccess(CosXmlRequest request, CosXmlResult r) {
                        // The storage access URL of the uploaded object becomes the record's file
                        // address.
                        createTask(r.accessUrl);
                    }

                    @Override
                    public void onFail(CosXmlRequest request, CosXmlClientException cce,
                                       CosXmlServiceException cse) {
                        ToastUtils.showToast(getActivity(), "文件上传失败");
                        dismiss();
                    }
                });
    }

    /**
     * 创建会议:先创建任务，然后发起转写任务
     *
     * @param accessUrl 文件访问地址
     */
    private void createTask(String accessUrl) {
        // 会议名称  title
        String title = MyFileUtils.getRealFileName(dataEntity.getFilePath());
        // The title defaults to MyFileUtils.getRealFileName of the path and is replaced by
        // dataEntity.title when that is not empty.
        if (StrUtils.isNotEmpty(dataEntity.getTitle())) {
            title = dataEntity.getTitle();
        }
        // 会议开始时间
        String meetingDate =
                DateUtil.long2String(new File(dataEntity.getFilePath()).lastModified(),
                        "yyyy-MM-dd HH:mm:ss");
        // 会议时长
        int recordDuration = getDurationByPath(dataEntity.getFilePath());
        // 文件大小
        long size = new File(dataEntity.getFilePath()).length();
        // The meeting date comes from the file's last-modified time, the duration from MediaPlayer
        // in milliseconds and the size in bytes; an empty string and "[]" are passed as literal
        // values.
        new MeetingHttp().createRecord(title, meetingDate, "", recordDuration, accessUrl,
                "[]", dataEntity.getFileConLabel(), size, new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String rId) {
                        ALog.e("上传结果:{}", rId);
                        // An empty record id is routed through onError, so it dismisses, shows the
                        // failure toast and refreshes the list like a request error.
                        if (StrUtils.isEmpty(rId)) {
                            onError("提交任务失败", null);
                            return;
                        }
                        //发起转写
                        new MeetingHttp().transfer(rId, dataEntity.getPromptNo(),
                                dataEntity.getAsrLanguageCode(),
                                success -> {
                                    // The popup is dismissed and the meeting list refreshed
                                    // whether transcription was accepted or not; only the toast
                                    // text differs.
                                    dismiss();
                                    if (success) {
                                        ToastUtils.showToast(getActivity(), "任务提交成功");
                                    } else {
                                        ToastUtils.showToast(getActivity(), "任务提交失败");
                                    }
                                    HomeEvent.updateMeetingList();
                                });
                    }

                    @Override
                    protected void onError(String errorMsg, Exception e) {
                        dismiss();
                        ToastUtils.showToast(getActivity(), "任务提交失败");
                        HomeEvent.updateMeetingList();
                    }
                });

    }

    /**
     * 根据音频文件路径获取时长
     *
     * @param filePath 文件路径
     * @return 时长（毫秒）
     */
    private int getDurationByPath(String filePath) {
        // prepare runs synchronously, so this blocks until the player has read the file;
        // exceptions from setting the source or preparing are only printed.
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            //  设置音频源为文件路径
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException |
                 IOException e) {
            e.printStackTrace();
        }
        //获取音频的时长，返回毫秒数
        int duration = mediaPlayer.getDuration();
        // Releases the player's native resources once the duration has been read.
        mediaPlayer.release();
        return duration;
    }

    /**
     * 取消上传
     */
    private void cancelUpload() {
        // The toast and dismiss run even when no upload task was ever created.
        CosUtils.release();
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        ToastUtils.showToast(getActivity(), "已取消上传");
        dismiss();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.popup_upload_media;
    }

    /**
     * Clicks are handled by the listeners set in initView, so this override does nothing.
     */
    @Override
    public void onClick(View v) {
    }

    @Data
    public static class DataEntity {
        private String fileTitle; // 文件名称
        private String fileDate; // 文件日期
        private String fileConLabel; // 文件内容标签
        //文件路径
        private String filePath;
        //行业模板ID
        private String promptNo;
        //语音大模型ID
        private String asrApi;
        //语言类型ID
        private String asrLanguageCode;
        private String title; // 会议名称
    }

}
