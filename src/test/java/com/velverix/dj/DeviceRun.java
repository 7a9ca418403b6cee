package com.velverix.dj;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.velverix.dj.core.http.UserHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.ble.DeviceConnUtils;
import com.velverix.dj.module.ble.DeviceInfo;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.stub.La51Device;

import java.util.function.BooleanSupplier;

/**
 * What the device jobs share: the phone's radio on and allowed, and waiting while the main
 * looper's clock moves with real time (Nordic's steps run on a timer thread, and the app posts
 * delayed steps on the main looper, such as the 100 ms before asking for the bound id).
 */
final class DeviceRun {

    private DeviceRun() {
    }

    /** Bluetooth on, its permissions granted, and nothing left from an earlier test. */
    static void radioOn() {
        AppRun.clean();
        DeviceConnUtils.DEVICE_LIST.clear();
        DeviceConnUtils.MY_DEVICE_LIST.clear();
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, AppRun.await(condition, 30_000));
    }

    /**
     * Logged in as the login event leaves the app (token, corp and staff cached, then the user's
     * info read by UserHttp), without going through the start pages.
     */
    static WebLogin loggedIn(String phone) {
        WebLogin login = WebLogin.of(phone);
        XyHttpUtils.init(AppRun.app());
        UserCache.UserEntity user = new UserCache.UserEntity();
        user.setToken(login.token);
        user.setCorp(login.copeNo);
        user.setStaff(login.staffCode);
        new UserCache().update(user);
        boolean[] read = {false};
        new UserHttp().getInfo(isNew -> read[0] = true);
        await("user info", () -> read[0]);
        return login;
    }

    /** The recorder bound to the user, on the server and on the device itself. */
    static La51Device boundRecorder(WebLogin login, String address, String name, String sn) {
        La51Device la51 = La51Device.install(AppRun.app(), address, "LA51-" + sn, sn);
        JsonObject params = new JsonObject();
        params.addProperty("name", name);
        params.addProperty("deviceSn", sn);
        login.api("POST", "user/device/bind", params);
        la51.setBoundId(login.api("GET", "user/info", null).getAsJsonObject("data").get("aliasId").getAsString());
        return la51;
    }

    /** The home page of a logged-in user, once DeviceConnUtils has connected and read the recorder. */
    static HomeActivity homeConnected(String sn) {
        HomeActivity home = AppRun.start(new Intent(AppRun.app(), HomeActivity.class));
        await("recorder connected and read", () -> connected(sn) != null && connected(sn).getDeviceMsg() != null);
        return home;
    }

    /** The connected device with this serial number, or null. */
    static DeviceInfo connected(String sn) {
        for (DeviceInfo info : DeviceConnUtils.DEVICE_LIST) {
            if (sn.equals(info.getDeviceSn())) {
                return info;
            }
        }
        return null;
    }

    /** The user's devices on the server. */
    static JsonArray serverDevices(WebLogin login) {
        JsonObject params = new JsonObject();
        params.addProperty("size", 100);
        params.addProperty("current", 1);
        return login.api("POST", "user/device/page", params).getAsJsonObject("data").getAsJsonArray("records");
    }

    /** Waits for the app to start an activity, then builds it. */
    static <T extends Activity> T next(String what) {
        await(what, () -> shadowOf(AppRun.app()).peekNextStartedActivity() != null);
        return AppRun.next();
    }
}
