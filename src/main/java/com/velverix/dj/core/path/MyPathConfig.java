/*
 * Provides the app's cache directory under the internal files directory, and random file names
 * inside it. Both paths are computed when the class loads, so SystemUtils.context must be set
 * before this class is first used.
 */
package com.velverix.dj.core.path;

import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * APP路径相关配置
 */
public class MyPathConfig {




    // App基础路径
    private static final String BOX_BASE_PATH = SystemUtils.context.getFilesDir().getPath();


    private static final String BOX_CACHE_PATH = StrUtils.format("{}{}{}", BOX_BASE_PATH, File.separator, "cache1");




    /**
     * 创建应用的存储目录
     */
    public static void init() {
        List<String> list = new ArrayList<String>();
        list.add(BOX_BASE_PATH);
        list.add(BOX_CACHE_PATH);
        for(int i = 0; i < list.size(); i++) {
            File file = new File(list.get(i));
            if(!file.exists()) {
                // mkdir creates one level only, and the base comes first in the list so the cache
                // directory's parent already exists.
                file.mkdir();
            }
        }
    }


    // region 获取缓存路径


    public static String getCachePath() {
        init();
        return BOX_CACHE_PATH;
    }


    public static String getCachePathBySuffix(String suffix) {
        // For example, suffix "pcm" gives <cache>/<random UUID>.pcm; only the name is made, not
        // the file.
        return StrUtils.format("{}{}{}.{}", getCachePath(), File.separator, UUID.randomUUID().toString(), suffix);
    }




    // endregion





}
