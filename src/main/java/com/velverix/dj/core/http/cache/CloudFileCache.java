/*
 * Caches cloud-file counts (total, uncategorized, recycle bin, per folder and per label) under a
 * single key. When built with a context and a listener, it writes the count for the view that
 * HomeRecordListCache currently shows into that cache, then passes the entity on. The view is
 * chosen by the prefix of the stored folder name, or by a matching folder number or label name. An
 * empty folder name falls back to the all-files view.
 */
package com.velverix.dj.core.http.cache;

import android.content.Context;

import com.velverix.dj.core.base.BaseCache;
import com.velverix.dj.module.home.HomeRecordListCache;
import com.syvivel.common.utils.ALog;
import com.syvivel.common.utils.StrUtils;

import java.util.List;

import lombok.Data;

public class CloudFileCache extends BaseCache<CloudFileCache.Entity> {

    public CloudFileCache() {
        super(Entity.class);
    }

    public CloudFileCache(Context context, OnCacheTListener<Entity> onCacheListener) {
        // The callback given to BaseCache replaces a null entity with an empty one, so every count
        // reads as zero and the listener never receives null.
        super(context, Entity.class, entity -> {
            if (entity == null){
                entity = new Entity();
            }

            HomeRecordListCache.Entity homeRecordListCacheEntity = HomeRecordListCache.getEntity();
            // With no folder name stored yet, the home view defaults to all files with a null
            // folder number; for example, a totalNum of 12 gives the label "全部文件(12)".
            if(StrUtils.isEmpty(homeRecordListCacheEntity.getFolderName())){
                ALog.e("还没初始化");
                HomeRecordListCache.updateFolder((StrUtils.format("全部文件({})",entity.getTotalNum())),entity.getTotalNum(),null);
            }else {
                //如果是全部文件
                if(homeRecordListCacheEntity.getFolderName().startsWith("全部文件")){
                    // A prefix match is used because the stored name already carries an old count,
                    // so "全部文件(5)" is rebuilt with the new total.
                    HomeRecordListCache.updateFolder((StrUtils.format("全部文件({})",entity.getTotalNum())),entity.getTotalNum(),null);
                }

                //如果是回收站
                if(homeRecordListCacheEntity.getFolderName().startsWith("回收站")){
                    ALog.e("清空回收站");
                    HomeRecordListCache.updateDel((StrUtils.format("回收站({})",entity.getRecycleNum())),entity.getRecycleNum());
                }
                //未分类文件
                if(homeRecordListCacheEntity.getFolderName().startsWith("未分类文件")){
                    HomeRecordListCache.updateUncate((StrUtils.format("未分类文件({})",entity.getUncategorizedNum())),entity.getUncategorizedNum());
                }

                //更新文件夹
                if(homeRecordListCacheEntity.getFolderNo()!=null && entity.getFolderList()!=null){
                    for (Folder folder : entity.getFolderList()) {
                        if(folder.getFolderNo().equals(homeRecordListCacheEntity.getFolderNo())){
                            HomeRecordListCache.updateFolder((StrUtils.format("{}({})",folder.getName(),folder.getFileNum())),folder.getFileNum(),folder.getFolderNo());
                        }
                    }
                }

                //更新标签
                if(homeRecordListCacheEntity.getConLabel()!=null && entity.getConLabelList()!=null){
                    // Labels are matched on their name text, and that name is passed back as the
                    // label identifier when the home view is updated.
                    for (ConLabel conLabel : entity.getConLabelList()) {
                        if(conLabel.getConLabel().equals(homeRecordListCacheEntity.getConLabel())){
                            HomeRecordListCache.updateCon((StrUtils.format("{}({})",conLabel.getConLabel(),conLabel.getFileNum())),conLabel.getFileNum(),conLabel.getConLabel());
                        }
                    }

                }



            }


            // The listener runs only after all of the home-view updates above are done.
            onCacheListener.callback(entity);
        });
    }


    @Override
    public String getKey() {
        // This key identifies the stored entity, so every instance reads and writes the same
        // record.
        return "CACHE-CLOUD-FILE-INFO";
    }



    /**
     * Counts are primitive ints that default to 0, while the two lists may stay null; the matching
     * loops above are skipped when they are.
     */
    @Data
    public static class Entity {
        /**
         * 全部文件总数
         */
        private int totalNum;
        /**
         * 未分类文件总数
         */
        private int uncategorizedNum;
        /**
         * 回收站文件数量
         */
        private int recycleNum;
        /**
         * 文件夹列表
         */
        private List<Folder> folderList;
        /**
         * 标签列表
         */
        private List<ConLabel> conLabelList;

    }

    /**
     * 公用的文件夹实体
     */
    @Data
    public static class Folder {
        /**
         * 文件夹编号
         */
        private String folderNo;
        /**
         * 文件夹名称
         */
        private String name;
        /**
         * 文件夹颜色
         */
        private String color;
        /**
         * 文件数量
         */
        private int fileNum;
    }

    /**
     * A label entry pairs a name with a file count, and the name itself serves as the key matched
     * against the home view.
     */
    @Data
    public static class ConLabel {
        /**
         * 标签名称
         */
        private String conLabel;
        /**
         * 文件数量
         */
        private int fileNum;
    }

}
