package com.syvivel.common.observable;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs XyCallBack tasks on worker threads. The pool grows as needed, because some tasks loop for
 * as long as a recording lasts.
 */
public class XyObservable {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs callBack.run() on a worker thread, then posts finish(null) to the main thread unless
     * setError was called. A RuntimeException from run is posted to error instead.
     */
    public static void addTask(XyCallBack callBack) {
        EXECUTOR.execute(() -> {
            if (runSafely(callBack) && !callBack.isError) {
                callBack.setFinish(null);
            }
        });
    }

    /**
     * Runs callBack.run() on a worker thread; finish comes only from callBack.setFinish, which may
     * be called any number of times, from any thread, also after run has returned.
     */
    public static void addTaskNotFinish(XyCallBack callBack) {
        EXECUTOR.execute(() -> runSafely(callBack));
    }

    /**
     * @return false when run threw
     */
    private static boolean runSafely(XyCallBack callBack) {
        try {
            callBack.run();
            return true;
        } catch (RuntimeException e) {
            callBack.setError(e.toString());
            return false;
        }
    }

    static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }
}
