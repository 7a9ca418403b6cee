/*
 * Application subclass that, at process start, stores itself in a static field and initializes
 * SystemUtils with its context.
 */
package com.velverix.dj.core.custom;

import android.app.Application;

import com.syvivel.common.utils.SystemUtils;

public class CustomApplication extends Application {

    public static CustomApplication customApplication;


    @Override
    public void onCreate() {
        super.onCreate();
        customApplication = this;
        SystemUtils.init(this);
    }

}
