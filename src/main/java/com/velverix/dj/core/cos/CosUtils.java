package com.velverix.dj.core.cos;

import android.app.Activity;

import com.syvivel.common.utils.ALog;
import com.tencent.cos.xml.CosXmlService;
import com.tencent.cos.xml.CosXmlServiceConfig;
import com.tencent.cos.xml.listener.CosXmlProgressListener;
import com.tencent.cos.xml.listener.CosXmlResultListener;
import com.tencent.cos.xml.transfer.COSXMLUploadTask;
import com.tencent.cos.xml.transfer.TransferConfig;
import com.tencent.cos.xml.transfer.TransferManager;

/**
 * 对象存储上传工具
 * The service and transfer manager are made on the first upload and shared by later ones until
 * release(). Callbacks arrive on the upload's own worker thread, not the main thread.
 */
public class CosUtils {

    /**
     * 存储桶（占位值）
     */
    private static final String BUCKET = "app-example-0000000000";

    /**
     * 存储桶所在地域（占位值）
     */
    private static final String REGION = "ap-example";

    private static CosXmlService cosXmlService;

    private static TransferManager transferManager;

    /**
     * 获取传输管理器，没有时新建
     */
    private static synchronized TransferManager getTransferManager(Activity activity) {
        if (transferManager == null) {
            CosXmlServiceConfig serviceConfig = new CosXmlServiceConfig.Builder()
                    .setRegion(REGION)
                    .isHttps(true)
                    .builder();
            cosXmlService = new CosXmlService(activity.getApplicationContext(), serviceConfig);
            transferManager = new TransferManager(cosXmlService, new TransferConfig.Builder().build());
        }
        return transferManager;
    }

    /**
     * 上传文件
     * @param activity 页面
     * @param localPath 本地文件路径
     * @param cosKey 存储对象键，如 app_audio/2024-01-01/xxx.mp3
     * @param progressListener 上传进度(已上传, 总大小)
     * @param resultListener 上传结果，成功时result.accessUrl为文件访问地址
     * @return 上传任务，可取消
     */
    public static COSXMLUploadTask uploadFile(Activity activity, String localPath, String cosKey,
                                               CosXmlProgressListener progressListener,
                                               CosXmlResultListener resultListener) {
        ALog.e("开始上传：{} -> {}", localPath, cosKey);
        COSXMLUploadTask task = getTransferManager(activity).upload(BUCKET, cosKey, localPath, null);
        task.setCosXmlProgressListener(progressListener);
        task.setCosXmlResultListener(resultListener);
        return task;
    }

    /**
     * 释放上传服务，下次上传时重新创建
     */
    public static synchronized void release() {
        if (cosXmlService != null) {
            cosXmlService.release();
        }
        cosXmlService = null;
        transferManager = null;
    }
}
