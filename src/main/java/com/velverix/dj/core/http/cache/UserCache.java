/*
 * Caches the signed-in user's session (phone, token, current company and role codes, and profile)
 * under the "USER" key. The static helpers create a new UserCache for each read or write, so no
 * instance is held between calls. Login state depends only on whether the stored token is
 * non-empty.
 */
package com.velverix.dj.core.http.cache;

import android.content.Context;

import com.velverix.dj.core.base.BaseCache;
import com.syvivel.common.utils.StrUtils;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用于缓存用户数据
 */
public class UserCache extends BaseCache<UserCache.UserEntity> {

    public UserCache() {
        super(UserEntity.class);
    }

    public UserCache(Context context, OnCacheTListener<UserEntity> onCacheListener) {
        super(context, UserEntity.class, onCacheListener);
    }

    /**
     * The entity written here has only the token set; phone, corp, staff and userInfo are passed
     * as null.
     */
    public static void setToken(String token){
        UserCache.UserEntity userEntity = new UserCache.UserEntity();
        userEntity.setToken(token);
        new UserCache().update(userEntity);
    }
    /**
     * This never returns null: when nothing is cached it returns an empty entity, so callers can
     * chain getters such as getToken without a null check.
     */
    public static UserCache.UserEntity getUser(){
        UserCache.UserEntity user = new UserCache().getData();
        if(user == null){
            return new UserCache.UserEntity();
        }
        return user;
    }

    public static boolean isNotLogin(){
        return !isLogin();
    }

    /**
     * A null or empty token counts as logged out, and isNotLogin is the exact negation of this
     * check.
     */
    public static boolean isLogin(){
        return StrUtils.isNotEmpty(getUser().getToken());
    }

    @Override
    public String getKey() {
        return "USER";
    }

    /**
     * The all-args constructor takes its fields in declaration order: phone, token, corp, staff,
     * userInfo.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    public static class UserEntity{
        /**
         * 手机号
         */
        private String phone;
        /**
         * token值
         */
        private String token;
        /**
         * 当前所在公司码
         */
        private String corp;
        /**
         * 当前所在职务码
         */
        private String staff;
        /**
         * 用户基础信息
         */
        private UserInfo userInfo;
    }

    /**
     * The profile lists each role the user holds in staffs, and each role entry carries its
     * company's code, name and logo.
     */
    @Data
    public static class UserInfo{
        /**
         * 头像链接
         */
        private String avatar;
        /**
         * 最新昵称
         */
        private String nickname;
        /**
         * 手机号
         */
        private String phone;
        /**
         * 用户别名
         */
        private String aliasId;
        /**
         * 用户号
         */
        private String userNo;
        /**
         * 职务信息
         */
        private List<Staffs> staffs;
    }

    /**
     * 用户持有职务信息（每个职务关联公司）,响应字段
     */
    @Data
    public static class Staffs{

        /**
         * 当前所在的公司码
         */
        private String flag;
        /**
         * 关联的公司码
         */
        private String copeNo;
        /**
         * 用户拥有的角色码
         */
        private String staffCode;
        /**
         * 公司名称
         */
        private String corpName;
        /**
         * 公司logo
         */
        private String logo;
        /**
         * 该公司是否为新入驻/创建
         */
        private boolean isNew;

    }

}
