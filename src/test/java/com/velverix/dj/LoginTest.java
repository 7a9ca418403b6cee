/*
 * Runs the login flow from MainActivity in two ways. In the first, a user marked as returning
 * reaches HomeActivity with a record created beforehand through the API, and a second launch goes
 * straight home. In the second, a new user is led through an empty DeviceSearchActivity scan and
 * NicknameActivity until the onboarding status reads NOT. State is checked through UserCache,
 * UserNewCache, the server's user/info and the rendered screen. tearDown calls AppRun.clean after
 * each test.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.velverix.dj.core.cache.UserNewCache;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.domain.MainActivity;
import com.velverix.dj.module.device.DeviceSearchActivity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.other.NicknameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Login from the app's start through the H5 login route, and a returning user's next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    @After
    public void tearDown() {
        AppRun.clean();
    }

    @Test
    public void loginOpensHomeWithRecordsAndReturningUserGoesStraightHome() {
        WebLogin login = WebLogin.of("13800000101");
        // Marking the user as old lets login go straight to HomeActivity, while the second test,
        // which skips this, reaches ADD_DEVICE.
        login.api("PUT", "user/isold/update", null);
        JsonObject record = new JsonObject();
        record.addProperty("title", "周一例会");
        record.addProperty("conDate", "2025-01-06 10:00:00");
        record.addProperty("recordAudioUrl", "file:///tmp/a.mp3");
        // The record is created on the server before login, so the home list has to fetch it.
        login.api("POST", "v2/app/audio/create", record);

        MainActivity main = login.fromStart();
        // MainActivity finishes once login has handed off to home.
        assertTrue(AppRun.await(main::isFinishing, 10000));
        HomeActivity home = WebLogin.last();
        assertTrue(AppRun.await(() -> AppRun.screen(home).contains("周一例会"), 10000));
        AppRun.screenshot(home, "login-home");
        assertEquals(login.token, UserCache.getUser().getToken());
        assertEquals("13800000101", UserCache.getUser().getUserInfo().getPhone());
        assertEquals(UserNewCache.UserNewEnum.NOT, UserNewCache.getStatus());

        // A new launch with the saved user finishes the start activity at once, and the last page
        // started is HomeActivity again.
        Activity again = AppRun.launch();
        assertTrue(again.isFinishing());
        assertTrue(WebLogin.last() instanceof HomeActivity);
    }

    @Test
    public void firstTimeUserIsLedFromDeviceSearchToNickname() {
        Application app = AppRun.app();
        // The Bluetooth and location permissions and an enabled adapter let the device search
        // start scanning without prompting.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        WebLogin login = WebLogin.of("13800000102");

        login.fromStart();
        assertTrue(AppRun.await(() -> UserNewCache.getStatus() == UserNewCache.UserNewEnum.ADD_DEVICE, 10000));
        // HomeActivity is built from the intent login started, and its setup leads to
        // DeviceSearchActivity being started. Home is then paused and stopped, as a covered page
        // would be.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        home.pause().stop();

        // No recorder around: the scan runs out its 30 s and the no-device panel shows.
        DeviceSearchActivity search = AppRun.next();
        // A set animation on the loading view shows that the scan has begun.
        assertTrue(AppRun.await(() -> search.findViewById(R.id.iv_loading).getAnimation() != null, 10000));
        AppRun.idle(500);
        assertEquals(View.GONE, search.findViewById(R.id.lly_no_device).getVisibility());
        // The clock runs on in steps of a second until the page's 30 s scan has timed out.
        assertTrue(AppRun.await(() -> {
            // Each poll moves the main looper on by one second, so the page's 30 s timeout passes
            // in about 30 polls without relying on real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return search.findViewById(R.id.lly_no_device).getVisibility() == View.VISIBLE;
        }, 30000));
        assertEquals(View.GONE, search.findViewById(R.id.lly_device_search).getVisibility());
        AppRun.screenshot(search, "first-no-device");

        ArrayList<View> back = new ArrayList<>();
        // The back control is found through its content description, the string common_btn_004.
        search.getWindow().getDecorView().findViewsWithText(back, search.getString(R.string.common_btn_004),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        back.get(0).performClick();
        assertTrue(search.isFinishing());
        // Restarting and resuming home after the search closes moves onboarding on to
        // NicknameActivity.
        home.restart().resume();

        NicknameActivity nickname = AppRun.next();
        home.pause().stop();
        ((EditText) nickname.findViewById(R.id.et_input)).setText("小林");
        AppRun.screenshot(nickname, "first-nickname");
        nickname.findViewById(R.id.tv_submit).performClick();
        assertTrue(AppRun.await(nickname::isFinishing, 10000));
        assertEquals(UserNewCache.UserNewEnum.NOT, UserNewCache.getStatus());
        JsonObject info = login.api("GET", "user/info", null).getAsJsonObject("data");
        assertEquals("小林", info.get("nickname").getAsString());
        // The server clears the staff's isNew flag and the cached nickname updates in turn, so
        // both checks wait for up to 10 s.
        assertTrue(AppRun.await(() -> !login.api("GET", "user/info", null).getAsJsonObject("data")
                .getAsJsonArray("staffs").get(0).getAsJsonObject().get("isNew").getAsBoolean(), 10000));
        assertTrue(AppRun.await(() -> "小林".equals(UserCache.getUser().getUserInfo().getNickname()), 10000));

        // Onboarding is over: back on HomeActivity nothing more is asked.
        home.restart().resume();
        AppRun.idle(100);
        // No further page is started after this resume.
        assertNull(AppRun.next());
        assertTrue(AppRun.screen(home.get()).contains("全部文件"));
    }
}
