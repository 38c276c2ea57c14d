/*
 * Keeps one long-lived WebSocket to the chat server for the logged-in user and relays the server's
 * messages to the app as broadcasts. The user id and token come from shared preferences and are
 * read again before each attempt. connectWebSocket throttles attempts and swaps in the new socket
 * under the service lock. The listener then sets the shared isConnected flag, starts a heartbeat
 * on the main-thread handler, and tears down and schedules backoff reconnects after a failure or
 * abnormal close. That handler carries all delayed work: throttled connects, heartbeat ticks and
 * reconnects. Socket callbacks arrive on OkHttp threads, so the state flags are volatile.
 */
package com.example.novatalk.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.example.novatalk.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class WebSocketService extends Service {

    private static final String TAG = "WebSocketService";
    /**
     * Period of the app-level HEARTBEAT message, sent on top of OkHttp's own 15 s ping frames.
     */
    private static final long HEARTBEAT_INTERVAL = 30000;
    /**
     * A connect call made inside this gap is re-posted for the remaining time instead of being
     * dropped.
     */
    private static final long MIN_CONNECT_INTERVAL_MS = 2000;
    /**
     * Once this many reconnects have been scheduled without a successful onOpen, scheduleReconnect
     * stops trying.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 10;
    private static final long BASE_DELAY_MS = 2000;

    private OkHttpClient client;
    private WebSocket webSocket;
    private Gson gson;
    private SharedPreferences prefs;
    /**
     * Written on OkHttp callback threads and read by main-thread runnables. It is true only from
     * onOpen until the next close, failure or disconnect.
     */
    private volatile boolean isConnected = false;
    /**
     * Lets only one reconnect be pending at a time.
     */
    private volatile boolean isReconnecting = false;
    /**
     * A value of 0 or less means no user is logged in.
     */
    private long userId = 0;

    // ===================================================================================
    // 使用主线程 Handler 调度心跳，并持有 Runnable 引用以便精确取消
    // ===================================================================================
    private Handler heartbeatHandler;
    private Runnable heartbeatRunnable;

    /**
     * Counts reconnects scheduled since the last successful open and serves as the backoff
     * exponent.
     */
    private int reconnectAttempts = 0;
    /**
     * 0 means no attempt has passed the throttle yet.
     */
    private long lastConnectTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "WebSocketService onCreate");
        gson = new Gson();
        prefs = getSharedPreferences("NovaTalkPrefs", MODE_PRIVATE);

        // 1. 初始化 OkHttpClient (设置 pingInterval 作为底层保活)
        initOkHttpClient();

        // 2. 初始化 Handler (主线程)
        heartbeatHandler = new Handler(Looper.getMainLooper());

        // 3. 读取 userId
        this.userId = prefs.getLong("user_id", 0);
        if (this.userId <= 0) {
            Log.w(TAG, "userId无效，等待用户登录");
        }
    }

    /**
     * Builds the one client used for every socket. A read timeout of 0 disables that timeout, so
     * an idle socket is not dropped between messages. Connection-failure retries are off, which
     * leaves recovery to scheduleReconnect.
     */
    private void initOkHttpClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .pingInterval(15, TimeUnit.SECONDS) // WebSocket ping 帧保活
                .retryOnConnectionFailure(false)
                .build();
        Log.d(TAG, "OkHttpClient初始化完成");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // 服务可能在登录前创建，每次启动时重新读取当前用户
        this.userId = prefs.getLong("user_id", 0);
        if (this.userId > 0) {
            connectWebSocket();
        } else {
            Log.w(TAG, "userId为0，跳过WebSocket连接");
        }
        // START_STICKY asks the system to restart a killed service. That runs onStartCommand
        // again, which reconnects if a user is still stored.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so it is driven only by start intents.
        return null;
    }

    /**
     * 连接WebSocket
     */
    public boolean connectWebSocket() {
        // Throttle example: with lastConnectTime at 1000 and now at 2500 the gap is 1500 ms. The
        // call is re-posted on the main thread after 500 ms and returns false.
        long now = System.currentTimeMillis();
        if (lastConnectTime > 0 && (now - lastConnectTime) < MIN_CONNECT_INTERVAL_MS) {
            long waitTime = MIN_CONNECT_INTERVAL_MS - (now - lastConnectTime);
            Log.w(TAG, "连接过于频繁，等待 " + waitTime + "ms");
            heartbeatHandler.postDelayed(this::connectWebSocket, waitTime);
            return false;
        }
        // Set before the connected and userId checks, so even a call that ends up skipped restarts
        // the 2 s window.
        lastConnectTime = now;

        // A socket that is still handshaking has isConnected false, so it is replaced below rather
        // than reused.
        if (webSocket != null && isConnected) {
            Log.d(TAG, "WebSocket已连接，跳过");
            return true;
        }

        this.userId = prefs.getLong("user_id", 0);
        if (this.userId <= 0) {
            Log.w(TAG, "userId无效，无法连接");
            return false;
        }

        // 以 userId 连接，并像REST请求一样携带登录 Token 供服务器核实身份
        String wsUrl = Constant.WEBSOCKET_URL + "?userId=" + userId;
        Log.i(TAG, "连接WebSocket: " + wsUrl);

        // The token is read on each attempt, so a new login takes effect on the next connect.
        Request request = new Request.Builder().url(wsUrl)
                .header("Authorization", "Bearer " + prefs.getString("token", "")).build();
        // 仍在握手的旧连接先取消，其回调不再影响当前连接
        synchronized (this) {
            // Uses the same lock as onFailure's identity check, so a failure from the socket
            // cancelled here is seen as stale.
            if (webSocket != null) {
                webSocket.cancel();
            }
            webSocket = client.newWebSocket(request, new WebSocketListenerImpl());
        }
        Log.d(TAG, "WebSocket连接请求已发送");
        // True only means the handshake was started; the open state arrives later through onOpen
        // and the WS_CONNECTED broadcast.
        return true;
    }

    /**
     * A new listener is created for each socket, and its callbacks run on OkHttp threads.
     */
    private class WebSocketListenerImpl extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocketInstance, Response response) {
            Log.i(TAG, "========== WebSocket onOpen ==========");
            Log.d(TAG, "响应码: " + response.code());
            Log.d(TAG, "响应头: " + response.headers());

            // Resetting the counters ends any backoff run, so the next failure starts again at a 2
            // s delay.
            isConnected = true;
            reconnectAttempts = 0;
            isReconnecting = false;

            // The heartbeat and WS_CONNECTED broadcast wait 2 s on the main thread. If the
            // connection dropped in that time, neither happens.
            heartbeatHandler.postDelayed(() -> {
                Log.i(TAG, "========== 启动心跳 ==========");
                if (isConnected && webSocketInstance != null) {
                    try {
                        startHeartbeat();
                        Log.d(TAG, "心跳启动成功");
                        Intent connectedIntent = new Intent("com.example.novatalk.WS_CONNECTED");
                        sendBroadcast(connectedIntent);
                        Log.d(TAG, "ACTION_WS_CONNECTED广播已发送");
                    } catch (Exception e) {
                        Log.e(TAG, "启动心跳失败", e);
                    }
                } else {
                    Log.w(TAG, "连接已断开或WebSocket为null，取消启动心跳");
                }
            }, 2000);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.d(TAG, "========== onMessage ==========");
            Log.d(TAG, "原始消息: " + text);
            try {
                JsonObject json = gson.fromJson(text, JsonObject.class);
                // HEARTBEAT_ACK and CONNECTED stop here. Every other typed message is parsed again
                // and routed by handleMessage, and any parse error drops the message.
                if (!json.has("type")) {
                    Log.w(TAG, "消息缺少type字段: " + text);
                    return;
                }
                String type = json.get("type").getAsString();
                Log.d(TAG, "消息类型: " + type);

                if ("HEARTBEAT_ACK".equals(type)) {
                    Log.d(TAG, "收到心跳确认");
                    return;
                }
                if ("CONNECTED".equals(type)) {
                    Log.i(TAG, "收到CONNECTED确认");
                    return;
                }
                handleMessage(text);
            } catch (Exception e) {
                Log.e(TAG, "解析消息失败: " + text, e);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.i(TAG, "========== onClosing ==========");
            Log.d(TAG, "code: " + code + ", reason: " + reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.i(TAG, "========== onClosed ==========");
            Log.d(TAG, "code: " + code + ", reason: " + reason);
            isConnected = false;
            stopHeartbeat();

            Intent disconnectedIntent = new Intent("com.example.novatalk.WS_DISCONNECTED");
            sendBroadcast(disconnectedIntent);

            // Code 1000 is the normal-closure code that disconnect sends, so a deliberate close
            // does not reconnect; any other code does.
            if (code != 1000) {
                Log.w(TAG, "异常关闭，准备重连");
                scheduleReconnect();
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // The parameter shadows the field. Comparing the two under the lock ignores failures
            // of sockets that connectWebSocket already replaced.
            synchronized (WebSocketService.this) {
                if (webSocket != WebSocketService.this.webSocket) {
                    Log.d(TAG, "已被替换的连接失败，忽略");
                    return;
                }
            }
            Log.e(TAG, "========== onFailure ==========");
            Log.e(TAG, "异常类型: " + t.getClass().getSimpleName());
            Log.e(TAG, "异常消息: " + t.getMessage());
            Log.d(TAG, "响应码: " + (response != null ? response.code() : "无"));

            isConnected = false;
            stopHeartbeat();
            // Cancels and clears the socket and evicts idle pooled connections before any
            // reconnect.
            cleanupConnection();

            Intent disconnectedIntent = new Intent("com.example.novatalk.WS_DISCONNECTED");
            sendBroadcast(disconnectedIntent);

            String jwtToken = prefs.getString("token", null);
            // Without a stored token the service stays disconnected until a later start or connect
            // call.
            if (jwtToken == null || jwtToken.isEmpty()) {
                Log.w(TAG, "token为空，不重连");
                return;
            }

            Log.w(TAG, "准备重连...");
            scheduleReconnect();
        }
    }

    /**
     * Forwards the raw JSON unchanged under message_data, and the type only picks the action. For
     * example, CALL_INVITE goes out as com.example.novatalk.CALL_INVITE, while status, location,
     * PTT and unknown types all share WS_MESSAGE.
     */
    private void handleMessage(String message) {
        try {
            JsonObject json = gson.fromJson(message, JsonObject.class);
            String type = json.get("type").getAsString();
            Intent intent = new Intent();
            // 消息内容只发给本应用的接收器
            intent.setPackage(getPackageName());
            intent.putExtra("message_data", message);

            switch (type) {
                case "USER_STATUS_CHANGE":
                case "LOCATION_UPDATE":
                case "PTT_NOTIFICATION":
                    intent.setAction("com.example.novatalk.WS_MESSAGE");
                    break;
                case "CALL_INVITE":
                    intent.setAction("com.example.novatalk.CALL_INVITE");
                    break;
                case "CALL_ANSWER":
                    intent.setAction("com.example.novatalk.CALL_ANSWER");
                    break;
                case "CALL_HANGUP":
                    intent.setAction("com.example.novatalk.CALL_HANGUP");
                    break;
                case "TOKEN_GRANTED":
                    intent.setAction("com.example.novatalk.TOKEN_GRANTED");
                    break;
                case "TOKEN_RELEASED":
                    intent.setAction("com.example.novatalk.TOKEN_RELEASED");
                    break;
                default:
                    Log.w(TAG, "未知消息类型: " + type);
                    intent.setAction("com.example.novatalk.WS_MESSAGE");
                    break;
            }

            if (intent.getAction() != null) {
                sendBroadcast(intent);
                Log.d(TAG, "广播已发送: " + intent.getAction());
            }
        } catch (Exception e) {
            Log.e(TAG, "处理消息失败: " + message, e);
        }
    }

    /**
     * Stops any earlier timer first, so at most one heartbeat chain exists. Each run re-posts
     * itself 30 s later, and the chain ends once isConnected is false or the socket is null.
     */
    private void startHeartbeat() {
        stopHeartbeat();
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (isConnected && webSocket != null) {
                    sendHeartbeat();
                    heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL);
                }
            }
        };
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL);
        Log.d(TAG, "心跳定时器已启动，间隔: " + HEARTBEAT_INTERVAL + "ms");
    }

    /**
     * Removing this exact Runnable leaves other handler work, such as pending reconnects, in
     * place.
     */
    private void stopHeartbeat() {
        if (heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            heartbeatRunnable = null;
            Log.d(TAG, "心跳定时器已停止");
        }
    }

    /**
     * Sends {"type":"HEARTBEAT","userId":...}. A false return from send is only logged; a thrown
     * exception marks the link lost and schedules a reconnect.
     */
    private void sendHeartbeat() {
        if (webSocket != null && isConnected) {
            try {
                Map<String, Object> heartbeat = new HashMap<>();
                heartbeat.put("type", "HEARTBEAT");
                heartbeat.put("userId", userId);
                String jsonHeartbeat = gson.toJson(heartbeat);
                boolean sent = webSocket.send(jsonHeartbeat);
                if (sent) {
                    Log.d(TAG, "心跳已发送");
                } else {
                    Log.w(TAG, "心跳发送失败");
                }
            } catch (Exception e) {
                Log.e(TAG, "心跳发送异常", e);
                isConnected = false;
                scheduleReconnect();
            }
        } else {
            Log.w(TAG, "WebSocket未连接，心跳发送失败");
        }
    }

    private void cleanupConnection() {
        if (webSocket != null) {
            try {
                webSocket.cancel();
                Log.d(TAG, "旧WebSocket连接已取消");
            } catch (Exception e) {
                Log.e(TAG, "取消WebSocket异常", e);
            }
            webSocket = null;
        }
        try {
            client.connectionPool().evictAll();
        } catch (Exception e) {
            Log.e(TAG, "清理连接池异常", e);
        }
    }

    /**
     * Backoff example: attempts 0 to 4 wait 2, 4, 8, 16 and 32 s. Attempt 5 computes 64 s and is
     * capped at 60 s, as are attempts 6 to 9, and later calls return at once.
     */
    private void scheduleReconnect() {
        if (isReconnecting || reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
                Log.e(TAG, "已达到最大重连次数: " + MAX_RECONNECT_ATTEMPTS);
            }
            return;
        }

        isReconnecting = true;
        // 指数退避，最长 60 秒
        long delay = Math.min(60000, (long) Math.pow(2, reconnectAttempts) * BASE_DELAY_MS);
        reconnectAttempts++;

        Log.w(TAG, "准备重连 (" + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS + ")，延迟: " + delay + "ms");

        heartbeatHandler.postDelayed(() -> {
            Log.i(TAG, "开始重连...");
            cleanupBeforeReconnect();
            connectWebSocket();
            // Cleared after the new handshake is started, so that handshake's own failure can
            // schedule the next, longer delay.
            isReconnecting = false;
        }, delay);
    }

    /**
     * Runs on the main thread inside the reconnect runnable. It cancels the old socket, pauses 100
     * ms and evicts idle connections, so connectWebSocket finds no socket to cancel.
     */
    private void cleanupBeforeReconnect() {
        if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        client.connectionPool().evictAll();
    }

    /**
     * Closes with code 1000, so the resulting onClosed does not reconnect. The field is cleared at
     * once, and WS_DISCONNECTED is broadcast even when no socket existed.
     */
    public void disconnect() {
        Log.i(TAG, "断开WebSocket连接");
        isConnected = false;
        stopHeartbeat();
        if (webSocket != null) {
            try {
                webSocket.close(1000, "用户主动断开");
                Log.d(TAG, "WebSocket已关闭");
            } catch (Exception e) {
                Log.e(TAG, "关闭WebSocket异常", e);
            }
            webSocket = null;
        }
        Intent disconnectedIntent = new Intent("com.example.novatalk.WS_DISCONNECTED");
        sendBroadcast(disconnectedIntent);
    }

    /**
     * Returns send's result when the socket is open and false otherwise. An exception marks the
     * link lost and starts a backoff reconnect.
     */
    public boolean sendMessage(String message) {
        if (webSocket != null && isConnected) {
            try {
                boolean sent = webSocket.send(message);
                if (sent) {
                    Log.d(TAG, "消息已发送: " + message);
                } else {
                    Log.w(TAG, "消息发送失败");
                }
                return sent;
            } catch (Exception e) {
                Log.e(TAG, "发送消息异常", e);
                isConnected = false;
                scheduleReconnect();
                return false;
            }
        } else {
            Log.w(TAG, "WebSocket未连接，消息发送失败");
            return false;
        }
    }

    /**
     * Needs both the open flag and a live socket reference.
     */
    public boolean isConnected() {
        return isConnected && webSocket != null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "WebSocketService onDestroy");
        stopHeartbeat();
        disconnect();
        if (heartbeatHandler != null) {
            // Drops everything still queued on the main-thread handler, including throttled
            // connects and pending reconnects, so none of it runs after destruction.
            heartbeatHandler.removeCallbacksAndMessages(null);
        }
    }
}
