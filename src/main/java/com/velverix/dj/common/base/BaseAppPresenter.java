/*
 * Base presenter that registers itself with the default EventBus when constructed and unregisters
 * in onDestroy. Each EventEntity posted to the bus arrives on the main thread and is unpacked into
 * onMainEvent(code, data), which subclasses override. A subclass that overrides onDestroy must
 * call super so the instance is unregistered.
 */
package com.velverix.dj.common.base;

import android.app.Activity;

import com.velverix.dj.core.event.entity.EventEntity;
import com.syvivel.common.base.presenter.BasePresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseAppPresenter extends BasePresenter {

    public BaseAppPresenter(Activity context) {
        super(context);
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
