/*
 * Robolectric tests that drive a logged-in user's "me" page and check both the screen and what
 * WebLogin.api reads back from the server. All three tests enter through mePage, which marks the
 * user as returning, starts from MainActivity, waits for it to finish and switches HomeActivity to
 * the tab behind rly_view_2. The nickname tests open the editor popup, confirm with tv_agree, then
 * call nickname to see whether the saved value changed. The settings test goes from
 * SettingActivity to two DirectionActivity pages, then through logout back to MainActivity and a
 * login H5Activity.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.domain.MainActivity;
import com.velverix.dj.module.direction.DirectionActivity;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.other.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The "me" page of a logged-in user, its nickname editor, and the settings page's agreement
 * links and logout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MePageTest {

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, so the next test's login comes after
        // AppRun.clean.
        AppRun.clean();
    }

    /** A returning user logged in from the start, on the "me" page of HomeActivity. */
    private static HomeActivity mePage(WebLogin login) {
        // Sent before fromStart, so the server already holds this update when the app's start asks
        // about the user.
        login.api("PUT", "user/isold/update", null);
        MainActivity main = login.fromStart();
        // MainActivity finishing within 10 s shows the start has handed over; only then is
        // WebLogin.last() read as the HomeActivity.
        assertTrue(AppRun.await(main::isFinishing, 10000));
        HomeActivity home = WebLogin.last();
        // The 100 ms idle lets the click's work run on the main looper before callers read the
        // screen.
        home.findViewById(R.id.rly_view_2).performClick();
        AppRun.idle(100);
        return home;
    }

    private static String nickname(WebLogin login) {
        // Reads data.nickname from user/info, so tests check what the server saved rather than
        // what the screen shows.
        return login.api("GET", "user/info", null).getAsJsonObject("data").get("nickname").getAsString();
    }

    @Test
    public void mePageShowsUserAndVipBlockAndEditsNickname() {
        // The default nickname is 用户 plus the phone number's last four digits: 13800000201 gives
        // 用户0201.
        WebLogin login = WebLogin.of("13800000201");
        HomeActivity home = mePage(login);
        // The two awaits let the user info load before the single screen read below.
        assertTrue(AppRun.await(() -> AppRun.screen(home).contains("用户0201"), 10000));
        assertTrue(AppRun.await(() -> AppRun.screen(home).contains("转写时长：剩余60分钟"), 10000));
        String screen = AppRun.screen(home);
        assertTrue(screen, screen.contains("13800000201"));
        assertTrue(screen, screen.contains("未开通VIP用户"));
        assertTrue(screen, screen.contains("立即开通"));
        ImageView avatar = home.findViewById(R.id.iv_avatar);
        // shadowOf reports the resource the avatar's drawable was created from; this user must
        // show ic_default_icon.
        assertEquals(R.drawable.ic_default_icon, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        home.findViewById(R.id.lly_editor_nickname).performClick();
        AppRun.idle(100);
        PopupWindow popup = AppRun.popup();
        EditText input = popup.getContentView().findViewById(R.id.et_input);
        // The editor popup opens prefilled with the current nickname.
        assertEquals("用户0201", input.getText().toString());
        input.setText("周小白");
        AppRun.screenshot(home, "me-editor");
        popup.getContentView().findViewById(R.id.tv_agree).performClick();
        // After tv_agree the new name must reach the page, the popup must be gone (AppRun.popup()
        // is null) and user/info must return it.
        assertTrue(AppRun.await(() -> AppRun.screen(home).contains("周小白"), 10000));
        assertNull(AppRun.popup());
        assertEquals("周小白", nickname(login));
        AppRun.screenshot(home, "me-page");
    }

    @Test
    public void emptyNicknameIsRefused() {
        WebLogin login = WebLogin.of("13800000202");
        HomeActivity home = mePage(login);
        home.findViewById(R.id.lly_editor_nickname).performClick();
        AppRun.idle(100);
        PopupWindow popup = AppRun.popup();
        ((EditText) popup.getContentView().findViewById(R.id.et_input)).setText("");
        popup.getContentView().findViewById(R.id.tv_agree).performClick();
        AppRun.idle(300);
        // An empty name is refused: the toast 请输入昵称 shows, the same popup stays open, and the
        // server still holds the default 用户0202.
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertSame(popup, AppRun.popup());
        assertEquals("用户0202", nickname(login));
    }

    @Test
    public void settingsOpenAgreementsAndLogoutReturnsToLogin() {
        WebLogin login = WebLogin.of("13800000203");
        HomeActivity home = mePage(login);
        home.findViewById(R.id.tv_settings).performClick();
        SettingActivity settings = AppRun.next();

        // Settings stays underneath both agreement pages, so its views are still clicked after
        // each DirectionActivity opens.
        settings.findViewById(R.id.tv_yonghu).performClick();
        DirectionActivity agreement = AppRun.next();
        assertTrue(AppRun.screen(agreement).contains("用户协议"));
        settings.findViewById(R.id.tv_yinsi).performClick();
        DirectionActivity privacy = AppRun.next();
        assertTrue(AppRun.screen(privacy).contains("隐私政策"));

        settings.findViewById(R.id.tv_logout).performClick();
        AppRun.idle(100);
        // Logout must finish both settings and home and leave UserCache reporting no login.
        assertTrue(settings.isFinishing());
        assertTrue(home.isFinishing());
        assertTrue(UserCache.isNotLogin());
        // AppRun.next is read twice in order: MainActivity first, then the H5Activity opened on
        // the login route.
        MainActivity main = AppRun.next();
        assertNotNull(main);
        H5Activity h5 = AppRun.next();
        assertTrue(h5.getIntent().getStringExtra(H5Activity.DATA_URL).contains("#/pages/login/index"));
        AppRun.screenshot(main, "logout-main");
    }
}
