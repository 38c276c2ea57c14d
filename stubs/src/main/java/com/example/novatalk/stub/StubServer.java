// Stand-in for the NovaTalk server (written from the app's callers: ApiService, WebSocketService,
// UdpMediaTransport). HTTP and the signaling WebSocket on 8088 under /novatalk, UDP audio on 9990.
package com.example.novatalk.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

public class StubServer {
    public static final int HTTP_PORT = 8088;
    public static final int UDP_PORT = 9990;
    private static final String EMERGENCY_GROUP_NUMBER = "110";
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // 呼叫和紧急事件的 id 在同一 JVM 内多次启动之间也不重复
    private static final AtomicLong NEXT_CALL_ID = new AtomicLong(1);
    private static final AtomicLong NEXT_EVENT_ID = new AtomicLong(1);

    /** 一次呼叫：组呼有 groupNumber，单呼有主叫和被叫 */
    static class CallInfo {
        final long id;
        final String groupNumber;
        final long callerId;
        final long receiverId;
        volatile boolean active = true;

        CallInfo(long id, String groupNumber, long callerId, long receiverId) {
            this.id = id;
            this.groupNumber = groupNumber;
            this.callerId = callerId;
            this.receiverId = receiverId;
        }
    }

    /** 紧急事件 */
    static class EmergencyEvent {
        final long id;
        final long userId;
        final long callId;
        volatile boolean open = true;

        EmergencyEvent(long id, long userId, long callId) {
            this.id = id;
            this.userId = userId;
            this.callId = callId;
        }
    }

    /** 以 ApiResult 错误码应答 */
    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final String dataFile;
    private final String minAppVersion;
    private Javalin app;
    private UdpRelay udpRelay;

    // token -> userId；拿到 token 的用户算在线
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Set<Long> signedIn = ConcurrentHashMap.newKeySet();
    private final Map<Long, CallInfo> calls = new ConcurrentHashMap<>();
    // groupNumber -> 该组进行中的呼叫 id
    private final Map<String, Long> activeGroupCalls = new ConcurrentHashMap<>();
    private final Map<Long, EmergencyEvent> emergencies = new ConcurrentHashMap<>();
    // userId -> 最近一次定位
    private final Map<Long, Map<String, Object>> locations = new ConcurrentHashMap<>();
    // userId -> 信令 WebSocket
    private final Map<Long, WsContext> wsSessions = new ConcurrentHashMap<>();

    private StubServer(String dataFile, String minAppVersion) {
        this.dataFile = dataFile;
        this.minAppVersion = minAppVersion;
    }

    /**
     * 启动 HTTP + WebSocket (8088) 和 UDP (9990)，绑定 novatalk.server.ip（默认 127.0.0.1）
     */
    public static StubServer start(String dataFile, String minAppVersion) {
        String host = System.getProperty("novatalk.server.ip", "127.0.0.1");
        StubServer server = new StubServer(dataFile, minAppVersion);
        try {
            server.udpRelay = new UdpRelay(host, UDP_PORT, server.calls);
        } catch (IOException e) {
            throw new IllegalStateException("UDP 端口 " + UDP_PORT + " 无法绑定", e);
        }
        try {
            server.app = server.createApp().start(host, HTTP_PORT);
        } catch (RuntimeException e) {
            server.udpRelay.stop();
            throw e;
        }
        return server;
    }

    /**
     * 停止全部服务并释放端口
     */
    public void stop() {
        if (app != null) {
            app.stop();
        }
        if (udpRelay != null) {
            udpRelay.stop();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        String dataFile = args.length > 0 ? args[0] : "stubs/data/novatalk-data.json";
        String minVersion = args.length > 1 ? args[1] : "1.0.0";
        start(dataFile, minVersion);
        System.out.println("NovaTalk stub server running, data file " + dataFile + ", min app version " + minVersion);
        Thread.currentThread().join(); // 运行到进程被结束
    }

    private Javalin createApp() {
        Javalin javalin = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.router.contextPath = "/novatalk";
        });

        javalin.exception(ApiError.class, (e, ctx) -> reply(ctx, e.code, e.getMessage(), null));
        // 除登录外都要 Bearer token
        javalin.before("/api/*", this::checkToken);
        javalin.before("/media/*", this::checkToken);

        javalin.post("/api/auth/login", this::login);
        javalin.get("/api/groups/user/{userId}", this::userGroups);
        javalin.get("/api/users/online", this::onlineUsers);
        javalin.get("/api/users/dmr/{dmrId}", this::userByDmrId);
        javalin.get("/api/users/{userId}", this::userById);
        javalin.post("/api/calls/group", this::groupCall);
        javalin.post("/api/calls/single", this::singleCall);
        javalin.post("/api/calls/{callId}/hangup", this::hangup);
        javalin.post("/media/connect", this::mediaConnect);
        javalin.post("/media/disconnect/{userId}", this::mediaDisconnect);
        javalin.post("/api/locations/upload", this::uploadLocation);
        javalin.get("/api/locations/online", this::onlineLocations);
        javalin.post("/api/emergency/call", this::emergencyCall);
        javalin.get("/api/emergency/active", this::activeEmergencies);
        javalin.post("/api/emergency/{eventId}/resolve", this::resolveEmergency);

        // 信令 WebSocket：ws/signaling?userId=N
        javalin.ws("/ws/signaling", ws -> {
            ws.onConnect(ctx -> {
                long userId = parseLong(ctx.queryParam("userId"), 0);
                if (userId > 0) {
                    wsSessions.put(userId, ctx);
                }
                JsonObject msg = new JsonObject();
                msg.addProperty("type", "CONNECTED");
                msg.addProperty("userId", userId);
                ctx.send(msg.toString());
            });
            ws.onMessage(ctx -> {
                JsonObject msg = parseObject(ctx.message());
                if (msg.has("type") && "HEARTBEAT".equals(msg.get("type").getAsString())) {
                    ctx.send("{\"type\":\"HEARTBEAT_ACK\"}");
                }
            });
            ws.onClose(ctx -> {
                // 只有仍是这个连接时才忘掉（重连后的新连接保留）
                long userId = parseLong(ctx.queryParam("userId"), 0);
                wsSessions.computeIfPresent(userId,
                        (id, open) -> open.sessionId().equals(ctx.sessionId()) ? null : open);
            });
        });
        return javalin;
    }

    // ---------------------------------------------------------------- 认证

    private void checkToken(Context ctx) {
        if (ctx.path().endsWith("/api/auth/login")) return;
        String header = ctx.header("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        if (token == null || !tokens.containsKey(token)) {
            throw new ApiError(401, "未登录或登录已失效");
        }
    }

    private void login(Context ctx) {
        JsonObject body = parseObject(ctx.body());
        String appVersion = getString(body, "appVersion");
        if (appVersion == null || appVersion.trim().isEmpty()) {
            throw new ApiError(400, "APP版本号不能为空");
        }
        if (compareVersions(appVersion.trim(), minAppVersion) < 0) {
            throw new ApiError(400, "APP版本过低，最低版本为 " + minAppVersion);
        }
        String dmrId = getString(body, "dmrId");
        String password = getString(body, "password");
        StubData data = StubData.load(dataFile);
        StubData.User user = dmrId == null ? null : data.userByDmrId(dmrId);
        if (user == null) {
            throw new ApiError(404, "用户不存在");
        }
        if (!user.password.equals(password)) {
            throw new ApiError(401, "密码错误");
        }

        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        signedIn.add(user.id);

        StubData.Group group = user.defaultGroupId == null ? null : data.groupById(user.defaultGroupId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", token);
        result.put("userId", user.id);
        result.put("dmrId", user.dmrId);
        result.put("username", user.username);
        result.put("callsign", user.callsign);
        result.put("defaultGroupId", group == null ? null : group.id);
        result.put("defaultGroupNumber", group == null ? null : group.groupNumber);
        result.put("defaultGroupName", group == null ? null : group.name);
        ok(ctx, result);
    }

    // 按点分数字比较版本号，缺的段按 0 算
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? parseLong(pa[i].replaceAll("\\D.*", ""), 0) : 0;
            long vb = i < pb.length ? parseLong(pb[i].replaceAll("\\D.*", ""), 0) : 0;
            if (va != vb) return Long.compare(va, vb);
        }
        return 0;
    }

    // ---------------------------------------------------------------- 用户与群组

    private void userGroups(Context ctx) {
        long userId = pathLong(ctx, "userId");
        List<Map<String, Object>> result = new ArrayList<>();
        for (StubData.Group g : StubData.load(dataFile).groupsOf(userId)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", g.id);
            item.put("groupNumber", g.groupNumber);
            item.put("name", g.name);
            result.add(item);
        }
        ok(ctx, result);
    }

    private void onlineUsers(Context ctx) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (StubData.User u : StubData.load(dataFile).users) {
            if (signedIn.contains(u.id)) result.add(userJson(u));
        }
        ok(ctx, result);
    }

    private void userById(Context ctx) {
        ok(ctx, userJson(requireUser(StubData.load(dataFile).userById(pathLong(ctx, "userId")))));
    }

    private void userByDmrId(Context ctx) {
        ok(ctx, userJson(requireUser(StubData.load(dataFile).userByDmrId(ctx.pathParam("dmrId")))));
    }

    // ---------------------------------------------------------------- 呼叫

    private void groupCall(Context ctx) {
        JsonObject body = parseObject(ctx.body());
        String groupNumber = getString(body, "groupNumber");
        StubData.Group group = groupNumber == null ? null : StubData.load(dataFile).groupByNumber(groupNumber);
        if (group == null) {
            throw new ApiError(404, "群组不存在");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", activeGroupCall(group.groupNumber).id);
        ok(ctx, result);
    }

    // 组的进行中呼叫，没有就新建
    private synchronized CallInfo activeGroupCall(String groupNumber) {
        Long callId = activeGroupCalls.get(groupNumber);
        CallInfo call = callId == null ? null : calls.get(callId);
        if (call == null || !call.active) {
            call = new CallInfo(NEXT_CALL_ID.getAndIncrement(), groupNumber, 0, 0);
            calls.put(call.id, call);
            activeGroupCalls.put(groupNumber, call.id);
        }
        return call;
    }

    private void singleCall(Context ctx) {
        JsonObject body = parseObject(ctx.body());
        StubData data = StubData.load(dataFile);
        String callerDmrId = getString(body, "callerDmrId");
        String receiverDmrId = getString(body, "receiverDmrId");
        StubData.User caller = requireUser(callerDmrId == null ? null : data.userByDmrId(callerDmrId));
        StubData.User receiver = requireUser(receiverDmrId == null ? null : data.userByDmrId(receiverDmrId));

        CallInfo call = new CallInfo(NEXT_CALL_ID.getAndIncrement(), null, caller.id, receiver.id);
        calls.put(call.id, call);

        // 通知被叫（其 WebSocket 在线时）
        WsContext ws = wsSessions.get(receiver.id);
        if (ws != null) {
            JsonObject invite = new JsonObject();
            invite.addProperty("type", "CALL_INVITE");
            invite.addProperty("callType", "PRIVATE");
            invite.addProperty("callId", call.id);
            invite.addProperty("callerDmrId", caller.dmrId);
            invite.addProperty("callerName", caller.callsign);
            invite.addProperty("receiverDmrId", receiver.dmrId);
            invite.addProperty("receiverName", receiver.callsign);
            try {
                ws.send(invite.toString());
            } catch (RuntimeException e) {
                System.err.println("CALL_INVITE 发送失败: " + e);
            }
        }

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", call.id);
        result.put("caller", userJson(caller));
        result.put("receiver", userJson(receiver));
        ok(ctx, result);
    }

    private void hangup(Context ctx) {
        CallInfo call = calls.get(pathLong(ctx, "callId"));
        if (call == null) {
            throw new ApiError(404, "呼叫不存在");
        }
        call.active = false;
        if (call.groupNumber != null) {
            activeGroupCalls.remove(call.groupNumber, call.id);
        }
        ok(ctx, null);
    }

    // ---------------------------------------------------------------- 媒体

    private void mediaConnect(Context ctx) {
        JsonObject body = parseObject(ctx.body());
        long userId = getLong(body, "userId", 0);
        long callId = getLong(body, "callId", 0);
        int clientPort = (int) getLong(body, "clientPort", 0);
        String mode = getString(body, "mode");
        // groupId：组号或 -对方userId；组呼也可只给 groupNumber
        long groupId = body.has("groupId") && !body.get("groupId").isJsonNull()
                ? getLong(body, "groupId", 0)
                : parseLong(getString(body, "groupNumber"), 0);
        if (userId <= 0 || groupId == 0 || clientPort <= 0) {
            throw new ApiError(400, "媒体连接参数无效");
        }

        udpRelay.sessions.put(userId, new UdpRelay.MediaSession(callId, groupId, mode));
        udpRelay.addresses.put(userId, new InetSocketAddress(ctx.req().getRemoteAddr(), clientPort));

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("userId", userId);
        result.put("callId", callId);
        result.put("groupId", groupId);
        result.put("clientPort", clientPort);
        result.put("mode", mode);
        ok(ctx, result);
    }

    private void mediaDisconnect(Context ctx) {
        udpRelay.sessions.remove(pathLong(ctx, "userId"));
        ok(ctx, null);
    }

    // ---------------------------------------------------------------- 位置

    private void uploadLocation(Context ctx) {
        JsonObject body = parseObject(ctx.body());
        String dmrId = getString(body, "dmrId");
        StubData.User user = requireUser(dmrId == null ? null : StubData.load(dataFile).userByDmrId(dmrId));
        if (!body.has("latitude") || !body.has("longitude")) {
            throw new ApiError(400, "经纬度不能为空");
        }
        Map<String, Object> fix = new LinkedHashMap<>();
        fix.put("userId", user.id);
        fix.put("dmrId", user.dmrId);
        fix.put("callId", getLong(body, "callId", 0));
        fix.put("latitude", body.get("latitude").getAsDouble());
        fix.put("longitude", body.get("longitude").getAsDouble());
        fix.put("accuracy", getDouble(body, "accuracy"));
        fix.put("speed", getDouble(body, "speed"));
        fix.put("batteryLevel", body.has("batteryLevel") && !body.get("batteryLevel").isJsonNull()
                ? body.get("batteryLevel").getAsInt() : null);
        fix.put("locationTime", LocalDateTime.now().format(TIME_FORMAT));
        locations.put(user.id, fix);
        ok(ctx, fix);
    }

    private void onlineLocations(Context ctx) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (StubData.User u : StubData.load(dataFile).users) {
            Map<String, Object> fix = locations.get(u.id);
            if (!signedIn.contains(u.id) || fix == null) continue;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("userId", u.id);
            item.put("dmrId", u.dmrId);
            item.put("callsign", u.callsign);
            item.put("deviceStatus", "在线");
            item.put("latitude", fix.get("latitude"));
            item.put("longitude", fix.get("longitude"));
            item.put("accuracy", fix.get("accuracy"));
            item.put("batteryLevel", fix.get("batteryLevel"));
            item.put("locationTime", fix.get("locationTime"));
            result.add(item);
        }
        ok(ctx, result);
    }

    // ---------------------------------------------------------------- 紧急呼叫

    private void emergencyCall(Context ctx) {
        JsonObject body = parseObject(ctx.body());
        StubData data = StubData.load(dataFile);
        StubData.User caller = body.has("callerId")
                ? data.userById(getLong(body, "callerId", 0))
                : null;
        if (caller == null && getString(body, "callerDmrId") != null) {
            caller = data.userByDmrId(getString(body, "callerDmrId"));
        }
        requireUser(caller);
        StubData.Group group = data.groupByNumber(EMERGENCY_GROUP_NUMBER);
        if (group == null) {
            throw new ApiError(404, "紧急呼叫组不存在");
        }

        CallInfo call = activeGroupCall(group.groupNumber);
        EmergencyEvent event = new EmergencyEvent(NEXT_EVENT_ID.getAndIncrement(), caller.id, call.id);
        emergencies.put(event.id, event);

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("eventId", event.id);
        result.put("callId", call.id);
        ok(ctx, result);
    }

    private void activeEmergencies(Context ctx) {
        StubData data = StubData.load(dataFile);
        List<Map<String, Object>> result = new ArrayList<>();
        emergencies.values().stream()
                .filter(e -> e.open)
                .sorted((a, b) -> Long.compare(a.id, b.id))
                .forEach(e -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", e.id);
                    StubData.User u = data.userById(e.userId);
                    item.put("user", u == null ? null : userJson(u));
                    item.put("callId", e.callId);
                    item.put("groupNumber", EMERGENCY_GROUP_NUMBER);
                    result.add(item);
                });
        ok(ctx, result);
    }

    private void resolveEmergency(Context ctx) {
        EmergencyEvent event = emergencies.get(pathLong(ctx, "eventId"));
        if (event == null || !event.open) {
            throw new ApiError(404, "紧急事件不存在或已结束");
        }
        event.open = false;
        ok(ctx, null);
    }

    // ---------------------------------------------------------------- 工具

    private StubData.User requireUser(StubData.User user) {
        if (user == null) {
            throw new ApiError(404, "用户不存在");
        }
        return user;
    }

    private static Map<String, Object> userJson(StubData.User u) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", u.id);
        item.put("dmrId", u.dmrId);
        item.put("username", u.username);
        item.put("callsign", u.callsign);
        return item;
    }

    private void ok(Context ctx, Object data) {
        reply(ctx, 200, "success", data);
    }

    // ApiResult {code, message, data}；HTTP 状态总是 200，App 从 body 里读错误信息
    private void reply(Context ctx, int code, String message, Object data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("message", message);
        result.put("data", data);
        ctx.status(200);
        ctx.contentType("application/json");
        ctx.result(gson.toJson(result));
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement element = JsonParser.parseString(text == null ? "" : text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "请求格式错误");
        }
    }

    private static String getString(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static long getLong(JsonObject body, String name, long defaultValue) {
        try {
            return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsLong() : defaultValue;
        } catch (RuntimeException e) {
            throw new ApiError(400, "参数格式错误: " + name);
        }
    }

    private static Double getDouble(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsDouble() : null;
    }

    private static long pathLong(Context ctx, String name) {
        try {
            return Long.parseLong(ctx.pathParam(name));
        } catch (NumberFormatException e) {
            throw new ApiError(404, "资源不存在");
        }
    }

    private static long parseLong(String text, long defaultValue) {
        try {
            return text == null ? defaultValue : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
