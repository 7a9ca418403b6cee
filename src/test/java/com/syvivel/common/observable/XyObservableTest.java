/*
 * Checks how XyObservable dispatches tasks. Each callback is recorded into a shared list with its
 * kind, its value and whether it ran on the main looper, and the test polls that list while
 * draining the Robolectric main looper. Each case queues a task with addTask or addTaskNotFinish,
 * waits, asserts on the list, then clears it before the next case.
 */
package com.syvivel.common.observable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * XyObservable's contract: finish after run unless an error was set, finish only on setFinish
 * for addTaskNotFinish, and every callback on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class XyObservableTest {

    /**
     * A copy-on-write list, so it can be read while callbacks append to it without locking.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    private class Recorder extends XyCallBack {
        @Override
        public void finish(String value) {
            // Each entry is "kind:value:onMain". For example, finish("a") run on the main looper
            // records "finish:a:true".
            calls.add("finish:" + value + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }

        @Override
        public void error(String msg) {
            calls.add("error:" + msg + ":" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    private void waitFor(int count) throws InterruptedException {
        // Polls at most 300 rounds of 10 ms, about 3 s, and drains the main looper each round so
        // posted callbacks can run. It stops early once count entries exist.
        for (int i = 0; i < 300 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more pause and drain lets any extra callback show up, so the exact size checks catch
        // duplicates.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addTaskFinishesByItselfUnlessAnErrorIsSet() throws Exception {
        // run is not overridden here, so the task is expected to finish by itself once run
        // returns.
        XyObservable.addTask(new Recorder());
        waitFor(1);
        assertEquals(1, calls.size());
        assertEquals(true, calls.get(0).startsWith("finish:") && calls.get(0).endsWith(":true"));
        calls.clear();
        XyObservable.addTask(new Recorder() {
            @Override
            public void run() {
                setError("stopped");
            }
        });
        waitFor(1);
        assertEquals(List.of("error:stopped:true"), calls);
        calls.clear();
        XyObservable.addTask(new Recorder() {
            @Override
            public void run() {
                // A thrown exception is expected to reach error, with its message carried through.
                throw new IllegalStateException("boom");
            }
        });
        waitFor(1);
        assertEquals(1, calls.size());
        assertEquals(true, calls.get(0).startsWith("error:") && calls.get(0).contains("boom"));
    }

    @Test
    public void addTaskNotFinishFinishesOnlyOnSetFinish() throws Exception {
        XyObservable.addTaskNotFinish(new Recorder());
        waitFor(1);
        // No setFinish call was made, so nothing may be recorded even after the wait.
        assertEquals(0, calls.size());
        XyObservable.addTaskNotFinish(new Recorder() {
            @Override
            public void run() {
                setFinish("a");
                // The second setFinish comes from another thread, yet both finishes must be
                // delivered on the main looper.
                new Thread(() -> setFinish("b")).start();
            }
        });
        waitFor(2);
        assertEquals(2, calls.size());
        assertEquals(true, calls.contains("finish:a:true") && calls.contains("finish:b:true"));
    }
}
