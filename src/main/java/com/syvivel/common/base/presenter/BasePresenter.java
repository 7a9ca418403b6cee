package com.syvivel.common.base.presenter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Logic holder bound to an activity. Every presenter is kept per activity; BaseActivity forwards
 * its lifecycle through the static do* methods.
 */
public abstract class BasePresenter {

    /**
     * Presenters made for each activity, in creation order. Only touched on the main thread.
     */
    private static final Map<Activity, List<BasePresenter>> PRESENTERS = new HashMap<>();

    private Activity activity;

    public BasePresenter(Activity activity) {
        this.activity = activity;
        List<BasePresenter> list = PRESENTERS.get(activity);
        if (list == null) {
            list = new ArrayList<>();
            PRESENTERS.put(activity, list);
        }
        list.add(this);
    }

    public Activity getActivity() {
        return activity;
    }

    public void onCreate() {

    }

    public void onStart() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {

    }

    private static List<BasePresenter> getPresenters(Activity activity) {
        List<BasePresenter> list = PRESENTERS.get(activity);
        // A copy, so a presenter made during dispatch does not disturb the loop.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static void doCreate(Activity activity) {
        for (BasePresenter presenter : getPresenters(activity)) {
            presenter.onCreate();
        }
    }

    public static void doStart(Activity activity) {
        for (BasePresenter presenter : getPresenters(activity)) {
            presenter.onStart();
        }
    }

    public static void doResume(Activity activity) {
        for (BasePresenter presenter : getPresenters(activity)) {
            presenter.onResume();
        }
    }

    public static void doPause(Activity activity) {
        for (BasePresenter presenter : getPresenters(activity)) {
            presenter.onPause();
        }
    }

    public static void doStop(Activity activity) {
        for (BasePresenter presenter : getPresenters(activity)) {
            presenter.onStop();
        }
    }

    /**
     * Calls onDestroy on the activity's presenters and forgets them (subclasses need not call
     * super).
     */
    public static void doDestroy(Activity activity) {
        List<BasePresenter> list = PRESENTERS.remove(activity);
        if (list == null) {
            return;
        }
        for (BasePresenter presenter : list) {
            presenter.onDestroy();
        }
    }
}
