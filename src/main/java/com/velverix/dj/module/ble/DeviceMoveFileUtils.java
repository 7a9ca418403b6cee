/*
 * Moves recordings from connected devices through the phone to cloud object storage, then
 * registers each one as a record on the server. startMoveFile asks a device for the first listed
 * file not yet on local storage. startUploadFile picks the first listed file that is on local
 * storage; uploadFile sends its audio, uploadImgIndex then uploads the attached images one at a
 * time, and createTask calls createRecord with the URLs. After a record is created, the local copy
 * is deleted, the device is told to delete its file, the entry leaves the device list and
 * startMoveFile runs again. isMoving, nowUploadFile and uploadPro hold the state of the single
 * upload in progress, which HomeEvent updates refresh for display.
 */
package com.velverix.dj.module.ble;

import android.media.MediaPlayer;

import com.google.gson.Gson;
import com.velverix.dj.common.impl.OnCallbackListener;
import com.velverix.dj.core.ble.BleMsgUtils;
import com.velverix.dj.core.cos.CosUtils;
import com.velverix.dj.core.http.MeetingHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.home.HomeEvent;
import com.velverix.dj.module.record.DeviceRecordActivity;
import com.syvivel.common.observable.XyCallBack;
import com.syvivel.common.observable.XyObservable;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;
import com.syvivel.common.utils.ToastUtils;
import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.cos.xml.model.CosXmlResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/***
 * 设备文件处理工具类
 */
public class DeviceMoveFileUtils {

    /**
     * Set to true in uploadFile. Cleared when the upload fails, when task creation finishes, or
     * when processing pauses for a save name. While true, startUploadFile does nothing.
     */
    private static boolean isMoving = false;
    /**
     * Reset to null each time startUploadFile begins a new scan, and set when uploadFile starts on
     * a file.
     */
    private static DeviceInfo.DeviceFile nowUploadFile ;
    /**
     * Progress text read through getUploadPro; it is rewritten on each progress step, on failure
     * and while waiting for a save name.
     */
    private static String uploadPro = "" ;

    public static boolean isMoving() {
        return isMoving;
    }

    public static String getUploadPro() {
        return uploadPro;
    }

    public static DeviceInfo.DeviceFile getNowUploadFile() {
        return nowUploadFile;
    }

    /**
     * Skips when DeviceConnUtils reports a transfer in progress; otherwise it requests only the
     * first file, in device-list order, whose path is not a local file, so each call starts at
     * most one transfer.
     */
    public static void startMoveFile(){
        HomeEvent.updateMovingStatus();
        if(DeviceConnUtils.isWriteFile()){
            ALog.e("正在迁移文件，跳过");
            return;
        }
        for(DeviceInfo deviceInfo : DeviceConnUtils.DEVICE_LIST){
            for(DeviceInfo.DeviceFile file : deviceInfo.getFileList()){
                if(MyFileUtils.isFile(file.getFilePath())){
                    continue;
                }
                DeviceConnUtils.getFile(deviceInfo, file.getFileName());
                return;
            }
        }
    }

    /**
     * 开始上传文件
     */
    public static void startUploadFile(){
        HomeEvent.updateMovingStatus();
        if(isMoving){
            return;
        }
        nowUploadFile = null;
        // Takes the first listed file already on local storage; files still only on the device are
        // left to startMoveFile.
        for(DeviceInfo deviceInfo : DeviceConnUtils.DEVICE_LIST){
            for(DeviceInfo.DeviceFile file : deviceInfo.getFileList()){
                if(MyFileUtils.isFile(file.getFilePath())){
                    uploadFile(deviceInfo, file);
                    return;
                }
            }
        }
    }

    public static void uploadFile(DeviceInfo deviceInfo, DeviceInfo.DeviceFile deviceFile){
        // A path that is not a file clears isMoving and starts nothing, and no progress update is
        // sent.
        if(MyFileUtils.isNotFile(deviceFile.getFilePath())){
            isMoving = false ;
            return ;
        }
        isMoving = true ;
        nowUploadFile = deviceFile;
        //上传音频文件
        String key = "app_audio/"+ DateUtil.long2String(DateUtil.getTimeForLong(), "yyyy-MM-dd")+"/" + UserCache.getUser().getStaff() + "_"+ (int) (Math.floor(Math.random() * 90000.0) + 10000.0) + "_1_"+deviceFile.getFileName()+".mp3";
        uploadPro = "";
        // On success the access URL goes to setFinish, and finish() carries on with the image step
        // using its audioUrl argument.
        XyObservable.addTaskNotFinish(new XyCallBack() {
            @Override
            public void run() {
                CosUtils.uploadFile(DeviceConnUtils.getActivity(), deviceFile.getFilePath(), key, (progress, max) -> {
                    ALog.e("上传进度:{}/{}", progress, max);
                    if (max > 0) {
                        // With integer values, 2345 of 10000 gives 100*2345/10000 = 23 and
                        // 23450/10000 = 2, shown as 23.2%; whole percent first, then tenths.
                        uploadPro = StrUtils.format("正在上传...{}.{}%", 100 * progress / max, (1000 * progress / max) % 10);
                        HomeEvent.updateSyncFilePro();
                    }

                }, new CosXmlResultListener() {
                    @Override
                    public void onSuccess(CosXmlRequest request, CosXmlResult result) {

                        ALog.e("上传成功：result.result={}", result.accessUrl);
                        String audioUrl = result.accessUrl;
                        setFinish(audioUrl);
                        HomeEvent.updateSyncFilePro();

                    }

                    @Override
                    public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {

                        setError("文件上传失败");
                        uploadPro = "文件上传失败";
                        // Clearing isMoving lets a later startUploadFile try this file again,
                        // since it is still on disk.
                        isMoving = false;
                        HomeEvent.updateSyncFilePro();

                    }
                });
            }

            @Override
            public void finish(String audioUrl) {
                // 获取设备录音保存名称
                uploadImg(deviceInfo, deviceFile, audioUrl);
            }
        });
    }

    /**
     * 上传图片
     */
    private static void uploadImg(DeviceInfo deviceInfo, DeviceInfo.DeviceFile deviceFile, String audioUrl){
        // Looked up by device serial and file name; the image list decides whether images are
        // uploaded first, and the save name becomes the record name.
        DeviceRecordActivity.RecordStatus status = DeviceRecordActivity.Cache.getDeviceRecordStatus(deviceInfo.getDeviceSn(), deviceFile.getFileName());
        if(status.getImgList().size() == 0){
            // 无需上传图片，直接创建任务
            createTask(deviceFile, status.getSaveName(), audioUrl, null);
            return;
        }
        List<UpImg> imgList = new ArrayList<>();
        // Starts the chain at index 0 with zero progress; count stays fixed so each image keeps
        // the same share.
        uploadImgIndex(status, deviceFile, audioUrl, imgList, 0, 0, status.getImgList().size());
    }

    /***
     * 上传图片
     */
    private static void uploadImgIndex(DeviceRecordActivity.RecordStatus status, DeviceInfo.DeviceFile deviceFile, String audioUrl, List<UpImg> imgList, int index, long progressStart, int count){
        List<DeviceRecordActivity.RecordImg> imgPathList = status.getImgList();
        // Ends the chain once every index has been tried, whether each image upload succeeded or
        // not.
        if(index >= imgPathList.size()){
            uploadPro = "上传数据...      ";
            createTask(deviceFile, status.getSaveName(), audioUrl, imgList);
            return;
        }
        // Same key scheme as the audio, with the image index and the image's own file name in
        // place of the .mp3 suffix.
        String key = "app_audio/"+ DateUtil.long2String(DateUtil.getTimeForLong(), "yyyy-MM-dd")+"/" + (new UserCache()).getData().getStaff() + "_"+ (int) (Math.floor(Math.random() * 90000.0) + 10000.0) +"_"+index+"_"+new File(imgPathList.get(index).getImgPath()).getName();
        CosUtils.uploadFile(DeviceConnUtils.getActivity(), imgPathList.get(index).getImgPath(), key, (progress, max) -> {
            ALog.e("图片上传进度:{}/{}", progress, max);
            if (max > 0) {
                // Each image gets 100/count percent. With 3 images the share is 33, so halfway
                // through the second one: 33 + 50*33/100 = 49, tenths (50*33/10) % 10 = 5, shown
                // as 49.5%. When count exceeds 100 the share is 0 and the shown value stays at
                // progressStart.
                uploadPro = StrUtils.format("上传图片...{}.{}%", progressStart + 100 * progress / max * (100/count) / 100, (100 * progress / max * (100/count) / 10) % 10);
                HomeEvent.updateSyncFilePro();
            }

        }, new CosXmlResultListener() {
            @Override
            public void onSuccess(CosXmlRequest request, CosXmlResult result) {
                ALog.e("图片上传成功：result.result={}", result.accessUrl);

                UpImg upImg = new UpImg();
                upImg.setSrc(result.accessUrl);
                upImg.setShoot_time(imgPathList.get(index).getCreateTime());
                upImg.setShoot_seconds(imgPathList.get(index).getTimeOfRecord() / 1000);
                imgList.add(upImg);

                // Moves progressStart on by one image share and continues from inside this
                // callback, so the uploads run strictly one after another.
                uploadImgIndex(status, deviceFile, audioUrl, imgList, index+1, progressStart+100/count, count);

            }

            @Override
            public void onFail(CosXmlRequest request, CosXmlClientException clientException, CosXmlServiceException serviceException) {
                ALog.e("图片上传失败");
                // A failed image is left out of imgList and the chain moves on.
                uploadImgIndex(status, deviceFile, audioUrl, imgList, index+1, progressStart+100/count, count);
                //上传失败也不影响

            }
        });
    }

    /**
     * Hold the file, audio URL and image list of the createTask call that paused for a save name;
     * a later pause overwrites them.
     */
    public static String cacheUrl;
    public static DeviceInfo.DeviceFile cacheDeviceFile;
    public static List<UpImg> cacheImgList;

    /***
     * 创建任务
     */
    public static void createTask(DeviceInfo.DeviceFile deviceFile, String recordName, String audioUrl, List<UpImg> imgList){
        createTask(deviceFile, recordName, audioUrl, imgList,null);
    }

    /***
     * 创建任务,并且回调
     */
    public static void createTask(DeviceInfo.DeviceFile deviceFile, String recordName, String audioUrl, List<UpImg> imgList, OnCallbackListener onCallbackListener){

        //判断是否存储过相同的文件
        if(BleFileCache.getFileStatus(audioUrl)){
            return;
        }
        if(deviceFile == null){
            ToastUtils.showToast(SystemUtils.context, "未知错误");
            return ;
        }

        // If the file name is in the save-name cache, processing stops: the inputs go into the
        // cache fields, isMoving is cleared, and the URL is not marked, so a later call can create
        // the record.
        if(DeviceRecordActivity.RecordSaveCache.isFileNameExist(deviceFile.getFileName())){
            ALog.e("等待设置保存的名称...");
            uploadPro = "等待设置保存的名称...";
            HomeEvent.updateSyncFilePro();
            cacheDeviceFile = deviceFile ;
            cacheUrl = audioUrl;
            cacheImgList = imgList;
            isMoving = false;
            HomeEvent.updateMeetingList();
            return ;
        }
        ALog.e("不等待设置保存的名称...");

        //先把保存状态修改为已保存，避免多次上传
        BleFileCache.setFileStatus(audioUrl, true);

        String deviceFileName = deviceFile.getFileName();
        String fileName = MyFileUtils.getRealFileName(deviceFileName);
        // A name shorter than 14 characters cannot hold a yyyyMMddHHmmss stamp, so a fixed stamp
        // is used; a valid one is reformatted to yyyy-MM-dd HH:mm:ss.
        if(fileName == null || fileName.length() < 14){
            ALog.e("文件名无法解析出时间戳: {}", deviceFileName);
            fileName = "20240101000000";
        }
        String recordTime = DateUtil.date2String(DateUtil.string2Date(fileName,"yyyyMMddHHmmss"), "yyyy-MM-dd HH:mm:ss");
        String fileType = "";
        // fileType stays empty when no listed file has the same local path.
        for(int i = 0; i< DeviceConnUtils.DEVICE_LIST.size(); i++){
            for(DeviceInfo.DeviceFile file: DeviceConnUtils.DEVICE_LIST.get(i).getFileList()){
                if(!StrUtils.equals(file.getFilePath(), deviceFile.getFilePath())){
                    continue;
                }
                fileType = file.getFileType();
                ALog.e("文件类型：{}", fileType);
                break;
            }
        }

        String images = "[]";
        if(imgList != null){
            images = new Gson().toJson(imgList) ;
        }


        // MediaPlayer reads the duration in milliseconds from the local copy, and the size is its
        // length in bytes; that copy is deleted only after success.
        new MeetingHttp().createRecord(recordName, recordTime, null, getDurationByPath(deviceFile.getFilePath()), audioUrl, images, fileType, new File(deviceFile.getFilePath()).length(), res -> {
            // isMoving is cleared on both outcomes, so startUploadFile can run again; on success
            // startMoveFile pulls the next file from a device.
            isMoving = false;
            if(res){
                BleFileCache.setFileStatus(audioUrl, true);
                ALog.e("任务创建成功");
                for(int i = 0; i< DeviceConnUtils.DEVICE_LIST.size(); i++){
                    for(DeviceInfo.DeviceFile file: DeviceConnUtils.DEVICE_LIST.get(i).getFileList()){
                        if(!StrUtils.equals(file.getFilePath(), deviceFile.getFilePath())){
                            continue;
                        }
                        // Deletes the local copy, marks its path, asks the device to delete its
                        // file by name, and removes the entry; the break that follows keeps the
                        // removal from disturbing the loop over that list.
                        MyFileUtils.deleteFile(file.getFilePath());
                        BleFileCache.setFileStatus(file.getFilePath(), true);
                        DeviceConnUtils.DEVICE_LIST.get(i).getLa51BleManager().sendCommand(BleMsgUtils.createMsg(BleMsgUtils.CMD_FILE_DELETE, file.getFileName().getBytes()), "删除文件", isDel -> {
                            if(isDel){
                                ALog.e("文件删除成功");
                            }else{
                                ALog.e("文件删除失败");
                            }
                        });
                        DeviceConnUtils.DEVICE_LIST.get(i).getFileList().remove(file);
                        break;
                    }
                }
                ALog.e("文件迁移完成，开始刷新列表");
                HomeEvent.updateMeetingList();
                HomeEvent.updateSyncFilePro();
                startMoveFile();
            }else{
                // Clearing the mark lets a later createTask for the same URL try again.
                BleFileCache.setFileStatus(audioUrl, false);
                ALog.e("任务创建失败");
            }
            // Runs after either outcome of createRecord, but not after the early returns above.
            if(onCallbackListener != null){
                onCallbackListener.callback();

            }
        });
    }

    /***
     * 获取音频文件的录制时间
     */
    public static int getDurationByPath(String filePath) {
        // If the source cannot be set or prepared, the exception is printed and the duration is
        // still read from the player.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(filePath);
            mp.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        int duration = mp.getDuration();
        // Released once the duration has been read, so the player is not kept after the call.
        mp.release();
        return duration;
    }

    /***
     * 上传图片
     */
    @Data
    public static class UpImg{
        /**
         * src holds the image's access URL and shoot_seconds its recording offset divided by 1000;
         * Gson in createTask writes these fields under their own names.
         */
        private String src;
        private long shoot_time;
        private long shoot_seconds;
    }

}
