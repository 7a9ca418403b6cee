/*
 * Each test changes the cached user, either through UserCache or through a JSBridge message sent
 * with AppRun.fromWeb. It then reads back the HTTP header list, the cached user, the EventBus
 * codes or the getInfo callback. The getInfo test needs a real backend login from WebLogin.of. Its
 * three calls share that login's corp, while the cached staff and token change between them.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velverix.dj.core.event.entity.EventEntity;
import com.velverix.dj.core.http.UserHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.core.http.config.HttpHeadConfig;
import com.velverix.dj.core.custom.CustomApplication;
import com.velverix.dj.module.home.HomeEvent;
import com.velverix.dj.module.home.UserEvent;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.entity.HttpHead;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules login rests on: the headers sent once logged in, JSBridge's login event, and the
 * staff match of UserHttp.getInfo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserRulesTest {

    /** The event codes posted on the default bus. */
    public static class Events {
        /**
         * Codes are kept in the order they were posted, so the test checks sequence as well as
         * content.
         */
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void on(EventEntity event) {
            codes.add(event.getCode());
        }
    }

    @After
    public void tearDown() {
        AppRun.clean();
    }

    /**
     * A duplicate key keeps its last value. Insertion order plays no part in the checks, since
     * Map.equals ignores it.
     */
    private static Map<String, Object> headers() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (HttpHead head : HttpHeadConfig.getHttpHeadConfig().getHttpHeadList()) {
            map.put(head.key, head.value);
        }
        return map;
    }

    @Test
    public void headersCarryTokenCorpAndStaffOnceLoggedIn() {
        // With no user cached, only the content type is sent.
        assertEquals(Map.of("Content-Type", "application/json"), headers());

        new UserCache().update(new UserCache.UserEntity(null, "t1", "C1", "S1", null));
        assertEquals(Map.of("Content-Type", "application/json", "c-token", "t1", "c-corp", "C1", "c-staff", "S1"),
                headers());

        // An empty corp and a null staff both leave their header out, while the token alone is
        // still sent.
        new UserCache().update(new UserCache.UserEntity(null, "t1", "", null, null));
        assertEquals(Map.of("Content-Type", "application/json", "c-token", "t1"), headers());
    }

    @Test
    public void loginEventStoresTokenCorpAndStaff() {
        Events events = new Events();
        EventBus.getDefault().register(events);

        AppRun.fromWeb("{\"Event\":\"unimp-event-info\",\"data\":{\"token\":\"t1\",\"copeNo\":\"C1\",\"staffCode\":\"S1\"}}");
        UserCache.UserEntity user = UserCache.getUser();
        assertEquals("t1", user.getToken());
        assertEquals("C1", user.getCorp());
        assertEquals("S1", user.getStaff());
        // Closing the H5 page is posted before login success.
        assertEquals(List.of(HomeEvent.EVENT_CLOSE_H5, UserEvent.EVENT_LOGIN_SUCCESS), events.codes);

        // Without a token the stored one stays; corp and staff are replaced.
        AppRun.fromWeb("{\"Event\":\"unimp-event-info\",\"data\":{\"copeNo\":\"C2\",\"staffCode\":\"S2\"}}");
        user = UserCache.getUser();
        assertEquals("t1", user.getToken());
        assertEquals("C2", user.getCorp());
        assertEquals("S2", user.getStaff());

        // Without data the login fails and nothing is stored or sent.
        events.codes.clear();
        // Without a data object the cached user is left as it was, so corp stays C2 from the
        // previous step.
        AppRun.fromWeb("{\"Event\":\"unimp-event-info\"}");
        assertEquals("登录失败，未知错误", ShadowToast.getTextOfLatestToast());
        assertEquals("C2", UserCache.getUser().getCorp());
        assertTrue(events.codes.isEmpty());
    }

    @Test
    public void getInfoReportsNewFlagOfTheCachedStaffOnly() {
        // Initialised with the application so that UserHttp sends real requests to the backend.
        XyHttpUtils.init(CustomApplication.customApplication);
        WebLogin login = WebLogin.of("13800000301");
        List<Boolean> heard = new ArrayList<>();

        // The cached staff is the first staff the backend lists for this phone. getInfo therefore
        // reports true and stores the user info, including the phone.
        new UserCache().update(new UserCache.UserEntity(null, login.token, login.copeNo, login.staffCode, null));
        new UserHttp().getInfo(heard::add);
        // The callback may come after getInfo returns, so the list is polled for up to 10 seconds.
        assertTrue(AppRun.await(() -> !heard.isEmpty(), 10000));
        assertEquals(List.of(true), heard);
        assertEquals("13800000301", UserCache.getUser().getUserInfo().getPhone());

        // Another staff of the same corp: the info is stored, and not new is reported.
        heard.clear();
        // Same token and corp, but a staff the backend does not list first for this user.
        new UserCache().update(new UserCache.UserEntity(null, login.token, login.copeNo, "S-other", null));
        new UserHttp().getInfo(heard::add);
        assertTrue(AppRun.await(() -> !heard.isEmpty(), 10000));
        assertEquals(List.of(false), heard);

        // A failed request reports not new.
        heard.clear();
        // The backend does not know this token, so the request fails. The callback still fires
        // with false, no user info remains, and the user still counts as logged in.
        new UserCache().update(new UserCache.UserEntity(null, "unknown", login.copeNo, login.staffCode, null));
        new UserHttp().getInfo(heard::add);
        assertTrue(AppRun.await(() -> !heard.isEmpty(), 10000));
        assertEquals(List.of(false), heard);
        assertNull(UserCache.getUser().getUserInfo());
        assertFalse(UserCache.isNotLogin());
    }
}
