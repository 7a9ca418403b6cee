package com.velverix.dj.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the app's backend service: a small working replacement for runs and tests, not the
 * real service. It answers the calls the app makes (core/http/*Http.java) from state kept in
 * memory: users by phone, login tokens, each user's staff and corp, devices, folders and records.
 * <p>
 * Requests follow BaseHttpUtils: POST and PUT carry {"params": {...}} as JSON (or an empty form),
 * GET and DELETE carry "?1=1&k=v" in the query; the user is found by the "c-token" header. Every
 * answer is {"code", "msg", "data"}: 0 success, 140002 when the token is missing or unknown on a
 * call that needs login, other codes with a msg for errors.
 * <p>
 * Record states (MeetingViewUtils): a new record starts at {@link #STATE_NEW} (0, "待录制", no detail
 * page); genTransfer moves it to {@link #STATE_TRANSFERRED} (2, "待生成纪要", opens the detail page).
 * <p>
 * Use: {@code BackendServer server = BackendServer.start();} then point the app at
 * {@code server.baseUrl()} through the system property "api.base.url" before ApiConfig loads, and
 * {@code server.stop()} at the end.
 */
public class BackendServer {

    /** 成功 */
    public static final int CODE_OK = 0;
    /** 登录过期（OnXyTListener 按此码跳转登录） */
    public static final int CODE_LOGIN_EXPIRED = 140002;
    /** 参数缺失或格式错误 */
    public static final int CODE_BAD_PARAM = 100001;
    /** 验证码错误 */
    public static final int CODE_BAD_VERIFY_CODE = 100002;
    /** 数据不存在 */
    public static final int CODE_NOT_FOUND = 100004;
    /** 接口不存在 */
    public static final int CODE_NO_API = 100404;
    /** 设备已被其他用户绑定 */
    public static final int CODE_DEVICE_BOUND = 200001;

    /** 新建记录的状态（待录制，不可进入详情） */
    public static final int STATE_NEW = 0;
    /** 转写完成的状态（待生成纪要，可进入详情） */
    public static final int STATE_TRANSFERRED = 2;

    /** 新单位赠送的转写时长（秒） */
    private static final int GIFT_SECONDS = 3600;

    private static final String BASE_PATH = "/business/";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;

    // region 内存中的状态

    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, Device> devicesBySn = new LinkedHashMap<>();
    private final List<Folder> folders = new ArrayList<>();
    private final List<Rec> records = new ArrayList<>();
    /** 每个路径最近一次 GET 的查询参数（供测试核对请求） */
    private final Map<String, Map<String, String>> lastQueries = new HashMap<>();
    /** 仅供测试：被扣住的应答，键为 "路径?参数=值" */
    private final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();
    private int seq = 0;
    /** 逻辑时钟，用于 create_time / update_time 排序，保证同一毫秒内先后有序 */
    private long clock = 0;

    private static class User {
        String phone;
        String userNo;
        String aliasId;
        String nickname;
        String avatar = "";
        String corpNo;
        String staffCode;
        String corpName = "个人空间";
        String logo = "";
        boolean isNew = true;
        boolean activated = false;
        boolean expired = false;
        String expiredDate;
        String nextDate;
        int durationLeft = GIFT_SECONDS;
        long gift = GIFT_SECONDS;
        int asrState = 0;
        String waveVoiceUrl;
        String waveTime;
    }

    private static class Device {
        String deviceNo;
        String deviceSn;
        String name;
        User owner;
    }

    private static class Folder {
        String folderNo;
        String name;
        String color;
        User owner;
    }

    private static class Rec {
        int id;
        String conNo;
        String title;
        String address;
        String conDate;
        String conDuration;
        int state = STATE_NEW;
        String errorInfo;
        String conLabel;
        String folderNo;
        String recordAudioUrl;
        long mediaFileSize;
        String photoList;
        String promptNo;
        String asrLanguageCode;
        boolean deleted;
        long createTime;
        long updateTime;
        User owner;
    }

    /** 接口错误，转为 {code, msg} 应答 */
    private static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** 一次请求：方法、base 之后的路径、查询参数、params、登录用户 */
    private static class Req {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        JsonObject params = new JsonObject();
        String token;
    }

    // endregion

    // region 启动与停止

    private BackendServer() {
    }

    /**
     * 在 127.0.0.1 的空闲端口上启动
     */
    public static BackendServer start() {
        BackendServer server = new BackendServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not listen", e);
        }
        server.http.createContext(BASE_PATH, server::handle);
        server.http.start();
        return server;
    }

    /**
     * 接口根地址，以 "business/" 结尾，与 ApiConfig 拼接路径的方式一致
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * 最近一次发给该手机号、尚未使用的验证码，没有时为 null
     */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /**
     * 记录创建时带的 photoList（应用发来的 JSON 文本），记录不存在或未带时为 null
     */
    public synchronized String photoList(String conNo) {
        for (Rec r : records) {
            if (r.conNo.equals(conNo)) {
                return r.photoList;
            }
        }
        return null;
    }

    /**
     * 仅供测试：把记录置于某一状态（服务端处理中的状态、出错状态等），errorInfo 可为 null
     */
    public synchronized void setState(String conNo, int state, String errorInfo) {
        for (Rec r : records) {
            if (r.conNo.equals(conNo)) {
                r.state = state;
                r.errorInfo = errorInfo;
                r.updateTime = ++clock;
                return;
            }
        }
        throw new IllegalArgumentException("no record " + conNo);
    }

    /**
     * 仅供测试：该路径最近一次 GET 的查询参数，没有时为 null
     */
    public synchronized Map<String, String> lastQuery(String path) {
        Map<String, String> q = lastQueries.get(path);
        return q == null ? null : new HashMap<>(q);
    }

    /**
     * 仅供测试：路径为 path、查询带 param=value 的下一次请求照常处理，应答却等返回的 latch 放开
     * 才发出（在另一线程里等，其他请求照常应答）
     */
    public CountDownLatch hold(String path, String param, String value) {
        CountDownLatch latch = new CountDownLatch(1);
        holds.put(path + "?" + param + "=" + value, latch);
        return latch;
    }

    // endregion

    // region 请求分发

    private void handle(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        CountDownLatch held = null;
        try {
            Req req = read(ex);
            for (Map.Entry<String, String> pair : req.query.entrySet()) {
                if (held == null) {
                    held = holds.remove(req.path + "?" + pair.getKey() + "=" + pair.getValue());
                }
            }
            JsonElement data;
            synchronized (this) {
                if ("GET".equals(req.method)) {
                    lastQueries.put(req.path, req.query);
                }
                data = route(req);
            }
            answer.addProperty("code", CODE_OK);
            answer.addProperty("msg", "success");
            answer.add("data", data);
        } catch (ApiError e) {
            answer.addProperty("code", e.code);
            answer.addProperty("msg", e.getMessage());
        } catch (RuntimeException e) {
            answer.addProperty("code", CODE_BAD_PARAM);
            answer.addProperty("msg", "请求错误: " + e.getMessage());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        if (held != null) {
            CountDownLatch latch = held;
            new Thread(() -> {
                try {
                    latch.await(30, TimeUnit.SECONDS);
                    send(ex, bytes);
                } catch (IOException | InterruptedException e) {
                    ex.close();
                }
            }).start();
            return;
        }
        send(ex, bytes);
    }

    private static void send(HttpExchange ex, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Req read(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getRawPath().substring(BASE_PATH.length());
        req.token = ex.getRequestHeaders().getFirst("c-token");
        // GET/DELETE: ?1=1&k=v, keys and values percent-encoded
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    req.query.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
                }
            }
        }
        // POST/PUT: {"params": {...}} as JSON; an empty form body means no params
        String body = readAll(ex.getRequestBody()).trim();
        if (body.startsWith("{")) {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            if (root.has("params") && root.get("params").isJsonObject()) {
                req.params = root.getAsJsonObject("params");
            }
        }
        return req;
    }

    private JsonElement route(Req req) {
        String p = req.path;
        // 无需登录
        if (p.equals("code/send/v2")) return sendCode(req);
        if (p.equals("code/login/v2")) return login(req);

        User u = req.token == null ? null : usersByToken.get(req.token);
        if (u == null) {
            throw new ApiError(CODE_LOGIN_EXPIRED, "登录已过期，请重新登录");
        }
        if (p.startsWith("user/device/unbind/")) return unbindDevice(u, p.substring("user/device/unbind/".length()));
        if (p.startsWith("api/v2/pressConference/delete/")) {
            setDeleted(u, List.of(p.substring("api/v2/pressConference/delete/".length())), true);
            return bool(true);
        }
        switch (p) {
            case "user/info": return userInfo(u);
            case "user/information/update": return updateInfo(u, req);
            case "user/isold/update":
                u.isNew = false;
                return bool(true);
            case "corp/info": return corpInfo(u);
            case "user/device/page": return devicePage(u, req);
            case "user/device/bind": return bindDevice(u, req);
            case "user/device/rename": return renameDevice(u, req);
            case "staff/voice/state/v2": return voiceState(u);
            case "staff/voice/install/v2": return voiceInstall(u, req);
            case "api/v1/pressConference/allList": return allList(u, req);
            case "v2/app/audio/create": return createRecord(u, req);
            case "api/v2/pressConference/editBasic": return editBasic(u, req);
            case "api/v2/pressConference/genTransfer": return genTransfer(u, req);
            case "api/v2/pressConference/batchDelete":
                setDeleted(u, list(req, "conNoList"), true);
                return bool(true);
            case "api/v2/pressConference/batchRestore":
                setDeleted(u, list(req, "conNoList"), false);
                return bool(true);
            case "api/v2/pressConference/batchDestroy":
                for (String conNo : list(req, "conNoList")) {
                    records.remove(record(u, conNo));
                }
                return bool(true);
            case "folder/category": return category(u);
            case "folder/add": return addFolder(u, req);
            case "folder/edit": return editFolder(u, req);
            case "folder/delete": return deleteFolder(u, req);
            case "folder/move": return moveToFolder(u, req);
            case "folder/clearRecycleBin":
                records.removeIf(r -> r.owner == u && r.deleted);
                return bool(true);
            default:
                throw new ApiError(CODE_NO_API, "接口不存在: " + p);
        }
    }

    // endregion

    // region 登录与用户

    private JsonElement sendCode(Req req) {
        String phone = phone(req);
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        return bool(true);
    }

    private JsonElement login(Req req) {
        String phone = phone(req);
        String code = required(req, "code");
        if (!code.equals(codes.get(phone))) {
            throw new ApiError(CODE_BAD_VERIFY_CODE, "验证码错误");
        }
        codes.remove(phone);
        User u = usersByPhone.get(phone);
        if (u == null) {
            u = new User();
            int n = ++seq;
            u.phone = phone;
            u.userNo = "U" + String.format("%08d", n);
            u.aliasId = "A" + String.format("%010d", n);
            u.nickname = "用户" + phone.substring(phone.length() - 4);
            u.corpNo = "C" + String.format("%08d", n);
            u.staffCode = "S" + String.format("%08d", n);
            usersByPhone.put(phone, u);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        usersByToken.put(token, u);
        return str(token);
    }

    private JsonElement userInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("avatar", u.avatar);
        o.addProperty("nickname", u.nickname);
        o.addProperty("phone", u.phone);
        o.addProperty("aliasId", u.aliasId);
        o.addProperty("userNo", u.userNo);
        // 每个用户一个职务；flag 为当前所在的公司码
        JsonObject staff = new JsonObject();
        staff.addProperty("flag", u.corpNo);
        staff.addProperty("copeNo", u.corpNo);
        staff.addProperty("staffCode", u.staffCode);
        staff.addProperty("corpName", u.corpName);
        staff.addProperty("logo", u.logo);
        staff.addProperty("isNew", u.isNew);
        JsonArray staffs = new JsonArray();
        staffs.add(staff);
        o.add("staffs", staffs);
        return o;
    }

    private JsonElement updateInfo(User u, Req req) {
        String nickname = required(req, "nickname");
        u.nickname = nickname;
        String avatar = opt(req, "avatar");
        if (avatar != null) {
            u.avatar = avatar;
        }
        return bool(true);
    }

    private JsonElement corpInfo(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("activated", u.activated);
        o.addProperty("expired", u.expired);
        o.addProperty("expiredDate", u.expiredDate);
        o.addProperty("durationLeft", u.durationLeft);
        o.addProperty("nextDate", u.nextDate);
        o.addProperty("gift", u.gift);
        return o;
    }

    private JsonElement voiceState(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("asrState", u.asrState);
        o.addProperty("waveVoiceUrl", u.waveVoiceUrl);
        o.addProperty("waveTime", u.waveTime);
        return o;
    }

    private JsonElement voiceInstall(User u, Req req) {
        u.waveVoiceUrl = required(req, "waveVoiceUrl");
        u.waveTime = now();
        u.asrState = 1;
        return bool(true);
    }

    // endregion

    // region 设备

    private JsonElement devicePage(User u, Req req) {
        List<JsonElement> rows = new ArrayList<>();
        for (Device d : devicesBySn.values()) {
            if (d.owner == u) {
                JsonObject o = new JsonObject();
                o.addProperty("name", d.name);
                o.addProperty("deviceNo", d.deviceNo);
                o.addProperty("deviceSn", d.deviceSn);
                rows.add(o);
            }
        }
        return page(rows, req);
    }

    private JsonElement bindDevice(User u, Req req) {
        String sn = required(req, "deviceSn");
        String name = opt(req, "name");
        Device d = devicesBySn.get(sn);
        if (d != null && d.owner != u) {
            throw new ApiError(CODE_DEVICE_BOUND, "该设备已被其他用户绑定");
        }
        if (d == null) {
            d = new Device();
            d.deviceNo = "D" + String.format("%08d", ++seq);
            d.deviceSn = sn;
            d.owner = u;
            devicesBySn.put(sn, d);
        }
        d.name = name == null || name.isEmpty() ? sn : name;
        return str(d.deviceNo);
    }

    private JsonElement renameDevice(User u, Req req) {
        Device d = device(u, required(req, "deviceNo"));
        d.name = required(req, "name");
        return bool(true);
    }

    private JsonElement unbindDevice(User u, String deviceNo) {
        Device d = device(u, deviceNo);
        devicesBySn.remove(d.deviceSn);
        return bool(true);
    }

    private Device device(User u, String deviceNo) {
        for (Device d : devicesBySn.values()) {
            if (d.owner == u && d.deviceNo.equals(deviceNo)) {
                return d;
            }
        }
        throw new ApiError(CODE_NOT_FOUND, "设备不存在");
    }

    // endregion

    // region 记录

    private JsonElement allList(User u, Req req) {
        Map<String, String> q = req.query;
        String title = q.get("title");
        String conLabel = q.get("conLabel");
        String folderNo = q.get("folderNo");
        boolean recycle = "1".equals(q.get("queryRecycle"));
        boolean uncategorized = "1".equals(q.get("queryUncategorized"));
        List<Rec> list = new ArrayList<>();
        for (Rec r : records) {
            if (r.owner != u || r.deleted != recycle) continue;
            if (notEmpty(title) && (r.title == null || !r.title.contains(title))) continue;
            if (notEmpty(conLabel) && !conLabel.equals(r.conLabel)) continue;
            if (notEmpty(folderNo) && !folderNo.equals(r.folderNo)) continue;
            if (uncategorized && notEmpty(r.folderNo)) continue;
            list.add(r);
        }
        // 排序：create_time（默认）、con_date、update_time；sortOrder 非 "asc" 即倒序
        String sortBy = q.getOrDefault("sortBy", "create_time");
        Comparator<Rec> cmp;
        if ("con_date".equals(sortBy)) {
            cmp = Comparator.comparing(r -> r.conDate == null ? "" : r.conDate);
        } else if ("update_time".equals(sortBy)) {
            cmp = Comparator.comparingLong(r -> r.updateTime);
        } else {
            cmp = Comparator.comparingLong(r -> r.createTime);
        }
        cmp = cmp.thenComparingInt(r -> r.id);
        if (!"asc".equals(q.get("sortOrder"))) {
            cmp = cmp.reversed();
        }
        list.sort(cmp);
        List<JsonElement> rows = new ArrayList<>();
        for (Rec r : list) {
            rows.add(recordJson(r));
        }
        return page(rows, req);
    }

    private JsonObject recordJson(Rec r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("conNo", r.conNo);
        o.addProperty("title", r.title);
        o.addProperty("address", r.address);
        o.addProperty("conDate", r.conDate);
        o.addProperty("conDuration", r.conDuration);
        o.addProperty("state", r.state);
        o.addProperty("errorInfo", r.errorInfo);
        o.addProperty("conLabel", r.conLabel);
        o.addProperty("folderNo", r.folderNo);
        Folder f = r.folderNo == null ? null : findFolder(r.owner, r.folderNo);
        o.addProperty("folderName", f == null ? null : f.name);
        o.addProperty("folderColor", f == null ? null : f.color);
        return o;
    }

    private JsonElement createRecord(User u, Req req) {
        Rec r = new Rec();
        r.conDate = required(req, "conDate");
        r.recordAudioUrl = required(req, "recordAudioUrl");
        String title = opt(req, "title");
        r.title = notEmpty(title) ? title : r.conDate;
        r.address = opt(req, "address");
        r.conLabel = opt(req, "conLabel");
        String duration = opt(req, "conDuration");
        r.conDuration = duration == null ? "0" : duration;
        String size = opt(req, "mediaFileSize");
        r.mediaFileSize = size == null ? 0 : Long.parseLong(size);
        r.photoList = opt(req, "photoList");
        r.id = ++seq;
        r.conNo = "CON" + String.format("%08d", r.id);
        r.createTime = ++clock;
        r.updateTime = r.createTime;
        r.owner = u;
        records.add(r);
        return str(r.conNo);
    }

    private JsonElement editBasic(User u, Req req) {
        Rec r = record(u, required(req, "conNo"));
        String title = opt(req, "title");
        if (notEmpty(title)) r.title = title;
        String address = opt(req, "address");
        if (notEmpty(address)) r.address = address;
        r.updateTime = ++clock;
        return bool(true);
    }

    /**
     * 转写由服务端完成：这里直接记为完成，并扣减单位剩余时长
     */
    private JsonElement genTransfer(User u, Req req) {
        Rec r = record(u, required(req, "conNo"));
        if (r.deleted) {
            throw new ApiError(CODE_BAD_PARAM, "记录已删除");
        }
        r.promptNo = opt(req, "promptNo");
        r.asrLanguageCode = opt(req, "asrLanguageCode");
        r.state = STATE_TRANSFERRED;
        r.errorInfo = null;
        r.updateTime = ++clock;
        u.durationLeft = Math.max(0, u.durationLeft - parseIntOr(r.conDuration, 0));
        return bool(true);
    }

    private void setDeleted(User u, List<String> conNos, boolean deleted) {
        for (String conNo : conNos) {
            Rec r = record(u, conNo);
            r.deleted = deleted;
            r.updateTime = ++clock;
        }
    }

    private Rec record(User u, String conNo) {
        for (Rec r : records) {
            if (r.owner == u && r.conNo.equals(conNo)) {
                return r;
            }
        }
        throw new ApiError(CODE_NOT_FOUND, "记录不存在: " + conNo);
    }

    // endregion

    // region 文件夹

    private JsonElement category(User u) {
        int total = 0;
        int uncategorized = 0;
        int recycle = 0;
        Map<String, Integer> perFolder = new HashMap<>();
        Map<String, Integer> perLabel = new LinkedHashMap<>();
        for (Rec r : records) {
            if (r.owner != u) continue;
            if (r.deleted) {
                recycle++;
                continue;
            }
            total++;
            if (notEmpty(r.folderNo)) {
                perFolder.merge(r.folderNo, 1, Integer::sum);
            } else {
                uncategorized++;
            }
            if (notEmpty(r.conLabel)) {
                perLabel.merge(r.conLabel, 1, Integer::sum);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalNum", total);
        o.addProperty("uncategorizedNum", uncategorized);
        o.addProperty("recycleNum", recycle);
        JsonArray folderList = new JsonArray();
        for (Folder f : folders) {
            if (f.owner != u) continue;
            JsonObject fo = folderJson(f);
            fo.addProperty("fileNum", perFolder.getOrDefault(f.folderNo, 0));
            folderList.add(fo);
        }
        o.add("folderList", folderList);
        JsonArray labels = new JsonArray();
        for (Map.Entry<String, Integer> e : perLabel.entrySet()) {
            JsonObject lo = new JsonObject();
            lo.addProperty("conLabel", e.getKey());
            lo.addProperty("fileNum", e.getValue());
            labels.add(lo);
        }
        o.add("conLabelList", labels);
        return o;
    }

    private JsonObject folderJson(Folder f) {
        JsonObject o = new JsonObject();
        o.addProperty("folderNo", f.folderNo);
        o.addProperty("name", f.name);
        o.addProperty("color", f.color);
        return o;
    }

    private JsonElement addFolder(User u, Req req) {
        Folder f = new Folder();
        f.name = required(req, "name");
        f.color = opt(req, "color");
        f.folderNo = "F" + String.format("%08d", ++seq);
        f.owner = u;
        folders.add(f);
        JsonObject o = folderJson(f);
        o.addProperty("fileNum", 0);
        return o;
    }

    private JsonElement editFolder(User u, Req req) {
        Folder f = folder(u, required(req, "folderNo"));
        f.name = required(req, "name");
        String color = opt(req, "color");
        if (color != null) f.color = color;
        return bool(true);
    }

    /**
     * folderNo 为单个编号或编号数组（FileHttp.delList）；其中的记录随文件夹删除，与删除记录一样进入回收站
     */
    private JsonElement deleteFolder(User u, Req req) {
        List<String> nos = list(req, "folderNo");
        if (nos.isEmpty()) {
            throw new ApiError(CODE_BAD_PARAM, "缺少参数: folderNo");
        }
        for (String no : nos) {
            Folder f = folder(u, no);
            folders.remove(f);
            for (Rec r : records) {
                if (r.owner == u && no.equals(r.folderNo)) {
                    r.folderNo = null;
                    r.deleted = true;
                    r.updateTime = ++clock;
                }
            }
        }
        return bool(true);
    }

    /**
     * folderNo 为空或缺省时移出所有文件夹（未分类）
     */
    private JsonElement moveToFolder(User u, Req req) {
        String no = opt(req, "folderNo");
        if (notEmpty(no)) {
            folder(u, no);
        } else {
            no = null;
        }
        for (String conNo : list(req, "conNoList")) {
            Rec r = record(u, conNo);
            r.folderNo = no;
            r.updateTime = ++clock;
        }
        return bool(true);
    }

    private Folder findFolder(User u, String folderNo) {
        for (Folder f : folders) {
            if (f.owner == u && f.folderNo.equals(folderNo)) {
                return f;
            }
        }
        return null;
    }

    private Folder folder(User u, String folderNo) {
        Folder f = findFolder(u, folderNo);
        if (f == null) {
            throw new ApiError(CODE_NOT_FOUND, "文件夹不存在: " + folderNo);
        }
        return f;
    }

    // endregion

    // region 工具

    /**
     * 分页：current 从 1 开始，size 默认 10；GET 读查询参数，POST 读 params
     */
    private JsonElement page(List<JsonElement> rows, Req req) {
        String c = "GET".equals(req.method) ? req.query.get("current") : opt(req, "current");
        String s = "GET".equals(req.method) ? req.query.get("size") : opt(req, "size");
        int current = Math.max(1, parseIntOr(c, 1));
        int size = Math.max(1, parseIntOr(s, 10));
        JsonArray page = new JsonArray();
        int from = (current - 1) * size;
        for (int i = from; i < rows.size() && i < from + size; i++) {
            page.add(rows.get(i));
        }
        JsonObject o = new JsonObject();
        o.add("records", page);
        o.addProperty("total", rows.size());
        o.addProperty("size", size);
        o.addProperty("current", current);
        return o;
    }

    private String phone(Req req) {
        String phone = required(req, "phone");
        if (!phone.matches("1\\d{10}")) {
            throw new ApiError(CODE_BAD_PARAM, "手机号格式错误");
        }
        return phone;
    }

    private static String opt(Req req, String key) {
        JsonElement e = req.params.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            // 数字按原样取整数部分，如 16000 而非 16000.0
            return e.getAsBigDecimal().stripTrailingZeros().toPlainString();
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static String required(Req req, String key) {
        String v = opt(req, key);
        if (v == null || v.isEmpty()) {
            throw new ApiError(CODE_BAD_PARAM, "缺少参数: " + key);
        }
        return v;
    }

    /** 取数组参数；单个值视为一项 */
    private static List<String> list(Req req, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = req.params.get(key);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (!x.isJsonNull()) out.add(x.getAsString());
            }
        } else if (!e.getAsString().isEmpty()) {
            out.add(e.getAsString());
        }
        return out;
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    private static int parseIntOr(String s, int def) {
        try {
            return s == null ? def : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JsonElement bool(boolean b) {
        return new com.google.gson.JsonPrimitive(b);
    }

    private static JsonElement str(String s) {
        return new com.google.gson.JsonPrimitive(s);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** 百分号解码；'+' 保持原样（OkHttp 不把空格写成 '+'） */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    // endregion
}
