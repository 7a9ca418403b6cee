package com.velverix.dj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velverix.dj.core.path.MyPathConfig;
import com.velverix.dj.domain.MainActivity;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.stub.La51Device;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorder jobs' start: a user whose recorder is bound (on the server and on the device, as
 * the app's bind leaves them), the app run from its start to the home screen, which connects the
 * recorder by itself. Activities are built with their controllers, so finished ones are destroyed
 * as the system would and drop off the event bus.
 */
final class RecorderRun {

    final WebLogin login;
    final La51Device la51;
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    private RecorderRun(WebLogin login, La51Device la51) {
        this.login = login;
        this.la51 = la51;
    }

    /**
     * A user past the first-run steps with a recorder in range, bound to them on the server and
     * holding their alias id.
     */
    static RecorderRun bound(String phone, String mac, String sn, String deviceName) {
        DeviceRun.radioOn();
        La51Device la51 = La51Device.install(AppRun.app(), mac, "LA51-" + sn, sn);
        WebLogin login = WebLogin.of(phone);
        login.api("PUT", "user/isold/update", null);
        JsonObject bind = new JsonObject();
        bind.addProperty("name", deviceName);
        bind.addProperty("deviceSn", sn);
        login.api("POST", "user/device/bind", bind);
        la51.setBoundId(login.api("GET", "user/info", null).getAsJsonObject("data").get("aliasId").getAsString());
        return new RecorderRun(login, la51);
    }

    /** From the app's start to the home screen, which has connected the recorder. */
    HomeActivity home() {
        MainActivity main = login.fromStart();
        assertTrue("home opened", AppRun.await(() -> main.isFinishing(), 20000));
        HomeActivity home = null;
        Intent intent;
        while ((intent = shadowOf(AppRun.app()).getNextStartedActivity()) != null) {
            if (HomeActivity.class.getName().equals(intent.getComponent().getClassName())) {
                home = start(intent);
            }
        }
        assertNotNull("home opened", home);
        assertTrue("recorder connected", AppRun.await(() -> connected() != null
                && connected().getDeviceMsg() != null, 30000));
        return home;
    }

    /**
     * What the phone's media player reads as the length of the local copy of a device file (the
     * player of the host decodes nothing).
     */
    void playsFor(String fileName, int millis) {
        plays(MyPathConfig.getCachePath() + "/" + la51.getSerialNumber() + "/" + fileName + ".mp3", millis);
    }

    /** What the phone's media player reads as the length of the file at this path. */
    static void plays(String path, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** The user's record on the server with this title, or null. */
    JsonObject record(String title) {
        return record("title", title);
    }

    /** The user's record on the server of this time (conDate), or null. */
    JsonObject recordByDate(String conDate) {
        return record("conDate", conDate);
    }

    private JsonObject record(String field, String value) {
        for (JsonElement row : login.api("GET", "api/v1/pressConference/allList", null)
                .getAsJsonObject("data").getAsJsonArray("records")) {
            if (value.equals(row.getAsJsonObject().get(field).getAsString())) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    /** The recorder's entry in the app's connected list, or null. */
    DeviceInfo connected() {
        for (DeviceInfo info : new ArrayList<>(DeviceConnUtils.DEVICE_LIST)) {
            if (la51.getSerialNumber().equals(info.getDeviceSn()) && info.getLa51BleManager() != null) {
                return info;
            }
        }
        return null;
    }

    /** Builds and shows the activity an intent names, keeping its controller. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(controller);
            AppRun.idle(100);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the app to start an activity of this class, and starts it. */
    <T extends Activity> T awaitStarted(Class<T> cls, long millis) {
        assertTrue(cls.getSimpleName() + " started", AppRun.await(() -> {
            Intent intent = shadowOf(AppRun.app()).peekNextStartedActivity();
            return intent != null && cls.getName().equals(intent.getComponent().getClassName());
        }, millis));
        return start(shadowOf(AppRun.app()).getNextStartedActivity());
    }

    /** Destroys the activities that finished, as the system does after finish(). */
    void destroyFinished() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                controllers.remove(controller);
            }
        }
        AppRun.idle(50);
    }

    /** The end of a run: every activity destroyed, the recorder's link released. */
    void close() {
        for (ActivityController<? extends Activity> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        controllers.clear();
        for (DeviceInfo info : new ArrayList<>(DeviceConnUtils.DEVICE_LIST)) {
            if (info.getLa51BleManager() != null) {
                info.getLa51BleManager().release();
            }
        }
        DeviceConnUtils.DEVICE_LIST.clear();
        DeviceConnUtils.MY_DEVICE_LIST.clear();
        la51.setDiscoverable(false);
        AppRun.clean();
    }

}
