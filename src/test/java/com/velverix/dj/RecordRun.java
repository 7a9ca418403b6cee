package com.velverix.dj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velverix.dj.core.http.MeetingHttp;
import com.velverix.dj.core.http.cache.UserCache;
import com.velverix.dj.module.home.HomeActivity;
import com.velverix.dj.module.home.HomeRecordListCache;
import com.velverix.dj.module.home.adapter.MeetingAdapter;
import com.syvivel.common.base.adapter.XRecyclerAdapter;
import com.syvivel.xyhttp.core.XyHttpUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;


/**
 * The records jobs' seeding and start: a user signed up and seeded with records and folders
 * over the backend's HTTP API, and the app run from its start to the home screen as that user.
 */
final class RecordRun {

    /** Distinct phone numbers across the JVM run (the backend is shared). */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 100000) * 10);

    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json");

    final String phone;
    final String token;
    final String corpNo;
    final String staffCode;

    private RecordRun(String phone, String token, String corpNo, String staffCode) {
        this.phone = phone;
        this.token = token;
        this.corpNo = corpNo;
        this.staffCode = staffCode;
    }

    /** A new user past the first-run steps (not new), logged in over HTTP. */
    static RecordRun signUp() {
        String phone = "136" + String.format("%08d", PHONES.incrementAndGet() % 100000000);
        call("POST", "code/send/v2", null, params("phone", phone));
        String code = AppRun.backend().lastCode(phone);
        String token = call("POST", "code/login/v2", null, params("phone", phone, "code", code)).getAsString();
        call("PUT", "user/isold/update", token, null);
        JsonObject staff = call("GET", "user/info", token, null).getAsJsonObject()
                .getAsJsonArray("staffs").get(0).getAsJsonObject();
        return new RecordRun(phone, token, staff.get("copeNo").getAsString(), staff.get("staffCode").getAsString());
    }

    /** Creates a record as the app's upload does; returns its conNo. */
    String record(String title, String conDate, String conLabel) {
        return call("POST", "v2/app/audio/create", token, params("title", title, "conDate", conDate,
                "conLabel", conLabel, "conDuration", 60, "recordAudioUrl", "https://cos.example/a.mp3",
                "mediaFileSize", 1000)).getAsString();
    }

    /** Creates a folder; returns its folderNo. */
    String folder(String name, String color) {
        return call("POST", "folder/add", token, params("name", name, "color", color))
                .getAsJsonObject().get("folderNo").getAsString();
    }

    void move(String folderNo, String... conNos) {
        call("POST", "folder/move", token, params("folderNo", folderNo, "conNoList", conNos));
    }

    void edit(String conNo, String title) {
        call("POST", "api/v2/pressConference/editBasic", token, params("conNo", conNo, "title", title));
    }

    void delete(String... conNos) {
        call("POST", "api/v2/pressConference/batchDelete", token, params("conNoList", conNos));
    }

    /** The data of a GET with a query ("&k=v..."), e.g. get("folder/category", ""). */
    JsonElement get(String path, String query) {
        return call("GET", path + "?1=1" + query, token, null);
    }

    /**
     * From the app's start: the privacy popup's agree, the H5 login page (played), and the home
     * screen the app opens after login.
     */
    HomeActivity start() {
        AppRun.launch();
        AppRun.idle(300);
        assertNotNull("privacy popup", AppRun.popup());
        AppRun.popup().getContentView().findViewById(R.id.tv_agree).performClick();
        AppRun.idle(50);
        Activity h5 = AppRun.next();
        assertNotNull("login page", h5);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("copeNo", corpNo);
        data.addProperty("staffCode", staffCode);
        JsonObject msg = new JsonObject();
        msg.addProperty("Event", "unimp-event-info");
        msg.add("data", data);
        AppRun.fromWeb(msg.toString());
        Activity[] home = new Activity[1];
        assertTrue("home opened", AppRun.await(() -> (home[0] = AppRun.next()) instanceof HomeActivity, 15000));
        HomeActivity activity = (HomeActivity) home[0];
        AppRun.awaitText(activity, "全部文件", 15000);
        return activity;
    }

    /** Logged in without the start: the user saved as the H5 login event saves it, HTTP set up. */
    void logIn() {
        UserCache.UserEntity user = new UserCache.UserEntity();
        user.setToken(token);
        user.setCorp(corpNo);
        user.setStaff(staffCode);
        new UserCache().update(user);
        XyHttpUtils.init(AppRun.app());
    }

    /** Runs an action that makes the home list reload, and waits until the reload is done. */
    static void reloading(HomeActivity home, Runnable action) {
        String uuid = HomeRecordListCache.getEntity().getUuid();
        action.run();
        MeetingAdapter adapter = (MeetingAdapter) ((RecyclerView) home.findViewById(R.id.rv_list)).getAdapter();
        assertTrue("the list reloads", AppRun.await(() -> !uuid.equals(HomeRecordListCache.getEntity().getUuid())
                && !adapter.isLoading(), 15000));
    }

    /** Taps the row of a record list that shows the title, scrolling it into view first. */
    @SuppressWarnings("unchecked")
    static void clickRow(RecyclerView list, String title) {
        List<MeetingHttp.Record> records = ((XRecyclerAdapter<MeetingHttp.Record>) list.getAdapter()).getDataSource();
        int position = -1;
        for (int i = 0; i < records.size(); i++) {
            if (title.equals(records.get(i).getTitle())) {
                position = i;
            }
        }
        assertTrue("no row " + title, position >= 0);
        list.scrollToPosition(position);
        assertTrue(AppRun.await(() -> AppRun.find(list, title) != null, 5000));
        AppRun.click(list, title);
    }

    /** A view of the popup shown last. */
    static View inPopup(int id) {
        assertNotNull("a popup shows", AppRun.popup());
        return AppRun.popup().getContentView().findViewById(id);
    }

    /** The titles of a record list's rows, in order. */
    static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null) {
                out.add(title.getText().toString());
            }
        }
        return out;
    }

    static Map<String, Object> params(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static JsonElement call(String method, String path, String token, Map<String, Object> params) {
        Request.Builder request = new Request.Builder().url(AppRun.backend().baseUrl() + path);
        if (token != null) {
            request.header("c-token", token);
        }
        if (!method.equals("GET")) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("params", params == null ? new LinkedHashMap<>() : params);
            request.method(method, RequestBody.create(JSON, new Gson().toJson(body)));
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
            assertEquals(path + ": " + answer, 0, answer.get("code").getAsInt());
            return answer.get("data");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
