/*
 * Reports any non-null object as not empty, even an empty string.
 */
package com.syvivel.common.utils.xy;

/**
 * 对象判空
 */
public class XyObjUtils {

    public static boolean isNotEmpty(Object obj) {
        return obj != null;
    }
}
