/*
 * Lets the user pick a video from the system gallery and copies it into the app cache directory,
 * handing the copy's path to a listener supplied by the caller. startThisActivity stores the
 * listener in a static field, checks or requests storage permission, and only then starts the
 * page, which opens the picker at once. onActivityResult passes the chosen Uri to a background
 * thread that resolves a file name, checks its extension and copies the bytes, then switches back
 * to the UI thread. Success calls the listener. Every outcome, including cancel and failure, ends
 * in finish, which clears the static listener.
 */
package com.velverix.dj.module.file;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.velverix.dj.R;
import com.velverix.dj.core.path.MyPathConfig;
import com.velverix.dj.module.popup.PromptPopup;
import com.syvivel.common.base.popup.ToastPopup;
import com.syvivel.common.base.ui.BaseActivity;
import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;
import com.syvivel.common.utils.storage.StoragePermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件选择共通Activity
 * 用于进入相册选择视频，并复制到应用沙盒的特定目录下
 */
public class SelectAlbumActivity extends BaseActivity {
   
    /**
     * onActivityResult matches this request code to recognise the picker's reply.
     */
    public static final int FILE_SELECT_CODE = 256;
    
    // 回调函数
    private static OnStringListener onStringListener;

    /**
     * 打开此页面
     *
     * @param activity         上一个页面
     * @param onStringListener 文件路径回调
     */
    public static void startThisActivity(Activity activity, OnStringListener onStringListener) {
        // Opens this class itself; the overload below also accepts a subclass to open.
        startThisActivity(activity, SelectAlbumActivity.class, onStringListener);
    }

    /**
     * 打开指定的选择页面（此页面或其子类）
     *
     * @param activity         上一个页面
     * @param activityClass    要打开的页面
     * @param onStringListener 文件路径回调
     */
    static void startThisActivity(Activity activity, Class<? extends SelectAlbumActivity> activityClass, OnStringListener onStringListener) {
        // The listener is kept in a static field shared by all instances, not in the Intent. A
        // second call before the page finishes replaces the first listener.
        SelectAlbumActivity.onStringListener = onStringListener;

        // 准备跳转页面
        Intent intent = new Intent(activity, activityClass);

        // Both branches follow the same flow: start the page if permission is already granted,
        // otherwise explain in a popup whose right button requests permission. This branch uses
        // the activity's own permission methods.
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            // b is true when storage permission is already granted.
            baseActivity.checkStoragePermission(b -> {
                if (b) {
                    // 已有权限，跳转页面
                    activity.startActivity(intent);
                } else {
                    // 申请权限
                    ToastPopup toastPopup = new ToastPopup(activity);
                    toastPopup.setContent(StrUtils.get(R.string.not_permission_please_open));
                    toastPopup.setOnClickRightListener("去授权", v -> {
                        baseActivity.requestStoragePermission(requestGranted -> {
                            if (requestGranted) {
                                activity.startActivity(intent);
                            } else {
                                // If the request is refused, the page is not started, and a prompt
                                // asks the user to allow file access in app settings.
                                PromptPopup promptPopup = new PromptPopup(activity);
                                promptPopup.setContent("授权失败，请前往应用管理允许文件读写权限后重试");
                                promptPopup.show();
                            }
                        });
                    });
                    toastPopup.show();
                }
            });
        } else {
            // This branch does the same steps through StoragePermissionUtils instead of the
            // activity's methods.
            StoragePermissionUtils.checkStorage((BaseActivity) activity, b -> {
                if (b) {
                    // 已有权限，跳转页面
                    activity.startActivity(intent);
                } else {
                    // 申请权限
                    ToastPopup toastPopup = new ToastPopup(activity);
                    toastPopup.setContent(StrUtils.get(R.string.not_permission_please_open));
                    toastPopup.setOnClickRightListener("去授权", v -> {
                        StoragePermissionUtils.applyStorage((BaseActivity) activity, requestGranted -> {
                            if (requestGranted) {
                                // 授权成功，跳转页面
                                activity.startActivity(intent);
                            } else {
                                PromptPopup promptPopup = new PromptPopup(activity);
                                promptPopup.setContent("授权失败，请前往应用管理允许文件读写权限后重试");
                                promptPopup.show();
                            }
                        });
                    });
                    toastPopup.show();
                }
            });
        }
    }

    @Override
    protected void initData() {
        // 无需初始化数据
    }

    @Override
    protected void initView() {
        // 无需初始化view
    }

    @Override
    protected void onCreateActivity() {
        // 直接进入相册选择视频
        openVideoSelector();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_file;
    }

    @Override
    public void finish() {
        // 清空回调
        onStringListener = null;

        // The static listener is cleared before closing. Every exit path in this class ends here,
        // so a closed page can no longer be called back.
        super.finish();
    }

    /**
     * 打开视频选择器 - 纯相册选择
     */
    private void openVideoSelector() {
        // If no app can handle the pick Intent, or starting it throws, the catch below shows a
        // toast and closes the page.
        try {
            // 直接打开系统相册，仅用于视频选择
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
            
            // The picker's answer returns to onActivityResult under FILE_SELECT_CODE.
            startActivityForResult(intent, FILE_SELECT_CODE);
        } catch (Exception e) {
            ALog.e("打开视频选择器失败: {}", e.getMessage());
            // 如果打开相册失败，直接返回错误
            ToastUtils.showToast(getActivity(), "打开相册失败，请重试");
            finish();
        }
    }

    /**
     * 处理选择器返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Results for other request codes are left to super and ignored here.
        if (requestCode == FILE_SELECT_CODE) {
            // A cancelled pick, or a result without data, closes the page quietly with only a log
            // entry.
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    handleSelectedVideo(uri);
                } else {
                    ALog.e("选择的文件URI为空");
                    ToastUtils.showToast(getActivity(), "选择文件失败");
                    finish();
                }
            } else {
                // 用户取消选择或选择失败
                ALog.e("用户取消选择或选择失败");
                finish();
            }
        }
    }

    /**
     * 处理选择的视频文件
     */
    private void handleSelectedVideo(Uri uri) {
        // 在后台线程中处理文件复制
        new Thread(() -> {
            // Name lookup and copying can block, so they run on a new thread. Each toast, callback
            // and finish is posted back with runOnUiThread.
            try {
                String fileName = getFileName(uri);
                
                // 如果无法获取文件名，生成一个默认名称
                if (fileName == null || fileName.isEmpty()) {
                    // The generated name ends in .mp4 so that it passes isVideoFile, for example
                    // video_123.mp4.
                    fileName = "video_" + System.currentTimeMillis() + ".mp4";
                }

                // 验证是否为视频文件
                if (!isVideoFile(fileName)) {
                    runOnUiThread(() -> {
                        ToastUtils.showToast(getActivity(), "请选择视频文件");
                        finish();
                    });
                    return;
                }

                // 复制文件到应用沙盒（只取名称的最后一段，文件留在缓存目录内）
                String cachePath = MyPathConfig.getCachePath();
                // getName keeps only the last path segment, so a name of a/b/clip.mp4 becomes
                // clip.mp4 directly in the cache directory. Picking the same name again overwrites
                // the earlier copy.
                String targetPath = cachePath + File.separator + new File(fileName).getName();
                
                boolean success = copyFileToSandbox(uri, targetPath);
                
                runOnUiThread(() -> {
                    if (success) {
                        ALog.e("视频文件复制成功: {}", targetPath);
                        // callback passes the path to the listener and then finishes the page.
                        callback(targetPath);
                    } else {
                        ALog.e("视频文件复制失败");
                        ToastUtils.showToast(getActivity(), "文件处理失败，请重试");
                        finish();
                    }
                });
                
            } catch (Exception e) {
                ALog.e("处理视频文件异常: {}", e.getMessage());
                runOnUiThread(() -> {
                    ToastUtils.showToast(getActivity(), "文件处理失败，请重试");
                    finish();
                });
            }
        }).start();
    }

    /**
     * 获取文件名
     */
    protected String getFileName(Uri uri) {
        // Tries three sources in order and keeps the first non-empty one: the MediaStore columns,
        // the content resolver's display name, then the last segment of the Uri path. Returns null
        // if all three fail, and an exception only stops the remaining tries.
        String fileName = null;
        
        try {
            // 首先尝试直接从MediaStore获取文件名
            fileName = getFileNameFromMediaStore(uri);
            
            // 如果还是获取不到，使用ContentResolver
            if (fileName == null || fileName.isEmpty()) {
                fileName = getFileNameFromContentResolver(uri);
            }
            
            // 如果仍然获取不到，从路径中截取
            if (fileName == null || fileName.isEmpty()) {
                // For example, a path ending in /video/media/42 yields 42, which has no extension
                // and is later rejected by isVideoFile.
                String path = uri.getPath();
                if (path != null && path.contains("/")) {
                    fileName = path.substring(path.lastIndexOf("/") + 1);
                }
            }
            
        } catch (Exception e) {
            ALog.e("获取文件名失败: {}", e.getMessage());
        }
        
        return fileName;
    }
    
    /**
     * 从ContentResolver获取文件名
     */
    private String getFileNameFromContentResolver(Uri uri) {
        String fileName = null;
        Cursor cursor = null;
        
        try {
            // A null projection asks for every column. Only the first row is read.
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 when the provider has no display-name column, so
                // fileName stays null.
                if (nameIndex >= 0) {
                    fileName = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            ALog.e("从ContentResolver获取文件名失败: {}", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return fileName;
    }
    
    /**
     * 从MediaStore获取文件名
     */
    private String getFileNameFromMediaStore(Uri uri) {
        String fileName = null;
        Cursor cursor = null;
        
        try {
            // The DATA path is consulted only when the display name is missing or empty.
            String[] projection = {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA
            };
            
            cursor = getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // 尝试获取显示名称
                int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (nameIndex >= 0) {
                    fileName = cursor.getString(nameIndex);
                }
                
                // 如果显示名称获取失败，尝试从数据路径获取
                if (fileName == null || fileName.isEmpty()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (dataIndex >= 0) {
                        String dataPath = cursor.getString(dataIndex);
                        if (dataPath != null && dataPath.contains("/")) {
                            // For example, /storage/emulated/0/DCIM/clip.mp4 gives clip.mp4.
                            fileName = dataPath.substring(dataPath.lastIndexOf("/") + 1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ALog.e("从MediaStore获取文件名失败: {}", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return fileName;
    }

    /**
     * 验证是否为视频文件
     */
    protected boolean isVideoFile(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        
        // Lower-casing lets CLIP.MP4 match the lower-case format list.
        String lowerFileName = fileName.toLowerCase();
        String extension = "";
        
        // 获取文件扩展名
        int lastDotIndex = lowerFileName.lastIndexOf(".");
        // The bounds leave the extension empty for names without a dot, for names starting with a
        // dot such as .mp4, and for names ending in a dot such as clip. An empty extension matches
        // no format.
        if (lastDotIndex > 0 && lastDotIndex < lowerFileName.length() - 1) {
            extension = lowerFileName.substring(lastDotIndex + 1);
        }
        
        // 支持的视频格式
        String[] supportedFormats = {
            "mp4", "avi", "mov", "3gp", "mkv", "webm", 
            "flv", "wmv", "m4v", "mpg", "mpeg"
        };
        
        // 检查扩展名是否在支持的格式列表中
        for (String format : supportedFormats) {
            // Only the text after the last dot is compared, so clip.mp4.tmp gives tmp and is
            // rejected.
            if (format.equals(extension)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * 复制文件到应用沙盒
     */
    private boolean copyFileToSandbox(Uri sourceUri, String targetPath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        
        try {
            // 获取输入流
            inputStream = getContentResolver().openInputStream(sourceUri);
            // openInputStream can return null when the provider cannot open the Uri. That case
            // counts as a failed copy.
            if (inputStream == null) {
                ALog.e("无法打开输入流");
                return false;
            }
            
            // 确保目标目录存在
            File targetFile = new File(targetPath);
            File targetDir = targetFile.getParentFile();
            if (targetDir != null && !targetDir.exists()) {
                // The mkdirs result is not checked. If the directory still does not exist,
                // FileOutputStream throws, and the IOException handler returns false.
                targetDir.mkdirs();
            }
            
            // 如果目标文件已存在，先删除
            if (targetFile.exists()) {
                targetFile.delete();
            }
            
            // 创建输出流
            outputStream = new FileOutputStream(targetFile);
            
            // 复制文件内容
            byte[] buffer = new byte[8192];
            int bytesRead;
            long totalBytesRead = 0;
            
            // read returns -1 at end of stream. Writing only bytesRead bytes keeps the final
            // partial buffer from being padded.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
            
            outputStream.flush();
            ALog.e("文件复制完成，大小: {} bytes", totalBytesRead);
            
            // A source that yields zero bytes counts as a failure, so the caller shows its error
            // toast.
            return totalBytesRead > 0;
            
        } catch (IOException e) {
            // Each failure is logged and turned into false, so the background thread never sees an
            // exception from the copy.
            ALog.e("复制文件失败: {}", e.getMessage());
            return false;
        } catch (SecurityException e) {
            ALog.e("没有权限访问文件: {}", e.getMessage());
            return false;
        } catch (Exception e) {
            ALog.e("复制文件异常: {}", e.getMessage());
            return false;
        } finally {
            // The finally block runs on every path, including the early return when the input
            // stream is null.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                ALog.e("关闭流失败: {}", e.getMessage());
            }
        }
    }

    /**
     * 返回文件确定
     *
     * @param string 文件路径
     */
    private void callback(String string) {
        ALog.e("需要返回的文件: {}", string);

        // The listener is optional; the page finishes whether or not one is set.
        if (onStringListener != null) {
            onStringListener.callback(string);
        }

        finish();
    }
}
