/*
 * Inflates a layout without attaching it to a parent.
 */
package com.syvivel.common.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 布局工具
 */
public class ViewUtil {

    /**
     * 加载布局，不挂到父布局上
     */
    public static View getView(Context context, int layoutId) {
        // With a null root, the layout_* attributes on the layout's root element are not applied.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
