/*
 * Hosts the home screen: two tabbed pages (record list and mine) share one container, a folder
 * panel sits over the root view, a menu popup is available, and the activity reacts to HomeEvent
 * codes. initView builds the views and opens the record page. onCreateActivity calls
 * UserHttp.info, initialises DeviceConnUtils and primes the record-list cache. Every onStart first
 * sends an unfinished onboarding status to its own screen; otherwise it refreshes both pages and
 * calls DeviceConnUtils.updateDevice at most once a minute. onMainEvent dispatches on the event
 * code and casts the payload to the type its HomeEvent sender passes.
 */
package com.velverix.dj.module.home;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velverix.dj.R;
import com.velverix.dj.common.base.BaseAppActivity;
import com.velverix.dj.core.cache.UserNewCache;
import com.velverix.dj.core.http.FileHttp;
import com.velverix.dj.core.http.UserHttp;
import com.velverix.dj.module.ble.BlePermissionUtils;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.device.DeviceBindSuccessActivity;
import com.velverix.dj.module.device.DeviceSearchActivity;
import com.velverix.dj.module.direction.DirectionActivity;
import com.velverix.dj.module.feedback.FeedbackActivity;
import com.velverix.dj.module.h5.H5Utils;
import com.velverix.dj.module.home.view.HomeFolderView;
import com.velverix.dj.module.home.view.HomeRecordView;
import com.velverix.dj.module.home.view.HomeMineView;
import com.velverix.dj.module.other.NicknameActivity;
import com.velverix.dj.module.popup.HomeMenuPopup;
import com.velverix.dj.module.popup.UploadMediaPopup;
import com.velverix.dj.module.record.DeviceRecordActivity;
import com.velverix.dj.module.voiceprint.VoiceprintRecordActivity;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.BrowserUtil;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.ToastUtils;

import java.net.URLDecoder;
import java.util.Map;

public class HomeActivity extends BaseAppActivity {

    /**
     * Sets the isRecord extra, which onCreateActivity reads to open VoiceprintRecordActivity right
     * after the home screen is created.
     */
    public static void startThisActivityToRecord(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("isRecord", true);
        activity.startActivity(intent);
    }

    public static void startThisActivity(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The three page views are set in initView, and the lifecycle and event handlers null-check
     * them before use.
     */
    public HomeFolderView homeFolderView;

    public HomeRecordView homeRecordView;

    public HomeMineView homeMineView;

    /**
     * Tab headers whose selected state switchPage toggles, so only the shown page's tab is
     * selected.
     */
    private RelativeLayout rlyRecordTab;

    private RelativeLayout rlyMineTab;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void initView() {
        // homeFolderView wraps the activity's own root view, while the record and mine views are added as children
        // of rly_show below.
        homeFolderView = new HomeFolderView(getActivity(), getView());
        homeRecordView = new HomeRecordView(getActivity());
        homeMineView = new HomeMineView(getActivity());

        // rlyRecordTab and rlyMineTab must be assigned before switchPage(PAGE_RECORD) runs, since
        // switchPage dereferences both of them and both home views.
        rlyRecordTab = findView(R.id.rly_view_1, view -> switchPage(PAGE_RECORD));
        rlyMineTab = findView(R.id.rly_view_2, view -> switchPage(PAGE_MINE));

        RelativeLayout rlyShow = findView(R.id.rly_show);
        // The container is cleared before both pages are added, so it holds exactly these two
        // stacked views; switchPage picks the visible one through show and dismiss.
        rlyShow.removeAllViews();
        rlyShow.addView(homeRecordView.getView());
        rlyShow.addView(homeMineView.getView());

        switchPage(PAGE_RECORD);

        // The add button creates the popup if it is still null, then refreshes and shows it;
        // openMenu does the same but never creates one.
        findView(R.id.iv_add, view -> {
            if (homeMenuPopup == null) {
                homeMenuPopup = new HomeMenuPopup(getActivity());
            }
            homeMenuPopup.refreshAndShow();
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onCreateActivity() {
        // 检查状态
        new UserHttp().info();

        // The voiceprint screen is opened with false here, while the onboarding path in onStart
        // and the EVENT_OPEN_SW handler pass true.
        if (getIntent().getBooleanExtra("isRecord",false)) {
            VoiceprintRecordActivity.startThisActivity(getActivity(), false);
        }

        // Stamping the search time at creation means an onStart within 60 s of creation skips the
        // device update.
        LAST_SEARCH_TIME = DateUtil.getTimeForLong();
        // 蓝牙
        DeviceConnUtils.init(getActivity());
        homeMenuPopup = new HomeMenuPopup(getActivity());

        // 提前加载
        new HomeRecordListCache().update(new HomeRecordListCache.Entity());
        new FileHttp().updateFileList();
    }



    /**
     * Page ids for switchPage; any other value leaves both pages hidden and no tab selected.
     */
    private static final int PAGE_RECORD = 0;

    private static final int PAGE_MINE = 1;

    @Override
    public void onStart() {
        super.onStart();

        DeviceRecordActivity.RecordSaveCache.setList(null);

        // Onboarding states are checked in order, and each match opens its screen and returns,
        // skipping the refresh and device update below. Only RECORD advances the status here, so
        // ADD_DEVICE, ADD_DEVICE_SUCCESS and NICKNAME reopen their screen on every start until the
        // status is changed elsewhere.
        if (UserNewCache.getStatus() == UserNewCache.UserNewEnum.ADD_DEVICE) {
            DeviceSearchActivity.startThisActivity(getActivity(), true);
            return;
        }

        else if (UserNewCache.getStatus() == UserNewCache.UserNewEnum.ADD_DEVICE_SUCCESS) {
            getActivity().startActivity(new Intent(getActivity(), DeviceBindSuccessActivity.class));
            return;
        }

        else if (UserNewCache.getStatus() == UserNewCache.UserNewEnum.RECORD) {
            // Advancing to NICKNAME before leaving means the next onStart opens NicknameActivity
            // instead of repeating the recording.
            UserNewCache.setStatus(UserNewCache.UserNewEnum.NICKNAME);
            VoiceprintRecordActivity.startThisActivity(getActivity(), true);
            return;
        }

        else if (UserNewCache.getStatus() == UserNewCache.UserNewEnum.NICKNAME) {
            getActivity().startActivity(new Intent(getActivity(), NicknameActivity.class));
            return;
        }


        if (homeMineView != null) {
            homeMineView.initCropInfo();
        }

        if (homeRecordView != null) {
            ALog.e("这里刷新：2");
            homeRecordView.initListData();
            // Re-saving the current entity gives it a fresh uuid through updateEntity, so the
            // cached value changes even when the folder is the same.
            HomeRecordListCache.updateEntity(HomeRecordListCache.getEntity());
        }

        if (homeRecordView != null) {
            homeRecordView.updateMovingView();
        }



        // 搜索距离上次搜索大于1分钟
        if (DateUtil.getTimeForLong() - LAST_SEARCH_TIME < 60000) {
            return;
        }

        LAST_SEARCH_TIME = DateUtil.getTimeForLong();
        DeviceConnUtils.updateDevice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private HomeMenuPopup homeMenuPopup;

    /**
     * Both pages are hidden and both tabs cleared first, so only the requested page and tab end up
     * visible and selected. The record page also reloads its list and re-saves the cache entity
     * each time it is chosen.
     */
    private void switchPage(int page) {
        homeRecordView.dismiss();
        homeMineView.dismiss();

        rlyRecordTab.setSelected(false);
        rlyMineTab.setSelected(false);

        switch (page) {
            case PAGE_RECORD:
                ALog.e("这里刷新：3");
                homeRecordView.initListData();
                homeRecordView.show();
                rlyRecordTab.setSelected(true);
                HomeRecordListCache.updateEntity(HomeRecordListCache.getEntity());
                break;
            case PAGE_MINE:
                homeMineView.show();
                rlyMineTab.setSelected(true);
                break;
            default:
                break;
        }

    }

    /**
     * Shared by every HomeActivity instance; written in onCreateActivity and whenever onStart
     * passes the one-minute check.
     */
    private static long LAST_SEARCH_TIME;

    @Override
    public void onMainEvent(int eventCode, Object obj) {

        // 1003 equals UserEvent.EVENT_LOGOUT_SUCCESS as well, so this comparison matches that code
        // too.
        if (eventCode == HomeEvent.EVENT_LOGOUT_SUCCESS) {
            getActivity().finish();
        }

        if (eventCode == HomeEvent.EVENT_UPDATE_MOVING_STATUS) {
            if (homeRecordView != null) {
                homeRecordView.updateMovingView();
            }
        }
        // The throttled and the unthrottled moving-status events refresh the same view.
        if (eventCode == HomeEvent.EVENT_UPDATE_MOVING_STATUS_2) {
            if (homeRecordView != null) {
                homeRecordView.updateMovingView();
            }
        }

        if (eventCode == HomeEvent.EVENT_UPDATE_MEETING_LIST) {
            if (homeRecordView == null){
                return;
            }
            ALog.e("这里刷新：EVENT_UPDATE_MEETING_LIST");
            // Only the cache entity is re-saved with a new uuid; the record view is not called
            // here, but it must exist.
            HomeRecordListCache.updateEntity(HomeRecordListCache.getEntity());
        }

        if (eventCode == HomeEvent.EVENT_UPDATE_HOME_TOP_DEVICE) {
            if (homeRecordView == null) {
                return;
            }
            homeRecordView.updateTopMocoll();
        }

        if (eventCode == HomeEvent.EVENT_START_RECORD) {
            if (homeRecordView == null) {
                return;
            }
            String msg = (String) obj;
            homeRecordView.addRecord(msg);
        }

        if (eventCode == HomeEvent.EVENT_STOP_RECORD) {
            if (homeRecordView == null) {
                return;
            }
            String msg = (String) obj;
            homeRecordView.delRecord(msg);
        }

        if (eventCode == HomeEvent.EVENT_UPDATE_SYNC_PRO_START) {
            ALog.e("收到通知，开始链接蓝牙设备");
            // Unlike onStart, this path calls DeviceConnUtils.updateDevice without the one-minute
            // check and without moving LAST_SEARCH_TIME.
            DeviceConnUtils.updateDevice();
        }

        if (eventCode == HomeEvent.EVENT_OPEN_KEFU) {
            ALog.e("启动客服");
            FeedbackActivity.startThisActivity(getActivity());
        }
        if (eventCode == HomeEvent.EVENT_OPEN_SW) {
            ALog.e("启动声纹");
            VoiceprintRecordActivity.startThisActivity(getActivity(), true);
        }
        if (eventCode == HomeEvent.EVENT_OPEN_SW_SUCCESS) {
            // Only the url entry of the map built by HomeEvent.swSuccess is read; the last
            // argument is the current time formatted as yyyy-MM-dd HH:mm:ss.
            Map<String, Object> map = (Map<String, Object>) obj;
            ALog.e("声纹提交成功");

            H5Utils.startSw(
                    getActivity(),
                    1,
                    (String) map.get("url"),
                    DateUtil.long2String(DateUtil.getTimeForLong(), "yyyy-MM-dd HH:mm:ss")
            );
        }

        if (eventCode == HomeEvent.EVENT_DOWN_DOCX) {
            BrowserUtil.openBrowser(getContext(), (String) obj);
        }

        if (eventCode == HomeEvent.EVENT_DEVICE_RECORD_CHANGE
                || eventCode == HomeEvent.EVENT_DEVICE_RECORD_STOP
                || eventCode == HomeEvent.EVENT_DEVICE_RECORD_PAUSE
                || eventCode == HomeEvent.EVENT_UPDATE_HOME_RECORD_LIST) {
            if (homeRecordView != null) {
                homeRecordView.updateRecordList();
            }
        }

        if (eventCode == HomeEvent.EVENT_UPDATE_SEARCH_STATUS) {
            if (homeMenuPopup == null) {
                return;
            }
            homeMenuPopup.updateDeviceSearchState();
        }

        if (eventCode == HomeEvent.EVENT_UPLOAD_MEDIA) {
            // The H5 page is closed through EVENT_CLOSE_H5 before the upload popup gets the raw
            // JSON payload.
            HomeEvent.closeH5();
            String json = (String) obj;
            UploadMediaPopup.showAndUpload(getActivity(), json);
        }
        if (eventCode == HomeEvent.EVENT_OPEN_NEW_WEBVIEW) {
            // The payload is a JSON object of strings read for its name and url keys. The url is
            // URL-decoded, so a%20b becomes a b; if decoding throws, the error is logged and the
            // undecoded value is passed on.
            Map<String, String> map = new Gson().fromJson((String) obj, new TypeToken<Map<String, String>>() {}.getType());

            // 解码URL
            String url = map.get("url");
            try {
                url = URLDecoder.decode(url, "UTF-8");
            } catch (Exception e) {
                ALog.e("URL解码失败: " + e.getMessage());
            }
            DirectionActivity.startThisActivity(getActivity(), map.get("name"), url);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // DeviceConnUtils asks for the Bluetooth permissions from this page.
        BlePermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result goes to the BLE helper first and then to the record page, when that page
        // exists.
        if (homeRecordView != null) {
            homeRecordView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }




    /**
     * Time of the last back press that showed the exit toast; 0 until the first press.
     */
    private long time = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes homeFolderView if it is open and consumes the key.
            if (homeFolderView != null && homeFolderView.isFolderViewOpened()) {
                homeFolderView.closeFolderView();
                return true;
            }

            exit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void exit() {
        // Two back presses within 1500 ms finish the activity: a press at T shows the toast and
        // stores T, and one at T+1200 finishes. A press at T+2000 would instead show the toast
        // again and store T+2000.
        if ((DateUtil.getTimeForLong() - time) > 1500) {
            time = DateUtil.getTimeForLong();
            ToastUtils.showToast(getActivity(), "再按一次退出");
        } else {
            finish();
        }
    }

    public void openMenu() {
        if (homeMenuPopup == null) {
            return;
        }
        homeMenuPopup.refreshAndShow();
    }

    public void openFolderView() {
        // homeFolderView is not null-checked, so this is only valid after initView.
        homeFolderView.openFolderView();
    }
}
