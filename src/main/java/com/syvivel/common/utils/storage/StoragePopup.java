/*
 * Shows a popup with the all-files access state and the storage permission state, each on a row
 * the user can tap to request it. initView binds the views, registers this popup as click listener
 * for both rows and the close and refresh buttons, then calls updateView, which needs those views
 * already bound. Tapping the storage row requests the permission and refreshes on success; on
 * refusal it shows a ToastPopup that offers the app's settings page. Tapping the all-files row
 * opens the system settings page, and the shown state changes only when updateView runs again, for
 * example on refresh. getActivity is cast to BaseActivity, so the popup must be built with a
 * BaseActivity.
 */
package com.syvivel.common.utils.storage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvivel.common.R;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.base.popup.ToastPopup;
import com.syvivel.common.base.ui.BaseActivity;
import com.syvivel.common.utils.StrUtils;

/**
 * 存储权限
 */
public class StoragePopup extends BasePopup {

    private TextView tvAllToast, tvAllState, tvStorageState, tvStorageToast;
    private LinearLayout llyAll, llyStorage;

    public StoragePopup(Activity activity){
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_storage;
    }

    @Override
    protected void initView() {
        // The two-argument findView is used for the four views whose ids onClick handles; the four
        // text views are only written to.
        llyAll = findView(R.id.lly_all, this);
        llyStorage = findView(R.id.lly_storage, this);
        tvAllToast = findView(R.id.tv_all_toast);
        tvAllState = findView(R.id.tv_all_state);
        tvStorageState = findView(R.id.tv_storage_state);
        tvStorageToast = findView(R.id.tv_storage_toast);
        findView(R.id.tv_close, this);
        findView(R.id.tv_refresh, this);
        updateView();
    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs rather than else-if; each id matches at most one branch.
        if(view.getId()  == R.id.tv_close){
            dismiss();
        }
        if(view.getId()  == R.id.tv_refresh){
            updateView();
        }
        if(view.getId()  == R.id.lly_all){
            // The cast throws ClassCastException if the popup was constructed with an Activity
            // that is not a BaseActivity.
            StoragePermissionUtils.applyAll((BaseActivity) getActivity());
        }
        if(view.getId()  == R.id.lly_storage){
            // Only a granted request refreshes the rows; a refusal leaves them as they were and
            // offers the settings route instead.
            StoragePermissionUtils.applyStorage((BaseActivity) getActivity(), (hasPermission)->{
                if(hasPermission){
                    updateView();
                }else {
                    //申请失败，引导去应用设置页开启
                    ToastPopup toastPopup = new ToastPopup(getActivity());
                    toastPopup.setContent(StrUtils.get(R.string.toast_storage_7), StrUtils.get(R.string.toast_storage_8));
                    toastPopup.setOnClickRightListener(StrUtils.get(R.string.toast_storage_2),(view1)->{
                        // Builds a "package:<name>" URI for this app so the details page opens and
                        // the permission can be granted by hand.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                        intent.setData(uri);
                        getActivity().startActivity(intent);
                    });
                    toastPopup.show();
                }
            });
        }
    }

    //状态更新
    public void updateView(){
        // The cast BaseActivity is needed only for checkStorage below.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        // API level R (30) is the same threshold StoragePermissionUtils uses. Below it the
        // all-files row and both hints are hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            llyAll.setVisibility(View.VISIBLE);
            tvAllToast.setVisibility(View.VISIBLE);
            tvStorageToast.setVisibility(View.VISIBLE);
            // checkAll calls back at once, so the label is set before updateView returns.
            // toast_storage_3 marks granted and toast_storage_2 marks not granted; toast_storage_2
            // is also the label of the settings button in the refusal dialog.
            StoragePermissionUtils.checkAll((hasAllPer)->{
                if(hasAllPer){
                    tvAllState.setText(StrUtils.get(R.string.toast_storage_3));
                }else {
                    tvAllState.setText(StrUtils.get(R.string.toast_storage_2));
                }
            });
        }else {
            llyAll.setVisibility(View.GONE);
            tvAllToast.setVisibility(View.GONE);
            tvStorageToast.setVisibility(View.GONE);
        }

        // The storage row is refreshed on every API level, unlike the all-files row.
        StoragePermissionUtils.checkStorage(baseActivity, (hasPermission)->{
            if(hasPermission){
                tvStorageState.setText(StrUtils.get(R.string.toast_storage_3));
            }else {
                tvStorageState.setText(StrUtils.get(R.string.toast_storage_2));
            }
        });
    }

}
