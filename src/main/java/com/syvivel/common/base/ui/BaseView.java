package com.syvivel.common.base.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A part of an activity's screen with its own layout and lifecycle. Every view is kept per
 * activity; BaseActivity forwards its lifecycle through the static do* methods.
 */
public abstract class BaseView implements View.OnClickListener {

    /**
     * Views made for each activity, in creation order. Only touched on the main thread.
     */
    private static final Map<Activity, List<BaseView>> VIEWS = new HashMap<>();

    private Activity activity;

    private View view;

    /**
     * Inflates getLayoutId(); the root fills its parent when added to one.
     */
    public BaseView(Activity activity) {
        this.activity = activity;
        this.view = LayoutInflater.from(activity).inflate(getLayoutId(), null);
        this.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        init();
    }

    /**
     * Works on an existing root view (for example the activity's own) instead of inflating.
     */
    public BaseView(Activity activity, View rootView) {
        this.activity = activity;
        this.view = rootView;
        init();
    }

    /**
     * Registers the view with its activity, then runs initView before onCreateView.
     */
    private void init() {
        List<BaseView> list = VIEWS.get(activity);
        if (list == null) {
            list = new ArrayList<>();
            VIEWS.put(activity, list);
        }
        list.add(this);
        initView();
        onCreateView();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void onCreateView();

    @Override
    public void onClick(View v) {

    }

    public View getView() {
        return view;
    }

    public Activity getActivity() {
        return activity;
    }

    public final <E extends View> E findView(int id) {
        return view.findViewById(id);
    }

    public final <E extends View> E findView(int id, View.OnClickListener onClickListener) {
        E v = findView(id);
        v.setOnClickListener(onClickListener);
        return v;
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        view.setVisibility(View.GONE);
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

    private static List<BaseView> getViews(Activity activity) {
        List<BaseView> list = VIEWS.get(activity);
        // A copy, so a view made or dropped during dispatch does not disturb the loop.
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public static void doStart(Activity activity) {
        for (BaseView baseView : getViews(activity)) {
            baseView.onStart();
        }
    }

    public static void doResume(Activity activity) {
        for (BaseView baseView : getViews(activity)) {
            baseView.onResume();
        }
    }

    public static void doPause(Activity activity) {
        for (BaseView baseView : getViews(activity)) {
            baseView.onPause();
        }
    }

    public static void doStop(Activity activity) {
        for (BaseView baseView : getViews(activity)) {
            baseView.onStop();
        }
    }

    /**
     * Calls onDestroy on the activity's views and forgets them (subclasses need not call super).
     */
    public static void doDestroy(Activity activity) {
        List<BaseView> list = VIEWS.remove(activity);
        if (list == null) {
            return;
        }
        for (BaseView baseView : list) {
            baseView.onDestroy();
        }
    }
}
