package com.velverix.dj;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velverix.dj.domain.MainActivity;
import com.velverix.dj.module.h5.H5Activity;


import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays the H5 login page's part against the backend replacement: the page sends the code, logs
 * in with it, reads the user's staff entry and hands token, corp and staff to the app through
 * JSBridge's "unimp-event-info" message.
 */
final class WebLogin {

    final String phone;
    String token;
    String copeNo;
    String staffCode;

    private WebLogin(String phone) {
        this.phone = phone;
    }

    /** Logs in on the backend as the page does and reads the staff entry the page passes on. */
    static WebLogin of(String phone) {
        WebLogin login = new WebLogin(phone);
        JsonObject params = new JsonObject();
        params.addProperty("phone", phone);
        call("POST", "code/send/v2", params, null);
        params.addProperty("code", AppRun.backend().lastCode(phone));
        login.token = call("POST", "code/login/v2", params, null).get("data").getAsString();
        JsonObject staff = login.api("GET", "user/info", null).getAsJsonObject("data")
                .getAsJsonArray("staffs").get(0).getAsJsonObject();
        login.copeNo = staff.get("copeNo").getAsString();
        login.staffCode = staff.get("staffCode").getAsString();
        return login;
    }

    /** A call to the backend as this user. */
    JsonObject api(String method, String path, JsonObject params) {
        return call(method, path, params, token);
    }

    /** The "unimp-event-info" message the login page sends with this login. */
    String infoEvent() {
        return "{\"Event\":\"unimp-event-info\",\"data\":{\"token\":\"" + token + "\",\"copeNo\":\"" + copeNo
                + "\",\"staffCode\":\"" + staffCode + "\"}}";
    }

    /**
     * From the app's start: agree to the privacy popup, which opens the H5 login route, then the
     * page's login event. Returns the MainActivity, which handles the event.
     */
    MainActivity fromStart() {
        MainActivity main = (MainActivity) AppRun.launch();
        PopupWindow popup = AppRun.popup();
        assertNotNull("privacy popup", popup);
        popup.getContentView().findViewById(R.id.tv_agree).performClick();
        AppRun.idle(100);
        H5Activity h5 = AppRun.next();
        assertNotNull("H5 login page", h5);
        assertTrue(h5.getIntent().getStringExtra(H5Activity.DATA_URL).contains("#/pages/login/index"));
        AppRun.fromWeb(infoEvent());
        assertTrue("H5 page closed", h5.isFinishing());
        return main;
    }

    /** The activity the app asked for last, or null; the ones asked for before it are dropped. */
    static <T extends Activity> T last() {
        android.content.Intent intent;
        android.content.Intent last = null;
        while ((intent = shadowOf(AppRun.app()).getNextStartedActivity()) != null) {
            last = intent;
        }
        return last == null ? null : AppRun.start(last);
    }

    private static JsonObject call(String method, String path, JsonObject params, String token) {
        try {
            String url = AppRun.backend().baseUrl() + path + ("GET".equals(method) ? "?1=1" : "");
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod(method);
            if (token != null) {
                http.setRequestProperty("c-token", token);
            }
            if (!"GET".equals(method)) {
                JsonObject body = new JsonObject();
                body.add("params", params == null ? new JsonObject() : params);
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = http.getInputStream()) {
                in.transferTo(bytes);
            }
            JsonObject answer = JsonParser.parseString(bytes.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            if (answer.get("code").getAsInt() != 0) {
                throw new IllegalStateException(path + ": " + answer);
            }
            return answer;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
