package com.syvivel.common.observable;

/**
 * A task for XyObservable. run() works on a worker thread; finish, error and progress are
 * delivered on the main thread. The set* methods may be called from any thread.
 */
public abstract class XyCallBack {

    /**
     * Set by setError; an addTask task then gets no automatic finish.
     */
    volatile boolean isError = false;

    /**
     * 必须重写这个方法，在子线程执行
     */
    public void run() {

    }

    /**
     * 任务执行结束回调（主线程）
     */
    public void finish(String data) {

    }

    /**
     * 任务出错回调（主线程）
     */
    public void error(String msg) {

    }

    /**
     * 任务进度回调（主线程）
     */
    public void progress(long one, long two, long three) {

    }

    /**
     * Posts finish(data) to the main thread; each call posts once more.
     */
    public void setFinish(String data) {
        XyObservable.post(() -> finish(data));
    }

    public void setFinish() {
        setFinish(null);
    }

    /**
     * Posts error(msg) to the main thread and cancels the automatic finish of addTask.
     */
    public void setError(String msg) {
        isError = true;
        XyObservable.post(() -> error(msg));
    }

    public void setProgress(long one, long two, long three) {
        XyObservable.post(() -> progress(one, two, three));
    }
}
