/*
 * Checks the privacy consent gate at launch through AppRun.launch, popup and next, where next
 * returns the activity the app started or null. Consent must come before any other activity
 * starts. Agreeing opens the H5 login route, and refusing finishes the launcher. Consent persists
 * across launches once given.
 */
package com.velverix.dj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.PopupWindow;

import com.syvivel.common.base.popup.BasePopup;
import com.velverix.dj.domain.MainActivity;
import com.velverix.dj.module.h5.H5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the launcher activity asks for privacy consent before anything else, and
 * agreeing opens the H5 login route.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsPrivacyPopupAndAgreeingOpensLogin() {
        Activity main = AppRun.launch();
        assertTrue(main instanceof MainActivity);
        PopupWindow popup = AppRun.popup();
        assertNotNull("privacy popup", popup);
        assertTrue(AppRun.screen(main).contains("用户协议和隐私政策"));
        // Null from next means the launcher started no activity while the popup waits.
        assertNull("nothing starts before consent", AppRun.next());

        popup.getContentView().findViewById(R.id.tv_agree).performClick();
        AppRun.idle(100);
        // The agree tap must also dismiss the popup, not only start login.
        assertFalse(popup.isShowing());
        H5Activity h5 = AppRun.next();
        assertNotNull("H5 login page", h5);
        // The login page is named by its route in the URL extra.
        assertTrue(h5.getIntent().getStringExtra(H5Activity.DATA_URL).contains("#/pages/login/index"));
        assertFalse("main stays for the login event", main.isFinishing());
    }

    @Test
    public void aNewStartAsksOnItsOwnPopup() {
        // The first start leaves its popup unanswered.
        Activity first = AppRun.launch();
        assertNotNull(AppRun.popup());
        // started again (recreated) before the consent is answered
        Activity second = AppRun.launch();
        BasePopup popup = (BasePopup) AppRun.popup();
        // The shown popup must be tied to the second activity, so the agree tap acts for the live
        // start.
        assertSame("the popup belongs to the new start", second, popup.getActivity());
        popup.getContentView().findViewById(R.id.tv_agree).performClick();
        AppRun.idle(100);
        assertTrue(AppRun.next() instanceof H5Activity);
        // Finishes the first start so it does not linger into later steps.
        first.finish();
    }

    @Test
    public void consentIsAskedUntilGivenAndThenNoMore() {
        Activity first = AppRun.launch();
        // Refusing by the close button finishes the launcher and starts nothing.
        AppRun.popup().getContentView().findViewById(R.id.tv_close).performClick();
        assertTrue("refusing closes the app", first.isFinishing());
        assertNull(AppRun.next());

        Activity second = AppRun.launch();
        assertNotNull("asked again after refusal", AppRun.popup());
        AppRun.popup().getContentView().findViewById(R.id.tv_agree).performClick();
        AppRun.idle(100);
        assertTrue(AppRun.next() instanceof H5Activity);
        second.finish();

        // A third launch after agreeing shows no popup and starts login at once, which proves
        // consent was stored.
        AppRun.launch();
        assertNull("consent is kept", AppRun.popup());
        assertTrue("straight to login", AppRun.next() instanceof H5Activity);
    }
}
