/*
 * Formats a millisecond count as hours:mm:ss.S. The hours are worked out here and padded to two
 * digits, and DateUtil formats the rest.
 */
package com.velverix.dj.core.utils;

import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.StrUtils;

/**
 * @description： 时分秒转换工具类
 */
public class TimeShowUtils {

    /**
     *
     * 毫秒数转化为       时:分:秒.毫秒  时间格式
     *
     */

    public static String show(long time){
       // Example: 3,723,500 ms gives 1 hour, shown as "01". Counts of 100 hours or more print all
       // their digits.
       int  showTimeH = (int)(time/ 1000 / 3600);
       String  showTimeHStr = StrUtils.format("{}{}", showTimeH < 10 ? "0" : "", showTimeH);

       return  StrUtils.format("{}:{}", showTimeHStr, DateUtil.long2String(time, "mm:ss.S"));
    }
}
