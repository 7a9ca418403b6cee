/*
 * Stores the home record list's folder state (name, count, folder number, label and recycle or
 * uncategorized flags) as one Entity under a fixed key through BaseCache. The static helpers each
 * build a new Entity and save it through updateEntity, which stamps a new random uuid on every
 * save. getEntity reads the Entity back, or returns a default one.
 */
package com.velverix.dj.module.home;

import android.content.Context;

import com.velverix.dj.core.base.BaseCache;

import java.util.UUID;

import lombok.Data;

public class HomeRecordListCache extends BaseCache<HomeRecordListCache.Entity> {

    public HomeRecordListCache() {
        super(Entity.class);
    }

    public HomeRecordListCache(Context context, OnCacheTListener<HomeRecordListCache.Entity> onCacheTListener) {
        // A null loaded value is replaced by a default Entity, so the listener never receives
        // null.
        super(context, Entity.class, entity -> {
            if (entity == null) {
                onCacheTListener.callback(new HomeRecordListCache.Entity());
                return;
            }

            onCacheTListener.callback(entity);
        });
    }

    @Override
    public String getKey() {
        return "CACHE-HOME-MEETING-LIST-INFO";
    }

    @Data
    public static class Entity {

        private String folderName = "全部文件";

        private int fileNum;

        private String folderNo;

        private String conLabel;

        private boolean isRecycle;

        private boolean isUncategorized;

        private String uuid = UUID.randomUUID().toString();
    }

    public static Entity getEntity() {
        Entity data = new HomeRecordListCache().getData();
        if (data == null) {
            return new Entity();
        }

        return data;
    }

    public static void updateEntity(Entity entity) {
        // A new uuid on every save means two saves of identical folder data still differ.
        entity.setUuid(UUID.randomUUID().toString());
        new HomeRecordListCache().update(entity);
    }

    public static void updateFolder(String folderName, int num, String folderNo) {
        // Each helper starts from a new Entity, so flags from an earlier save are not kept: after
        // updateDel, a later updateFolder saves isRecycle as false.
        Entity entity = new Entity();
        entity.setFolderName(folderName);
        entity.setFileNum(num);
        entity.setFolderNo(folderNo);
        updateEntity(entity);
    }

    public static void updateDel(String folderName, int num) {
        Entity entity = new Entity();
        entity.setFolderName(folderName);
        entity.setFileNum(num);
        entity.setRecycle(true);
        updateEntity(entity);
    }

    public static void updateUncate(String folderName, int num) {
        Entity entity = new Entity();
        entity.setFolderName(folderName);
        entity.setFileNum(num);
        entity.setUncategorized(true);
        updateEntity(entity);
    }

    public static void updateCon(String folderName, int num, String csv) {
        Entity entity = new Entity();
        entity.setFolderName(folderName);
        entity.setFileNum(num);
        entity.setConLabel(csv);
        updateEntity(entity);
    }
}
