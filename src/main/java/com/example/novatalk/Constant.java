/*
 * Holds the client's fixed settings as static fields: the server address and ports, the REST and
 * WebSocket endpoints built from them, UDP frame type codes and header values, the audio frame
 * format, timing limits, preference keys, intent extras and broadcast action names. SERVER_IP is
 * read from a system property when the class initialises, and every URL below is assembled from it
 * once at that point. Setting the property after the class has loaded therefore changes none of
 * the URLs. NovaTalkApplication reads KEY_DMR_ID, EXTRA_MESSAGE_DATA and ACTION_CALL_INVITE from
 * here to route incoming call invites.
 */
package com.example.novatalk;

import android.util.Log;

/**
 * Constants for NovaTalk application
 */
public class Constant {
    private static final String TAG = "Constant";

    // ================================
    // IMPORTANT: 服务器地址配置
    // ================================
    // 服务器根地址（不含context path），可由系统属性 novatalk.server.ip 指定
    public static final String SERVER_IP = System.getProperty("novatalk.server.ip", "203.0.113.10");
    /**
     * The WebSocket and HTTP URLs both use this port, while UDP audio goes to UDP_PORT.
     */
    public static final int HTTP_PORT = 8088;
    public static final int UDP_PORT = 9990;

    // Context path
    public static final String CONTEXT_PATH = "/novatalk";

    // WebSocket配置 - 注意：必须包含context path
    public static final String WEBSOCKET_URL = "ws://" + SERVER_IP + ":" + HTTP_PORT + CONTEXT_PATH + "/ws/signaling";

    // UDP服务器
    public static final int SERVER_PORT = UDP_PORT;

    // API URLs - 完整路径（Base URL + Context Path + API路径）
    public static final String BASE_URL = "http://" + SERVER_IP + ":" + HTTP_PORT + CONTEXT_PATH + "/";

    // 验证配置
    static {
        // Static initialisers run in textual order, so this block sees BASE_URL only because
        // BASE_URL is declared above it. Moving the block higher would log null.
        Log.d(TAG, "BASE_URL: " + BASE_URL);
    }

    // Auth APIs
    public static final String API_AUTH_LOGIN = BASE_URL + "api/auth/login";
    public static final String API_AUTH_LOGOUT = BASE_URL + "api/auth/logout";
    public static final String API_AUTH_VALIDATE = BASE_URL + "api/auth/validate";

    // Token APIs (PTT token management)
    public static final String API_TOKEN_REQUEST = BASE_URL + "api/tokens/request";
    public static final String API_TOKEN_RELEASE = BASE_URL + "api/tokens/release";
    /**
     * A trailing slash marks a prefix that callers finish by appending an id or a further path
     * segment.
     */
    public static final String API_TOKEN_QUEUE = BASE_URL + "api/tokens/queue/";

    // Call APIs
    public static final String API_CALLS_ACTIVE = BASE_URL + "api/calls/active";
    /**
     * Holds the same string as API_CALLS_ANSWER, so only the suffix a caller appends separates
     * hangup from answer.
     */
    public static final String API_CALLS_HANGUP = BASE_URL + "api/calls/";
    public static final String API_CALLS_SINGLE = BASE_URL + "api/calls/single";
    public static final String API_CALLS_GROUP = BASE_URL + "api/calls/group";
    public static final String API_CALLS_ANSWER = BASE_URL + "api/calls/";

    // Media APIs (voice processing)
    public static final String API_MEDIA_CONNECT = BASE_URL + "media/connect";
    /**
     * Media endpoints sit directly under the context path, without the api/ segment the other
     * groups use.
     */
    public static final String API_MEDIA_DISCONNECT = BASE_URL + "media/disconnect/";
    public static final String API_MEDIA_SESSION = BASE_URL + "media/session/";
    public static final String API_MEDIA_PTT = BASE_URL + "media/ptt";

    // User APIs
    public static final String API_USERS_ONLINE = BASE_URL + "api/users/online";
    public static final String API_USERS_SEARCH = BASE_URL + "api/users/search";
    public static final String API_USERS_DMR = BASE_URL + "api/users/dmr/";

    // Group APIs
    public static final String API_GROUPS_USER = BASE_URL + "api/groups/user/";
    public static final String API_GROUPS_MEMBERS = BASE_URL + "api/groups/";

    // Emergency APIs
    public static final String API_EMERGENCY_ACTIVE = BASE_URL + "api/emergency/active";
    public static final String API_EMERGENCY_BROADCAST = BASE_URL + "api/emergency/broadcast";
    public static final String API_EMERGENCY_CALL = BASE_URL + "api/emergency/call";
    public static final String API_EMERGENCY_ACKNOWLEDGE = BASE_URL + "api/emergency/acknowledge/";

    // Message Types
    public static final byte FRAME_TYPE_AUDIO = 0x00;
    public static final byte FRAME_TYPE_PTT_PRESS = 0x01;
    public static final byte FRAME_TYPE_PTT_RELEASE = 0x02;
    public static final byte FRAME_TYPE_HEARTBEAT = 0x03;
    /**
     * The cast is required because 0xFF is the int 255, which is outside byte range. Stored as a
     * byte it becomes -1.
     */
    public static final byte FRAME_TYPE_ERROR = (byte) 0xFF;

    // Magic number for packet validation
    public static final short MAGIC = 0x4859;

    // Version
    public static final byte VERSION = 0x01;

    // Audio configuration
    public static final int SAMPLE_RATE = 8000;  // 8K sample rate
    /**
     * At 8000 samples per second, 160 samples last 20 ms, and at 2 bytes each they fill the 320
     * bytes of FRAME_SIZE_BYTES.
     */
    public static final int FRAME_SIZE = 160;    // 160 samples
    public static final int FRAME_SIZE_BYTES = FRAME_SIZE * 2; // 16-bit samples = 320 bytes
    public static final int CHANNELS = 1;        // Mono
    public static final int BITS_PER_SAMPLE = 16;

    // Token configuration
    public static final long TOKEN_EXPIRY = 2 * 60 * 60 * 1000; // 2 hours
    public static final long PTT_TIMEOUT = 60 * 1000; // 60 seconds max PTT
    /**
     * Declared as an int of milliseconds, unlike the long timeouts above it.
     */
    public static final int HEARTBEAT_INTERVAL = 30 * 1000; // 30 seconds

    // Buffer sizes
    public static final int BUFFER_SIZE = 8192;

    // SharedPreferences keys
    public static final String PREFS_NAME = "NovaTalkPrefs";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_NUMBER = "user_number";
    /**
     * NovaTalkApplication compares an invite's receiverDmrId against the value stored under this
     * key.
     */
    public static final String KEY_DMR_ID = "dmr_id";
    public static final String KEY_CALLSIGN = "callsign";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_PTT_KEY_ENABLED = "ptt_key_enabled";
    public static final String KEY_DEFAULT_GROUP_ID = "default_group_id";  // 默认呼号群组ID
    public static final String KEY_DEFAULT_GROUP_NAME = "default_group_name";
    public static final String KEY_DEFAULT_GROUP_NUMBER = "default_group_number";
    public static final String KEY_REMEMBER_ME = "remember_me";  // 记住我
    public static final String KEY_PTT_BROADCAST_ACTION = "ptt_broadcast_action";  // PTT广播动作名称

    // Intent extras
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_CALLER = "caller";
    public static final String EXTRA_GROUP_ID = "group_id";

    // Broadcast actions
    public static final String ACTION_TOKEN_GRANTED = "com.example.novatalk.TOKEN_GRANTED";
    public static final String ACTION_TOKEN_RELEASED = "com.example.novatalk.TOKEN_RELEASED";
    public static final String ACTION_CALL_INVITE = "com.example.novatalk.CALL_INVITE";
    public static final String ACTION_CALL_ANSWER = "com.example.novatalk.CALL_ANSWER";
    public static final String ACTION_CALL_HANGUP = "com.example.novatalk.CALL_HANGUP";
    public static final String ACTION_WS_CONNECTED = "com.example.novatalk.WS_CONNECTED";
    public static final String ACTION_WS_DISCONNECTED = "com.example.novatalk.WS_DISCONNECTED";
    public static final String ACTION_WS_MESSAGE = "com.example.novatalk.WS_MESSAGE";

    // Intent message data
    public static final String EXTRA_MESSAGE_DATA = "message_data";

    // Default values
    // 默认密码
    public static final String DEFAULT_PASSWORD = "YOUR_DEFAULT_PASSWORD";

    public static final String DEFAULT_DMR_ID = "000000";

    // Priority levels
    public static final int PRIORITY_EMERGENCY = 1;
    public static final int PRIORITY_GROUP = 2;
    public static final int PRIORITY_SINGLE = 3;
    public static final int PRIORITY_NORMAL = 4;
}
