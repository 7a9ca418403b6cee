/*
 * Builds a fresh set of request headers on each call. The JSON content type is always included.
 * When a context is available and a user is logged in, it also adds the cached user's token, plus
 * the corp and staff ids when they are non-empty.
 */
package com.velverix.dj.core.http.config;

import com.velverix.dj.core.http.cache.UserCache;
import com.syvivel.common.utils.DateUtil;
import com.syvivel.common.utils.PackageUtils;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.common.utils.SystemUtils;
import com.syvivel.xyhttp.entity.HttpHeaders;

/**
 * 全局接口头部配置
 */
public class HttpHeadConfig {




    // 头部文件 Content-Type
    public static final String CONTENT_TYPE = "application/json";


    // region Http 头部参数配置



    /**
     * 获取全局头部参数
     */
    public static HttpHeaders getHttpHeadConfig() {
        DateUtil.getTimeForLong();
        PackageUtils.getPackageVersion(SystemUtils.context);
        HttpHeaders headers = new HttpHeaders();
        headers.put("Content-Type", CONTENT_TYPE);



        // 动态数据处理
        if (SystemUtils.context != null) {
            // 读取登录信息
            if (UserCache.isLogin()) {
                // The token is put as it is, while corp and staff are left out when empty.
                UserCache.UserEntity user = UserCache.getUser();

                // token
                headers.put("c-token", user.getToken());

                // 机构id
                if (StrUtils.isNotEmpty(user.getCorp())) {
                    headers.put("c-corp", user.getCorp());
                }

                // 用户ID
                if (StrUtils.isNotEmpty(user.getStaff())) {
                    headers.put("c-staff", user.getStaff());
                }


            }

        }

        return headers;
    }



    // endregion



}
