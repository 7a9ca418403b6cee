package com.velverix.dj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velverix.dj.core.base.BaseCache;
import com.velverix.dj.module.h5.JSBridge;
import com.velverix.dj.stub.BackendServer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its host would: the backend replacement, the launcher's activity, the
 * activities the app starts, and what the screen shows.
 */
public final class AppRun {

    private static BackendServer backend;

    private AppRun() {
    }

    /** The backend replacement, started once; the app is pointed at it before ApiConfig loads. */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start();
            System.setProperty("api.base.url", backend.baseUrl());
            System.setProperty("cos.dir", new File("target/cos").getAbsolutePath());
        }
        return backend;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity. */
    public static Activity launch() {
        backend();
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Builds and shows the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle(100);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity the app asked for last, or returns null when it asked for none. */
    public static <T extends Activity> T next() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Lets worker threads and the main looper, its clock following real time, run for about the given time. */
    public static void idle(long millis) {
        await(() -> false, millis);
    }

    /**
     * Runs the main looper until the condition holds, its clock following real time (so delayed
     * posts, animations and the app's timers run; Nordic's steps and uploads run on their own
     * threads in real time); false after the time is up.
     */
    public static boolean await(BooleanSupplier condition, long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Waits until the activity's screen shows the text. */
    public static void awaitText(Activity activity, String text, long millis) {
        assertTrue("screen shows \"" + text + "\":\n" + screen(activity),
                await(() -> screen(activity).contains(text), millis));
    }

    /**
     * Drops what earlier tests left in the app's static registries: the default bus's subscribers
     * and the caches' listeners, whose activities are never destroyed under Robolectric.
     */
    @SuppressWarnings("unchecked")
    public static void clean() {
        try {
            Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            EventBus bus = EventBus.getDefault();
            for (Object subscriber : new ArrayList<>(((Map<Object, ?>) subscribers.get(bus)).keySet())) {
                bus.unregister(subscriber);
            }
            Field listeners = Class.forName(BaseCache.class.getName() + "$CacheUtils").getDeclaredField("MAP_LISTENER");
            listeners.setAccessible(true);
            ((Map<?, ?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends a message as the H5 page does through window.Android.receiveFromWeb. */
    public static void fromWeb(String json) {
        new JSBridge().receiveFromWeb(json);
        idle(200);
    }

    /** The popup window shown last, when it is still showing. */
    public static PopupWindow popup() {
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }

    /** The texts of the visible text views under a view, one per line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    /** The visible TextView under a view whose text is exactly the given one, or null. */
    public static TextView find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text's row: the text view or its nearest clickable parent. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no \"" + text + "\" in:\n" + texts(root), view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(50);
    }

    /** What the activity shows, with the popup over it. */
    public static String screen(Activity activity) {
        String texts = texts(activity.getWindow().getDecorView());
        PopupWindow popup = popup();
        return popup == null ? texts : texts + "[popup]\n" + texts(popup.getContentView());
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the activity's window, with the popup over it, into a PNG under target/screens. */
    public static File screenshot(Activity activity, String name) {
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        PopupWindow popup = popup();
        if (popup != null) {
            popup.getContentView().getRootView().draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
