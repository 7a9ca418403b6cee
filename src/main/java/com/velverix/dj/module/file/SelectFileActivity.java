/*
 * Launches a picker as soon as the page is created. Through the getFileName and isVideoFile
 * overrides, it supplies a fallback file name and accepts any chosen document. The rest of the
 * result flow is inherited from SelectAlbumActivity.
 */
package com.velverix.dj.module.file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.ToastUtils;

/**
 * 文件选择共通Activity
 * 用于进入系统文件选择器选择音频或视频，并复制到应用沙盒的特定目录下
 * The result handling and the copy are SelectAlbumActivity's; only the picker and the default name differ.
 * The file's kind is not checked here: SelectMediaPopup checks it on the returned path.
 */
public class SelectFileActivity extends SelectAlbumActivity {

    /**
     * 选择的文件类型
     */
    public enum SELECT_FILE_TYPE {
        /**
         * 音视频文件
         */
        FILE
    }

    /**
     * 打开此页面
     *
     * @param activity         上一个页面
     * @param type             文件类型
     * @param onStringListener 文件路径回调
     */
    public static void startThisActivity(Activity activity, SELECT_FILE_TYPE type, OnStringListener onStringListener) {
        // type is ignored, so every call opens the same audio and video picker.
        startThisActivity(activity, SelectFileActivity.class, onStringListener);
    }

    @Override
    protected void onCreateActivity() {
        // 直接进入系统文件选择器
        openFileSelector();
    }

    /**
     * 打开文件选择器 - 仅音频和视频
     */
    private void openFileSelector() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The broad type is needed so that EXTRA_MIME_TYPES can narrow the choice to audio and
        // video.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"});
        try {
            startActivityForResult(intent, FILE_SELECT_CODE);
        } catch (Exception e) {
            ALog.e("打开文档选择器失败: {}", e.getMessage());
            try {
                // 没有文档选择器时，改用内容选择
                Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
                getContent.addCategory(Intent.CATEGORY_OPENABLE);
                getContent.setType("*/*");
                getContent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"audio/*", "video/*"});
                startActivityForResult(getContent, FILE_SELECT_CODE);
            } catch (Exception e1) {
                ALog.e("打开文件选择器失败: {}", e1.getMessage());
                ToastUtils.showToast(getActivity(), "打开文件选择失败，请重试");
                // If neither picker can start, the page closes right after the toast.
                finish();
            }
        }
    }

    /**
     * 获取文件名，无法获取时按文件类型生成一个默认名称
     */
    @Override
    protected String getFileName(Uri uri) {
        String fileName = super.getFileName(uri);
        // A null or empty name becomes a timestamped name, for example file_1700000000000.mp3 for
        // an audio document.
        if (fileName == null || fileName.isEmpty()) {
            fileName = "file_" + System.currentTimeMillis() + getDefaultSuffix(uri);
        }
        return fileName;
    }

    /**
     * 不在此验证文件类型，由SelectMediaPopup验证返回的路径
     */
    @Override
    protected boolean isVideoFile(String fileName) {
        // Returning true for every name means no document is refused here because of its
        // extension.
        return true;
    }

    /**
     * 无文件名时按文件类型给出默认后缀
     */
    private String getDefaultSuffix(Uri uri) {
        // getType can return null. Null, video and every other non-audio type all fall through to
        // .mp4.
        String type = getContentResolver().getType(uri);
        if (type != null && type.startsWith("audio/")) {
            return ".mp3";
        }
        return ".mp4";
    }
}
