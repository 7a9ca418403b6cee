/*
 * Plays JSBridge events of the H5 pages against the running app and checks what it does: closing
 * or reloading, opening feedback, a browser or a new web page, the voiceprint pages, logging out,
 * or answering the page through JavaScript. loginToHome signs a user in over HTTP with call(),
 * then launches the app, agrees to privacy and hands the token to the login page in an
 * unimp-event-info message. AppRun.fromWeb feeds a message as the page would, and nextOf starts
 * whichever activity the app asked for. Most outcomes are asserted right after fromWeb with no
 * wait; close-reload and the home list are awaited.
 */
package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.domain.MainActivity;
import com.velverix.dj.module.direction.DirectionActivity;
import com.velverix.dj.module.feedback.FeedbackActivity;
import com.velverix.dj.module.h5.H5Activity;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.other.SettingActivity;
import com.velverix.dj.module.voiceprint.VoiceprintRecordActivity;
import com.velverix.dj.stub.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The H5 pages' messages from the app's start: login, then each JSBridge event played as the
 * stand-in page sends it, ending with what the app shows for it.
 */
@RunWith(RobolectricTestRunner.class)
public class H5BridgeTest {

    /**
     * Runs AppRun.clean before each test; each test then logs in its own phone number.
     */
    @Before
    public void freshBus() {
        AppRun.clean();
    }

    @Test
    public void closeAndCloseReload() {
        HomeActivity home = loginToHome("13900000901");

        H5Activity bot = openBotPage(home);
        // close finishes the page within the fromWeb call, so no wait is needed, unlike
        // close-reload below.
        AppRun.fromWeb("{\"Event\":\"unimp-event-close\"}");
        assertTrue(bot.isFinishing());

        // The page's work, done by another client: a new record on the backend
        createRecord(tokenOf(), "H5 新纪要");
        bot = openBotPage(home);
        // The home list has not been reloaded, so the record made behind its back stays absent
        // until close-reload.
        assertFalse(AppRun.screen(home).contains("H5 新纪要"));
        AppRun.fromWeb("{\"Event\":\"unimp-event-close-reload\"}");
        assertTrue(AppRun.await(bot::isFinishing, 5000));
        assertTrue(AppRun.await(() -> AppRun.screen(home).contains("H5 新纪要"), 10000));
    }

    @Test
    public void serviceDownloadNewPageAndEmptyMessage() {
        HomeActivity home = loginToHome("13900000902");
        H5Activity bot = openBotPage(home);

        // An empty message is ignored: the page stays open and no activity is queued.
        AppRun.fromWeb("");
        assertFalse(bot.isFinishing());
        assertNull(shadowOf(AppRun.app()).peekNextStartedActivity());

        AppRun.fromWeb("{\"Event\":\"unimp-event-start-service\"}");
        assertTrue(bot.isFinishing());
        FeedbackActivity feedback = nextOf(FeedbackActivity.class);
        assertTrue(AppRun.screen(feedback).contains("反馈"));

        bot = openBotPage(home);
        AppRun.fromWeb("{\"Event\":\"unimp-event-download\",\"data\":\"https://files.example/纪要.docx\"}");
        Intent browser = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://files.example/纪要.docx", browser.getDataString());

        AppRun.fromWeb("{\"Event\":\"unimp-event-openNewWebview-service\",\"data\":{\"name\":\"使用帮助\","
                + "\"url\":\"https%3A%2F%2Fhelp.example%2Fguide%3Fa%3D1\"}}");
        DirectionActivity page = nextOf(DirectionActivity.class);
        assertTrue(AppRun.screen(page).contains("使用帮助"));
        assertEquals("https://help.example/guide?a=1", shadowOf(webOf(page)).getLastLoadedUrl());
    }

    @Test
    public void voiceprintPlayAndReset() {
        HomeActivity home = loginToHome("13900000903");
        // Stores a voiceprint URL for this user on the backend, so the playvoice page gets it in
        // its query.
        call("staff/voice/install/v2", "{\"params\":{\"waveVoiceUrl\":\"file:///voice/print.wav\"}}", tokenOf());
        home.findViewById(R.id.rly_view_2).performClick();

        home.findViewById(R.id.tv_fingerprint).performClick();
        H5Activity play = nextOf(H5Activity.class);
        assertTrue(urlOf(play).contains("#subpages/my/playvoice?"));
        assertTrue(urlOf(play).contains("voiceUrl=file%3A%2F%2F%2Fvoice%2Fprint.wav&"));
        AppRun.fromWeb("{\"Event\":\"unimp-event-playvoice-reset\"}");
        assertTrue(play.isFinishing());
        VoiceprintRecordActivity record = nextOf(VoiceprintRecordActivity.class);
        AppRun.idle(300);

        home.findViewById(R.id.tv_fingerprint).performClick();
        play = nextOf(H5Activity.class);
        // playvoice closes both the play page and the record page that the reset above opened.
        AppRun.fromWeb("{\"Event\":\"unimp-event-playvoice\"}");
        assertTrue(play.isFinishing());
        assertTrue(record.isFinishing());
    }

    @Test
    public void deleteUserLogsOut() {
        HomeActivity home = loginToHome("13900000904");
        home.findViewById(R.id.rly_view_2).performClick();
        home.findViewById(R.id.tv_settings).performClick();
        SettingActivity settings = nextOf(SettingActivity.class);
        settings.findViewById(R.id.tv_account_security).performClick();
        H5Activity reset = nextOf(H5Activity.class);
        assertTrue(urlOf(reset).endsWith("#/subpages/my/reset?"));

        AppRun.fromWeb("{\"Event\":\"unimp-event-delete-user\"}");
        assertTrue(UserCache.isNotLogin());
        assertTrue(settings.isFinishing());
        assertTrue(home.isFinishing());
        // MainActivity is started before the login page, and nextOf drops what it passes over, so
        // they are taken in that order.
        nextOf(MainActivity.class);
        H5Activity login = nextOf(H5Activity.class);
        assertTrue(urlOf(login).endsWith("#/pages/login/index?"));
    }

    @Test
    public void batchGenerationAnswersThePostPage() {
        String token = login("13900000905");
        String conNo = createRecord(token, "待汇总纪要");
        call("api/v2/pressConference/genTransfer", "{\"params\":{\"conNo\":\"" + conNo + "\"}}", token);
        HomeActivity home = loginToHome("13900000905");
        assertTrue(AppRun.await(() -> AppRun.screen(home).contains("待汇总纪要"), 10000));

        home.findViewById(R.id.iv_select).performClick();
        AppRun.idle(500);
        View select = AppRun.popup().getContentView();
        // Selects the record in the popup, then asks for a summary of the selection, which opens
        // the file_operations page.
        clickText(select, "待汇总纪要");
        select.findViewById(R.id.rl_generate_summary).performClick();
        H5Activity ops = nextOf(H5Activity.class);
        assertTrue(urlOf(ops).endsWith("#subpages/index/file_operations"));

        // batch-generation is answered rather than acted on: the app evaluates
        // window.receiveFromApp on the page's WebView with a JSON array of the selected records,
        // checked here for this record's conNo.
        AppRun.fromWeb("{\"Event\":\"batch-generation\"}");
        String js = shadowOf(webOf(ops)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.receiveFromApp('[{"));
        assertTrue(js, js.contains("\"conNo\":\"" + conNo + "\""));
    }

    // region helpers (also used by WebPagesTest)

    /** Logs in over HTTP as the H5 login page does, as a returning user; answers the token. */
    static String login(String phone) {
        return login(phone, true);
    }

    /**
     * Signs in as the H5 login page would: send a code, read it from the backend replacement with
     * lastCode, and trade it for a token found in the envelope's data. With returning true,
     * user/isold/update is also called with that token.
     */
    static String login(String phone, boolean returning) {
        BackendServer backend = AppRun.backend();
        call("code/send/v2", "{\"params\":{\"phone\":\"" + phone + "\"}}", null);
        String token = call("code/login/v2", "{\"params\":{\"phone\":\"" + phone + "\",\"code\":\""
                + backend.lastCode(phone) + "\"}}", null).get("data").getAsString();
        if (returning) {
            call("user/isold/update", "{\"params\":{}}", token);
        }
        return token;
    }

    /** From the app's start: privacy consent, the H5 login page's message, then home. */
    static HomeActivity loginToHome(String phone) {
        return loginToHome(phone, true);
    }

    static HomeActivity loginToHome(String phone, boolean returning) {
        // The first staff's copeNo and staffCode are read before launch, as the login message must
        // carry them with the token.
        String token = login(phone, returning);
        JsonObject staff = call("user/info", null, token).getAsJsonObject("data")
                .getAsJsonArray("staffs").get(0).getAsJsonObject();
        AppRun.launch();
        // The privacy popup must be agreed before the login page opens; it has 5 s to show.
        assertTrue(AppRun.await(() -> AppRun.popup() != null, 5000));
        AppRun.popup().getContentView().findViewById(R.id.tv_agree).performClick();
        H5Activity page = nextOf(H5Activity.class);
        assertTrue(urlOf(page).endsWith("#/pages/login/index?"));
        AppRun.fromWeb("{\"Event\":\"unimp-event-info\",\"data\":{\"token\":\"" + token + "\",\"copeNo\":\""
                + staff.get("copeNo").getAsString() + "\",\"staffCode\":\""
                + staff.get("staffCode").getAsString() + "\"}}");
        assertTrue(page.isFinishing());
        HomeActivity home = nextOf(HomeActivity.class);
        // Idles 500 ms so the home page's posted work runs before the test uses it.
        AppRun.idle(500);
        return home;
    }

    /**
     * The token of the user the app has cached, which the login message set.
     */
    static String tokenOf() {
        return UserCache.getUser().getToken();
    }

    /**
     * Creates a record on the backend as another client would, with a fixed date, audio URL and 60
     * s duration; answers its conNo from data.
     */
    static String createRecord(String token, String title) {
        return call("v2/app/audio/create", "{\"params\":{\"conDate\":\"2025-01-01 10:00:00\",\"title\":\"" + title
                + "\",\"recordAudioUrl\":\"file:///a.mp3\",\"conDuration\":60}}", token).get("data").getAsString();
    }

    /** The home menu's "extract audio" entry: the H5 page subpages/bot/index. */
    static H5Activity openBotPage(HomeActivity home) {
        home.findViewById(R.id.iv_add).performClick();
        AppRun.popup().getContentView().findViewById(R.id.tv_extract_audio).performClick();
        // The menu fades out as time passes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        H5Activity page = nextOf(H5Activity.class);
        assertTrue(urlOf(page).contains("#subpages/bot/index?"));
        return page;
    }

    /**
     * Both H5Activity and DirectionActivity show their page in the view wv_direction.
     */
    static WebView webOf(Activity activity) {
        return activity.findViewById(R.id.wv_direction);
    }

    static String urlOf(Activity activity) {
        return shadowOf(webOf(activity)).getLastLoadedUrl();
    }

    /** Clicks the first clickable view holding a text view with the text. */
    static boolean clickText(View view, String text) {
        // A matching text view climbs its parents to the first one with a click listener; if none
        // has one, the search goes on through the rest of the tree.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    AppRun.idle(100);
                    return true;
                }
            }
        }
        // Depth first in child order, so the first match in layout order is clicked.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for the app to ask for an activity of the class and starts it (passing over others). */
    static <T extends Activity> T nextOf(Class<T> cls) {
        // A one-slot array, since the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        assertTrue("no start of " + cls.getSimpleName(), AppRun.await(() -> {
            Intent intent;
            // Drains the started-activity queue: intents for other classes are taken and dropped,
            // so a later nextOf can't find them; the check repeats until the 10 s timeout.
            while ((intent = shadowOf(AppRun.app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, 10000));
        // Builds the activity from the matched intent through AppRun.start.
        return AppRun.start(found[0]);
    }

    /** One request to the backend replacement; answers its envelope. */
    static JsonObject call(String path, String body, String token) {
        try {
            // With a body, setDoOutput turns the request into a POST, otherwise it stays a GET;
            // the token goes in the c-token header.
            HttpURLConnection conn = (HttpURLConnection) new URL(AppRun.backend().baseUrl() + path).openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                conn.setRequestProperty("c-token", token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = conn.getInputStream()) {
                JsonObject answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // Any envelope whose code is not 0 fails the test, with the envelope as the
                // message.
                assertEquals(answer.toString(), 0, answer.get("code").getAsInt());
                return answer;
            }
        } catch (IOException e) {
            // I/O failures, such as the backend replacement not answering, become unchecked, so
            // callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    // endregion
}
