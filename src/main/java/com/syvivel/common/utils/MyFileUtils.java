/*
 * Path helpers built on java.io.File: existence checks, deletion, splitting a file name at its
 * last dot, and a readable size label.
 */
package com.syvivel.common.utils;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

/**
 * 文件工具
 */
public class MyFileUtils {

    /**
     * 路径是否为已存在的文件，null 为 false
     */
    public static boolean isFile(String path) {
        // Directories and missing paths both count as not a file.
        return path != null && new File(path).isFile();
    }

    public static boolean isNotFile(String path) {
        return !isFile(path);
    }

    public static boolean deleteFile(String path) {
        // Only regular files are deleted. The result is false when the path is not a file or the
        // delete fails.
        return isFile(path) && new File(path).delete();
    }

    /**
     * 后缀名，不含点，例如 "/a/b.mp3" 为 "mp3"；没有后缀为 ""
     */
    public static String getSuffix(String path) {
        // Only the last path segment is searched, so a dot in a directory name is ignored.
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // A leading dot counts as a separator: ".nomedia" gives "nomedia".
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * 不含目录与后缀的文件名，例如 "/a/20240102030405.mp3" 为 "20240102030405"
     */
    public static String getRealFileName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the last suffix is cut, so "a.tar.gz" gives "a.tar".
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * 可读的文件大小，例如 "1.5 MB"
     */
    public static String getFileSizeName(Context context, long size) {
        // Formatter picks the unit and the locale's number style from the context.
        return Formatter.formatFileSize(context, size);
    }
}
