/*
 * A popup that plays one audio file through MusicPlayUtils, with a seek bar, elapsed and total
 * time, the file path and a play/pause button. musicPlay checks and loads the file, starts
 * playback, sizes the seek bar and then shows the popup. A position listener moves the seek bar,
 * whose change handler updates the elapsed label, and dismissing the popup by any route stops
 * playback.
 */
package com.velverix.dj.core.record;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velverix.dj.R;
import com.velverix.dj.core.utils.MusicPlayUtils;
import com.syvivel.common.base.popup.BasePopup;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.MyFileUtils;
import com.syvivel.common.utils.ToastUtils;

/**
 * 播放录音
 */
public class MusicPlayPopup extends BasePopup {

    // 全局ui控件获取
    private TextView tvPlayTime;
    private TextView tvTotalTime;
    private SeekBar sbMusic;
    private ImageView ivPlay;
    private TextView tvPath;

    public MusicPlayPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_music_play;
    }

    @Override
    protected void initView() {

        tvPlayTime = findView(R.id.tv_play_time);
        tvTotalTime = findView(R.id.tv_total_time);
        tvPath = findView(R.id.tv_path);
        sbMusic = findView(R.id.sb_music);
        ivPlay = findView(R.id.iv_play, this);
        findView(R.id.lly_content, this);
        findView(R.id.rly_bg, this);


        sbMusic.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs both for user drags and for moves made by the playback position
                // listener, so the label always follows the bar.
                tvPlayTime.setText(DateUtil.int2mmss(sbMusic.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // After a drag, playback seeks to the new position and the current play or pause
                // state is applied again, then the icon is refreshed.
                MusicPlayUtils.seekTo(sbMusic.getProgress());
                if (MusicPlayUtils.isPlay()) {
                    MusicPlayUtils.start();
                } else {
                    MusicPlayUtils.pause();
                }
                updateIvPlay();
            }
        });
        // Dismissal by the background tap or any other route passes through this listener, so
        // playback never outlives the popup.
        onCreatePopupWindow();
    }


    @Override
    public void onClick(View view) {
        int ids = view.getId();
        // lly_content is also routed here but matches no branch, so a tap on the content does
        // nothing while a tap on the background closes the popup.
        if (ids == R.id.rly_bg) {
            dismiss();
        } else if (ids == R.id.iv_play) {
            if (MusicPlayUtils.isPlay()) {
                MusicPlayUtils.pause();
            } else {
                MusicPlayUtils.start();
            }
            updateIvPlay();
        }
    }


    // region 窗口方法


    private void onCreatePopupWindow() {
        this.setOnDismissListener(() -> {
            MusicPlayUtils.stop();
        });
    }

    /**
     * While playing, the button shows the pause icon; otherwise it shows the start icon.
     */
    private void updateIvPlay() {
        if (MusicPlayUtils.isPlay()) {
            ivPlay.setImageResource(R.drawable.ic_record_pause);
        } else {
            ivPlay.setImageResource(R.drawable.ic_record_start);
        }
    }





    public void musicPlay(String filePath) {
        // A missing file only shows a toast; the popup is not shown.
        if (MyFileUtils.isNotFile(filePath)) {
            ToastUtils.showToast(getActivity(), "播放失败，文件不存在");
            return;
        }
        // A file that cannot be prepared, e.g. corrupt, is not played either.
        if (!MusicPlayUtils.initMusic(filePath)) {
            ToastUtils.showToast(getActivity(), "播放失败，文件无法播放");
            return;
        }
        MusicPlayUtils.start();
        tvPath.setText(filePath);
        // initMusic must run before getDuration, since the seek bar range and total time come from
        // the loaded file.
        sbMusic.setMax(MusicPlayUtils.getDuration());  //设置seekBar最大刻度
        // Max and total text use the same duration value as the seek positions, so progress and
        // the mm:ss labels line up.
        tvTotalTime.setText(DateUtil.int2mmss(MusicPlayUtils.getDuration()));

        // Each position update moves the bar, which in turn updates the elapsed-time label through
        // onProgressChanged.
        MusicPlayUtils.setPlayPositionListener(time -> {
            sbMusic.setProgress(time);
        });

        // The popup is shown last, once the path, range and listener are in place.
        show();
    }




    // endregion




}
