package com.velverix.dj.common.base;

import android.os.Bundle;

import com.velverix.dj.core.base.BaseCache;
import com.velverix.dj.core.event.entity.EventEntity;
import com.syvivel.common.base.ui.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers with the default EventBus in onCreate and stays registered until onDestroy, so an
 * activity hidden under another still receives events. At onDestroy it also drops the cache
 * listeners registered with it.
 */
public abstract class BaseAppActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, so onMainEvent may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(EventEntity eventEntity) {
        onMainEvent(eventEntity.getCode(), eventEntity.getData());
    }

    /**
     * Override to handle events; the default ignores them.
     */
    public void onMainEvent(int code, Object data) {}

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        BaseCache.removeListeners(this);
        super.onDestroy();
    }
}
