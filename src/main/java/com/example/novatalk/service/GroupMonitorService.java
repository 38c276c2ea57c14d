/*
 * Runs a foreground Android service that joins a saved default group in listen-only mode and plays
 * that group's audio from a shared UDP transport. Start intents drive it: START_MONITOR reads the
 * group from SharedPreferences and asks the server (through Retrofit) to start a monitor call. It
 * then registers the local UDP port with connectMedia and installs an audio listener.
 * PAUSE_MONITOR and RESUME_MONITOR flip isPaused, which the listener and both callbacks check so
 * CallActivity can use the same transport. Any failed start step calls stopSelf, and onDestroy
 * tells the server to drop the media session, disconnects UDP and releases the wake lock.
 */
package com.example.novatalk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.example.novatalk.Constant;
import com.example.novatalk.R;
import com.example.novatalk.media.AudioController;
import com.example.novatalk.media.UdpMediaTransport;
import com.example.novatalk.model.ApiResult;
import com.example.novatalk.model.MediaSession;
import com.example.novatalk.network.ApiClient;
import com.example.novatalk.network.ApiService;
import com.example.novatalk.ui.CallActivity;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GroupMonitorService extends Service {

    private static final String TAG = "GroupMonitorService";
    private static final String CHANNEL_ID = "GroupMonitorChannel";
    private static final int NOTIFICATION_ID = 1001;

    private AudioController audioController;
    private UdpMediaTransport udpTransport;
    private SharedPreferences prefs;
    private PowerManager.WakeLock wakeLock;

    /**
     * Set from the "id" in the initiateGroupCall response, then sent to connectMedia and
     * setSessionInfo; it stays 0 until that first request succeeds.
     */
    private long callId;
    /**
     * Copied from default_group_id but used here only in logs; the media requests carry the parsed
     * group number instead.
     */
    private long groupId;
    /**
     * Becomes true only after connectMedia succeeds, and is cleared by stopMonitor and onDestroy;
     * startMonitor uses it as its re-entry guard.
     */
    private boolean isMonitoring = false;

    /**
     * Volatile so that writes made in onStartCommand are seen by the audio listener and the
     * network callbacks, whatever thread they run on.
     */
    private volatile boolean isPaused = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "GroupMonitorService onCreate");
        prefs = getSharedPreferences("NovaTalkPrefs", MODE_PRIVATE);
        audioController = AudioController.getInstance();
        udpTransport = UdpMediaTransport.getInstance();

        // 初始化WakeLock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so UDP packets can
        // still be received and played.
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "NovaTalk:GroupMonitorWakeLock"
        );
        // With reference counting, each acquire needs its own release; startMonitor acquires only
        // when the lock is not held, so the count stays at one.
        wakeLock.setReferenceCounted(true);

        // On Android 8.0+ the channel must exist before a notification that names CHANNEL_ID is
        // posted, so this runs before startForeground.
        createNotificationChannel();


        // If startForeground throws, the error is only logged and the service keeps running
        // without foreground status.
        try {
            Notification notification = createNotification("NovaTalk 正在运行");
            Log.i(TAG, "启动前台服务, notificationId: " + NOTIFICATION_ID);
            startForeground(NOTIFICATION_ID, notification);
            Log.i(TAG, "前台服务启动成功");
        } catch (Exception e) {
            Log.e(TAG, "启动前台服务失败", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it restarts a START_STICKY service, and
        // in that case no action runs.
        Log.i(TAG, "onStartCommand - action: " + (intent != null ? intent.getAction() : "null"));
        if (intent != null) {
            String action = intent.getAction();
            if ("START_MONITOR".equals(action)) {
                startMonitor();
            } else if ("PAUSE_MONITOR".equals(action)) {
                // 暂停监听（CallActivity 打开时）
                Log.i(TAG, "暂停监听（CallActivity 运行中）");
                // The flag is set before playback stops, so any packet arriving in between is
                // dropped by the listener instead of restarting audio.
                isPaused = true;
                audioController.stopPlayback();
                updateNotification("NovaTalk - 通话中");
            } else if ("RESUME_MONITOR".equals(action)) {
                // 恢复监听
                Log.i(TAG, "恢复监听");
                isPaused = false;
                // If connectMediaForMonitor returned early because of the pause, isMonitoring is
                // still false, so resuming runs the whole start path again, including a new
                // initiateGroupCall.
                if (!isMonitoring) {
                    startMonitor();
                }
                updateNotification("NovaTalk - 正在监听");
            }
        }
        // 返回START_STICKY确保服务在被系统销毁后会尝试重新启动
        return START_STICKY;
    }

    private void startMonitor() {
        if (isMonitoring) {
            Log.i(TAG, "Already monitoring");
            return;
        }

        // 获取WakeLock防止系统休眠
        if (wakeLock != null && !wakeLock.isHeld()) {
            // The lock is taken before the configuration check, so it stays held even when no
            // default group is saved.
            wakeLock.acquire();
            Log.d(TAG, "WakeLock acquired for background monitoring");
        }

        long savedGroupId = prefs.getLong("default_group_id", 0);
        String savedGroupNumber = prefs.getString("default_group_number", "");

        Log.i(TAG, "检查默认组配置 - groupId: " + savedGroupId + ", groupNumber: " + savedGroupNumber);

        // An id of 0 or an empty number are the pref defaults and mean no group is configured; the
        // service then stays up with only its notification updated.
        if (savedGroupId == 0 || savedGroupNumber == null || savedGroupNumber.isEmpty()) {
            Log.w(TAG, "No default group configured, but service will keep running for background support");
            updateNotification("NovaTalk 服务运行中");
        } else {
            groupId = savedGroupId;
            // 发起组监听，传入groupNumber
            initiateMonitorGroup(savedGroupNumber);
        }
    }

    private void initiateMonitorGroup(String groupNumber) {
        JsonObject data = new JsonObject();
        // The request body is {"groupNumber": <saved number>, "monitor": true}.
        data.addProperty("groupNumber", groupNumber);
        data.addProperty("monitor", true);

        RequestBody body = RequestBody.create(
            MediaType.parse("application/json"),
            data.toString()
        );

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<Map<String, Object>>> call = apiService.initiateGroupCall(body);
        call.enqueue(new Callback<ApiResult<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResult<Map<String, Object>>> call, Response<ApiResult<Map<String, Object>>> response) {
                if (response.body() != null && response.body().isSuccess()) {
                    Map<String, Object> map = response.body().getData();
                    // Gson parses JSON numbers in a Map<String, Object> as Double, so the id is
                    // cast and truncated; for example 42.0 becomes 42.
                    callId = ((Double) map.get("id")).longValue();
                    Log.i(TAG, "Group monitor started: callId=" + callId + ", groupId=" + groupId);

                    // 使用connectMedia建立UDP连接用于接收音频
                    connectMediaForMonitor();
                } else {
                    Log.e(TAG, "Failed to start group monitor");
                    // stopSelf leads to onDestroy, which also asks the server to disconnect and
                    // tears down UDP.
                    stopSelf();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<Map<String, Object>>> call, Throwable t) {
                Log.e(TAG, "Error starting group monitor", t);
                stopSelf();
            }
        });
    }

    /**
     * 连接UDP媒体用于接收音频（监听模式）
     */
    private void connectMediaForMonitor() {
        // 暂停时（CallActivity 持有共享的UDP传输）不加入，RESUME_MONITOR 时再加入
        if (isPaused) {
            // While paused, isMonitoring stays false, so a later RESUME_MONITOR starts again from
            // startMonitor.
            Log.i(TAG, "监听已暂停，暂不连接媒体");
            return;
        }
        // A missing login leaves user_id at its default 0, which is rejected along with any
        // negative id.
        long userId = prefs.getLong("user_id", 0L);
        if (userId <= 0) {
            Log.e(TAG, "userId无效: " + userId + "，无法连接媒体监听");
            Toast.makeText(this, "用户未登录，请重新登录", Toast.LENGTH_SHORT).show();
            stopSelf();
            return;
        }

        // The group number is read again from prefs instead of being passed in; it must parse as a
        // long, because Long.parseLong below throws NumberFormatException otherwise.
        String groupNumber = prefs.getString("default_group_number", "");
        if (groupNumber == null || groupNumber.isEmpty()) {
            Log.e(TAG, "默认组号未配置");
            stopSelf();
            return;
        }

        Log.i(TAG, "GroupMonitorService 开始连接 - userId: " + userId + ", groupNumber: " + groupNumber);

        // 初始化UDP传输
        udpTransport.connect(Constant.SERVER_IP, Constant.SERVER_PORT);
        // The port is read after connect, so the server is told the port the socket is actually
        // bound to.
        int localPort = udpTransport.getLocalPort();

        // 启用AES-GCM加密，密钥截取或补零到32字节
        byte[] keyBytes = new byte[32];
        byte[] rawKey = "YOUR_ENCRYPTION_KEY".getBytes(StandardCharsets.ISO_8859_1);
        // The key bytes are truncated or zero-padded to 32: a 20-byte string fills bytes 0–19 and
        // bytes 20–31 stay zero, while a longer string keeps only its first 32 bytes.
        System.arraycopy(rawKey, 0, keyBytes, 0, Math.min(rawKey.length, 32));
        // A 32-byte key selects AES-256 for the GCM cipher.
        udpTransport.enableEncryption(keyBytes);
        Log.d(TAG, "已启用AES-256-GCM加密");

        JsonObject data = new JsonObject();
        data.addProperty("userId", userId);
        data.addProperty("callId", callId);  // 传入已建立会话的callId
        // The server's groupId field gets the numeric group number, not the default_group_id pref.
        data.addProperty("groupId", Long.parseLong(groupNumber));
        data.addProperty("clientPort", localPort);
        // "monitor" marks this as a listen-only registration of clientPort for the callId from
        // initiateMonitorGroup.
        data.addProperty("mode", "monitor");  // 监听模式标记
        Log.d(TAG, "请求体: " + data.toString());

        RequestBody body = RequestBody.create(
            MediaType.parse("application/json"),
            data.toString()
        );

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<MediaSession>> call = apiService.connectMedia(body);
        call.enqueue(new Callback<ApiResult<MediaSession>>() {
            @Override
            public void onResponse(Call<ApiResult<MediaSession>> call, Response<ApiResult<MediaSession>> response) {
                // A PAUSE_MONITOR may arrive while this request is in flight; in that case no
                // listener is installed and isMonitoring stays false, leaving the transport to
                // CallActivity.
                if (isPaused) {
                    Log.i(TAG, "监听已暂停，不接管UDP传输");
                } else if (response.body() != null && response.body().isSuccess()) {
                    MediaSession session = response.body().getData();
                    Log.i(TAG, "GroupMonitorService 媒体连接成功");

                    // 解析groupNumber为Long类型
                    long groupIdLong = Long.parseLong(groupNumber);
                    Log.i(TAG, "调用 setSessionInfo - callId: " + callId +
                            ", userId: " + userId + ", groupId: " + groupIdLong);
                    // Session info is set before the listener is attached, so incoming packets are
                    // handled under this call, user and group.
                    udpTransport.setSessionInfo(callId, userId, groupIdLong);

                    // 设置音频数据监听器，选择性播放（只播放组广播）
                    udpTransport.setAudioDataListener((audioData, sourceId, audioGroupId, audioCallId) -> {
                        // 如果暂停（比如 CallActivity 打开），忽略接收的音频
                        if (isPaused) {
                            return;
                        }
                        Log.d(TAG, "收到音频数据, sourceId: " + sourceId + ", audioGroupId: " + audioGroupId);
                        // 只播放组广播音频（audioGroupId > 0）
                        if (audioGroupId > 0) {
                            audioController.playAudio(audioData);
                        } else {
                            Log.d(TAG, "忽略单呼音频（监听模式下只接收组呼）");
                        }
                    });

                    // Set only here, after both requests succeed, so startMonitor's guard covers
                    // only a fully connected monitor.
                    isMonitoring = true;
                    updateNotification("正在监听: " + prefs.getString("default_group_name", ""));
                    Log.i(TAG, "Media connected for monitoring - callId: " + callId +
                            ", groupNumber: " + groupNumber + ", localPort: " + localPort);
                } else {
                    Log.e(TAG, "Failed to connect media for monitor: " +
                            (response.body() != null ? response.body().getMessage() : "响应为空"));
                    // A response that is not successful (or has no body) stops the service;
                    // onDestroy then asks the server to drop the media session.
                    stopSelf();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<MediaSession>> call, Throwable t) {
                Log.e(TAG, "Error connecting media", t);
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is controlled only through start
        // intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "GroupMonitorService onDestroy - 清理媒体会话");

        // 停止音频播放
        audioController.stopPlayback();

        // 通知后端断开媒体会话
        long userId = prefs.getLong("user_id", 0L);
        // The disconnect request is asynchronous, so it may still be in flight after onDestroy
        // returns; it is skipped when no user is logged in.
        if (userId > 0) {
            disconnectMediaSession(userId);
        }

        // 断开UDP连接
        udpTransport.disconnect();

        // 释放WakeLock
        if (wakeLock != null && wakeLock.isHeld()) {
            // The release is wrapped because release on a reference-counted lock throws if called
            // more times than acquire.
            try {
                wakeLock.release();
                Log.d(TAG, "WakeLock released");
            } catch (Exception e) {
                Log.e(TAG, "Error releasing WakeLock", e);
            }
        }

        isMonitoring = false;
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only on API 26+; on older versions priority on the builder
        // takes its place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "NovaTalk 服务",
                    NotificationManager.IMPORTANCE_DEFAULT  // 默认级别
            );
            channel.setDescription("NovaTalk 后台运行服务，保持音频监听");
            channel.setShowBadge(false);
            // A null sound keeps the ongoing service notification silent each time
            // updateNotification reposts it.
            channel.setSound(null, null);
            // 确保锁屏也显示
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
                Log.i(TAG, "通知渠道创建成功: " + CHANNEL_ID);
            }
        }
    }

    private Notification createNotification(String text) {
        // Tapping the notification opens CallActivity; FLAG_IMMUTABLE supplies the mutability flag
        // that newer Android versions require for PendingIntent.
        Intent intent = new Intent(this, CallActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("NovaTalk")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)  // 常驻通知，不可清除
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)  // 锁屏也显示
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false);  // 点击后不自动取消

        // Android 8.0+ 使用大文本样式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(text));
        }

        return notificationBuilder.build();
    }

    private void updateNotification(String text) {
        Notification notification = createNotification(text);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // Reposting under NOTIFICATION_ID replaces the foreground notification instead of
            // adding a second one.
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * 断开媒体会话
     */
    private void disconnectMediaSession(long userId) {
        Log.i(TAG, "断开媒体会话 - userId: " + userId);
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // The server identifies the session to drop by userId alone, not by callId.
        Call<ApiResult<Void>> call = apiService.disconnectMedia(userId);
        call.enqueue(new Callback<ApiResult<Void>>() {
            @Override
            public void onResponse(Call<ApiResult<Void>> call, Response<ApiResult<Void>> response) {
                // The result is only logged either way, because by this point the service is
                // already being destroyed.
                if (response.body() != null && response.body().isSuccess()) {
                    Log.i(TAG, "媒体会话已断开");
                } else {
                    Log.w(TAG, "断开媒体会话失败: " +
                            (response.body() != null ? response.body().getMessage() : "响应为空"));
                }
            }

            @Override
            public void onFailure(Call<ApiResult<Void>> call, Throwable t) {
                Log.w(TAG, "断开媒体会话请求失败", t);
            }
        });
    }

    public void stopMonitor() {
        // Only playback and the wake lock are stopped; the server session, UDP transport and
        // listener are kept. Clearing isMonitoring means a later START_MONITOR or RESUME_MONITOR
        // repeats the full start path.
        if (isMonitoring) {
            // 只停止播放和WakeLock，保持会话和UDP连接
            isMonitoring = false;
            audioController.stopPlayback();

            // 释放WakeLock
            if (wakeLock != null && wakeLock.isHeld()) {
                try {
                    wakeLock.release();
                    Log.d(TAG, "WakeLock released");
                } catch (Exception e) {
                    Log.e(TAG, "Error releasing WakeLock", e);
                }
            }

            Log.i(TAG, "Group monitor stopped (session kept)");
        }
    }
}
