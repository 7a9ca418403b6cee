/*
 * Keeps one shared MediaPlayer behind static methods, so the app plays a single track at a time.
 * Call initMusic first for each file. It drops the old player and its position listener, then
 * prepares a new player. start begins playback and a 100 ms loop on the handler that passes the
 * current position to the listener for as long as the player reports it is playing. pause saves
 * the position in nowPlayTime and stop sets it to zero. Listeners belong to the current player
 * instance, so set them again after each initMusic.
 */
package com.velverix.dj.core.utils;

import android.media.MediaPlayer;
import android.os.Handler;

import com.velverix.dj.common.impl.OnPlayPositionListener;

import java.io.IOException;

/**
 * @description：音乐播放辅助工具类
 */
public class MusicPlayUtils {// 监听进度

    private static OnPlayPositionListener onPlayPositionListener;
    /**
     * Replaced on every initMusic call; every other method acts on whichever instance is current
     * at the time.
     */
    private static MediaPlayer musicPlay = new MediaPlayer();

    /**
     * Set to the player position by pause, and reset to 0 by stop and initMusic.
     */
    private static int nowPlayTime = 0;//当前播放位置

    private static String musicPath = ""; //音乐路径

    /**
     * Points the player at a new file and prepares it synchronously. The old player is released
     * and a new one is built, so listeners set on the old one are lost. Failures are only printed,
     * not rethrown: false tells the caller that the player is not prepared and must not be used.
     */
    public static boolean initMusic(String musicPath){


        // Cleared so the new track reports no positions until a caller sets a listener again with
        // setPlayPositionListener.
        onPlayPositionListener = null;
        MusicPlayUtils.musicPath = musicPath;
        nowPlayTime = 0;
        if (musicPlay != null) {
            musicPlay.reset();
            musicPlay.release();
            musicPlay = null;
        }
        if(musicPlay == null){
            musicPlay = new MediaPlayer();
        }
        try {
            musicPlay.setDataSource(MusicPlayUtils.musicPath);
            musicPlay.prepare();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void start(){
        musicPlay.start();
        // The first tick runs 100 ms after start. updateThread posts itself again only while
        // isPlay is true, so pause or stop ends the loop and the next start begins a new one.
        handler.postDelayed(updateThread, 100);
    }

    public static void seekTo(int i) {
        musicPlay.seekTo(i);
    }

    public static  void pause(){
        if(musicPlay != null) {
            nowPlayTime = getPosition();
            musicPlay.pause();
        }
    }

    public static void stop() {
        if(musicPlay != null) {
            nowPlayTime = 0;
            musicPlay.stop();
        }
    }

    public static int getPosition() {
        return musicPlay.getCurrentPosition();
    }

    /**
     * isPlaying throws IllegalStateException on a player that is not initialized or has been
     * released; that case counts as not playing.
     */
    public static boolean isPlay() {
        if (musicPlay == null) {
            return false;
        } else {
            try {
                return musicPlay.isPlaying();
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that loads this class, so that
     * thread needs a Looper, normally the main thread.
     */
    static Handler handler = new Handler();

    static Runnable updateThread = new Runnable() {

        @Override
        public void run() {
            if (isPlay()) {
                if (onPlayPositionListener != null) {
                    onPlayPositionListener.onPosition(getPosition());
                }
                handler.postDelayed(updateThread, 100);
            }
        }
    };

    public static void setPlayPositionListener(OnPlayPositionListener onPlayPositionListener) {
        MusicPlayUtils.onPlayPositionListener = onPlayPositionListener;
    }

    /**
     * 设置播放完成监听器
     * @param playCompletionListener 播放完成回调
     */

    public static void setOnCompletionListener(MediaPlayer.OnCompletionListener playCompletionListener){
        // Applies only to the current player; initMusic builds a new one, so call this after each
        // initMusic.
        musicPlay.setOnCompletionListener(playCompletionListener);
    }


    public static String getMusicPath() {
        return musicPath;
    }

    public static int getDuration() {

        // Length of the prepared track in milliseconds.
        return musicPlay.getDuration();
    }
}
