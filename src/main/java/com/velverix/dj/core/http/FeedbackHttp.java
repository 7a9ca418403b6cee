/*
 * Declares a feedback upload entry point taking request parameters and a string listener.
 */
package com.velverix.dj.core.http;

import com.syvivel.xyhttp.impl.OnXyStringListener;

import java.util.Map;

public class FeedbackHttp {



    public void upload(Map<String, Object> params, OnXyStringListener listener) {

    }

}
