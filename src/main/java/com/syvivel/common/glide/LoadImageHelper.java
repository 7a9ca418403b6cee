/*
 * Loads images into an ImageView through Glide, from a network URL or a local file path. Each
 * request is tied to the given activity.
 */
package com.syvivel.common.glide;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * 图片加载，经由 Glide
 */
public class LoadImageHelper {

    /**
     * 加载网络图片
     */
    public static void loadImage(Activity activity, ImageView imageView, String url) {
        // Glide.with(activity) binds the request to that activity's lifecycle.
        Glide.with(activity).load(url).into(imageView);
    }

    /**
     * 加载本地图片文件
     */
    public static void loadLocalImage(Activity activity, ImageView imageView, String path) {
        // Wrapping the path in a File makes Glide read it from disk rather than treat it as a URL.
        Glide.with(activity).load(new File(path)).into(imageView);
    }
}
