/*
 * Checks, under Robolectric, the exact addresses H5Utils, H5Activity and MyUniAppUtils put into
 * the intents they start, and the event codes JSBridge posts on the default EventBus for each
 * message. The test subscribes itself to that bus, so each EventEntity posted during a test is
 * added to events as "code" or "code:data". opened() takes the next intent the plain host activity
 * started, checks that it targets H5Activity without POST data, and clears events, so each check
 * sees only what came after. setUp calls AppRun.clean before registering with the bus.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.velverix.dj.core.event.entity.EventEntity;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.core.utils.MyUniAppUtils;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.h5.H5Utils;
import com.velverix.dj.module.h5.JSBridge;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The rules the H5 jobs rest on: how H5Utils and MyUniAppUtils build a page's route and query,
 * and which events JSBridge sends for each message of a page.
 */
@RunWith(RobolectricTestRunner.class)
public class H5RulesTest {

    /**
     * Every route the helpers build begins with this asset address and its '#'. The expected
     * strings show that some helpers put a '/' before the route and others do not.
     */
    private static final String PAGE = "file:///android_asset/h5/index.html#";

    /**
     * A synchronized list, because assertEvents polls it through AppRun.await while events can
     * still be added. The final comparison uses a copy.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * A bare Activity built and set up by Robolectric. It serves only as the context whose started
     * intents opened() reads.
     */
    private Activity host;

    @Before
    public void setUp() {
        AppRun.clean();
        // After registration, onEvent receives every EventEntity posted during the test.
        EventBus.getDefault().register(this);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // isDebug is a static flag shared by all tests. Resetting it here keeps a failed
        // assertion, between a set and its reset, from leaking debug=1 into routes in later tests.
        H5Utils.isDebug = false;
    }

    @Subscribe
    public void onEvent(EventEntity event) {
        // Flattens each event to one string: the code alone when it carries no data, otherwise
        // code, colon and data. For example, code 1010 with a URL becomes "1010:" followed by the
        // URL, so whole sequences can be compared with List.of.
        events.add(event.getData() == null ? String.valueOf(event.getCode()) : event.getCode() + ":" + event.getData());
    }

    @Test
    public void h5UtilsBuildsRouteAndQuery() {
        // A null parameter map gives the route with no '?' at all.
        H5Utils.start(host, "subpages/bot/index", null);
        // Opening a page first tells the voiceprint recording to close
        assertEquals(List.of("1026"), events);
        assertEquals(PAGE + "subpages/bot/index", opened());

        // Each pair is written as key=value followed by '&', so even the last pair leaves a
        // trailing '&'.
        H5Utils.start(host, "subpages/hotworld/index", new java.util.HashMap<>(Map.of("k", "v")));
        assertEquals(PAGE + "subpages/hotworld/index?k=v&", opened());

        // With isDebug set, an empty map still gains debug=1&, so this query comes from the flag
        // alone.
        H5Utils.isDebug = true;
        H5Utils.start(host, "subpages/my/time_record", new java.util.HashMap<>());
        assertEquals(PAGE + "subpages/my/time_record?debug=1&", opened());
        H5Utils.isDebug = false;

        // A null id leaves id out of the query entirely. The other keys are checked with contains
        // because the test does not fix their order.
        H5Utils.startDetailActivity(host, null, "CON1");
        String detail = opened();
        assertTrue(detail, detail.startsWith(PAGE + "/pages/index/detail?") && detail.contains("conNo=CON1&")
                && detail.contains("origin=app&") && !detail.contains("id="));
        H5Utils.startPointsActivity(host, 7, "CON2");
        // The pattern quotes the fixed prefix and accepts both orders of id and conNo, so the test
        // does not depend on which pair comes first.
        assertTrue(opened().matches(java.util.regex.Pattern.quote(PAGE + "/pages/index/points?") + "(id=7&conNo=CON2&|conNo=CON2&id=7&)"));
        // startThisActivity(host, 5) lands on the same points route as startPointsActivity,
        // carrying only id=5.
        H5Activity.startThisActivity(host, 5);
        assertEquals(PAGE + "/pages/index/points?id=5&", opened());

        // Values are percent-encoded, so a voice URL with its own query arrives whole
        H5Utils.startSw(host, 2, "https://cos.example/v.wav?sign=a&t=1", "2025-01-01 10:00:00");
        String sw = opened();
        // The encoded sign%3Da%26t%3D1 shows that '=' and '&' inside a value are escaped, so
        // splitting the page's query cannot cut the voice URL apart. The space in the time value
        // becomes %20, not '+'.
        assertTrue(sw, sw.startsWith(PAGE + "subpages/my/playvoice?")
                && sw.contains("voiceUrl=https%3A%2F%2Fcos.example%2Fv.wav%3Fsign%3Da%26t%3D1&")
                && sw.contains("type=2&") && sw.contains("voiceTime=2025-01-01%2010%3A00%3A00&"));

        // POST mode: the data travels beside the address, not in its query
        H5Utils.startByPost(host, "subpages/index/file_operations", Map.of("mediaList", List.of(Map.of("conNo", "CON3"))));
        // The intent is read directly rather than through opened(), because opened() asserts that
        // DATA_POST is null.
        Intent post = shadowOf(host).getNextStartedActivity();
        assertEquals(PAGE + "subpages/index/file_operations", post.getStringExtra(H5Activity.DATA_URL));
        // The map is serialized as compact JSON into DATA_POST, with the nested list kept as an
        // array.
        assertEquals("{\"mediaList\":[{\"conNo\":\"CON3\"}]}", post.getStringExtra(H5Activity.DATA_POST));
    }

    @Test
    public void myUniAppUtilsBuildsRouteAndQuery() {
        // Here the route gains a leading '/' and a bare '?'. The next call shows that a route
        // already starting with '/' does not get a second one.
        MyUniAppUtils.open(host, "pages/login/index");
        assertEquals(PAGE + "/pages/login/index?", opened());
        MyUniAppUtils.open(host, "/subpages/my/reset");
        assertEquals(PAGE + "/subpages/my/reset?", opened());
        H5Utils.isDebug = true;
        MyUniAppUtils.open(host, "subpages/my/reset");
        assertEquals(PAGE + "/subpages/my/reset?debug=1&", opened());
        H5Utils.isDebug = false;

        // Before any user is saved, openForUser adds no credentials to the query.
        MyUniAppUtils.openForUser(host, "pages/x");
        assertEquals(PAGE + "/pages/x?", opened());
        UserCache.UserEntity user = new UserCache.UserEntity();
        user.setToken("T1");
        user.setCorp("C1");
        user.setStaff("S1");
        // Once a UserEntity is saved through UserCache.update, openForUser appends its token, corp
        // and staff as c-token, c-corp and c-staff, in that order.
        new UserCache().update(user);
        MyUniAppUtils.openForUser(host, "pages/x");
        assertEquals(PAGE + "/pages/x?c-token=T1&c-corp=C1&c-staff=S1&", opened());
        assertTrue(events.isEmpty());
    }

    @Test
    public void eachMessageSendsItsEvents() {
        // An empty string, an empty object and an unknown Event name all post nothing. Several
        // messages post 1009 before their own code, while others post a single event. Where a
        // message carries data, that data is forwarded as the event's data, with objects as
        // compact JSON.
        assertEvents("", List.of());
        assertEvents("{}", List.of());
        assertEvents("{\"Event\":\"unknown\"}", List.of());
        assertEvents("{\"Event\":\"unimp-event-close\"}", List.of("1009"));
        assertEvents("{\"Event\":\"unimp-event-close-reload\"}", List.of("1009", "1016"));
        assertEvents("{\"Event\":\"unimp-event-start-service\"}", List.of("1009", "1022"));
        assertEvents("{\"Event\":\"unimp-event-playvoice\"}", List.of("1009", "1026"));
        assertEvents("{\"Event\":\"unimp-event-playvoice-reset\"}", List.of("1009", "1024"));
        // delete-user posts code 1011 with data 0, and no 1009 before it.
        assertEvents("{\"Event\":\"unimp-event-delete-user\"}", List.of("1011:0"));
        assertEvents("{\"Event\":\"batch-generation\"}", List.of("1036"));
        assertEvents("{\"Event\":\"unimp-event-download\",\"data\":\"https://f.example/a.docx\"}",
                List.of("1010:https://f.example/a.docx"));
        assertEvents("{\"Event\":\"unimp-event-openNewWebview-service\",\"data\":{\"name\":\"N\",\"url\":\"U\"}}",
                List.of("1034:{\"name\":\"N\",\"url\":\"U\"}"));
        assertEvents("{\"Event\":\"unimp-event-webviewSubmit-service\",\"data\":{\"filePath\":\"/a.mp3\",\"title\":\"T\"}}",
                List.of("1009", "1033:{\"filePath\":\"/a.mp3\",\"title\":\"T\"}"));
        assertEvents("{\"Event\":\"unimp-event-dialCode\",\"data\":{\"dialCode\":\"+86\"}}",
                List.of("1004:{\"dialCode\":\"+86\"}"));
    }

    @Test
    public void loginMessageSavesTheUser() {
        // copeNo is saved as corp and staffCode as staff, and the events are 1009 followed by 1002
        // with data 0.
        assertEvents("{\"Event\":\"unimp-event-info\",\"data\":{\"token\":\"T1\",\"copeNo\":\"C1\",\"staffCode\":\"S1\"}}",
                List.of("1009", "1002:0"));
        UserCache.UserEntity user = UserCache.getUser();
        assertEquals(List.of("T1", "C1", "S1"), List.of(user.getToken(), user.getCorp(), user.getStaff()));

        // Without a token the saved one stays; corp and staff are replaced
        assertEvents("{\"Event\":\"unimp-event-info\",\"data\":{\"copeNo\":\"C2\",\"staffCode\":\"S2\"}}",
                List.of("1009", "1002:0"));
        user = UserCache.getUser();
        assertEquals(List.of("T1", "C2", "S2"), List.of(user.getToken(), user.getCorp(), user.getStaff()));

        // Without data the login fails and nothing is sent
        assertEvents("{\"Event\":\"unimp-event-info\"}", List.of());
        // The failure shows only as the latest toast, while the event list stays empty.
        assertEquals("登录失败，未知错误", ShadowToast.getTextOfLatestToast());
    }

    /** The address of the page the host was asked to open last. */
    private String opened() {
        // getNextStartedActivity consumes the intent, so each call returns the next page. If
        // nothing was started, the call returns null and getComponent throws.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getStringExtra(H5Activity.DATA_POST));
        // Clearing here drops the 1026 that H5Utils posts when it opens a page, so the next check
        // starts empty.
        events.clear();
        return intent.getStringExtra(H5Activity.DATA_URL);
    }

    /**
     * Sends one message through a new JSBridge and checks the exact, ordered list of events it
     * posts.
     */
    private void assertEvents(String message, List<String> expected) {
        events.clear();
        new JSBridge().receiveFromWeb(message);
        // Waits up to 3 s until at least as many events as expected have arrived. An empty
        // expectation passes at once.
        AppRun.await(() -> events.size() >= expected.size(), 3000);
        // Then idles a little longer, 100 ms when zero or one event is expected and 700 ms for two
        // or more, so extra or late events still show up in the comparison.
        AppRun.idle(expected.size() < 2 ? 100 : 700);
        // The message labels the assertion, and a copy is compared so the list cannot change
        // during the check.
        assertEquals(message, expected, new ArrayList<>(events));
    }
}
