package com.syvivel.xyhttp.impl;

import java.io.File;

/**
 * 说明：文件下载监听（回调在主线程）
 */
public abstract class OnXyFileListener {

    /**
     * 下载完成
     * @param data 保存的文件
     */
    protected abstract void onSuccess(File data);

    /**
     * 下载进度
     * @param totalSize 总大小（未知时为-1）
     * @param currentSize 已下载大小
     * @param progress 进度
     */
    protected abstract void onProgress(long totalSize, long currentSize, long progress);

    /**
     * 下载出错
     * @param errMsg 错误信息
     * @param e 异常，可为null
     */
    protected abstract void onError(String errMsg, Exception e);

    /**
     * 下载完成时调用
     * @param path 保存路径
     */
    public void success(String path) {
        onSuccess(new File(path));
    }

    /**
     * 下载进度更新时调用
     * @param bytesRead 已下载字节数
     * @param contentLength 总字节数
     * @param percent 进度
     */
    public void progress(long bytesRead, long contentLength, long percent) {
        onProgress(contentLength, bytesRead, percent);
    }

    /**
     * 下载出错时调用
     * @param msg 错误信息
     */
    public void error(String msg) {
        onError(msg, null);
    }
}
