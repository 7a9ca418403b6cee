package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velverix.dj.core.cache.UserNewCache;
import com.velverix.dj.module.device.DeviceBindActivity;
import com.velverix.dj.module.device.DeviceBindErrorActivity;
import com.velverix.dj.module.device.DeviceBindSuccessActivity;
import com.velverix.dj.module.device.DeviceSearchActivity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.stub.La51Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Search and bind: a first-time user is sent from the app's start to the search page, which finds
 * the recorder and binds it on the device and on the server; a recorder bound to someone else
 * opens the error page; a bind the server refuses leaves the bind button for another try; a search
 * page closed before its device list answers leaves the next one working; with none in range the
 * "no device" panel shows, with help and a rescan.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceBindTest {

    /** The recorders a test put in range, taken out of range after it. */
    private final List<La51Device> recorders = new ArrayList<>();

    @After
    public void outOfRange() {
        for (La51Device recorder : recorders) {
            recorder.setDiscoverable(false);
        }
    }

    @Before
    public void radio() {
        DeviceRun.radioOn();
    }

    @Test
    public void firstUserFindsAndBindsTheRecorder() {
        La51Device la51 = La51Device.install(AppRun.app(), "AA:BB:CC:00:07:01", "LA51-0701", "SN0701");
        recorders.add(la51);
        WebLogin login = WebLogin.of("13800000701");
        login.fromStart();
        DeviceRun.<HomeActivity>next("home");
        DeviceSearchActivity search = DeviceRun.next("search page");
        DeviceBindActivity bind = DeviceRun.next("bind page");
        assertTrue(AppRun.screen(bind).contains("SN:  SN0701"));
        bind.findViewById(R.id.tv_bine).performClick();

        DeviceBindSuccessActivity done = DeviceRun.next("bind success");
        assertTrue(AppRun.screen(done).contains("绑定成功"));
        assertEquals(UserNewCache.UserNewEnum.ADD_DEVICE_SUCCESS, UserNewCache.getStatus());
        String aliasId = login.api("GET", "user/info", null).getAsJsonObject("data").get("aliasId").getAsString();
        assertEquals(aliasId, la51.getBoundId());
        JsonArray devices = DeviceRun.serverDevices(login);
        assertEquals(1, devices.size());
        assertEquals("SN0701", devices.get(0).getAsJsonObject().get("deviceSn").getAsString());
        // The bind flow ends when its event 1013, sent half a second later, closes the search page.
        DeviceRun.await("search page closed by 1013", search::isFinishing);
    }

    @Test
    public void recorderOfAnotherUserOpensTheErrorPage() {
        DeviceRun.loggedIn("13800000708");
        La51Device la51 = La51Device.install(AppRun.app(), "AA:BB:CC:00:07:08", "LA51-0708", "SN0708");
        recorders.add(la51);
        la51.setBoundId("A9999999999");
        AppRun.start(new Intent(AppRun.app(), DeviceSearchActivity.class));

        DeviceBindErrorActivity error = DeviceRun.next("error page");
        assertTrue(AppRun.screen(error).contains("SN:  SN0708"));
        assertEquals("A9999999999", la51.getBoundId());
    }

    @Test
    public void serverRefusalLeavesTheBindButtonForAnotherTry() {
        JsonObject params = new JsonObject();
        params.addProperty("name", "会议室");
        params.addProperty("deviceSn", "SN0711");
        WebLogin.of("13800000712").api("POST", "user/device/bind", params);
        DeviceRun.loggedIn("13800000711");
        recorders.add(La51Device.install(AppRun.app(), "AA:BB:CC:00:07:11", "LA51-0711", "SN0711"));
        AppRun.start(new Intent(AppRun.app(), DeviceSearchActivity.class));
        DeviceBindActivity bind = DeviceRun.next("bind page");
        bind.findViewById(R.id.tv_bine).performClick();

        DeviceRun.await("bind button back", () -> bind.findViewById(R.id.lly_bind).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, bind.findViewById(R.id.lly_conn).getVisibility());
        assertTrue(AppRun.screen(bind).contains("提交绑定失败"));
        // The device's answer to the unbind that follows the refusal is not a new bind verdict.
        PopupWindow refusal = shadowOf(AppRun.app()).getLatestPopupWindow();
        AppRun.idle(3000);
        assertEquals(refusal, shadowOf(AppRun.app()).getLatestPopupWindow());
    }

    @Test
    public void leavingBeforeTheListAnswersThenSearchingAgain() {
        DeviceRun.loggedIn("13800000713");
        // The page is closed at once: its device-list request answers after it is destroyed.
        Robolectric.buildActivity(DeviceSearchActivity.class).setup().pause().stop().destroy();
        recorders.add(La51Device.install(AppRun.app(), "AA:BB:CC:00:07:13", "LA51-0713", "SN0713"));
        AppRun.start(new Intent(AppRun.app(), DeviceSearchActivity.class));
        DeviceBindActivity bind = DeviceRun.next("bind page");
        assertTrue(AppRun.screen(bind).contains("SN:  SN0713"));
    }

    @Test
    public void noRecorderShowsThePanelHelpAndRescan() {
        DeviceRun.loggedIn("13800000709");
        DeviceSearchActivity search = AppRun.start(new Intent(AppRun.app(), DeviceSearchActivity.class));
        // The clock runs on in steps of a second until the page's 30 s scan has timed out.
        DeviceRun.await("no-device panel", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return search.findViewById(R.id.lly_no_device).getVisibility() == View.VISIBLE;
        });
        assertTrue(AppRun.screen(search).contains("未搜索到设备"));

        search.findViewById(R.id.tv_no_device).performClick();
        AppRun.idle(300);
        assertTrue(AppRun.screen(search).contains("设备可能已被其他账号绑定"));
        AppRun.popup().getContentView().findViewById(R.id.tv_close).performClick();
        DeviceRun.await("help closed", () -> AppRun.popup() == null);

        La51Device.install(AppRun.app(), "AA:BB:CC:00:07:09", "LA51-0709", "SN0709");
        search.findViewById(R.id.tv_research).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.lly_device_search).getVisibility());
        DeviceBindActivity bind = DeviceRun.next("bind page after rescan");
        assertTrue(AppRun.screen(bind).contains("SN:  SN0709"));
    }
}
