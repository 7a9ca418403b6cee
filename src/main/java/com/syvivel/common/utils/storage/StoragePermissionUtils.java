/*
 * Checks and requests external storage access for a BaseActivity, reporting each result through
 * OnBooleanListener callbacks. On API 30 (R) and above it asks
 * Environment.isExternalStorageManager for all-files access; on any level it can also check or
 * request WRITE_EXTERNAL_STORAGE through the activity. checkByFirst tries all-files access first
 * and falls back to the storage permission, and checkAndToast opens StoragePopup when both fail.
 * isOutPer(activity, listener) and isTopPermission store the outcome as a boolean in shared
 * preferences, which isOutPer() and getOutPer read back without asking the system again.
 */
package com.syvivel.common.utils.storage;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.syvivel.common.base.db.BaseSharedPreferences;
import com.syvivel.common.base.ui.BaseActivity;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.SystemUtils;

public class StoragePermissionUtils extends BaseSharedPreferences{
    //是否已经获取了存储的权限
    private final static String CACHE_APP_IS_FILE_PERMISSION = "CACHE_APP_IS_FILE_PERMISSION";

    //是否有权限全局了
    public static boolean isOutPer(){
        // Reads only the flag last written by setOutPer, or false if it was never written; the
        // system is not queried here.
        return getOutPer();
    }

    //是否有权限全局了
    public static void isOutPer(BaseActivity baseActivity, OnBooleanListener onBooleanListener){
        // On R and above the answer is immediate. Below R it comes back through the activity's
        // permission check callback. Both paths store the result before calling the listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            setOutPer(Environment.isExternalStorageManager());
            onBooleanListener.callback(Environment.isExternalStorageManager());
        }else {
            baseActivity.permissionCheckEnhanced(Manifest.permission.WRITE_EXTERNAL_STORAGE, (hasPermission)->{
                setOutPer(hasPermission);
                onBooleanListener.callback(hasPermission);
            });
        }
    }

    //是否有权限全局了，大于30，返回true-设置好了，不理
    public static boolean isTopPermission(){
        // Writes the cached flag only when access is granted; a false result, or any level below
        // R, returns false and leaves the stored flag unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            if(Environment.isExternalStorageManager()){
                setOutPer(true);
                return true;
            }
        }
        return false;
    }

    //打开弹窗
    public static void open(BaseActivity baseActivity){
        new StoragePopup(baseActivity).show();
    }

    //检查权限，没有权限时弹窗提示
    public static void checkAndToast(BaseActivity baseActivity){
        // Only a failed check has an effect: it shows StoragePopup.
        checkByFirst(baseActivity, hasPer->{
            if(hasPer){

            }else {
                open(baseActivity);
            }
        });
    }

    //检查权限:目录，存储
    public static void checkByFirst(BaseActivity activity, OnBooleanListener onPermissionListener){
        // checkAll calls back at once, and the storage permission is checked only when all-files
        // access is missing. Below R, checkAll always reports false, so the storage check always
        // runs there. The listener gets true if either check passes.
        checkAll((hasAllPer)->{
            if(hasAllPer){
                onPermissionListener.callback(true);
            }else {
                checkStorage(activity, (hasStoragePer)->{
                    if(hasStoragePer){
                        onPermissionListener.callback(true);
                    }else {
                        onPermissionListener.callback(false);
                    }
                });
            }
        });


    }

    //检查目录
    public static void checkAll(OnBooleanListener onBooleanListener){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            ALog.e("AndroidR存储权限，需要特殊处理");
            if(Environment.isExternalStorageManager()){
                ALog.e("有存储权限了");
                onBooleanListener.callback(true);
            }else {
                onBooleanListener.callback(false);
            }
        }else {
            //低版本没有全部文件权限，交给存储权限判断
            onBooleanListener.callback(false);
        }
    }

    //检查存储
    public static void checkStorage(BaseActivity activity, OnBooleanListener onBooleanListener){
        // Goes through permissionCheckEnhanced, while applyStorage uses
        // permissionRequestsEnhanced; neither path writes the cached flag.
        activity.permissionCheckEnhanced(Manifest.permission.WRITE_EXTERNAL_STORAGE, (hasPermission)->{
            onBooleanListener.callback(hasPermission);
        });
    }

    //申请目录
    public static void applyAll(BaseActivity activity){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            // Opens the system page where the user grants all-files access to this package, with
            // request code 1. Nothing in this class reads the result; checkAll reads the state
            // again later, for example when StoragePopup refreshes. Below R this method does
            // nothing.
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 1);
        }
    }

    public static void applyStorage(BaseActivity activity, OnBooleanListener onBooleanListener){
        activity.permissionRequestsEnhanced(Manifest.permission.WRITE_EXTERNAL_STORAGE, (hasPermission)->{
            onBooleanListener.callback(hasPermission);
        });
    }


    /************************************内部方法***************************************/
    //是否有全局权限
    public static boolean getOutPer() {
        // The key defaults to false until setOutPer has stored a value.
        return getBoolean(SystemUtils.context,CACHE_APP_IS_FILE_PERMISSION,false);
    }

    //是否有全局权限
    public static void setOutPer(boolean b) {
        setBoolean(SystemUtils.context, CACHE_APP_IS_FILE_PERMISSION, b);
    }

}
