/*
 * Offers a choice between picking a phone file and picking from the album, then checks the chosen
 * path and opens the H5 detail page with it. Each picker row first closes the popup with the alpha
 * fade, then passes the returned uri to updateMedia with a label naming its source. The background
 * and the close icon only close the popup. updateMedia accepts a path only when the file exists,
 * its extension is in formatList and its duration is at most five hours; otherwise it shows a
 * prompt instead.
 */
package com.velverix.dj.module.popup;

import android.app.Activity;
import android.view.View;

import com.velverix.dj.R;
import com.velverix.dj.module.ble.DeviceMoveFileUtils;
import com.velverix.dj.module.file.SelectAlbumActivity;
import com.velverix.dj.module.file.SelectFileActivity;
import com.velverix.dj.module.h5.H5Utils;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SelectMediaPopup extends BasePopup {


    public SelectMediaPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_select_media;
    }

    @Override
    protected void initView() {

        // The background and the close icon both close the popup with the fade and produce no
        // result.
        findView(R.id.tv_bg, v -> dismissForAlpha());
        findView(R.id.iv_close, v -> dismissForAlpha());

        findView(R.id.tv_file, v -> {
            dismissForAlpha();

            // 跳转 到指定的文件选择目录
            SelectFileActivity.startThisActivity(getActivity(), SelectFileActivity.SELECT_FILE_TYPE.FILE, uri -> {
                // The label is sent on to the detail page as conLabel.
                updateMedia(uri, "手机文件上传");

            });
        });


        findView(R.id.tv_album, v -> {

            dismissForAlpha();

            //跳转至相册
            SelectAlbumActivity.startThisActivity(getActivity(), uri -> {
                updateMedia(uri, "手机相册上传");
            });
        });

    }


    @Override
    public void onClick(View v) {

    }


    /**
     * Extensions are stored without the dot and compared in lowercase; the first seven are audio
     * and the rest are video.
     */
    String[] formatList = new String[]{
            "mp3", "wav", "m4a", "aac", "wma", "ogg", "amr", // 音频格式
            "avi", "mov", "mp4", "wmv", "flv", "mpeg" // 视频格式
    };

    /**
     * 更新媒体文件
     * 更新时先判断文件格式是否符合要求，再判断时长是否超过5小时。均符合要求的话进入详情页面
     *
     * @param uri 媒体文件地址
     */
    private void updateMedia(String uri, String conLabel) {

        if (StrUtils.isEmpty(uri) || MyFileUtils.isNotFile(uri)) {
            ToastUtils.showToast(getActivity(), "导入失败，文件不存在");
            return;
        }
        ALog.e("请求返回的文件:{}", uri);

        // The lowercased copy is used only for the extension test, so SONG.MP3 matches mp3, while
        // the original path is kept for the file and duration lookups.
        String uStr = uri.toLowerCase();

        for (String s : formatList) {
            if (uStr.endsWith("." + s)) {
                //音频超过五小时，不允许导入
                if (DeviceMoveFileUtils.getDurationByPath(uri) > 18000_000) {
                    PromptPopup.showByToast(getActivity(), "音频过长，最长仅支持5小时以内的音频");
                    return;
                }

                Map<String, Object> map = new HashMap<>();
                map.put("title", new File(uri).getName());
                map.put("path", uri);
                map.put("conLabel", conLabel);
                // The date entry holds the duration divided by 1000, so milliseconds become
                // seconds.
                map.put("date", DeviceMoveFileUtils.getDurationByPath(uri) / 1000);

                H5Utils.start(getActivity(), "subpages/index/detail", map);
                // Returns after the first matching extension, so the unsupported-format prompt
                // below appears only when no extension matches.
                return;
            }
        }

        PromptPopup.showByToast(getActivity(), "不支持的文件格式，请选择正确的音视频文件");
    }

}
