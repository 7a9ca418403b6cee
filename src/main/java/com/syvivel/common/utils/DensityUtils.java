/*
 * Converts dp to pixels using the display density of the application context.
 */
package com.syvivel.common.utils;

/**
 * 尺寸换算
 */
public class DensityUtils {

    /**
     * dp 转 px，四舍五入
     */
    public static int dip2px(int dp) {
        float density = SystemUtils.context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the value: 10 dp at density 2.75 gives 27.5 + 0.5 =
        // 28 px.
        return (int) (dp * density + 0.5f);
    }
}
