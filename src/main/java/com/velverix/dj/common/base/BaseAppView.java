/*
 * Base view with the same event wiring as the presenter base: both constructors register with the
 * default EventBus, and each EventEntity posted to the bus is forwarded on the main thread to the
 * overridable onMainEvent(code, data).
 */
package com.velverix.dj.common.base;

import android.app.Activity;
import android.view.View;

import com.velverix.dj.core.event.entity.EventEntity;
import com.syvivel.common.base.ui.BaseView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAppView extends BaseView {

    public BaseAppView(Activity context) {
        super(context);
        EventBus.getDefault().register(this);
    }

    public BaseAppView(Activity context, View rootView) {
        super(context, rootView);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(EventEntity eventEntity) {
        onMainEvent(eventEntity.getCode(), eventEntity.getData());
    }
    public void onMainEvent(int code, Object data) {}

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }
}
