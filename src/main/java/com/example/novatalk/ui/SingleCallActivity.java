/*
 * Runs a one-to-one push-to-talk voice call screen. After checking the stored login, it either
 * places a call through the REST API and then connects media, or, in auto-answer mode, connects
 * media at once with a call id passed in the Intent. Both paths open the shared UDP transport
 * first, so its local port can go into the connect-media request. On success, session info is set
 * on the transport and the call timer starts. Touch and hardware PTT keys both reach
 * onPttPress/onPttRelease, which toggle recording and sending; received packets for the current
 * call are played, timed out and labelled with a cached speaker name.
 */
package com.example.novatalk.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.novatalk.Constant;
import com.example.novatalk.R;
import com.example.novatalk.databinding.ActivitySingleCallBinding;
import com.example.novatalk.media.AudioController;
import com.example.novatalk.media.PttKeyManager;
import com.example.novatalk.media.SignalTonePlayer;
import com.example.novatalk.media.UdpMediaTransport;
import com.example.novatalk.model.ApiResult;
import com.example.novatalk.model.MediaSession;
import com.example.novatalk.model.User;
import com.example.novatalk.network.ApiClient;
import com.example.novatalk.network.ApiService;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 单呼通话 Activity
 * 点对点语音通话
 */
public class SingleCallActivity extends AppCompatActivity {

    private static final String TAG = "SingleCallActivity";
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to resume the
     * call flow.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    // PTT 按钮防抖状态
    private long lastPttPressTime = 0;
    /**
     * True from a handled ACTION_DOWN until the next UP or CANCEL; together with lastPttPressTime
     * it forms the debounce in setupPTTButton.
     */
    private boolean isPttPressHandled = false;
    /**
     * A second ACTION_DOWN that arrives within 50 ms of the last handled one, with no UP in
     * between, is swallowed.
     */
    private static final long PTT_DEBOUNCE_TIME = 50;

    /**
     * Set to null in onDestroy, which is why callbacks and runnables check it before touching
     * views.
     */
    private ActivitySingleCallBinding binding;
    private SharedPreferences prefs;
    /**
     * The audio controller, UDP transport and PTT key manager come from getInstance rather than
     * being built here; cleanup clears the listeners this screen sets on them.
     */
    private AudioController audioController;
    private UdpMediaTransport udpTransport;
    private PttKeyManager pttKeyManager;

    private AudioManager audioManager;

    // 静态缓存
    private static final Map<Long, String> userNameCache = new ConcurrentHashMap<>();
    /**
     * Static, so entries outlive this Activity. showActiveSpeaker writes a name and its fetch time
     * together under the same speaker id, and treats them as a pair.
     */
    private static final Map<Long, Long> speakerCacheTime = new ConcurrentHashMap<>();
    /**
     * A name cached at t=0 is reused for packets up to t=29999 ms; from t=30000 it is fetched
     * again.
     */
    private static final long SPEAKER_INFO_CACHE_TIME = 30000;

    /**
     * Runs on the main looper and carries two jobs: the speaker-card hide runnable and the audio
     * timeout check. onDestroy clears both.
     */
    private Handler speakerTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable speakerTimeoutRunnable;
    /**
     * The speaker card is hidden 3 s after the last reschedule, and each packet from the same
     * speaker pushes that deadline back.
     */
    private static final long SPEAKER_TIMEOUT = 3000;
    /**
     * Volatile because it is read inside network callbacks and audio listeners, and written by
     * lifecycle methods.
     */
    private volatile boolean isDestroyed = false;

    // 呼叫信息
    private long callId;
    /**
     * Holds the negative of the peer's user id. A peer with id 42 gives -42, and -1 is used when
     * the id is unavailable.
     */
    private long groupId;  // 会话类型：单呼=-userId
    private String receiverDmrId;
    private String receiverName;
    /**
     * Zero or below means no logged-in user; onCreate sends such users to the login screen, and
     * the send listener drops audio.
     */
    private long currentUserId = 0;
    /**
     * Chooses the path: true connects media with an existing callId, false places a new call
     * first.
     */
    private boolean autoAnswer = false; // 接听方自动接听

    // 音频超时检测机制
    private static final long AUDIO_TIMEOUT = 220;
    /**
     * Incoming playback is stopped only once both hold: 220 ms with no packet and at least 250 ms
     * since playback began.
     */
    private static final long MIN_PLAYBACK_TIME = 250;
    /**
     * Stamped on every matching received packet; playbackStartTime is stamped in
     * onPlaybackStarted.
     */
    private long lastAudioReceivedTime = 0;
    private long playbackStartTime = 0;
    private Runnable audioTimeoutRunnable;

    // 通话计时
    private Handler callDurationHandler = new Handler(Looper.getMainLooper());
    private Runnable callDurationRunnable;
    private long callStartTime = 0;
    /**
     * Stops startCallTimer from running twice, and ends the self-rescheduling tick loop once it is
     * cleared.
     */
    private boolean isCallTimerRunning = false;

    // 持有发言权标志
    private boolean hasVoiceToken = false;
    
    // 媒体会话状态
    private volatile boolean mediaSessionActive = false;

    // 当前说话者
    private long lastSpeakerId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 确保ApiClient已初始化
        ApiClient.init(this);

        // 重置销毁标志
        isDestroyed = false;

        binding = ActivitySingleCallBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 初始化说话者超时Runnable
        speakerTimeoutRunnable = () -> {
            // Resetting the id makes the next packet from the same speaker take the full display
            // path again, instead of only pushing back a hide on a card that is already hidden.
            lastSpeakerId = -1; // 隐藏后同一说话者再次讲话时重新显示
            if (binding != null) {
                // INVISIBLE rather than GONE, so the card keeps its layout space.
                binding.cvActiveSpeaker.setVisibility(View.INVISIBLE);
            }
        };

        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // user_id, token and dmr_id are read from this preferences file below; they are not
        // written here.
        prefs = getSharedPreferences("NovaTalkPrefs", MODE_PRIVATE);
        audioController = AudioController.getInstance();
        udpTransport = UdpMediaTransport.getInstance();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // 初始化 PTT 按键管理器
        pttKeyManager = PttKeyManager.getInstance();
        // The manager is initialised with this Activity before setupPttKeyListener registers a
        // listener on it.
        pttKeyManager.init(this);

        // 验证用户登录状态
        currentUserId = prefs.getLong("user_id", 0);
        String token = prefs.getString("token", "");
        String currentUserDmrId = prefs.getString("dmr_id", "");

        // A missing id or empty token counts as logged out. The login screen is started with
        // NEW_TASK and CLEAR_TASK, so Back cannot return to this call.
        if (currentUserId <= 0 || token == null || token.isEmpty()) {
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // 获取呼叫参数
        receiverDmrId = getIntent().getStringExtra("receiverDmrId");
        receiverName = getIntent().getStringExtra("receiverName");
        autoAnswer = getIntent().getBooleanExtra("autoAnswer", false);

        // 基本参数验证：不能呼叫自己
        if (receiverDmrId != null && receiverDmrId.equals(currentUserDmrId)) {
            Log.e(TAG, "❌ 不能呼叫自己 - receiverDmrId: " + receiverDmrId + ", currentUserDmrId: " + currentUserDmrId);
            Toast.makeText(this, "不能呼叫自己", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // 如果是自动接听模式，获取通话参数
        if (autoAnswer) {
            // Defaults to 0 when the extra is absent.
            callId = getIntent().getLongExtra("callId", 0);
            // groupId 取发起方 userId 的负值
            long callerUserId = getIntent().getLongExtra("callerUserId", 0);
            // A caller id of 7 gives groupId -7; a missing or zero caller id falls back to -1.
            if (callerUserId > 0) {
                groupId = -callerUserId;
                Log.d(TAG, "自动接听模式 - callId: " + callId + ", groupId: " + groupId);
            } else {
                groupId = -1;
            }
        }

        // Runs after the auto-answer block, so both modes require a call target.
        if (receiverDmrId == null || receiverDmrId.isEmpty()) {
            Toast.makeText(this, "无效的呼叫对象", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 显示呼叫信息
        if (receiverName == null || receiverName.isEmpty()) {
            // With no name supplied, the title shows the DMR id twice, e.g. "1001 1001".
            receiverName = receiverDmrId;
        }

        binding.tvCallTarget.setText(receiverName + " " + receiverDmrId);
        binding.tvCallStatus.setText(autoAnswer ? "自动接听中..." : "准备呼叫...");

        // 挂断按钮
        binding.btnHangup.setOnClickListener(v -> hangup());

        // 视频通话按钮
        binding.btnVideoCall.setOnClickListener(v -> switchToVideoCall());

        // PTT 按钮
        setupPTTButton();
        
        // 初始化 PTT 按键监听
        setupPttKeyListener();

        // 初始化通话计时器
        initCallDurationTimer();

        // 检查权限并发起呼叫
        if (checkPermissions()) {
            // The call starts only with RECORD_AUDIO granted; otherwise onRequestPermissionsResult
            // takes the same auto-answer or outgoing branch once the user responds.
            if (autoAnswer) {
                Log.i(TAG, "自动接听模式，直接连接媒体 - callId: " + callId);
                connectMediaForAnswer();
            } else {
                initiateSingleCall();
            }
        } else {
            requestPermissions();
        }
    }

    /**
     * 初始化通话计时器
     */
    private void initCallDurationTimer() {
        // Re-posts itself every 1000 ms. The loop ends when the timer flag is cleared, the
        // Activity is destroyed or the binding is gone.
        callDurationRunnable = new Runnable() {
            @Override
            public void run() {
                if (isDestroyed || binding == null || !isCallTimerRunning) {
                    return;
                }
                // 125 s elapsed shows "02:05". Minutes are not capped, so 6000 s shows "100:00".
                long elapsedSeconds = (System.currentTimeMillis() - callStartTime) / 1000;
                long minutes = elapsedSeconds / 60;
                long seconds = elapsedSeconds % 60;
                String durationText = String.format("%02d:%02d", minutes, seconds);
                binding.tvCallDuration.setText(durationText);
                callDurationHandler.postDelayed(this, 1000);
            }
        };
    }

    /**
     * 开始计时
     */
    private void startCallTimer() {
        // Ignores a second start so callStartTime is not reset while the call is already being
        // timed.
        if (isCallTimerRunning) return;
        callStartTime = System.currentTimeMillis();
        isCallTimerRunning = true;
        binding.tvCallDuration.setText("00:00");
        // The first tick is posted at once; after that, each tick schedules the next.
        callDurationHandler.post(callDurationRunnable);
    }

    /**
     * 停止计时
     */
    private void stopCallTimer() {
        isCallTimerRunning = false;
        // Removing the callback drops a tick that is already queued; the cleared flag also stops a
        // tick that has already begun.
        callDurationHandler.removeCallbacks(callDurationRunnable);
    }

    /**
     * 自动接听模式：连接媒体通道
     * 不调用单呼接口，直接用已有的callId连接媒体通道
     */
    private void connectMediaForAnswer() {
        Log.i(TAG, "=== 自动接听模式：开始连接媒体会话 ===");
        Log.d(TAG, "参数 - userId: " + currentUserId + ", callId: " + callId + ", groupId: " + groupId);

        // 预先建立UDP连接
        if (!udpTransport.isConnected()) {
            // An existing transport connection is reused; a new one is opened only when none is
            // up.
            udpTransport.connect(Constant.SERVER_IP, Constant.SERVER_PORT);
        }
        // The local UDP port goes into the request as clientPort, telling the server where to send
        // this client's media.
        int clientPort = udpTransport.getLocalPort();
        Log.d(TAG, "UDP已连接，本地端口: " + clientPort);

        // 设置音频回调
        setupAudioListeners();

        // 播放接听信令音
        Log.d(TAG, "播放接听信令音");
        // Plays the signal tone as the call is answered, before the media request is sent.
        SignalTonePlayer.play(SingleCallActivity.this);

        // 连接媒体通道，传递groupId和callId
        JsonObject mediaRequest = new JsonObject();
        mediaRequest.addProperty("userId", currentUserId);
        mediaRequest.addProperty("callId", callId);
        mediaRequest.addProperty("groupId", groupId);
        mediaRequest.addProperty("clientPort", clientPort);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                mediaRequest.toString()
        );

        // Retrofit enqueue runs asynchronously, so every step after this depends on the callback
        // below.
        ApiClient.getClient().create(ApiService.class).connectMedia(body)
                .enqueue(new Callback<ApiResult<MediaSession>>() {
                    @Override
                    public void onResponse(Call<ApiResult<MediaSession>> call,
                                           Response<ApiResult<MediaSession>> response) {
                        // A response that arrives after destruction only disconnects UDP and
                        // changes nothing else.
                        if (isDestroyed) {
                            Log.w(TAG, "Activity已销毁，忽略媒体连接回调");
                            udpTransport.disconnect();
                            return;
                        }

                        // If UDP was dropped in the meantime, for example by cleanup during
                        // hangup, the response is ignored and the session is not marked active.
                        if (!udpTransport.isConnected()) {
                            Log.w(TAG, "UDP已断开，忽略媒体连接回调");
                            return;
                        }

                        // Success marks the session active and passes callId, userId and groupId
                        // to the transport before starting the timer.
                        if (response.body() != null && response.body().isSuccess()) {
                            Log.i(TAG, "✅ 媒体连接成功");
                            mediaSessionActive = true;

                            // 设置 UdpMediaTransport 的 sessionInfo
                            udpTransport.setSessionInfo(callId, currentUserId, groupId);

                            binding.tvCallStatus.setText("通话中");
                            
                            Toast.makeText(SingleCallActivity.this, "通话已接通", Toast.LENGTH_SHORT).show();
                            
                            // 启动通话计时
                            startCallTimer();
                        } else {
                            String errorMsg = response.body() != null ? 
                                    response.body().getMessage() : "未知错误";
                            Toast.makeText(SingleCallActivity.this, "媒体连接失败: " + errorMsg, 
                                    Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "媒体连接失败: " + errorMsg);
                            // An empty body or a server-reported failure ends the screen;
                            // onDestroy then runs cleanup.
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResult<MediaSession>> call, Throwable t) {
                        // A network failure is handled like a server failure: a toast, then
                        // finish.
                        Toast.makeText(SingleCallActivity.this, "媒体连接失败: " + t.getMessage(), 
                                Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "媒体连接失败", t);
                        finish();
                    }
                });
    }

    /**
     * 发起单呼
     */
    private void initiateSingleCall() {
        // The caller is identified by the DMR id saved at login, not by the numeric user id.
        String callerDmrId = prefs.getString("dmr_id", "");
        Log.d(TAG, "发起单呼 - dmrId: " + callerDmrId + ", receiverDmrId: " + receiverDmrId);
        binding.tvCallStatus.setText("正在呼叫...");
        
        // 预先建立UDP连接
        udpTransport.connect(Constant.SERVER_IP, Constant.SERVER_PORT);
        int clientPort = udpTransport.getLocalPort();
        Log.d(TAG, "UDP预先连接成功，本地端口: " + clientPort);

        JsonObject params = new JsonObject();
        params.addProperty("callerDmrId", callerDmrId);
        params.addProperty("receiverDmrId", receiverDmrId);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                params.toString()
        );

        ApiClient.getClient().create(ApiService.class).initiateSingleCall(body)
                .enqueue(new Callback<ApiResult<Map<String, Object>>>() {
                    @Override
                    public void onResponse(Call<ApiResult<Map<String, Object>>> call,
                                           Response<ApiResult<Map<String, Object>>> response) {
                        // A response that arrives after destruction is dropped.
                        if (isDestroyed || binding == null) return;
                        if (response.body() != null && response.body().isSuccess()) {
                            Map<String, Object> data = response.body().getData();
                            // Gson decodes numbers in an untyped Map as Double, so an id of 1234
                            // arrives as 1234.0 and becomes 1234 through longValue.
                            callId = ((Double) data.get("id")).longValue();
                            
                            // 计算groupId：取返回数据中receiver（被呼叫方）id的负值
                            if (data.get("receiver") instanceof Map) {
                                // The receiver's id is negated: a receiver id of 42 gives groupId
                                // -42, and a non-Map receiver falls back to -1.
                                Map<String, Object> receiverMap = (Map<String, Object>) data.get("receiver");
                                long receiverUserId = ((Double) receiverMap.get("id")).longValue();
                                groupId = -receiverUserId;
                            } else {
                                // receiver不是Map时使用默认值
                                groupId = -1;
                            }

                            Log.d(TAG, "单呼发起成功 - callId: " + callId + ", groupId: " + groupId);
                            // The status reads "in call" once the call is placed, before media
                            // connects; doConnectMedia sets it again on success.
                            binding.tvCallStatus.setText("通话中");

                            // UDP已经连接，直接连接媒体通道
                            doConnectMedia(clientPort);
                        } else {
                            String errorMsg = response.body() != null ? 
                                    response.body().getMessage() : "未知错误";
                            Toast.makeText(SingleCallActivity.this, "发起单呼失败: " + errorMsg, 
                                    Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "发起单呼失败: " + errorMsg);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResult<Map<String, Object>>> call, Throwable t) {
                        Toast.makeText(SingleCallActivity.this, "发起单呼失败: " + t.getMessage(), 
                                Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "发起单呼失败", t);
                        finish();
                    }
                });
    }

    /**
     * 连接媒体通道（单呼）
     * 使用预先建立的UDP连接
     */
    private void doConnectMedia(int clientPort) {
        // Follows the same request and response handling as connectMediaForAnswer, but assumes UDP
        // is already open and plays no tone.
        Log.i(TAG, "=== 开始连接媒体会话 ===");
        Log.d(TAG, "参数 - userId: " + currentUserId + ", callId: " + callId + ", groupId: " + groupId);

        // 设置音频回调
        setupAudioListeners();

        JsonObject mediaRequest = new JsonObject();
        mediaRequest.addProperty("userId", currentUserId);
        mediaRequest.addProperty("callId", callId);
        mediaRequest.addProperty("groupId", groupId);
        mediaRequest.addProperty("clientPort", clientPort);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                mediaRequest.toString()
        );

        ApiClient.getClient().create(ApiService.class).connectMedia(body)
                .enqueue(new Callback<ApiResult<MediaSession>>() {
                    @Override
                    public void onResponse(Call<ApiResult<MediaSession>> call,
                                           Response<ApiResult<MediaSession>> response) {
                        // Late responses after destruction only disconnect UDP.
                        if (isDestroyed) {
                            Log.w(TAG, "Activity已销毁，忽略媒体连接回调");
                            udpTransport.disconnect();
                            return;
                        }

                        // Ignored if the transport dropped while the request was in flight.
                        if (!udpTransport.isConnected()) {
                            Log.w(TAG, "UDP已断开，忽略媒体连接回调");
                            return;
                        }

                        // Success sets session state on the transport and starts the timer; any
                        // failure finishes the Activity.
                        if (response.body() != null && response.body().isSuccess()) {
                            Log.i(TAG, "✅ 媒体连接成功");
                            mediaSessionActive = true;

                            // 设置 UdpMediaTransport 的 sessionInfo
                            udpTransport.setSessionInfo(callId, currentUserId, groupId);

                            binding.tvCallStatus.setText("通话中");
                            Toast.makeText(SingleCallActivity.this, "通话已连接", Toast.LENGTH_SHORT).show();
                            
                            // 启动通话计时
                            startCallTimer();
                        } else {
                            String errorMsg = response.body() != null ? 
                                    response.body().getMessage() : "未知错误";
                            Toast.makeText(SingleCallActivity.this, "媒体连接失败: " + errorMsg, 
                                    Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "媒体连接失败: " + errorMsg);
                            // Finishing hands resource release to onDestroy.
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResult<MediaSession>> call, Throwable t) {
                        Toast.makeText(SingleCallActivity.this, "媒体连接失败: " + t.getMessage(), 
                                Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "媒体连接失败", t);
                        finish();
                    }
                });
    }

    /**
     * 设置音频监听器
     */
    private void setupAudioListeners() {
        // 设置加密
        String key = "YOUR_ENCRYPTION_KEY";
        // The key buffer is fixed at 32 bytes. Up to 32 source bytes are copied (ISO-8859-1 gives
        // one byte per char), so a longer key is truncated and a shorter one leaves the remaining
        // bytes zero.
        byte[] keyBytes = new byte[32];
        byte[] srcKey = key.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(srcKey, 0, keyBytes, 0, Math.min(srcKey.length, 32));
        // Encryption is applied to the shared transport each time media listeners are set up, on
        // both call paths.
        udpTransport.enableEncryption(keyBytes);

        // 播放状态监听
        audioController.setPlaybackStateListener(new AudioController.PlaybackStateListener() {
            @Override
            public void onPlaybackStarted() {
                // The start time feeds the MIN_PLAYBACK_TIME check; UI changes go through
                // runOnUiThread.
                playbackStartTime = System.currentTimeMillis();
                runOnUiThread(() -> {
                    // While recording, the button keeps its talking state instead of switching to
                    // receiving.
                    if (!audioController.isRecording()) {
                        updatePTTButtonState(false, true);
                    }
                });
            }

            @Override
            public void onPlaybackStopped() {
                runOnUiThread(() -> {
                    if (!audioController.isRecording()) {
                        // The button returns to idle only when not recording.
                        updatePTTButtonState(false, false);
                        Log.d(TAG, "播放停止，PTT恢复默认");
                    }
                });
            }
        });

        // 音频超时检测Runnable（接收单呼音频时检测超时）
        audioTimeoutRunnable = () -> {
            // Checks whether incoming audio has gone quiet; it is first scheduled by the receive
            // listener.
            if (isDestroyed) return;

            long now = System.currentTimeMillis();
            long timeSinceLastAudio = now - lastAudioReceivedTime;
            long playbackDuration = now - playbackStartTime;

            // 如果正在播放，且距离上次收到音频超过AUDIO_TIMEOUT且播放时长超过MIN_PLAYBACK_TIME，停止播放
            if (audioController.isPlaying() && playbackDuration >= MIN_PLAYBACK_TIME && timeSinceLastAudio >= AUDIO_TIMEOUT) {
                Log.d(TAG, "音频超时，停止播放并恢复PTT状态");
                audioController.stopPlayback();
            } else if (!audioController.isPlaying()) {
                // 播放已停止，取消超时检测
                Log.d(TAG, "音频已停止，取消超时检测");
            } else {
                // 继续检测超时
                speakerTimeoutHandler.postDelayed(audioTimeoutRunnable, AUDIO_TIMEOUT / 2);
            }
        };

        // 音频数据回调（发送）
        audioController.setAudioDataListener(audioData -> {
            // No audio is sent without a valid user id.
            if (currentUserId <= 0) {
                return;
            }
            // Each captured frame is sent with the current callId, userId and groupId.
            udpTransport.sendAudio(callId, currentUserId, groupId, audioData);
        });

        // 音频数据回调（接收）
        udpTransport.setAudioDataListener((audioData, sourceId, audioGroupId, audioCallId) -> {
            // Packets from other calls share the transport, so they are filtered by callId below.
            if (audioData != null) {
                Log.d(TAG, "收到单呼音频, sourceId: " + sourceId + ", audioGroupId: " + audioGroupId + 
                      ", audioCallId: " + audioCallId + ", 当前callId: " + callId);
                // 只处理当前通话的音频
                if (audioCallId == callId && audioData != null && audioData.length > 0) {
                    // Only non-empty packets for this callId are played. Each one stamps its
                    // arrival time and moves the timeout check 220 ms later, so checking begins
                    // only after a gap in packets.
                    Log.d(TAG, "播放单呼音频");
                    // 更新最后收到音频的时间
                    lastAudioReceivedTime = System.currentTimeMillis();
                    
                    // 只取消之前的超时检测，然后重新开始
                    speakerTimeoutHandler.removeCallbacks(audioTimeoutRunnable);
                    // 延迟启动超时检测，给音频包发送间隔留出时间
                    speakerTimeoutHandler.postDelayed(audioTimeoutRunnable, AUDIO_TIMEOUT);
                    
                    audioController.playAudio(audioData);
                    // Updates the speaker card for the packet's source id.
                    showActiveSpeaker(sourceId);
                }
            }
        });
    }

    /**
     * 设置 PTT 按钮（带防抖动）
     */
    private void setupPTTButton() {
        // Returning true for DOWN consumes the gesture, so the matching UP or CANCEL is delivered
        // to this listener.
        binding.btnPtt.setOnTouchListener((view, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    long currentTime = System.currentTimeMillis();
                    long timeDiff = currentTime - lastPttPressTime;
                    
                    // 检查防抖动：如果间隔太短且上次已处理，则忽略
                    if (timeDiff < PTT_DEBOUNCE_TIME && isPttPressHandled) {
                        // The press is consumed but ignored, so no recording starts.
                        Log.d(TAG, "PTT按钮按下被防抖动过滤（间隔: " + timeDiff + "ms）");
                        return true;
                    }
                    
                    // Records the accepted press for the next debounce comparison.
                    lastPttPressTime = currentTime;
                    isPttPressHandled = true;
                    onPttPress();
                    return true;
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 重置处理标志
                    isPttPressHandled = false;
                    // CANCEL is treated like UP, so a gesture taken away by the parent still stops
                    // transmission.
                    onPttRelease();
                    return true;
            }
            // Other actions, such as MOVE, are not consumed.
            return false;
        });
    }
    
    /**
     * PTT按下回调 - 开始讲话
     */
    private void onPttPress() {
        // Shared by the touch button and hardware keys.
        if (isDestroyed || binding == null) return;

        // 检查UDP连接状态
        if (!udpTransport.isConnected()) {
            // Talking is refused without a UDP link, since frames could not be sent.
            Log.w(TAG, "PTT按下时检测到UDP已断开，无法发送");
            Toast.makeText(SingleCallActivity.this, "连接已断开", Toast.LENGTH_SHORT).show();
            return;
        }

        // 【关键】如果正在接收语音，立即停止
        if (audioController.isPlaying()) {
            // Local talking takes priority over incoming audio, so playback is cut before
            // recording starts.
            Log.w(TAG, "PTT按下时检测到正在接收语音，强制停止播放");
            audioController.stopPlayback();
        }

        // 开始讲话
        if (!audioController.isRecording()) {
            // The flag is set only when recording starts here; onPttRelease acts only when it is
            // set, so a release without a matching press does nothing.
            hasVoiceToken = true;
            binding.tvCallStatus.setText("正在发送...");
            updatePTTButtonState(true);
            // Sending is enabled on the transport before recording begins to produce frames.
            udpTransport.setSending(true);
            audioController.startRecording();
        }
    }
    
    /**
     * PTT松开回调 - 停止讲话
     */
    private void onPttRelease() {
        if (isDestroyed || binding == null) return;
        // Clears the flag first, so a repeated release does not stop twice or replay the tone.
        if (hasVoiceToken) {
            hasVoiceToken = false;
            binding.tvCallStatus.setText("通话中");
            updatePTTButtonState(false);
            udpTransport.setSending(false);
            audioController.stopRecording();
            
            // 播放松开PTT提示音
            Log.d(TAG, "松开PTT，播放信令音");
            // The signal tone marks the end of this side's transmission.
            SignalTonePlayer.play(SingleCallActivity.this);
        }
    }

    /**
     * 初始化 PTT 按键监听
     */
    private void setupPttKeyListener() {
        // Forwards hardware PTT events to the same handlers as the touch button. It is registered
        // in onCreate and again in onResume, and removed in onPause.
        pttKeyManager.setPttKeyListener(new PttKeyManager.PttKeyListener() {
            @Override
            public void onPttPress() {
                if (!isDestroyed) {
                    SingleCallActivity.this.onPttPress();
                }
            }

            @Override
            public void onPttRelease() {
                if (!isDestroyed) {
                    SingleCallActivity.this.onPttRelease();
                }
            }
        });
    }
    
    /**
     * 拦截按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the manager claims as PTT are consumed; all other keys keep their default handling.
        if (pttKeyManager.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 拦截按键松开事件
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Release keys are handled the same way as presses.
        if (pttKeyManager.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * 更新 PTT 按钮状态
     */
    private void updatePTTButtonState(boolean talking) {
        updatePTTButtonState(talking, false);
    }

    /**
     * 更新 PTT 按钮状态（支持接收状态）
     * @param talking 是否正在讲话
     * @param receiving 是否正在接收语音
     */
    private void updatePTTButtonState(boolean talking, boolean receiving) {
        // Does nothing once the view is torn down.
        if (binding == null || isDestroyed) return;

        // Receiving wins over talking when both flags are true.
        if (receiving) {
            binding.btnPtt.setBackgroundTintList(getResources().getColorStateList(R.color.error));
            binding.btnPtt.setText("接收中");
        } else if (talking) {
            binding.btnPtt.setBackgroundTintList(getResources().getColorStateList(R.color.ptt_talking));
            binding.btnPtt.setText(R.string.ptt_release);
        } else {
            binding.btnPtt.setBackgroundTintList(getResources().getColorStateList(R.color.ptt_normal));
            binding.btnPtt.setText(R.string.ptt_press);
        }
    }

    /**
     * 显示活跃说话者
     */
    private void showActiveSpeaker(long speakerId) {
        // If the same speaker is still talking, only the hide deadline moves; no lookup or redraw
        // is done.
        if (lastSpeakerId == speakerId) {
            // 同一说话者仍在讲话，推迟隐藏
            speakerTimeoutHandler.removeCallbacks(speakerTimeoutRunnable);
            speakerTimeoutHandler.postDelayed(speakerTimeoutRunnable, SPEAKER_TIMEOUT);
            return;
        }
        lastSpeakerId = speakerId;

        // Both cache maps must have the id, and the name must be younger than 30 s, for the
        // network lookup to be skipped.
        Long cachedTime = speakerCacheTime.get(speakerId);
        String cachedName = userNameCache.get(speakerId);

        if (cachedName != null && cachedTime != null && 
            System.currentTimeMillis() - cachedTime < SPEAKER_INFO_CACHE_TIME) {
            // The card update is posted to the UI thread and re-checks for destruction first.
            runOnUiThread(() -> {
                if (isDestroyed || binding == null) return;
                binding.tvActiveSpeaker.setText(cachedName);
                binding.cvActiveSpeaker.setVisibility(View.VISIBLE);
                speakerTimeoutHandler.removeCallbacks(speakerTimeoutRunnable);
                speakerTimeoutHandler.postDelayed(speakerTimeoutRunnable, SPEAKER_TIMEOUT);
            });
            return;
        }

        // On a cache miss, the user is fetched by id and their callsign is shown.
        ApiClient.getClient().create(ApiService.class).getUserById((int) speakerId)
                .enqueue(new Callback<ApiResult<User>>() {
                    @Override
                    public void onResponse(Call<ApiResult<User>> call,
                                           Response<ApiResult<User>> response) {
                        // Responses after destruction are dropped.
                        if (isDestroyed || binding == null) return;

                        if (response.body() != null && response.body().isSuccess()) {
                            String name = response.body().getData().getCallsign();
                            // An empty or null callsign shows nothing and is not cached.
                            if (name != null && !name.isEmpty()) {
                                runOnUiThread(() -> {
                                    if (isDestroyed || binding == null) return;
                                    binding.tvActiveSpeaker.setText(name);
                                    binding.cvActiveSpeaker.setVisibility(View.VISIBLE);
                                });
                                // Cache entries are written in pairs, so the freshness check above
                                // finds both.
                                userNameCache.put(speakerId, name);
                                speakerCacheTime.put(speakerId, System.currentTimeMillis());

                                speakerTimeoutHandler.removeCallbacks(speakerTimeoutRunnable);
                                speakerTimeoutHandler.postDelayed(speakerTimeoutRunnable, SPEAKER_TIMEOUT);
                            }
                        }
                    }

                    // Failures are ignored; the card stays as it was.
                    @Override
                    public void onFailure(Call<ApiResult<User>> call, Throwable t) {
                        // 忽略错误
                    }
                });
    }

    /**
     * 切换视频通话
     */
    private void switchToVideoCall() {
        // Only shows a toast; no video call is started.
        Toast.makeText(this, "视频通话功能开发中", Toast.LENGTH_SHORT).show();
    }

    /**
     * 挂断通话
     */
    private void hangup() {
        // Cleanup runs before navigation, so audio and UDP stop right away.
        Log.d(TAG, "挂断单呼 - callId: " + callId);

        // 清理资源
        cleanup();
        
        // 返回设备列表页面
        Intent intent = new Intent(this, CallActivity.class);
        // CLEAR_TOP returns to an existing CallActivity instance and drops the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

        // 异步发送挂断请求
        new Thread(() -> {
            try {
                ApiClient.getClient().create(ApiService.class).hangupCall(callId).execute();
                Log.d(TAG, "挂断请求已发送");
            } catch (Exception e) {
                Log.e(TAG, "发送挂断请求失败", e);
            }
        }).start();
    }

    /**
     * 清理所有资源
     */
    private void cleanup() {
        // Can run twice, from hangup and then onDestroy; each step here can be repeated.
        mediaSessionActive = false;

        // 停止通话计时
        stopCallTimer();

        // 停止信令音
        SignalTonePlayer.stop();
        // The tone player is stopped and released together.
        SignalTonePlayer.release();

        // 停止音频
        // 先移除监听器
        audioController.setPlaybackStateListener(null);
        // Listeners are detached before stopping, so the stop calls below cannot reach this
        // screen's callbacks.
        audioController.setAudioDataListener(null);

        audioController.stopRecording();
        audioController.stopPlayback();

        // Disconnects only when connected, which avoids a second disconnect after hangup.
        if (udpTransport != null && udpTransport.isConnected()) {
            udpTransport.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Setting the flag first makes in-flight callbacks and runnables bail out.
        isDestroyed = true;
        cleanup();

        if (callDurationHandler != null) {
            // Drops every pending post, including the timer tick, the audio timeout check and the
            // speaker-hide runnable.
            callDurationHandler.removeCallbacksAndMessages(null);
        }
        if (speakerTimeoutHandler != null) {
            speakerTimeoutHandler.removeCallbacksAndMessages(null);
        }

        // The null binding is what view-touching callbacks check before updating.
        binding = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset and the key listener re-registered, since onPause removed it.
        isDestroyed = false;
        // 恢复时重新设置按键监听
        setupPttKeyListener();
    }

    @Override
    protected void onPause() {
        // While paused, hardware keys stop driving this screen.
        super.onPause();
        // 移除按键监听
        pttKeyManager.setPttKeyListener(null);
    }

    // ===== 权限处理 =====

    private boolean checkPermissions() {
        // Only RECORD_AUDIO is needed to talk.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // A grant resumes the same branch onCreate would have taken; a denial or empty result
            // ends the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (autoAnswer) {
                    connectMediaForAnswer();
                } else {
                    initiateSingleCall();
                }
            } else {
                Toast.makeText(this, "需要录音权限才能进行通话", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
