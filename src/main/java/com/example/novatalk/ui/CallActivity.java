/*
 * Runs the push-to-talk voice screen. It checks the stored login, reads the call mode from intent
 * extras, and then does one of four things: answers a private call, joins a talk group to listen,
 * places a private call, or sits idle. Joining media takes two steps: the shared UdpMediaTransport
 * socket is opened first so its local port can go into an HTTP connectMedia request, and only a
 * successful reply activates the session and stamps call, user and group ids into outgoing
 * packets. Captured microphone frames flow from AudioController to udpTransport.sendAudio, and
 * received packets flow back to playAudio, where a negative group id marks private-call traffic.
 * The on-screen PTT button and the hardware keys both drive onPttPress and onPttRelease, the keys
 * only between onResume and onPause, while main-looper handlers poll emergency status and group
 * membership every five seconds until cleanup removes their callbacks.
 */
package com.example.novatalk.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.novatalk.Constant;
import com.example.novatalk.R;
import com.example.novatalk.adapter.ContactAdapter;
import com.example.novatalk.databinding.ActivityCallBinding;
import com.example.novatalk.media.AudioController;
import com.example.novatalk.media.PttKeyManager;
import com.example.novatalk.media.SignalTonePlayer;
import com.example.novatalk.media.UdpMediaTransport;
import com.example.novatalk.model.ApiResult;
import com.example.novatalk.model.CallGroup;
import com.example.novatalk.model.LocationHistoryItem;
import com.example.novatalk.model.LocationInfo;
import com.example.novatalk.model.MediaSession;
import com.example.novatalk.model.User;
import com.example.novatalk.network.ApiClient;
import com.example.novatalk.network.ApiService;
import com.example.novatalk.service.GroupMonitorService;
import com.example.novatalk.service.LocationManagerService;
import com.example.novatalk.service.WebSocketService;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 通话界面Activity
 * 核心功能：实时语音流传输、PTT控制
 */
public class CallActivity extends AppCompatActivity {

    private static final String TAG = "CallActivity";
    /**
     * Request code for the microphone request. onRequestPermissionsResult tells it apart from
     * LOCATION_PERMISSION_REQUEST_CODE (200), so the two values must stay different.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Set to null in onDestroy. Network callbacks and the UDP audio listener can run after that,
     * so they check binding together with isDestroyed before touching any view.
     */
    private ActivityCallBinding binding;
    /**
     * Process-wide singleton, so stopping it here also stops audio for any other holder. cleanup
     * only calls release when isLoggingOut is true, so the instance stays usable after an ordinary
     * close of this screen.
     */
    private AudioController audioController;
    /**
     * Shared UDP socket. Its local port is sent in every connectMedia request, and setSessionInfo
     * on it decides the ids placed into outgoing voice packets.
     */
    private UdpMediaTransport udpTransport;
    private SharedPreferences prefs;
    /**
     * Initialised in onCreate, but its listener is attached in onResume and cleared in onPause, so
     * hardware PTT keys act only while this screen is in front.
     */
    private PttKeyManager pttKeyManager;

    // 来电状态跟踪（确保来电界面只启动一次）
    private static final ConcurrentHashMap<Long, Boolean> incomingCallShown =
            new ConcurrentHashMap<>();
    
    // 用户名称缓存（userId -> username）
    private static final Map<Long, String> userNameCache = 
            new ConcurrentHashMap<>();

    // 话权持有者显示相关
    private Handler speakerTimeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Built in onCreate, where it hides the speaker overlay. showActiveSpeaker removes and reposts
     * it for every packet from another user, so the overlay hides SPEAKER_TIMEOUT after the last
     * such packet.
     */
    private Runnable speakerTimeoutRunnable;
    private static final long SPEAKER_TIMEOUT = 3000; // 3秒后隐藏覆盖层
    /**
     * Volatile because it is read inside network callbacks, the audio listeners and a raw worker
     * thread. Set true in onDestroy and reset to false in onCreate and onResume; checking it stops
     * late callbacks from touching a closed screen.
     */
    private volatile boolean isDestroyed = false; // 标记Activity是否已销毁
    /**
     * Set by cleanup and cleared in onResume. While it is true, onPttPress refuses to reconnect a
     * closed UDP socket and shows a wait message instead.
     */
    private volatile boolean isCleaningUp = false; // 标记是否正在清理资源
    private long lastSpeakerId = -1; // 最后活跃的speaker ID，用于区分不同用户
    private static final Map<Long, Long> speakerCacheTime = new ConcurrentHashMap<>(); // speakerId -> 缓存时间
    private static final long SPEAKER_INFO_CACHE_TIME = 30000; // 话权持有者信息缓存30秒

    /**
     * Server call id, where 0 means no call. It is filled from the id field of the initiate
     * responses, from the callId extra in auto-answer, or from the emergency response, and reset
     * to 0 whenever a call is torn down.
     */
    private long currentCallId;
    /**
     * Holds three kinds of value. A positive value is a database group id, used by the membership
     * check. Zero is the emergency group or unset. A negative value is the peer's user id in a
     * private call, so user 42 gives -42. In auto-answer, -1 means the peer is still unknown and
     * connectMedia must look it up first.
     */
    private long currentGroupId;
    /**
     * A numeric string. Group paths parse it with Long.parseLong and put that number, not
     * currentGroupId, into UDP packets and media requests, so it must contain digits only.
     */
    private String currentGroupNumber;
    private String currentGroupName;
    /**
     * Only the exact string GROUP selects group behaviour. Any other value, null included, takes
     * the private-call paths in onCreate, initiateCall and the audio listeners.
     */
    private String callType; // "GROUP" 或 "PRIVATE"/"SINGLE"
    /**
     * DMR id of the private-call peer. In onCreate a non-empty value with autoAnswer false places
     * a call. In onResume a null value sends a non-group screen to stopCurrentCall.
     */
    private String receiverDmrId; // 单呼接收方DMR ID
    private String receiverName; // 单呼接收方名称
    private AudioManager audioManager;
    private BroadcastReceiver locationUploadReceiver;
    /**
     * Set true only when the server accepts a connectMedia request, whether for an answered call,
     * a monitor join or a send session. restartMonitoring, stopCurrentCall and
     * stopGroupCallDueToRemoval set it back to false.
     */
    private volatile boolean mediaSessionActive = false; // 媒体会话是否已激活（后端会话已就绪）
    
    // PTT功能相关
    private boolean hasVoiceToken = false; // 是否持有话权
    /**
     * True from onPttPress until onPttRelease. createSendSessionForPtt reads it when its reply
     * arrives, so a reply that comes after release does not start recording.
     */
    private boolean isPttHeld = false; // PTT是否仍按住（发送会话应答晚到时判断）
    /**
     * Main-looper handler that runs audioTimeoutRunnable for received audio; cleanup clears it
     * with removeCallbacksAndMessages.
     */
    private Handler pttTimeoutHandler = new Handler(Looper.getMainLooper());
    private Runnable audioTimeoutRunnable; // 音频超时检测任务
    /**
     * Updated on each received packet, before the playback timeout check is rescheduled.
     */
    private long lastAudioReceivedTime = 0; // 最后接收到音频的时间
    private long playbackStartTime = 0; // 播放开始时间
    private static final long MIN_PLAYBACK_TIME = 250; // 最小播放时间250ms
    /**
     * Playback is stopped only when both limits are met: at least MIN_PLAYBACK_TIME (250 ms) since
     * playback began, and at least 220 ms since the last packet. 220 ms equals two 110 ms check
     * intervals.
     */
    private static final long AUDIO_TIMEOUT = 110 * 2; // 音频超时220ms（两个PTT间隔的时间）
    private static final long PTT_TIMEOUT = 60000;

    // 单呼场景标志
    private boolean autoAnswer = false; // 是否自动接听（从 Intent 传递）
    /**
     * While this is false in group mode, private-call audio opens IncomingCallActivity.
     * Auto-answer sets it true, and onResume sets it back to false for group calls.
     */
    private boolean isSingleCallAnswered = false; // 单呼是否已接听（防止重复跳转）

    // PTT防抖动机制
    private long lastPttPressTime = 0;
    /**
     * A second ACTION_DOWN within 50 ms of the previous one is dropped only if no release came in
     * between.
     */
    private static final long PTT_DEBOUNCE_TIME = 50; // 防抖动间隔50ms
    /**
     * Set on a handled ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. The debounce applies
     * only while this is true.
     */
    private boolean isPttPressHandled = false; // 标记按钮按下是否已处理

    // 监听模式相关
    private boolean isMonitorMode = false; // 是否在守候组模式

    // 紧急呼叫相关
    private Handler emergencyCheckHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling poll of checkEmergencyStatus. stopEmergencyCheck removes it and sets the
     * field back to null.
     */
    private Runnable emergencyCheckRunnable; // 定期检查紧急呼叫状态的任务
    private Handler groupMembershipCheckHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling poll of checkGroupMembership. It is created only when callType is GROUP at
     * the moment startGroupMembershipCheck runs.
     */
    private Runnable groupMembershipCheckRunnable; // 定期检查组成员状态的任务
    /**
     * Null means no event is known. resolveEmergencyCall then asks the server for the first active
     * event before it resolves anything.
     */
    private Long emergencyEventId = null; // 当前紧急呼叫事件ID
    /**
     * Keeps the once-a-second duration loop alive, and the status poll uses it to notice the move
     * from an active emergency to none.
     */
    private boolean isEmergencyMode = false; // 是否处于紧急呼叫模式
    private long currentUserId = 0; // 当前用户ID
    /**
     * Set only by logout, before finish. cleanup reads it to decide whether to release the shared
     * AudioController.
     */
    private boolean isLoggingOut = false; // 是否正在退出登录（用于区分状态恢复和真正销毁）
    private Handler emergencyHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced each time startEmergencyDurationTimer runs. The old instance is removed from
     * emergencyHandler first, so only one loop ticks at a time.
     */
    private Runnable emergencyDurationRunnable;
    /**
     * Start time in milliseconds used by the displayed duration. For an event found by polling it
     * is the moment of detection, not the moment the event began.
     */
    private long emergencyStartTime = 0; // 紧急呼叫开始时间
    /**
     * User id of whoever started the current emergency. The End button is shown only when this
     * equals the logged-in user id.
     */
    private Long emergencyInitiatedBy = null; // 紧急呼叫发起人ID（用于判断是否显示"结束呼叫"按钮）
    /**
     * Set as soon as the service start is requested, not when an upload succeeds. The location
     * button uses it to choose between opening the online-user map and starting the service.
     */
    private boolean locationServiceRunning = false; // 位置服务是否正在运行
    /**
     * Set by the first location-uploaded broadcast, so the success toast appears once per run.
     * stopLocationService clears it.
     */
    private boolean locationServiceStarted = false; // 是否已收到首次位置上传成功广播（防止重复提示）
    /**
     * Saved by initiateEmergencyCall. restorePreEmergencyGroup acts only when this is above 0.
     */
    private long preEmergencyGroupId = 0; // 紧急呼叫前的原始组ID（用于恢复）
    private String preEmergencyGroupNumber = ""; // 紧急呼叫前的原始组号（用于恢复）
    private String preEmergencyGroupName = ""; // 紧急呼叫前的原始组名（用于恢复）

    /**
     * Setup runs in a fixed order. ApiClient is initialised first because every request uses it.
     * The login check comes before any network or audio work and finishes early when it fails.
     * Then the intent extras are read, the views and listeners are wired, and the media path is
     * chosen by mode. The emergency and membership polls start even while the microphone
     * permission request is still pending.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化全局ApiClient
        ApiClient.init(this);

        // 重置销毁标志（Activity重建时）
        isDestroyed = false;

        binding = ActivityCallBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 初始化话权持有者覆盖层的隐藏任务
        speakerTimeoutRunnable = () -> {
            // 隐藏话权持有者覆盖层
            if (binding != null) {
                // Runs on the main looper, and binding may already be null if the screen has
                // closed.
                binding.cvActiveSpeaker.setVisibility(View.INVISIBLE);
            }
        };

        // 保持屏幕常亮
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        Log.d(TAG, "CallActivity窗口已设置，准备接收按键事件");

        // 暂停组监听服务（避免冲突），但不停止服务
        try {
            // Sends the PAUSE_MONITOR action to GroupMonitorService instead of stopping it.
            // startService can throw IllegalStateException while the app is in the background;
            // that exception is caught and only logged.
            Intent intent = new Intent(this, GroupMonitorService.class);
            intent.setAction("PAUSE_MONITOR");
            startService(intent);
        } catch (IllegalStateException e) {
            // 应用在后台时无法启动服务，忽略
            Log.w(TAG, "无法启动组监听服务（应用可能在后台）: " + e.getMessage());
        }

        // 初始化组件
        prefs = getSharedPreferences("NovaTalkPrefs", MODE_PRIVATE);
        audioController = AudioController.getInstance();
        udpTransport = UdpMediaTransport.getInstance();
        // Used only by cleanup, which gives up audio focus through it.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // 初始化PTT按键管理器
        pttKeyManager = PttKeyManager.getInstance();
        // Must run before any key events reach onKeyDown. The listener that turns key events into
        // PTT actions is attached later, in onResume.
        pttKeyManager.init(this);
        // 注意：PTT按键监听器不在初始化时设置，而是在onResume中设置

        // 获取当前用户ID并验证登录状态
        currentUserId = prefs.getLong("user_id", 0);
        // A missing token reads as the default value and fails the emptiness test below, just as a
        // missing or non-positive user id does.
        String token = prefs.getString("token", "");
        Log.d(TAG, "SharedPreferences - userId: " + currentUserId + ", token长度: " + token.length());

        // 验证用户是否已登录（SharedPreferences中有有效的userId和token）
        if (currentUserId <= 0 || token == null || token.isEmpty()) {
            Log.e(TAG, "用户未登录或登录信息已失效，返回登录页");
            Toast.makeText(this, "登录已过期，请重新登录", Toast.LENGTH_SHORT).show();

            // 跳转到登录页
            Intent intent = new Intent(this, LoginActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to
            // this screen without a login.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            // finish followed by return skips every later setup step: no listeners, receiver,
            // polls or media connection are started for a screen without a login.
            finish();
            return;
        }

        Log.i(TAG, "✅ 用户已验证 - userId: " + currentUserId);

        // 获取通话类型
        callType = getIntent().getStringExtra("callType");

        // 状态文本
        String statusText = "进行中";

        // Any callType other than the exact GROUP, null included, falls to the private-call branch
        // and reads the receiver extras instead.
        if ("GROUP".equals(callType)) {
            // 组呼参数
            currentGroupId = getIntent().getLongExtra("groupId", 0);
            currentGroupNumber = getIntent().getStringExtra("groupNumber");
            currentGroupName = getIntent().getStringExtra("groupName");

            // 设置呼叫信息（格式："组号 组名"）
            String displayInfo = currentGroupNumber + " " + currentGroupName;
            // Shows the group number, a space and the name, so number 1001 with name A shows "1001
            // A". A missing extra is printed as "null" by string concatenation.
            binding.tvCallInfo.setText(displayInfo);
            // 设置通话记录区域的组名
            binding.tvCallRecordName.setText(currentGroupName);
            binding.tvCallRecordLabel.setText("[语音通话]");
            binding.tvCallRecordTime.setText(statusText);

            Log.d(TAG, "组呼参数 - groupId: " + currentGroupId + ", groupNumber: " + currentGroupNumber);
        } else {
            // 单呼参数
            receiverDmrId = getIntent().getStringExtra("receiverDmrId");
            receiverName = getIntent().getStringExtra("receiverName");
            autoAnswer = getIntent().getBooleanExtra("autoAnswer", false);

            // Peer name first, then DMR id. This is the reverse of the group order above.
            String displayInfo = receiverName + " " + receiverDmrId;
            binding.tvCallInfo.setText(displayInfo);
            binding.tvCallRecordName.setText(receiverName);
            binding.tvCallRecordLabel.setText("[语音通话]");
            binding.tvCallRecordTime.setText(autoAnswer ? "自动接听" : statusText);

            Log.d(TAG, "单呼参数 - receiverDmrId: " + receiverDmrId + ", receiverName: " + receiverName + ", autoAnswer: " + autoAnswer);
        }

        // 如果是自动接听模式，使用已有的 callId
        if (autoAnswer) {
            // In auto-answer the call already exists on the server, so its id is taken from the
            // intent and no initiate request is sent.
            currentCallId = getIntent().getLongExtra("callId", 0);
            // 获取callerUserId并设置正确的groupId（groupId = -callerUserId）
            long callerUserId = getIntent().getLongExtra("callerUserId", 0);
            if (callerUserId > 0) {
                // Uses the negative form that private-call packets carry: callerUserId 42 gives
                // currentGroupId -42.
                currentGroupId = -callerUserId;
                Log.d(TAG, "自动接听模式 - callId: " + currentCallId + ", receiverDmrId: " + receiverDmrId + ", groupId: " + currentGroupId);
            } else {
                // 如果没有callerUserId，先设置为-1，稍后从API获取
                currentGroupId = -1;
                Log.d(TAG, "自动接听模式 - callId: " + currentCallId + ", receiverDmrId: " + receiverDmrId + ", 需要获取userId");
            }
            // 设置标志，表示单呼已接听，避免重复跳转
            isSingleCallAnswered = true;
        }

        // 加载用户信息
        updateUserInfo();
        // 更新守候组状态
        updateWatchGroupStatus();

        // 初始化紧急呼叫状态显示
        binding.emergencyStatus.setVisibility(View.VISIBLE);
        // The emergency panel always starts idle. checkEmergencyStatus updates it within its first
        // run if the server reports an active event.
        binding.tvEmergencyStatusLabel.setText("[紧急呼叫]");
        binding.tvEmergencyStatusLabel.setTextColor(getResources().getColor(R.color.text_secondary));
        binding.tvEmergencyStatusText.setText("当前无紧急呼叫");
        binding.tvEmergencyStatusText.setTextColor(getResources().getColor(R.color.text_secondary));
        binding.tvEmergencyTime.setText("00:00");
        binding.btnEndEmergency.setVisibility(View.GONE); // 初始隐藏"结束呼叫"按钮

        // 设置快捷功能按钮
        setupQuickActionButtons();

        // 设置PTT按钮
        setupPTTButton();
        
        // PTT按键监听器在onResume中设置，避免在后台时触发

        // 注册广播接收器
        registerReceivers();

        // 检查录音权限
        if (checkPermissions()) {
            // This four-way dispatch is repeated in onRequestPermissionsResult, and the two copies
            // must stay in step. autoAnswer is tested first, so an answered call connects to media
            // even when callType is GROUP.
            Log.i(TAG, "=== 权限检查通过 ===");
            Log.d(TAG, "callType: " + callType + ", autoAnswer: " + autoAnswer + ", groupNumber: " + currentGroupNumber);

            // 根据模式执行不同的操作
            if (autoAnswer) {
                // 自动接听模式：直接连接媒体
                Log.i(TAG, "路径: 自动接听模式，callId: " + currentCallId);
                // Goes straight to the media step using the callId from the intent; no initiate
                // request is sent.
                connectMedia();
            } else if ("GROUP".equals(callType)) {
                // 组呼监听模式
                Log.i(TAG, "路径: 组呼监听模式");
                // A group screen never places a call on entry. It only joins the group to listen,
                // and transmitting waits for a PTT press.
                connectMediaForMonitoring();
            } else if (receiverDmrId != null && !receiverDmrId.isEmpty()) {
                // receiverDmrId不为空时发起单呼
                Log.i(TAG, "路径: 发起单呼，receiverDmrId: " + receiverDmrId);
                // callType is not GROUP on this branch, so initiateCall goes to the private-call
                // request.
                initiateCall();
            } else {
                // 不发起呼叫,直接进入语音通话界面(只显示PTT等功能)
                Log.i(TAG, "路径: 进入语音通话界面（无呼叫）");
                // Idle screen: no socket is opened and no request is sent. On the first onResume,
                // stopCurrentCall then switches the labels to the "choose a group" state.
                binding.tvCallInfo.setText("语音通话");
                binding.tvCallRecordName.setText("待机");
                binding.tvCallRecordLabel.setText("[语音通话]");
                binding.tvCallRecordTime.setText("就绪");
            }
        } else {
            Log.d(TAG, "请求录音权限");
            // Nothing connects until the user answers. The same dispatch then runs from
            // onRequestPermissionsResult.
            requestPermissions();
        }

        // 启动紧急呼叫检测
        startEmergencyCheck();
        
        // 启动组成员状态检查（如果是组呼，实时检测是否被移除）
        startGroupMembershipCheck();
    }

    /**
     * 更新守候组状态显示
     */
    private void updateWatchGroupStatus() {
        // 显示"守候组空闲"状态
        binding.tvWatchGroupStatus.setText("守候组空闲");
        // Sets only the watch-group tag; call labels and connection state are untouched.
        binding.tvWatchGroupStatus.setTextColor(getResources().getColor(R.color.primary));
        binding.tvWatchGroupStatus.setBackgroundResource(R.drawable.bg_status_tag);
    }

    /**
     * 更新用户信息显示
     */
    private void updateUserInfo() {
        // Name and callsign are shown only when both are non-empty. Otherwise the DMR id alone is
        // shown and the callsign view is cleared.
        String userName = prefs.getString("user_name", "");
        String callsign = prefs.getString("callsign", "");
        String dmrId = prefs.getString("dmr_id", "");

        // 显示：用户名 (呼号)
        if (!userName.isEmpty() && !callsign.isEmpty()) {
            binding.tvUserName.setText(userName);
            binding.tvCallsign.setText("(" + callsign + ")");
        } else {
            // 如果没有用户名或呼号，显示DMR ID
            binding.tvUserName.setText(dmrId);
            binding.tvCallsign.setText("");
        }
    }

    /**
     * 显示用户信息对话框
     */
    private void showUserInfoDialog() {
        String userName = prefs.getString("user_name", "");
        String callsign = prefs.getString("callsign", "");
        String dmrId = prefs.getString("dmr_id", "");

        // Built from the values stored at login; no request is made for it.
        String info = "用户名: " + userName + "\n" +
                "呼号: " + callsign + "\n" +
                "DMR ID: " + dmrId + "\n" +
                "用户ID: " + prefs.getLong("user_id", 0);

        // The positive button logs out. The neutral button opens SettingsActivity on top of this
        // screen without closing it.
        new AlertDialog.Builder(this)
                .setTitle("用户信息")
                .setMessage(info)
                .setPositiveButton("退出登录", (dialog, which) -> {
                    logout();
                })
                .setNegativeButton("取消", null)
                .setNeutralButton("设置", (dialog, which) -> {
                    // 跳转到设置界面
                    startActivity(new Intent(this, SettingsActivity.class));
                })
                .show();
    }

    /**
     * 退出登录
     * 清除token，停止服务后跳转到登录页
     */
    private void logout() {
        // 设置标志，表示正在退出登录
        isLoggingOut = true;
        // Must be set before finish, so that cleanup in onDestroy also releases the shared
        // AudioController.
        Log.d(TAG, "用户点击退出登录，isLoggingOut = true");

        // 1. 清除SharedPreferences中的token（不清除其他用户信息）
        prefs.edit()
                .remove("token")
                .apply();
        
        // 2. 停止WebSocket服务
        Intent serviceIntent = new Intent(this, WebSocketService.class);
        // Both services are stopped before the login screen starts. Only the token is removed from
        // preferences, so the stored user id and names remain.
        stopService(serviceIntent);
        Log.d(TAG, "WebSocketService 已停止");

        // 3. 停止组监听服务
        Intent monitorIntent = new Intent(this, GroupMonitorService.class);
        stopService(monitorIntent);

        // 4. 跳转到登录页
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes this screen from the back stack as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        
        Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show();
        // finish leads to onDestroy, where cleanup stops audio, unregisters the receiver, stops
        // the location service and clears every handler.
        finish();
    }

    /**
     * 设置快捷功能按钮
     */
    private void setupQuickActionButtons() {
        // 用户信息区域 - 显示用户信息和退出选项
        binding.userInfoContainer.setOnClickListener(v -> {
            showUserInfoDialog();
        });

        // 联系人 - 显示在线联系人列表
        binding.btnContacts.setOnClickListener(v -> {
            // Shows online users rather than group members, because showGroupMembersDialog only
            // calls loadOnlineUsers.
            showGroupMembersDialog();
        });

        // 文件传输 - 功能开发中
        binding.btnFileTransfer.setOnClickListener(v -> {
                  Toast.makeText(this, "文件传输功能开发中", Toast.LENGTH_SHORT).show();
        });

        // 紧急呼叫 - 一键发起紧急呼叫
        binding.btnEmergency.setOnClickListener(v -> {
            showEmergencyCallDialog();
        });
        
        // 搜索 - 功能开发中
        binding.btnSearch.setOnClickListener(v -> {
            Toast.makeText(this, "搜索功能开发中", Toast.LENGTH_SHORT).show();
        });

        // 定位功能 - 上传位置信息，查看在线用户
        binding.btnLocation.setOnClickListener(v -> {
            handleLocationButtonClick();
        });

        // 音频输出选择 - 暂不开发，禁用按钮
        binding.btnAudioOutput.setEnabled(false);
        // The output button stays visible but disabled, drawn at 30% opacity.
        binding.btnAudioOutput.setAlpha(0.3f);

        // 回呼组呼
        binding.btnCallback.setOnClickListener(v -> {
            // In group mode this places a new group call through initiateGroupCall, which finishes
            // this screen if the call fails.
            callbackToGroup();
        });

        // 视频组呼按钮
        binding.btnVideoCall.setOnClickListener(v -> {
            switchToVideoCall();
        });

        // 视频按钮
        binding.btnVideo.setOnClickListener(v -> {
            switchToVideoCall();
        });

        // 点击呼叫信息区域切换组
        binding.tvCallInfo.setOnClickListener(v -> {
            // Tapping the call info line is the way to choose a different watch group.
            showGroupSelectionDialog();
        });

        // 长按通话记录区域显示管理选项
        binding.callRecord.setOnLongClickListener(v -> {
            // Returning true consumes the long press, so no click is fired after it.
            showCallRecordMenu();
            return true;
        });

        // 结束呼叫按钮（仅发起者可见）
        binding.btnEndEmergency.setOnClickListener(v -> {
            // Visible only to the initiator, as set by showEndEmergencyButton and the status poll.
            resolveEmergencyCall();
        });
    }

    /**
     * 显示组选择对话框
     */
    private void showGroupSelectionDialog() {
        // The user id is read again from preferences instead of using currentUserId; both come
        // from the same key.
        long userId = prefs.getLong("user_id", 0);

        // 获取用户的组列表
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("正在加载组列表...");
        // The progress dialog can be dismissed by the user and is dismissed again by whichever
        // callback runs.
        loadingDialog.show();

        Call<ApiResult<List<CallGroup>>> call = apiService.getUserGroups(userId);
        call.enqueue(new Callback<ApiResult<List<CallGroup>>>() {
            @Override
            public void onResponse(Call<ApiResult<List<CallGroup>>> call,
                    Response<ApiResult<List<CallGroup>>> response) {
                loadingDialog.dismiss();

                // Success is decided by isSuccess on the body. A null body, which is what an HTTP
                // error produces, shows the same failure toast.
                if (response.body() != null && response.body().isSuccess()) {
                    List<CallGroup> groups = response.body().getData();
                    showGroupSelectionList(groups);
                } else {
                    Toast.makeText(CallActivity.this, "加载组列表失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<List<CallGroup>>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(CallActivity.this, "加载失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示组选择列表
     */
    private void showGroupSelectionList(List<CallGroup> groups) {
        if (groups == null || groups.isEmpty()) {
            Toast.makeText(this, "暂无可用组", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each entry reads "name (number)". Index i of the labels matches index i of groups, so
        // the click handler can look the choice up by position.
        String[] groupNames = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            CallGroup group = groups.get(i);
            groupNames[i] = group.getName() + " (" + group.getGroupNumber() + ")";
        }

        // 使用新主题样式
        new AlertDialog.Builder(this, R.style.Theme_NovaTalk_AlertDialog)
                .setTitle("选择守候组")
                .setItems(groupNames, (dialog, which) -> {
                    // which indexes the same list that built the labels.
                    CallGroup selectedGroup = groups.get(which);
                    switchToGroup(selectedGroup);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 切换到指定组
     */
    private void switchToGroup(CallGroup group) {
        // The group is saved as the default first, then the screen is forced into group mode and
        // the private-call fields are cleared, so every later mode check treats this as a group
        // call.
        Log.d(TAG, "切换组呼开始 - 新组: " + group.getGroupNumber());

        // 更新默认组(永久保存)
        SharedPreferences.Editor editor = prefs.edit();
        // Written with apply, which stores the values asynchronously. They become the saved
        // default group.
        editor.putLong("default_group_id", group.getId());
        editor.putString("default_group_number", group.getGroupNumber());
        editor.putString("default_group_name", group.getName());
        editor.apply();

        // 更新当前组信息
        currentGroupNumber = group.getGroupNumber();
        currentGroupName = group.getName();
        // Updated here so the membership check looks for the new group's database id.
        currentGroupId = group.getId(); // 关键:更新 groupId
        callType = "GROUP"; // 确保是组呼模式
        receiverDmrId = null; // 清空单呼信息
        receiverName = null;
        // Cleared so that a later permission dispatch or onResume does not take the answered-call
        // path again.
        autoAnswer = false;

        // 更新UI显示
        String displayInfo = currentGroupNumber + " " + currentGroupName;
        binding.tvCallInfo.setText(displayInfo);
        binding.tvCallRecordName.setText(currentGroupName);
        // The tag is reset to idle and switches to the active style only after
        // doConnectMediaForMonitor succeeds.
        binding.tvWatchGroupStatus.setText("守候组空闲");
        binding.tvWatchGroupStatus.setTextColor(getResources().getColor(R.color.primary));
        binding.tvWatchGroupStatus.setBackgroundResource(R.drawable.bg_status_tag);

        Log.d(TAG, "切换到组呼 - groupNumber: " + currentGroupNumber + ", groupId: " + currentGroupId
                + ", callType: " + callType);
        Toast.makeText(this, "已切换到：" + currentGroupName, Toast.LENGTH_SHORT).show();

        // 重新启动监听（复用组呼逻辑）
        restartMonitoring();
    }

    /**
     * 重新启动监听（用于切换组）
     * 复用组呼的清理和建立连接逻辑
     */
    private void restartMonitoring() {
        // Closes the old socket and audio, resets the call state, then runs the same path as the
        // first join. connectMediaForMonitoring opens the socket again because isConnected now
        // reports false.
        Log.d(TAG, "重新启动媒体监听 - groupNumber: " + currentGroupNumber + ", groupId: " + currentGroupId);

        // 1. 清理旧的连接和状态
        udpTransport.disconnect();
        audioController.stopRecording();
        audioController.stopPlayback();
        // Cleared so that the next PTT press in monitor mode asks for a new send session instead
        // of recording straight away.
        hasVoiceToken = false;
        currentCallId = 0; // 重置 callId，重新发起组呼

        // 2. 强制设置监听模式，重新发起组呼（复用初始连接逻辑）
        isMonitorMode = true;
        // The new group is not live until its connectMedia reply sets this flag again.
        mediaSessionActive = false;

        // 3. 复用初始建立连接的逻辑（connectMediaForMonitoring）
        connectMediaForMonitoring();
    }

    /**
     * 挂断当前通话并重新发起组呼/单呼
     */
    private void hangupAndRestartCall() {
        Log.d(TAG, "挂断并重新发起通话 - callType: " + callType + ", callId: " + currentCallId);

        // 挂断当前通话（如果有call）
        if (currentCallId > 0) {
            // Hangs up on the server, then places a new call. Both callbacks clear the call and
            // call initiateCall, so a new call is placed whatever the hangup result.
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            Call<ApiResult<Void>> call = apiService.hangupCall(currentCallId);
            call.enqueue(new Callback<ApiResult<Void>>() {
                @Override
                public void onResponse(Call<ApiResult<Void>> call, Response<ApiResult<Void>> response) {
                    // 清理资源
                    currentCallId = 0;
                    hasVoiceToken = false;

                    // 重新发起通话（根据 callType 决定）
                    Log.d(TAG, "旧通话已挂断，重新发起 - callType: " + callType);
                    // initiateCall chooses the group or private request from callType as it is at
                    // the moment of the reply.
                    initiateCall();
                }

                @Override
                public void onFailure(Call<ApiResult<Void>> call, Throwable t) {
                    // 即使挂断失败，也清理资源并重新发起
                    currentCallId = 0;
                    hasVoiceToken = false;

                    Log.d(TAG, "挂断失败，仍然重新发起 - callType: " + callType);
                    initiateCall();
                }
            });
        } else {
            // 没有当前通话，直接重新发起（根据 callType 决定）
            Log.d(TAG, "无当前通话，直接发起 - callType: " + callType);
            // With no call id there is nothing to hang up, so the new call is placed at once.
            initiateCall();
        }
    }

    /**
     * 显示联系人列表对话框
     */
    private void showGroupMembersDialog() {
        // 直接加载在线用户列表
        loadOnlineUsers();
    }

    /**
     * 加载在线用户列表
     */
    private void loadOnlineUsers() {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("正在加载联系人...");
        // Not cancelable, so the screen stays blocked until the request succeeds or fails.
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        Call<ApiResult<List<User>>> call = apiService.getOnlineUsers();
        call.enqueue(new Callback<ApiResult<List<User>>>() {
            @Override
            public void onResponse(Call<ApiResult<List<User>>> call, Response<ApiResult<List<User>>> response) {
                loadingDialog.dismiss();

                // The full server list is passed on, and showContactsDialog filters it.
                if (response.body() != null && response.body().isSuccess()) {
                    List<User> users = response.body().getData();
                    showContactsDialog(users);
                } else {
                    Toast.makeText(CallActivity.this, "加载联系人失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<List<User>>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(CallActivity.this, "加载失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示联系人对话框（含搜索功能）
     */
    private void showContactsDialog(List<User> allUsers) {
        // Null and empty lists get the same message.
        if (allUsers == null || allUsers.isEmpty()) {
            Toast.makeText(this, "暂无在线联系人", Toast.LENGTH_SHORT).show();
            return;
        }

        // 过滤掉自己和admin账户
        String currentDmrId = prefs.getString("dmr_id", "");
        // A user counts as self if either the user id or the DMR id matches. Admin is matched by
        // name regardless of case, so "Admin" is hidden too.
        List<User> filteredUsers = new ArrayList<>();
        for (User user : allUsers) {
            // 过滤条件：
            // 1. userId != currentUserId（不是自己）
            // 2. dmrId != currentDmrId（不是自己）
            // 3. username != "admin"（不是admin账户）
            boolean isSelf = (user.getUserId() == currentUserId ||
                    (user.getDmrId() != null && user.getDmrId().equals(currentDmrId)));
            boolean isAdmin = "admin".equalsIgnoreCase(user.getUsername());

            if (!isSelf && !isAdmin) {
                filteredUsers.add(user);
            } else {
                Log.d(TAG, "过滤联系人 - userId: " + user.getUserId() + ", dmrId: " + user.getDmrId() +
                        ", username: " + user.getUsername() + ", isSelf: " + isSelf + ", isAdmin: " + isAdmin);
            }
        }

        // Checked again after filtering, so a list that held only the user and admin accounts gets
        // its own message.
        if (filteredUsers.isEmpty()) {
            Toast.makeText(this, "暂无其他在线联系人", Toast.LENGTH_SHORT).show();
            return;
        }

        // 创建自定义对话框（带搜索框）
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_contacts_with_search);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            // The dialog is sized from the screen: 90% of the width and 70% of the height, so a
            // 1080 x 2400 screen gives 972 x 1680 pixels.
            dialog.getWindow().setLayout(
                    (int) (getResources().getDisplayMetrics().widthPixels * 0.9),
                    (int) (getResources().getDisplayMetrics().heightPixels * 0.7));
        }

        EditText etSearch = dialog.findViewById(R.id.etSearch);
        ListView listView = dialog.findViewById(R.id.lvContacts);

        // The adapter starts with the filtered list; each search replaces its data through
        // updateData.
        ContactAdapter adapter = new ContactAdapter(CallActivity.this, filteredUsers);
        listView.setAdapter(adapter);

        // 搜索功能
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke filters again from the full filteredUsers list, not from the
                // rows on screen, so deleting characters widens the results.
                String keyword = s.toString();
                filterContacts(keyword, filteredUsers, adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 点击联系人发起单呼
        listView.setOnItemClickListener((parent, view, position, id) -> {
            User selectedUser = (User) parent.getItemAtPosition(position);
            // The contact dialog closes before the confirmation dialog opens, so the two do not
            // stack.
            dialog.dismiss(); // 先关闭对话框
            initiateSingleCall(selectedUser);
        });

        dialog.show();
    }

    /**
     * 根据关键字过滤联系人
     */
    private void filterContacts(String keyword, List<User> allUsers, ContactAdapter adapter) {
        List<User> filteredUsers = new ArrayList<>();
        // An empty keyword is contained in every string, so clearing the search box restores the
        // full list.
        String lowerKeyword = keyword.toLowerCase();

        // Username must be non-null here, because it is lowercased without a check; callsign may
        // be null and is then skipped.
        for (User user : allUsers) {
            // 搜索姓名或呼号
            if (user.getUsername().toLowerCase().contains(lowerKeyword) ||
                    (user.getCallsign() != null && user.getCallsign().toLowerCase().contains(lowerKeyword))) {
                filteredUsers.add(user);
            }
        }

        adapter.updateData(filteredUsers);
    }

    /**
     * 发起单呼
     */
    private void initiateSingleCall(User targetUser) {
        // Places no call itself. SingleCallActivity receives the peer's DMR id, and receives the
        // callsign under the receiverName extra.
        new AlertDialog.Builder(this)
                .setTitle("发起单呼")
                .setMessage("确认呼叫 " + targetUser.getUsername() + " (" + targetUser.getCallsign() + ") ？")
                .setPositiveButton("确认", (dialog, which) -> {
                    // 跳转到单呼界面，由单呼界面处理具体的呼叫逻辑
                    Intent intent = new Intent(this, SingleCallActivity.class);
                    intent.putExtra("receiverDmrId", targetUser.getDmrId());
                    intent.putExtra("receiverName", targetUser.getCallsign());
                    startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 显示紧急呼叫确认对话框
     */
    private void showEmergencyCallDialog() {
        new AlertDialog.Builder(this)
                .setTitle("紧急呼叫")
                .setMessage("确认发起紧急呼叫？\n\n" +
                           "系统将自动将你的呼叫优先级提升到最高，强制打断组内其他通话。\n\n" +
                           "⚠️ 滥用紧急呼叫将导致您的ID被移除APP端！")
                .setPositiveButton("确认发起", (dialog, which) -> {
                    // Only the positive button starts the request; cancelling changes nothing.
                    initiateEmergencyCall();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 发起紧急呼叫
     */
    private void initiateEmergencyCall() {
        String dmrId = prefs.getString("dmr_id", "");
        long userId = prefs.getLong("user_id", 0);

        // Emergency calls are identified by the stored DMR id and user id, not by the current
        // call.
        Log.d(TAG, "发起紧急呼叫 - dmrId: " + dmrId + ", userId: " + userId);

        // 保存原始组信息（用于恢复）
        preEmergencyGroupId = currentGroupId;
        // Saved before the request, so a later restore returns to the group the user was in when
        // the button was pressed.
        preEmergencyGroupNumber = currentGroupNumber;
        preEmergencyGroupName = currentGroupName;
        Log.d(TAG, "保存紧急呼叫前组信息 - groupId: " + currentGroupId + ", groupNumber: " + currentGroupNumber);

        // 构建请求参数
        JsonObject json = new JsonObject();
        json.addProperty("callerId", userId);
        json.addProperty("callerDmrId", dmrId);
        
        // 如果是组呼，添加组信息
        if ("GROUP".equals(callType) && currentGroupId > 0) {
            // Group fields are sent only in group mode with a positive group id. A private call,
            // or the emergency group itself with id 0, sends only the caller.
            json.addProperty("groupId", currentGroupId);
            json.addProperty("groupNumber", currentGroupNumber);
        }

        // The JSON object is sent as an application/json body; the same pattern is used for every
        // POST in this class.
        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                json.toString());

        // 调用后端API
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("正在发起紧急呼叫...");
        loadingDialog.setCancelable(false);
        // Not cancelable, so the screen is blocked until the request succeeds or fails.
        loadingDialog.show();

        Call<ApiResult<Map<String, Object>>> call = apiService.initiateEmergencyCall(body);
        call.enqueue(new Callback<ApiResult<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResult<Map<String, Object>>> call,
                    Response<ApiResult<Map<String, Object>>> response) {
                loadingDialog.dismiss();

                if (response.body() != null && response.body().isSuccess()) {
                    Map<String, Object> data = response.body().getData();
                    if (data != null) {
                        // Numbers inside a Gson map arrive as boxed numeric objects, so they are
                        // read through Number.longValue.
                        emergencyEventId = ((Number) data.get("eventId")).longValue();
                        // Set to the current user so that showEndEmergencyButton shows the End
                        // button to this device.
                        emergencyInitiatedBy = userId; // 记录发起人ID
                        
                        // 更新currentCallId
                        Long callId = null;
                        // callId is optional in the reply. When it is absent, currentCallId keeps
                        // its previous value.
                        if (data.get("callId") != null) {
                            callId = ((Number) data.get("callId")).longValue();
                        }
                        if (callId != null) {
                            currentCallId = callId;
                        }
                        
                        // Must be true before the timer starts, or the first tick ends the loop.
                        isEmergencyMode = true;

                        // 更新UI
                        binding.tvWatchGroupStatus.setText("紧急呼叫中");
                        binding.tvWatchGroupStatus.setTextColor(getResources().getColor(R.color.error));
                        binding.tvWatchGroupStatus.setBackgroundResource(R.drawable.bg_status_tag_error);
                        
                        // 显示"结束呼叫"按钮（仅发起者可见）
                        showEndEmergencyButton();

                        binding.tvEmergencyStatusLabel.setText("[紧急呼叫]");
                        binding.tvEmergencyStatusLabel.setTextColor(getResources().getColor(R.color.error));
                        binding.tvEmergencyStatusText.setText("紧急呼叫进行中");
                        binding.tvEmergencyStatusText.setTextColor(getResources().getColor(R.color.text_primary));

                        // 启动计时器
                        emergencyStartTime = System.currentTimeMillis();
                        // The timer reads emergencyStartTime on each tick, so it is set just
                        // before.
                        startEmergencyDurationTimer();

                        Toast.makeText(CallActivity.this, "紧急呼叫已发起！", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "紧急呼叫已发起 - eventId: " + emergencyEventId + ", callId: " + currentCallId);
                        
                        // 切换到紧急呼叫组（110）
                        switchToEmergencyGroup();
                    }
                } else {
                    // A null body gives the generic "unknown error" text. The screen stays on its
                    // current group, because the switch runs only on success.
                    String errorMsg = response.body() != null ? response.body().getMessage() : "未知错误";
                    Toast.makeText(CallActivity.this, "紧急呼叫失败: " + errorMsg, Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "紧急呼叫失败: " + errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiResult<Map<String, Object>>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(CallActivity.this, "紧急呼叫失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "紧急呼叫失败", t);
            }
        });
    }

    /**
     * 切换到紧急呼叫组（110）
     */
    private void switchToEmergencyGroup() {
        // Moves to the fixed group number 110 with group id 0. Unlike switchToGroup, it does not
        // save a default group and does not clear the private-call fields.
        Log.d(TAG, "切换到紧急呼叫组（110）");
        
        // 紧急呼叫组号固定为110
        String emergencyGroupNumber = "110";
        String emergencyGroupName = "紧急呼叫组";
        
        // 更新组信息
        currentGroupNumber = emergencyGroupNumber;
        currentGroupName = emergencyGroupName;
        // With id 0, the emergency request later in this class sends no group fields, and the
        // saved pre-emergency group is the one that gets restored.
        currentGroupId = 0; // 紧急呼叫组的groupId设为0
        callType = "GROUP"; // 确保是组呼模式
        
        // 更新UI显示
        String displayInfo = currentGroupNumber + " " + currentGroupName;
        binding.tvCallInfo.setText(displayInfo);
        binding.tvCallRecordName.setText(currentGroupName);
        
        Toast.makeText(this, "已自动切换到紧急呼叫组", Toast.LENGTH_SHORT).show();
        
        // 清理旧连接后重新进入监听
        udpTransport.disconnect();
        // Same teardown as restartMonitoring, except currentCallId and mediaSessionActive are left
        // alone. currentCallId is overwritten when the monitor request below returns.
        audioController.stopRecording();
        audioController.stopPlayback();
        hasVoiceToken = false;
        isMonitorMode = true;
        
        Log.d(TAG, "紧急呼叫模式重新连接媒体 - callId: " + currentCallId + ", groupNumber: " + currentGroupNumber);
        // Joins group 110 through the same monitor path as any watch group.
        connectMediaForMonitoring();
    }
    
    /**
     * 恢复到紧急呼叫前的组
     */
    private void restorePreEmergencyGroup() {
        // Runs only when a positive group id was saved. After an emergency started from a private
        // call or from group 110, nothing is restored.
        if (preEmergencyGroupId > 0) {
            Log.d(TAG, "切换回紧急呼叫前的组 - groupId: " + preEmergencyGroupId + ", groupNumber: " + preEmergencyGroupNumber);
            
            // 通过 switchToGroup 切换组（会重新连接媒体）
            // 需要从用户组列表中找到对应的组
            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            long userId = prefs.getLong("user_id", 0);
            
            // The group is fetched again so that switchToGroup receives a full CallGroup object.
            apiService.getUserGroups(userId).enqueue(new Callback<ApiResult<List<CallGroup>>>() {
                @Override
                public void onResponse(Call<ApiResult<List<CallGroup>>> call, 
                        Response<ApiResult<List<CallGroup>>> response) {
                    if (response.body() != null && response.body().isSuccess()) {
                        List<CallGroup> groups = response.body().getData();
                        if (groups != null) {
                            // 查找匹配的组
                            for (CallGroup group : groups) {
                                // Matched by database id. The saved number and name are used only
                                // for the toast.
                                if (group.getId() == preEmergencyGroupId) {
                                    switchToGroup(group);
                                    Toast.makeText(CallActivity.this, 
                                        "已切换回：" + preEmergencyGroupName, Toast.LENGTH_SHORT).show();
                                    // return skips the fallback below.
                                    return;
                                }
                            }
                        }
                    }
                    // 如果找不到匹配的组，使用该userId的第一个组
                    if (response.body() != null && response.body().getData() != null 
                            && !response.body().getData().isEmpty()) {
                        // Takes the first group in the list. This fallback also runs when the
                        // saved group is missing, and when the reply is not a success but still
                        // carries data.
                        switchToGroup(response.body().getData().get(0));
                    }
                }
                
                @Override
                public void onFailure(Call<ApiResult<List<CallGroup>>> call, Throwable t) {
                    // A failed fetch leaves the screen on group 110.
                    Log.e(TAG, "获取用户组失败: " + t.getMessage());
                }
            });
        }
    }
    
    /**
     * 显示"结束呼叫"按钮（仅发起者可见）
     */
    private void showEndEmergencyButton() {
        long userId = prefs.getLong("user_id", 0);
        // The boxed initiator is compared by value with the autoboxed user id. A null initiator
        // hides the button.
        if (emergencyInitiatedBy != null && emergencyInitiatedBy.equals(userId)) {
            binding.btnEndEmergency.setVisibility(View.VISIBLE);
        } else {
            binding.btnEndEmergency.setVisibility(View.GONE);
        }
    }
    
    /**
     * 隐藏"结束呼叫"按钮
     */
    private void hideEndEmergencyButton() {
        // Hides the button and resets the emergency panel to idle, timer text included. Callers
        // that want to show "ended" set that text afterwards.
        binding.btnEndEmergency.setVisibility(View.GONE);
        // 更新状态显示
        binding.tvEmergencyStatusLabel.setText("[紧急呼叫]");
        binding.tvEmergencyStatusLabel.setTextColor(getResources().getColor(R.color.text_secondary));
        binding.tvEmergencyStatusText.setText("当前无紧急呼叫");
        binding.tvEmergencyStatusText.setTextColor(getResources().getColor(R.color.text_secondary));
        binding.tvEmergencyTime.setText("00:00");
    }

    /**
     * 启动紧急呼叫计时器
     */
    private void startEmergencyDurationTimer() {
        // Removing the old loop first means that restarting the timer never leaves two loops
        // updating the same view.
        emergencyHandler.removeCallbacks(emergencyDurationRunnable);
        emergencyDurationRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop stops itself when isEmergencyMode turns false or the start time is 0;
                // resolving also removes it directly.
                if (isEmergencyMode && emergencyStartTime > 0) {
                    long duration = (System.currentTimeMillis() - emergencyStartTime) / 1000; // 秒
                    // Example: 125 seconds gives 02:05. Minutes are not capped, so 6000 seconds
                    // gives 100:00.
                    int minutes = (int) (duration / 60);
                    int seconds = (int) (duration % 60);
                    binding.tvEmergencyTime.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
                    emergencyHandler.postDelayed(this, 1000);
                }
            }
        };
        emergencyHandler.post(emergencyDurationRunnable);
    }

    /**
     * 结束紧急呼叫
     */
    private void resolveEmergencyCall() {
        if (emergencyEventId == null) {
            // 如果本地没有保存eventId，尝试从API获取当前活跃的紧急事件
            Log.d(TAG, "本地没有保存的eventId，尝试获取活跃紧急事件");
            // fetchActiveEmergencyAndResolve stores the first active event id and calls back into
            // this method, which then takes the path below once.
            fetchActiveEmergencyAndResolve();
            return;
        }

        long userId = prefs.getLong("user_id", 0);

        JsonObject json = new JsonObject();
        // The resolver is the current user; the server decides whether that user may resolve the
        // event.
        json.addProperty("resolvedById", userId);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                json.toString());

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("正在结束紧急呼叫...");
        loadingDialog.setCancelable(false);
        // Not cancelable, so the screen stays blocked until the request succeeds or fails.
        loadingDialog.show();

        Call<ApiResult<Void>> call = apiService.resolveEmergencyCall(emergencyEventId, body);
        call.enqueue(new Callback<ApiResult<Void>>() {
            @Override
            public void onResponse(Call<ApiResult<Void>> call, Response<ApiResult<Void>> response) {
                loadingDialog.dismiss();

                if (response.body() != null && response.body().isSuccess()) {
                    // All emergency state is cleared before the UI is changed, so a poll that runs
                    // next sees idle and does not redraw.
                    emergencyEventId = null;
                    isEmergencyMode = false;
                    emergencyInitiatedBy = null;

                    // 更新UI
                    binding.tvWatchGroupStatus.setText("守候组空闲");
                    binding.tvWatchGroupStatus.setTextColor(getResources().getColor(R.color.primary));
                    binding.tvWatchGroupStatus.setBackgroundResource(R.drawable.bg_status_tag);
                    
                    // 隐藏"结束呼叫"按钮
                    hideEndEmergencyButton();

                    // 更新状态显示
                    binding.tvEmergencyStatusLabel.setText("[紧急呼叫]");
                    binding.tvEmergencyStatusLabel.setTextColor(getResources().getColor(R.color.text_secondary));
                    // Replaces the "no emergency" text that hideEndEmergencyButton has just set,
                    // so the user sees that the call ended. Later polls leave it as it is, because
                    // isEmergencyMode is already false.
                    binding.tvEmergencyStatusText.setText("紧急呼叫已结束");
                    binding.tvEmergencyStatusText.setTextColor(getResources().getColor(R.color.text_secondary));

                    // Stops the duration loop, leaving the last shown time in place.
                    emergencyHandler.removeCallbacks(emergencyDurationRunnable);

                    Toast.makeText(CallActivity.this, "紧急呼叫已结束", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "紧急呼叫已结束 - eventId: " + emergencyEventId);
                    
                    // 恢复到紧急呼叫前的组
                    restorePreEmergencyGroup();
                } else {
                    String errorMsg = response.body() != null ? response.body().getMessage() : "未知错误";
                    Toast.makeText(CallActivity.this, "结束紧急呼叫失败: " + errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<Void>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(CallActivity.this, "结束紧急呼叫失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 从API获取活跃的紧急事件并结束呼叫
     */
    private void fetchActiveEmergencyAndResolve() {
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        ProgressDialog loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("正在查询紧急呼叫状态...");
        loadingDialog.setCancelable(false);
        // Not cancelable, so the screen stays blocked until the query returns.
        loadingDialog.show();

        Call<ApiResult<List<Map<String, Object>>>> call = apiService.getActiveEmergencies();
        call.enqueue(new Callback<ApiResult<List<Map<String, Object>>>>() {
            @Override
            public void onResponse(Call<ApiResult<List<Map<String, Object>>>> call, 
                    Response<ApiResult<List<Map<String, Object>>>> response) {
                loadingDialog.dismiss();

                if (response.body() != null && response.body().isSuccess()) {
                    List<Map<String, Object>> events = response.body().getData();
                    if (events != null && !events.isEmpty()) {
                        // 获取第一个活跃事件的ID
                        Map<String, Object> event = events.get(0);
                        // Only the first listed event is used, and its id field must be numeric.
                        Long foundEventId = event.get("id") != null ? 
                            ((Number) event.get("id")).longValue() : null;
                        
                        if (foundEventId != null) {
                            // Stored before the second call so that resolveEmergencyCall takes its
                            // request path instead of fetching again.
                            emergencyEventId = foundEventId;
                            Log.i(TAG, "找到活跃紧急事件，eventId: " + emergencyEventId);
                            // 重新调用结束方法
                            resolveEmergencyCall();
                        } else {
                            Toast.makeText(CallActivity.this, "紧急事件ID无效", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // 没有活跃事件，更新UI为空闲状态
                        isEmergencyMode = false;
                        // With no active event, the local state and UI are reset to idle and
                        // nothing is sent to the server.
                        binding.tvWatchGroupStatus.setText("守候组空闲");
                        binding.tvWatchGroupStatus.setTextColor(getResources().getColor(R.color.primary));
                        binding.tvWatchGroupStatus.setBackgroundResource(R.drawable.bg_status_tag);
                        
                        // 隐藏"结束呼叫"按钮
                        hideEndEmergencyButton();
                        
                        binding.tvEmergencyStatusLabel.setText("[紧急呼叫]");
                        binding.tvEmergencyStatusLabel.setTextColor(getResources().getColor(R.color.text_secondary));
                        binding.tvEmergencyStatusText.setText("紧急呼叫已结束");
                        binding.tvEmergencyStatusText.setTextColor(getResources().getColor(R.color.text_secondary));
                        
                        Toast.makeText(CallActivity.this, "当前没有活跃的紧急呼叫", Toast.LENGTH_SHORT).show();
                        Log.i(TAG, "当前没有活跃的紧急事件");
                    }
                } else {
                    String errorMsg = response.body() != null ? response.body().getMessage() : "未知错误";
                    Toast.makeText(CallActivity.this, "查询紧急呼叫失败: " + errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<List<Map<String, Object>>>> call, Throwable t) {
                loadingDialog.dismiss();
                Toast.makeText(CallActivity.this, "查询紧急呼叫失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 检查紧急呼叫状态
     */
    private void checkEmergencyStatus() {
        // Runs every five seconds. The first event in the server's list drives the whole emergency
        // display, and no filter by group is applied.
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<List<Map<String, Object>>>> call = apiService.getActiveEmergencies();
        call.enqueue(new Callback<ApiResult<List<Map<String, Object>>>>() {
            @Override
            public void onResponse(Call<ApiResult<List<Map<String, Object>>>> call,
                    Response<ApiResult<List<Map<String, Object>>>> response) {
                if (response.body() != null && response.body().isSuccess()) {
                    List<Map<String, Object>> events = response.body().getData();

                    if (events != null && !events.isEmpty()) {
                        // 有活跃的紧急呼叫
                        Map<String, Object> event = events.get(0);
                        // The event id is read through Number for the same reason as in
                        // initiateEmergencyCall.
                        Long eventId = event.get("id") != null ? ((Number) event.get("id")).longValue() : null;
                        
                        // 从事件中获取发起者ID
                        Long initiatorId = null;
                        try {
                            // The initiator is expected as a nested map with an id field. Any
                            // other shape is caught below and leaves initiatorId null, which hides
                            // the End button.
                            Map<String, Object> user = (Map<String, Object>) event.get("user");
                            if (user != null && user.get("id") != null) {
                                initiatorId = ((Number) user.get("id")).longValue();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "获取紧急呼叫发起者ID失败", e);
                        }
                        
                        // 只记录新发现的eventId，不进行拦截切换，直接更新UI
                        boolean isNewEvent = (eventId != null && (emergencyEventId == null || !eventId.equals(emergencyEventId)));

                        // 发现新事件时更新emergencyEventId
                        if (isNewEvent) {
                            // Example: stored id 7 and server id 8 make a new event, so the state
                            // is replaced and the timer restarts. Seeing 7 again leaves the start
                            // time alone, and the shown duration keeps counting.
                            emergencyEventId = eventId;
                            emergencyInitiatedBy = initiatorId;
                            isEmergencyMode = true;
                            // For an event found by polling, the duration counts from the moment
                            // of detection.
                            emergencyStartTime = System.currentTimeMillis();
                        }
                        
                        // 更新UI状态
                        binding.tvWatchGroupStatus.setText("紧急呼叫中");
                        binding.tvWatchGroupStatus.setTextColor(getResources().getColor(R.color.error));
                        binding.tvWatchGroupStatus.setBackgroundResource(R.drawable.bg_status_tag_error);
                        
                        binding.tvEmergencyStatusLabel.setText("[紧急呼叫]");
                        binding.tvEmergencyStatusLabel.setTextColor(getResources().getColor(R.color.error));
                        binding.tvEmergencyStatusText.setText("紧急呼叫进行中");
                        binding.tvEmergencyStatusText.setTextColor(getResources().getColor(R.color.text_primary));
                        
                        // 显示/隐藏"结束呼叫"按钮（仅发起者可见）
                        long userId = prefs.getLong("user_id", 0);
                        // Compared by value on each poll, so the button follows whoever the server
                        // names as initiator.
                        if (emergencyInitiatedBy != null && emergencyInitiatedBy.equals(userId)) {
                            binding.btnEndEmergency.setVisibility(View.VISIBLE);
                        } else {
                            binding.btnEndEmergency.setVisibility(View.GONE);
                        }
                        
                        // 只启动计时器（如果是新发现的事件）
                        if (isNewEvent) {
                            // Only a new event restarts the timer; a repeat of the same event
                            // leaves the running loop alone.
                            startEmergencyDurationTimer();
                            Log.i(TAG, "检测到活跃紧急呼叫 - eventId: " + eventId + ", 发起者: " + initiatorId);
                        }
                    } else {
                        // 没有活跃的紧急呼叫
                        if (isEmergencyMode) {
                            // Only the change from emergency to none resets the UI; while already
                            // idle, each poll redraws nothing.
                            isEmergencyMode = false;
                            emergencyEventId = null;
                            emergencyInitiatedBy = null;
                            
                            // 更新UI状态
                            binding.tvWatchGroupStatus.setText("守候组空闲");
                            binding.tvWatchGroupStatus.setTextColor(getResources().getColor(R.color.primary));
                            binding.tvWatchGroupStatus.setBackgroundResource(R.drawable.bg_status_tag);
                            
                            binding.tvEmergencyStatusLabel.setText("[紧急呼叫]");
                            binding.tvEmergencyStatusLabel.setTextColor(getResources().getColor(R.color.text_secondary));
                            binding.tvEmergencyStatusText.setText("当前无紧急呼叫");
                            binding.tvEmergencyStatusText.setTextColor(getResources().getColor(R.color.text_secondary));
                            binding.tvEmergencyTime.setText("00:00");
                            binding.btnEndEmergency.setVisibility(View.GONE);
                            
                            emergencyHandler.removeCallbacks(emergencyDurationRunnable);
                            Log.i(TAG, "紧急呼叫已结束");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResult<List<Map<String, Object>>>> call, Throwable t) {
                // Failures are only logged. The next poll five seconds later tries again.
                Log.d(TAG, "检查紧急呼叫状态失败: " + t.getMessage());
            }
        });
    }

    /**
     * 启动紧急呼叫检测（每5秒检查一次）
     */
    private void startEmergencyCheck() {
        // Clearing any old chain first means that calling this twice still leaves a single polling
        // chain.
        stopEmergencyCheck(); // 先停止之前的检测
        emergencyCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // The next run is posted as soon as the request is queued, whatever time the reply
                // takes.
                checkEmergencyStatus();
                emergencyCheckHandler.postDelayed(this, 5000); // 每5秒检查一次
            }
        };
        // The first check runs on the next main-loop turn, not after five seconds.
        emergencyCheckHandler.post(emergencyCheckRunnable);
    }

    /**
     * 停止紧急呼叫检测
     */
    private void stopEmergencyCheck() {
        if (emergencyCheckRunnable != null) {
            // The field is reset to null so that a second stop does nothing.
            emergencyCheckHandler.removeCallbacks(emergencyCheckRunnable);
            emergencyCheckRunnable = null;
        }
    }

    /**
     * 回呼组呼
     */
    private void callbackToGroup() {
        // Only group mode starts a new call here.
        if ("GROUP".equals(callType)) {
            Toast.makeText(this, "正在重新发起组呼...", Toast.LENGTH_SHORT).show();
            // 重新发起组呼
            initiateCall();
        } else {
            Toast.makeText(this, "单呼回呼功能", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 切换到视频组呼
     */
    private void switchToVideoCall() {
        Toast.makeText(this, "正在切换为视频组呼...", Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示通话记录菜单
     */
    private void showCallRecordMenu() {
        String[] options = { "删除记录", "标记重要" };
        new AlertDialog.Builder(this)
                .setTitle("管理通话记录")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        Toast.makeText(this, "通话记录已删除", Toast.LENGTH_SHORT).show();
                    } else if (which == 1) {
                        Toast.makeText(this, "通话记录已标记为重要", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 检查权限状态
     */
    private boolean checkPermissions() {
        // Only the microphone is needed to enter; location permissions are asked for separately,
        // from the location button.
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求权限
     */
    private void requestPermissions() {
        // The result arrives in onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions(this,
                new String[] { Manifest.permission.RECORD_AUDIO },
                PERMISSION_REQUEST_CODE);
    }

    /**
     * 权限请求结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An interrupted request gives an empty grantResults array, which is treated as a
            // denial here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "✅ 录音权限已授予");
                Log.i(TAG, "=== 权限检查通过 ===");
                Log.d(TAG, "callType: " + callType + ", autoAnswer: " + autoAnswer + ", groupNumber: " + currentGroupNumber);

                // 根据模式执行不同的操作
                if (autoAnswer) {
                    // 自动接听模式：直接连接媒体
                    Log.i(TAG, "路径: 自动接听模式，callId: " + currentCallId);
                    // Mirrors the dispatch in onCreate; any change to one copy must also be made
                    // to the other.
                    connectMedia();
                } else if ("GROUP".equals(callType)) {
                    // 组呼监听模式
                    Log.i(TAG, "路径: 组呼监听模式");
                    connectMediaForMonitoring();
                } else if (receiverDmrId != null && !receiverDmrId.isEmpty()) {
                    // receiverDmrId不为空时发起单呼
                    Log.i(TAG, "路径: 发起单呼，receiverDmrId: " + receiverDmrId);
                    initiateCall();
                } else {
                    // 不发起呼叫,直接进入语音通话界面(只显示PTT等功能)
                    Log.i(TAG, "路径: 进入语音通话界面（无呼叫）");
                    binding.tvCallInfo.setText("语音通话");
                    binding.tvCallRecordName.setText("待机");
                    binding.tvCallRecordLabel.setText("[语音通话]");
                    binding.tvCallRecordTime.setText("就绪");
                }
            } else {
                Log.e(TAG, "❌ 录音权限被拒绝");
                // 权限被拒绝，显示提示并提供跳转到设置的选项
                Toast.makeText(this,
                        "需要录音权限才能进行语音通话", Toast.LENGTH_LONG).show();

                // Not cancelable: the user must either open Settings or leave. Both buttons finish
                // this screen.
                new AlertDialog.Builder(this)
                        .setTitle("需要录音权限")
                        .setMessage("录音权限是进行语音通话的必要条件。\n\n请在设置中手动授予录音权限。")
                        .setPositiveButton("去设置", (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Points system settings at this app's own details page through a
                            // package URI.
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                            finish();
                        })
                        .setNegativeButton("退出", (dialog, which) -> finish())
                        .setCancelable(false)
                        .show();
            }
        } else if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // 定位权限回调
            boolean allGranted = true;
            // Every requested location permission must be granted for this branch, although
            // startLocationService itself accepts coarse location alone. An empty array leaves
            // allGranted true, and startLocationService then checks the permissions again.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                // 权限已授予，直接启动定位服务
                startLocationService();
            } else {
                Toast.makeText(this, "定位权限被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 设置PTT按钮（手持对讲）
     */
    private void setupPTTButton() {
        // Returning true for down, up and cancel consumes the whole gesture, so the button never
        // fires a click.
        binding.btnPtt.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 防抖动处理：忽略短时间内重复的按下事件
                    long currentTime = System.currentTimeMillis();
                    // Example: a press at 1000 ms is handled, and a second ACTION_DOWN at 1030 ms
                    // with no release in between is dropped (30 < 50). After any release the flag
                    // is clear, so the next press is always handled.
                    if (currentTime - lastPttPressTime < PTT_DEBOUNCE_TIME && isPttPressHandled) {
                        Log.d(TAG, "PTT按钮按下被防抖动过滤（间隔: " + (currentTime - lastPttPressTime) + "ms）");
                        return true; // 忽略这个事件
                    }
                    lastPttPressTime = currentTime;
                    isPttPressHandled = true;
                    onPttPress();
                    return true;
                case MotionEvent.ACTION_UP:
                // Cancel is handled as a release, so transmission also stops when the gesture is
                // taken away from the button.
                case MotionEvent.ACTION_CANCEL:
                    isPttPressHandled = false; // 重置标志
                    onPttRelease();
                    return true;
            }
            // Moves and other actions are not consumed.
            return false;
        });

        // 挂断按钮
        binding.btnHangup.setOnClickListener(v -> hangup());
    }

    /**
     * 设置PTT实体按键监听器
     */
    private void setupPttKeyListener() {
        // Hardware key events reach PttKeyManager through onKeyDown and onKeyUp below, and it
        // calls back here. Both call the same onPttPress and onPttRelease as the screen button,
        // but this path does not pass through the button's 50 ms filter.
        pttKeyManager.setPttKeyListener(new PttKeyManager.PttKeyListener() {
            @Override
            public void onPttPress() {
                Log.d(TAG, "实体PTT按键按下");
                // 模拟屏幕PTT按钮按下
                if (!isDestroyed) {
                    // CallActivity.this is needed because the listener declares methods with the
                    // same names, and a plain call would recurse into itself.
                    CallActivity.this.onPttPress();
                }
            }

            @Override
            public void onPttRelease() {
                Log.d(TAG, "实体PTT按键释放");
                // 模拟屏幕PTT按钮释放
                if (!isDestroyed) {
                    CallActivity.this.onPttRelease();
                }
            }
        });
    }

    /**
     * 处理按键按下事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 添加详细日志
        Log.d(TAG, "=== onKeyDown === KeyCode: " + keyCode +
                ", Action: " + event.getAction() +
                ", Device: " + event.getDeviceId() +
                ", DeviceName: " + (event.getDevice() != null ? event.getDevice().getName() : "未知设备") +
                ", ScanCode: " + event.getScanCode());

        // 处理PTT按键（使用PttKeyManager进行去抖动）
        if (pttKeyManager.onKeyDown(keyCode, event)) {
            // A key the manager takes as PTT is consumed and never reaches the default handling.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 处理按键分发事件（在 onKeyDown/onKeyUp 之前调用）
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 添加详细日志
        Log.d(TAG, "=== dispatchKeyEvent === KeyCode: " + event.getKeyCode() +
                ", Action: " + event.getAction() +
                ", Device: " + (event.getDevice() != null ? event.getDevice().getName() : "未知设备"));

        // Only logs. super performs the usual routing, which is how events reach onKeyDown and
        // onKeyUp.
        boolean handled = super.dispatchKeyEvent(event);
        if (handled) {
            Log.d(TAG, "dispatchKeyEvent - 事件已处理");
        } else {
            Log.d(TAG, "dispatchKeyEvent - 事件未被处理");
        }

        return handled;
    }

    /**
     * 处理按键释放事件
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp - KeyCode: " + keyCode);

        // 处理PTT按键
        if (pttKeyManager.onKeyUp(keyCode, event)) {
            // A consumed PTT release does not reach the default key handling.
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * 注册广播接收器
     */
    private void registerReceivers() {
        // 注册位置上传成功广播接收器
        locationUploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action string is checked again even though the filter admits only this
                // action.
                if ("com.example.novatalk.LOCATION_UPLOADED".equals(intent.getAction())) {
                    Log.d(TAG, "收到位置上传成功广播");
                    // Only the first success of a run shows the toast; stopLocationService clears
                    // the flag for the next run.
                    if (!locationServiceStarted) {
                        locationServiceStarted = true;
                        // 在UI线程显示提示
                        runOnUiThread(() -> {
                            Toast.makeText(CallActivity.this,
                                    "位置上传成功，点击定位按钮查看在线用户", Toast.LENGTH_SHORT).show();
                        });
                    }
                }
            }
        };
        // Android 13+ 需要明确指定广播接收器导出标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and newer the receiver is registered as not exported, so other apps
            // cannot deliver this action to it. Older versions use the two-argument form.
            registerReceiver(locationUploadReceiver,
                    new IntentFilter("com.example.novatalk.LOCATION_UPLOADED"),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(locationUploadReceiver,
                    new IntentFilter("com.example.novatalk.LOCATION_UPLOADED"));
        }
    }

    /**
     * 发起呼叫（根据callType判断）
     */
    private void initiateCall() {
        // Exact GROUP selects the group request; everything else, null included, goes to the
        // private request.
        if ("GROUP".equals(callType)) {
            // 组呼
            initiateGroupCall();
        } else {
            // 单呼
            initiateSingleCall();
        }
    }

    /**
     * 发起组呼
     */
    private void initiateGroupCall() {
        // Unlike initiateGroupCallForMonitor, it sends no monitor flag and finishes the screen on
        // any failure.
        String dmrId = prefs.getString("dmr_id", "");

        Log.d(TAG, "发起组呼 - dmrId: " + dmrId + ", groupNumber: " + currentGroupNumber);

        JsonObject json = new JsonObject();
        json.addProperty("callerDmrId", dmrId);
        json.addProperty("groupNumber", currentGroupNumber);

        Log.d(TAG, "请求体: " + json.toString());

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                json.toString());

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<Map<String, Object>>> call = apiService.initiateGroupCall(body);

        call.enqueue(new Callback<ApiResult<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResult<Map<String, Object>>> call,
                    Response<ApiResult<Map<String, Object>>> response) {
                if (response.body() != null && response.body().isSuccess()) {
                    Map<String, Object> data = response.body().getData();
                    // The id is read with a Double cast, which matches the type Gson uses for
                    // numbers inside a map.
                    currentCallId = ((Double) data.get("id")).longValue();

                    // 连接UDP媒体传输
                    connectMedia();
                } else {
                    if (response.body() != null) {
                        String errorMsg = response.body().getMessage();
                        Toast.makeText(CallActivity.this,
                                "发起组呼失败: " + errorMsg,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Finishes even when the body is null, and in that case no toast explains why.
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<Map<String, Object>>> call, Throwable t) {
                Toast.makeText(CallActivity.this,
                        "发起组呼失败: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * 发起单呼
     */
    private void initiateSingleCall() {
        // The socket is opened before the HTTP request so its local port is known. clientPort is
        // captured here and reused inside the reply callback.
        String dmrId = prefs.getString("dmr_id", "");

        Log.d(TAG, "发起单呼 - dmrId: " + dmrId + ", receiverDmrId: " + receiverDmrId);

        // 先预连接UDP获取端口
        udpTransport.connect(Constant.SERVER_IP, Constant.SERVER_PORT);
        // The port is read right after connect; the connect result is not checked.
        int clientPort = udpTransport.getLocalPort();
        Log.d(TAG, "UDP预先连接成功，本地端口: " + clientPort);

        JsonObject json = new JsonObject();
        json.addProperty("callerDmrId", dmrId);
        json.addProperty("receiverDmrId", receiverDmrId);

        Log.d(TAG, "请求体: " + json.toString());

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                json.toString());

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<Map<String, Object>>> call = apiService.initiateSingleCall(body);

        call.enqueue(new Callback<ApiResult<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResult<Map<String, Object>>> call,
                    Response<ApiResult<Map<String, Object>>> response) {
                if (response.body() != null && response.body().isSuccess()) {
                    Map<String, Object> data = response.body().getData();
                    currentCallId = ((Double) data.get("id")).longValue();

                    // 从 call 数据中获取 receiver userId，用于后续连接媒体
                    if (data.get("receiver") instanceof Map) {
                        Map<String, Object> receiverData = (Map<String, Object>) data.get("receiver");
                        long receiverUserId = ((Double) receiverData.get("id")).longValue();
                        // Example: receiver id 42 gives currentGroupId -42. doConnectMedia sends
                        // it as groupId because callType is not GROUP.
                        currentGroupId = -receiverUserId; // 使用负数区分单呼
                    } else {
                        // Also -1 is the value connectMedia treats as "peer unknown", but this
                        // path calls doConnectMedia directly and never looks the peer up.
                        currentGroupId = -1; // 如果无法获取，使用 -1
                    }

                    Log.d(TAG, "单呼发起成功 - callId: " + currentCallId + ", groupId: " + currentGroupId);

                    // 直接调用doConnectMedia，而不是connectMedia，因为UDP已经预连接了
                    long userId = prefs.getLong("user_id", 0);
                    // An invalid stored user ends the screen before the media request is sent.
                    if (userId <= 0) {
                        Log.e(TAG, "单呼连接时userId无效: " + userId);
                        finish();
                        return;
                    }
                    // 直接传递已经获取的clientPort
                    doConnectMedia(userId, clientPort);
                } else {
                    if (response.body() != null) {
                        String errorMsg = response.body().getMessage();
                        Toast.makeText(CallActivity.this,
                                "发起单呼失败: " + errorMsg,
                                Toast.LENGTH_SHORT).show();
                    }
                    // Finishes even when the body is null, and in that case no toast explains why.
                    finish();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<Map<String, Object>>> call, Throwable t) {
                Toast.makeText(CallActivity.this,
                        "发起单呼失败: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * 连接媒体传输
     * 单呼自动接听且尚未获取对方 userId 时，先获取 receiver 用户的 ID 再连接；
     * 其他情况直接连接
     */
    private void connectMedia() {
        // 验证userId有效性
        long userId = prefs.getLong("user_id", 0);
        // Without a valid user id no packet could be attributed, so the screen closes.
        if (userId <= 0) {
            Log.e(TAG, "userId无效: " + userId + "，无法连接媒体");
            Toast.makeText(this, "用户信息错误，请重新登录", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.d(TAG, "获取userId成功: " + userId);

        // 连接 UDP 服务器
        if (!udpTransport.isConnected()) {
            // An open socket is reused; otherwise one is opened here so that getLocalPort has a
            // port to report.
            udpTransport.connect(Constant.SERVER_IP, Constant.SERVER_PORT);
        }
        int clientPort = udpTransport.getLocalPort();

        // The lookup is needed only in auto-answer when the intent carried no callerUserId, which
        // left currentGroupId at -1, and a receiver DMR id is present. That path reads the port
        // again itself.
        if (autoAnswer && receiverDmrId != null && !receiverDmrId.isEmpty() && currentGroupId == -1) {
            // 单呼接听模式：先获取 receiver userId
            getReceiverUserIdAndConnectMedia(userId);
        } else {
            // 其他模式：直接连接
            doConnectMedia(userId, clientPort);
        }
    }

    /**
     * 实际执行媒体连接（收到 callId 后调用）
     * 
     * @param userId 用户ID
     * @param clientPort 客户端端口
     */
    private void doConnectMedia(long userId, int clientPort) {
        // The audio listeners and encryption key are installed before the request is sent, so
        // packets that arrive as soon as the server routes to this port can be decoded and played.
        Log.i(TAG, "=== 开始连接媒体会话 ===");
        Log.d(TAG, "参数 - userId: " + userId + ", callId: " + currentCallId + ", callType: " + callType);

        // 设置音频监听器（必须在连接前设置）
        setupAudioListeners();
        Log.d(TAG, "音频监听器已设置");

        // 播放接听信令音
        if (autoAnswer) {
            Log.d(TAG, "播放接听信令音");
            // The signal tone plays only when answering; outgoing private and group calls connect
            // silently.
            SignalTonePlayer.play(this);
        }

        // 连接媒体传输
        JsonObject json = new JsonObject();
        json.addProperty("userId", userId);
        json.addProperty("callId", currentCallId);
        // 组呼使用 groupNumber，单呼使用 groupId（负数）
        if ("GROUP".equals(callType)) {
            // Group calls name their target by group number and private calls by the negative peer
            // id, so currentGroupId -42 is sent as groupId -42.
            json.addProperty("groupNumber", currentGroupNumber);
        } else {
            json.addProperty("groupId", currentGroupId);
        }
        // The server learns this socket's local port from this field.
        json.addProperty("clientPort", clientPort);
        Log.d(TAG, "请求体: " + json.toString());

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                json.toString());

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<MediaSession>> call = apiService.connectMedia(body);

        call.enqueue(new Callback<ApiResult<MediaSession>>() {
            @Override
            public void onResponse(Call<ApiResult<MediaSession>> call,
                    Response<ApiResult<MediaSession>> response) {
                // 检查Activity是否已销毁或UDP是否已断开
                if (isDestroyed) {
                    // A reply that arrives after onDestroy closes the socket that was opened for
                    // this call.
                    Log.w(TAG, "Activity已销毁，忽略媒体连接回调");
                    udpTransport.disconnect();
                    return;
                }

                // 再次验证UDP状态（防止在异步回调时断开）
                if (!udpTransport.isConnected()) {
                    // If the socket was closed while the request was in flight, for example by
                    // stopCurrentCall in onResume, the session is not activated.
                    Log.w(TAG, "UDP已断开，忽略媒体连接回调");
                    return;
                }

                if (response.body() != null && response.body().isSuccess()) {
                    Log.i(TAG, "✅ 步骤4：媒体连接成功");

                    // 标记媒体会话已激活，允许接收和发送
                    mediaSessionActive = true;
                    Log.i(TAG, "✅ 媒体会话已激活 - 允许接收和发送语音");

                    // 确定groupId：组呼用groupNumber，单呼用groupId（负数）
                    long actualGroupId = "GROUP".equals(callType) ? Long.parseLong(currentGroupNumber) : currentGroupId;
                    // The packet header group becomes the parsed group number for group calls, so
                    // "1001" gives 1001; a private call uses currentGroupId, such as -42.
                    Log.i(TAG, "调用 setSessionInfo - callId: " + currentCallId + ", userId: " + userId + ", groupId: "
                            + actualGroupId);
                    // 设置会话信息，用于UDP音频包的SessionID和UserID
                    udpTransport.setSessionInfo(currentCallId, userId, actualGroupId);
                    Log.d(TAG, "UDP接收状态: " + (udpTransport.isConnected() ? "已连接" : "未连接"));
                    Log.d(TAG, "UDP本地端口: " + udpTransport.getLocalPort());

                    // 只在Activity未销毁时显示Toast
                    if (!isDestroyed) {
                        Toast.makeText(CallActivity.this,
                                "连接成功", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A rejected request leaves the screen open without a toast; only a network
                    // failure below finishes it.
                    String errorMsg = response.body() != null ? response.body().getMessage() : "响应为空";
                    Log.e(TAG, "媒体连接失败: " + errorMsg);
                }
            }

            @Override
            public void onFailure(Call<ApiResult<MediaSession>> call, Throwable t) {
                Log.e(TAG, "媒体连接请求失败", t);
                // 只在Activity未销毁时显示Toast
                if (!isDestroyed) {
                    Toast.makeText(CallActivity.this,
                            "连接媒体失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    // A network failure closes the screen unless it is already destroyed.
                    finish();
                }
            }
        });
    }

    /**
     * 连接媒体传输（组号监听模式）
     * 用于进入组号的语音监听
     */
    private void connectMediaForMonitoring() {
        // 验证userId有效性
        long userId = prefs.getLong("user_id", 0);
        // Unlike connectMedia, an invalid user only shows a toast here, and the screen stays open.
        if (userId <= 0) {
            Log.e(TAG, "userId无效: " + userId + "，无法进入监听模式");
            Toast.makeText(this, "用户信息错误，请重新登录", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.i(TAG, "=== 开始组呼监听模式 ===");
        Log.d(TAG, "groupNumber: " + currentGroupNumber + ", userId: " + userId);

        // 1. 先设置音频监听器（必须在发起连接前设置）
        Log.d(TAG, "🔊 先设置音频监听器...");
        // Listeners and the encryption key are installed before the socket opens, for the same
        // reason as in doConnectMedia.
        setupAudioListeners();
        Log.i(TAG, "✅ 音频监听器已设置");

        // 2. 连接 UDP 服务器
        boolean udpConnected = udpTransport.isConnected();
        Log.d(TAG, "准备连接UDP - 当前状态: " + (udpConnected ? "已连接" : "未连接"));

        if (!udpConnected) {
            Log.d(TAG, "UDP未连接，开始连接...");
            // The connect result is logged only; the port check below decides whether to go on.
            boolean connectResult = udpTransport.connect(Constant.SERVER_IP, Constant.SERVER_PORT);
            Log.d(TAG, "UDP连接结果: " + connectResult);
        } else {
            Log.d(TAG, "UDP已连接，跳过连接步骤");
        }

        int clientPort = udpTransport.getLocalPort();
        Log.i(TAG, "UDP本地端口: " + clientPort);

        // A port of 0 or less means the socket is not usable. The monitor request is not sent, so
        // the group is not joined.
        if (clientPort <= 0) {
            Log.e(TAG, "❌ UDP本地端口无效: " + clientPort + "，无法进入监听模式");
            Toast.makeText(this, "网络连接异常，请重试", Toast.LENGTH_SHORT).show();
            return; // 连接失败，直接返回
        }

        Log.i(TAG, "✅ 准备就绪，等待接收语音流");

        // 3. 发起组监听请求
        Log.d(TAG, "发起组监听请求...");
        // The socket is ready before the server is asked to create the call, so the port sent
        // afterwards is the one that will receive audio.
        initiateGroupCallForMonitor(userId);
    }

    /**
     * 发起组呼请求进入监听模式
     */
    private void initiateGroupCallForMonitor(long userId) {
        // Uses the same initiateGroupCall endpoint as a real call, but with monitor set to true.
        // The returned id becomes currentCallId for the media request that follows.
        String dmrId = prefs.getString("dmr_id", "");

        Log.d(TAG, "发起组监听 - dmrId: " + dmrId + ", groupNumber: " + currentGroupNumber);

        JsonObject json = new JsonObject();
        json.addProperty("callerDmrId", dmrId); // 传递账号的dmrId
        json.addProperty("groupNumber", currentGroupNumber); // 必须传递 groupNumber
        json.addProperty("monitor", true); // 标记为监听模式

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                json.toString());

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<Map<String, Object>>> call = apiService.initiateGroupCall(body);

        call.enqueue(new Callback<ApiResult<Map<String, Object>>>() {
            @Override
            public void onResponse(Call<ApiResult<Map<String, Object>>> call,
                    Response<ApiResult<Map<String, Object>>> response) {
                if (response.body() != null && response.body().isSuccess()) {
                    Map<String, Object> data = response.body().getData();
                    // The id is read with a Double cast, which matches the type Gson uses for
                    // numbers inside a map.
                    currentCallId = ((Double) data.get("id")).longValue();

                    Log.d(TAG, "组监听启动成功 - callId: " + currentCallId + ", groupId: " + currentGroupId);

                    // 连接媒体传输
                    doConnectMediaForMonitor(userId);
                } else {
                    // On failure the screen stays open and the group is simply not joined.
                    String errorMsg = response.body() != null ? response.body().getMessage() : "响应为空";
                    Log.e(TAG, "发起组监听失败: " + errorMsg);
                    // 只在Activity未销毁时显示Toast
                    if (!isDestroyed) {
                        Toast.makeText(CallActivity.this, "组监听失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResult<Map<String, Object>>> call, Throwable t) {
                Log.e(TAG, "发起组监听请求失败", t);
                // 只在Activity未销毁时显示Toast
                if (!isDestroyed) {
                    Toast.makeText(CallActivity.this, "服务不可用", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 实际执行媒体连接（监听模式）
     */
    private void doConnectMediaForMonitor(long userId) {
        // 确保UDP连接已建立并获取本地端口
        Log.d(TAG, "准备连接UDP - 当前状态: " + (udpTransport.isConnected() ? "已连接" : "未连接"));

        // Checked again because the socket may have closed between the two requests.
        if (!udpTransport.isConnected()) {
            Log.d(TAG, "UDP未连接，开始连接...");
            boolean connectResult = udpTransport.connect(Constant.SERVER_IP, Constant.SERVER_PORT);
            Log.d(TAG, "UDP连接结果: " + connectResult);
        } else {
            Log.d(TAG, "UDP已连接，跳过连接步骤");
        }

        int clientPort = udpTransport.getLocalPort();

        // The same port test as in connectMediaForMonitoring, repeated because the socket may have
        // been opened again here.
        if (clientPort <= 0) {
            Log.e(TAG, "❌ UDP本地端口无效: " + clientPort + "，无法连接媒体");
            if (!isDestroyed) {
                Toast.makeText(this, "网络连接异常，请重试", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Log.d(TAG, "UDP本地端口: " + clientPort + " (有效)");

        // 音频监听器已在connectMediaForMonitoring中提前设置，此处无需重复设置
        Log.d(TAG, "✅ 音频监听器已设置（在connectMediaForMonitoring中已设置）");

        // 确保有有效的groupNumber
        if (currentGroupNumber != null && !currentGroupNumber.isEmpty()) {
            JsonObject json = new JsonObject();
            json.addProperty("userId", userId);
            json.addProperty("callId", currentCallId);
            // 对于监听模式，使用 groupNumber 作为 groupId
            long groupIdValue = Long.parseLong(currentGroupNumber);
            // The group number stands in for the group id and must be digits only, so "1001" gives
            // 1001. The same value is later used as the packet header group.
            json.addProperty("groupId", groupIdValue);
            json.addProperty("clientPort", clientPort);
            // mode=monitor asks for a listening session; createSendSessionForPtt sends the same
            // request without this field when the user talks.
            json.addProperty("mode", "monitor"); // 标记为监听模式

            Log.d(TAG,
                    "连接媒体监听 - callId: " + currentCallId + ", groupNumber: " + currentGroupNumber + ", 本地端口: "
                            + clientPort);

            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json"),
                    json.toString());

            ApiService apiService = ApiClient.getClient().create(ApiService.class);
            Call<ApiResult<MediaSession>> call = apiService.connectMedia(body);

            call.enqueue(new Callback<ApiResult<MediaSession>>() {
                @Override
                public void onResponse(Call<ApiResult<MediaSession>> call,
                        Response<ApiResult<MediaSession>> response) {
                    // On success the session is activated, the header ids are set, and the port is
                    // announced to the server, in that order.
                    if (response.body() != null && response.body().isSuccess()) {
                        Log.d(TAG, "媒体监听连接成功，激活UDP接收...");
                        // 标记媒体会话已激活
                        mediaSessionActive = true;
                        Log.i(TAG, "✅ 媒体会话已激活 - 允许接收和发送语音");
                        // 设置UDP传输的会话信息（使用call ID和组号）
                        Log.i(TAG, "📤 setSessionInfo - callId: " + currentCallId + ", userId: " + userId + ", groupId: "
                                + groupIdValue);
                        // Must run before activateUdpReceiving, whose frames carry the same call,
                        // user and group ids.
                        udpTransport.setSessionInfo(currentCallId, userId, groupIdValue);
                        // 激活UDP端口接收
                        activateUdpReceiving();

                        // 在UI上显示状态 (只在Activity未销毁时更新)
                        if (!isDestroyed && binding != null) {
                            // The tag switches to the active style only now, after the server has
                            // accepted the listening session.
                            runOnUiThread(() -> {
                                binding.tvWatchGroupStatus.setText("守候组进行中");
                                binding.tvWatchGroupStatus.setTextColor(getResources().getColor(R.color.status_active));
                                binding.tvWatchGroupStatus.setBackgroundResource(R.drawable.bg_status_active);
                                binding.tvCallRecordTime.setText("进行中");
                            });
                            Toast.makeText(CallActivity.this, "已连接，自动接收语音", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        Log.e(TAG, "媒体监听连接失败: "
                                + (response.body() != null ? response.body().getMessage() : "响应为空"));
                        // On failure the tag stays at "idle" and only a toast reports the problem.
                        if (!isDestroyed) {
                            Toast.makeText(CallActivity.this, "服务不可用", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApiResult<MediaSession>> call, Throwable t) {
                    Log.e(TAG, "媒体监听连接请求失败", t);
                    if (!isDestroyed) {
                        Toast.makeText(CallActivity.this, "服务不可用", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
        } else {
            Log.e(TAG, "❌ groupNumber为空，无法连接媒体监听");
            if (!isDestroyed) {
                Toast.makeText(this, "组号无效，请重新选择", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 激活UDP接收
     * 发送一个PTT press和release包，让服务端知道客户端在线
     * 这样客户端的UDP端口就会被激活，可以接收广播的语音流
     */
    private void activateUdpReceiving() {
        // Runs on a plain thread because it sleeps. A press frame is sent after 100 ms and a
        // release frame after 200 ms, which announces this port to the server without leaving a
        // transmission open.
        new Thread(() -> {
            try {
                Thread.sleep(100); // 等待连接稳定

                // 验证userId有效性
                long userId = prefs.getLong("user_id", 0);
                // The user id is read again on the worker thread instead of being captured from
                // the caller.
                if (userId <= 0) {
                    Log.e(TAG, "激活UDP接收时userId无效: " + userId);
                    return;
                }

                // 确保groupNumber有效
                if (currentGroupNumber == null || currentGroupNumber.isEmpty()) {
                    Log.e(TAG, "激活UDP接收时groupNumber为空");
                    return;
                }

                // Parsed on the worker thread; a non-numeric number throws and is logged by the
                // catch below.
                long groupIdValue = Long.parseLong(currentGroupNumber);

                // 发送按下的PTT press，让服务端记录本地UDP端口
                udpTransport.sendPttPress(currentCallId, userId, groupIdValue);
                Log.d(TAG, "已发送激活帧，UDP接收应已激活");

                // 随后发送Release，表示"监听但不说话"
                Thread.sleep(100);
                udpTransport.sendPttRelease(currentCallId, userId, groupIdValue);
                Log.d(TAG, "已发送PTT释放帧");
            } catch (Exception e) {
                // Any exception, including an interrupt during the sleeps, is only logged, and the
                // port is not announced.
                Log.e(TAG, "激活UDP接收失败", e);
            }
        }).start();
    }

    /**
     * 创建音频发送会话（组呼监听模式下首次按下PTT时调用）
     * 成功后开始录音并发送
     */
    private void createSendSessionForPtt() {
        // Sends connectMedia again, without the monitor mode field, to get a session allowed to
        // send. It starts recording only if the button is still held when the reply arrives.
        long userId = prefs.getLong("user_id", 0);
        if (userId <= 0) {
            Log.e(TAG, "userId无效: " + userId + "，无法创建发送会话");
            Toast.makeText(this, "用户信息错误", Toast.LENGTH_SHORT).show();
            return;
        }

        // The port is not checked here; onPttPress calls this only after confirming the socket is
        // connected, or after reconnecting it.
        int clientPort = udpTransport.getLocalPort();

        // 确保groupNumber有效
        if (currentGroupNumber == null) {
            // Only null is rejected; an empty or non-numeric number fails in the parse below.
            Log.e(TAG, "groupNumber为null，无法创建发送会话");
            Toast.makeText(this, "无法发送语音", Toast.LENGTH_SHORT).show();
            return;
        }

        // 创建音频发送会话
        JsonObject json = new JsonObject();
        json.addProperty("userId", userId);
        json.addProperty("callId", currentCallId);
        // The group number must be digits only, because Long.parseLong throws on anything else.
        json.addProperty("groupId", Long.parseLong(currentGroupNumber));
        json.addProperty("clientPort", clientPort);

        Log.d(TAG,
                "创建发送会话 - callId: " + currentCallId + ", groupNumber: " + currentGroupNumber + ", userId: " + userId
                        + ", 本地端口: " + clientPort);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                json.toString());

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<MediaSession>> call = apiService.connectMedia(body);

        call.enqueue(new Callback<ApiResult<MediaSession>>() {
            @Override
            public void onResponse(Call<ApiResult<MediaSession>> call,
                    Response<ApiResult<MediaSession>> response) {
                if (response.body() != null && response.body().isSuccess()) {
                    Log.d(TAG, "发送会话创建成功，开始发送语音");

                    // 标记媒体会话已激活
                    mediaSessionActive = true;
                    Log.i(TAG, "✅ 媒体会话已激活 - 允许接收和发送语音");

                    // 已松开PTT（应答晚于松开），不再开始发送
                    if (!isPttHeld) {
                        // mediaSessionActive has already been set, so the server session is kept
                        // even though nothing is sent.
                        return;
                    }

                    // 现在可以发送音频了
                    hasVoiceToken = true;
                    // hasVoiceToken becomes true only here, after the server accepts the session
                    // while the button is still held. Recording therefore starts when the response
                    // arrives, not when the button goes down. Presses made before that call
                    // createSendSessionForPtt again.
                    binding.tvPttStatus.setText("正在发送...");
                    // The button state, the sending flag and the recorder are switched in the same
                    // order as in onPttPress.
                    updatePTTButtonState(true); // 更新按钮颜色
                    udpTransport.setSending(true); // 标记为正在发送

                    // The result is only logged; on failure hasVoiceToken stays true until the
                    // release.
                    boolean recordStarted = audioController.startRecording();
                    Log.d(TAG, "录音启动结果: " + recordStarted);
                } else {
                    // On failure nothing starts, and the next press tries to create the session
                    // again, because hasVoiceToken is still false.
                    String errorMsg = response.body() != null ? response.body().getMessage() : "响应为空";
                    Log.e(TAG, "发送会话创建失败: " + errorMsg);
                    // 只在Activity未销毁时显示Toast
                    if (!isDestroyed) {
                        Toast.makeText(CallActivity.this, "发送会话创建失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResult<MediaSession>> call, Throwable t) {
                Log.e(TAG, "发送会话创建请求失败", t);
                // 只在Activity未销毁时显示Toast
                if (!isDestroyed) {
                    Toast.makeText(CallActivity.this, "创建发送会话失败: " + t.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 设置音频监听器
     */
    private void setupAudioListeners() {
        // 准备加密密钥（AES-256需要32字节）
        // 与服务器端保持一致的密钥，确保能正确解密
        String keyString = "YOUR_ENCRYPTION_KEY";
        // The key is the first 32 bytes of keyString's ISO-8859-1 encoding. A shorter string
        // leaves the remaining bytes zero, and a longer one is cut at 32 bytes.
        byte[] encryptionKey = new byte[32];
        byte[] tempKey = keyString.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(tempKey, 0, encryptionKey, 0, Math.min(tempKey.length, 32));

        Log.d(TAG, "==================== 加密密钥信息 ====================");
        Log.d(TAG, "密钥长度: " + tempKey.length + " 字符串 -> 32 字节(填充)");
        Log.d(TAG, "====================================================");

        // Installed again on every media connect, because setupAudioListeners runs before each
        // one.
        udpTransport.enableEncryption(encryptionKey);
        Log.d(TAG, "已启用AES-256-GCM加密");

        // 设置播放状态监听器，用于更新PTT按钮状态
        audioController.setPlaybackStateListener(new AudioController.PlaybackStateListener() {
            // Records when playback began, for the 250 ms minimum in the timeout check, and then
            // recolours the button.
            @Override
            public void onPlaybackStarted() {
                // 记录播放开始时间
                playbackStartTime = System.currentTimeMillis();
                // 更新PTT按钮为红色
                runOnUiThread(() -> {
                    // Receive colours are applied only while not recording, so they never replace
                    // the transmit display.
                    if (!audioController.isRecording()) {
                        updatePTTButtonState(false, true); // 非发送状态，正在接收
                        Log.d(TAG, "播放开始，PTT显示红色");
                    }
                });
            }

            @Override
            public void onPlaybackStopped() {
                // 更新PTT按钮为默认色
                runOnUiThread(() -> {
                    // The same recording test keeps the transmit display when playback stops while
                    // the user is talking.
                    if (!audioController.isRecording()) {
                        updatePTTButtonState(false, false); // 非发送状态，非接收状态
                        Log.d(TAG, "播放停止，PTT恢复默认");
                    }
                });
            }
        });

        // 音频采集数据发送到服务器
        audioController.setAudioDataListener(audioData -> {
            // 验证userId
            long userId = prefs.getLong("user_id", 0);
            // Read on every captured frame; a missing id drops that frame.
            if (userId <= 0) {
                Log.e(TAG, "音频发送时userId无效: " + userId);
                return;
            }
            // 组呼用groupNumber，单呼用groupId（负数）
            final long actualGroupId = "GROUP".equals(callType) && currentGroupNumber != null ? Long.parseLong(currentGroupNumber)
                    : currentGroupId;
            // GROUP with number "1001" sends group 1001, and a private call sends currentGroupId
            // such as -42. GROUP with a null number falls back to currentGroupId.
            udpTransport.sendAudio(currentCallId, userId, actualGroupId, audioData);
        });

        // 音频超时检测Runnable
        audioTimeoutRunnable = () -> {
            // Runs on pttTimeoutHandler. Each received packet pushes it back to 220 ms after that
            // packet.
            long currentTime = System.currentTimeMillis();
            long timeSinceLastAudio = currentTime - lastAudioReceivedTime;
            long timeSincePlaybackStart = currentTime - playbackStartTime;

            // 如果正在播放且距离最后接收音频超过220ms，且播放时间超过250ms，停止播放
            if (audioController.isPlaying() &&
                    timeSincePlaybackStart >= MIN_PLAYBACK_TIME &&
                    timeSinceLastAudio >= AUDIO_TIMEOUT) {
                // Example: playback began at t = -500 ms and the last packet came at t = 0. A
                // check at t = 220 finds 220 ≥ 220 and 720 ≥ 250, so playback stops. Had playback
                // begun at t = 100, 120 < 250, and the check repeats 110 ms later.
                Log.d(TAG, "音频超时，停止播放并恢复PTT状态");
                audioController.stopPlayback();
            } else if (audioController.isPlaying()) {
                // 如果还在播放，继续检测（每110ms检测一次）
                pttTimeoutHandler.postDelayed(audioTimeoutRunnable, 110);
            } else {
                // 如果已经停止播放，停止检测
                Log.d(TAG, "音频已停止，取消超时检测");
            }
        };

        // 接收UDP音频数据并播放
        // 注意：PTT上行（发送）和下行（接收）完全独立，即使按下PTT也要接收语音
        udpTransport.setAudioDataListener((audioData, sourceId, groupId, callId) -> {
            // 检查Activity是否已销毁或binding是否为null
            if (isDestroyed || binding == null) {
                // Packets that arrive after close are dropped before any state is touched.
                Log.w(TAG, "Activity已销毁，忽略音频数据");
                return;
            }

            // 验证音频数据
            if (audioData == null) {
                Log.e(TAG, "❌ 收到null音频数据，忽略");
                return;
            }
            // Every packet resets the timeout, whichever branch follows, even if it is not played.
            Log.d(TAG, "收到音频数据, 长度: " + audioData.length + ", sourceId: " + sourceId + ", groupId: " + groupId);

            // 更新最后接收音频时间
            lastAudioReceivedTime = System.currentTimeMillis();

            // 取消之前的超时检测，重新开始检测
            pttTimeoutHandler.removeCallbacks(audioTimeoutRunnable);
            // 启动超时检测（220ms后检测）
            pttTimeoutHandler.postDelayed(audioTimeoutRunnable, AUDIO_TIMEOUT);

            // 检查 groupId 是否为负数（表示单呼）
            if (groupId < 0) {
                // 单呼音频：从负数 groupId 中提取呼叫方的 userId
                long senderUserId = -groupId;
                // sourceId is the actual speaker, and it is what the incoming screen receives as
                // the caller.
                Log.d(TAG, "收到单呼音频, callerUserId: " + senderUserId + ", sourceId: " + sourceId + ", 当前callType: " + callType);
                // 如果是组呼模式下收到单呼，需要弹出来电界面
                if ("GROUP".equals(callType) && !isSingleCallAnswered) {
                    Log.d(TAG, "组呼模式下收到单呼，检查是否已弹出来电界面");
                    // 检查是否已经为这个callId显示过来电界面
                    if (!incomingCallShown.containsKey(callId)) {
                        // 标记已显示来电界面
                        incomingCallShown.put(callId, true);
                        // incomingCallShown is static, so each callId opens the incoming screen
                        // once across all instances of this screen, until clearIncomingCallShown
                        // removes it.
                        Log.d(TAG, "调用 launchIncomingCallActivity, callerUserId: " + senderUserId + ", callId: " + callId
                                + ", 实际发送者sourceId: " + sourceId);
                        launchIncomingCallActivity(sourceId, callId);
                    }
                    // 组呼模式下不播放来电音频
                    Log.d(TAG, "不播放来电音频（避免干扰组呼）");
                    // The timeout posted above still runs; with nothing playing it finds isPlaying
                    // false and ends.
                    return;
                }

                // 如果当前就是单呼模式，则正常播放
                if ("PRIVATE".equals(callType) || "SINGLE".equals(callType)) {
                    // Only PRIVATE and SINGLE play private audio. Any other non-group type drops
                    // it.
                    Log.d(TAG, "播放单呼音频");
                    if (audioData != null && audioData.length > 0) {
                        // Each played packet also triggers a user lookup through
                        // showActiveSpeaker.
                        audioController.playAudio(audioData);
                        // 显示话权持有者信息
                        showActiveSpeaker(sourceId);
                    }
                } else {
                    // 其他情况忽略
                    Log.d(TAG, "忽略单呼音频（callType: " + callType + "）");
                }
            } else {
                // 组呼音频，总是播放
                Log.d(TAG, "播放组呼音频");
                // Group audio plays whatever the current callType, a private call included.
                if (audioData != null && audioData.length > 0) {
                    audioController.playAudio(audioData);
                    // 显示话权持有者信息
                    showActiveSpeaker(sourceId);
                }
            }
        });
    }

    /**
     * PTT按下（说话）
     * 正在接收语音时先停止播放；UDP断开时延迟重连
     * 
     * 组呼监听模式（isMonitorMode=true）：
     * - 尚无发送会话（hasVoiceToken=false）时通过 createSendSessionForPtt 创建，成功后开始录音
     * - 已有发送会话时直接开始录音
     * 
     * 其他模式：直接开始录音
     */
    private void onPttPress() {
        Log.d(TAG, "=== onPttPress === callType: " + callType + ", isMonitorMode: " + isMonitorMode
                + ", hasVoiceToken: " + hasVoiceToken + ", isRecording: " + audioController.isRecording()
                + ", mediaSessionActive: " + mediaSessionActive);

        // Presses on a closed screen are ignored before isPttHeld changes.
        if (isDestroyed || binding == null) {
            Log.w(TAG, "onPttPress: Activity已销毁或binding为null，忽略");
            return;
        }
        // Set before any asynchronous work, so a send-session reply can tell whether the button is
        // still held.
        isPttHeld = true;

        // 如果正在接收语音，先停止播放
        if (audioController.isPlaying()) {
            // Playback stops before any transmit decision. The receive listener stays attached, so
            // later packets still reach playAudio.
            Log.w(TAG, "PTT按下时检测到正在接收语音，强制停止播放");
            audioController.stopPlayback();
        }

        // 检查UDP是否已断开
        if (!udpTransport.isConnected()) {
            Log.w(TAG, "PTT按下时检测到UDP已断开，重新连接UDP");
            // 检查是否正在清理资源
            if (isCleaningUp) {
                Log.w(TAG, "正在清理资源，无法重连");
                // While cleanup is in progress, reconnecting is refused and the press does nothing
                // more.
                Toast.makeText(this, "正在初始化，请稍候...", Toast.LENGTH_SHORT).show();
                return;
            }
            // 重新连接UDP
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // After 100 ms the socket is reconnected, but only if it is still closed and a
                // call id exists; with currentCallId 0 the press does nothing. The group path can
                // start recording when its session reply comes back while the button is held. The
                // other path only reconnects media, so the user must press again.
                if (!udpTransport.isConnected() && currentCallId > 0) {
                    // 再次验证Activity状态（防止在异步操作中Activity被销毁）
                    if (isDestroyed || binding == null) {
                        return;
                    }
                    udpTransport.connect(Constant.SERVER_IP, Constant.SERVER_PORT);
                    // 重新发起媒体会话
                    if ("GROUP".equals(callType) && isMonitorMode) {
                        // 组呼监听模式：重新创建发送会话
                        createSendSessionForPtt();
                    } else {
                        // 其他模式：重新连接媒体
                        connectMedia();
                    }
                }
            }, 100); // 等待100ms后重试
            // Nothing else runs for this press; recording waits for the reconnect.
            return;
        }

        if ("GROUP".equals(callType) && isMonitorMode) {
            // In monitor mode the first press of each talk spell needs a send session from the
            // server before any audio goes out.
            if (!hasVoiceToken) {
                // UDP已连接但还没有发送会话，需要创建
                Log.d(TAG, "UDP已连接，创建发送会话");
                createSendSessionForPtt();
                // createSendSessionForPtt会在成功后设置hasVoiceToken=true并启动录音
            } else {
                // 已经有发送会话，直接开始录音
                Log.d(TAG, "已有发送会话，直接开始录音");
                // Reached when hasVoiceToken is still true at a press, that is, a press arriving
                // while an earlier one is still held. The isRecording test stops a second recorder
                // from starting.
                if (!audioController.isRecording()) {
                    hasVoiceToken = true;
                    binding.tvPttStatus.setText("正在发送...");
                    updatePTTButtonState(true);
                    udpTransport.setSending(true);
                    audioController.startRecording();
                } else {
                    Log.d(TAG, "录音已在进行中，无需重新启动");
                }
            }
            return;
        }

        // 其他模式：只在麦克风未启动时启动（避免重复启动）
        if (!audioController.isRecording()) {
            // Private calls, and group calls outside monitor mode, transmit at once without a
            // separate send session.
            hasVoiceToken = true;
            binding.tvPttStatus.setText("正在发送...");
            updatePTTButtonState(true);

            // 标记为正在发送
            udpTransport.setSending(true);

            // 开始录音
            audioController.startRecording();
        } else {
            Log.d(TAG, "录音已在进行中，无需重新启动");
        }
    }

    /**
     * PTT松开（停止说话）
     * 停止录音和发送，清除发送标记，并播放信令音
     */
    private void onPttRelease() {
        // Undoes what onPttPress started and plays the signal tone, but only when a transmission
        // actually began.
        Log.d(TAG, "=== onPttRelease === hasVoiceToken: " + hasVoiceToken + ", isRecording: "
                + audioController.isRecording());

        if (isDestroyed || binding == null) {
            Log.w(TAG, "onPttRelease: Activity已销毁或binding为null，忽略");
            return;
        }
        // Cleared even when no token is held, so a send-session reply that comes later skips
        // recording.
        isPttHeld = false;

        // A release during a pending send session finds hasVoiceToken false and does nothing more
        // here.
        if (hasVoiceToken) {
            hasVoiceToken = false;
            binding.tvPttStatus.setText("");
            updatePTTButtonState(false);

            // 停止录音和发送
            audioController.stopRecording();
            // The sending flag is cleared after the recorder stops, the reverse of the order used
            // when starting.
            udpTransport.setSending(false);

            // The tone plays only after an actual transmission, not after a press that never sent
            // anything.
            Log.d(TAG, "松开PTT，播放信令音");
            // 播放松开信令音
            SignalTonePlayer.play(this);
        }
    }

    /**
     * 更新PTT按钮状态
     */
    private void updatePTTButtonState(boolean talking) {
        // The one-argument form always passes receiving as false.
        updatePTTButtonState(talking, false);
    }

    /**
     * 更新PTT按钮状态
     * 
     * @param talking   是否正在发送（说话）
     * @param receiving 是否正在接收（播放）
     */
    private void updatePTTButtonState(boolean talking, boolean receiving) {
        // The button is not touched after close, because binding is null by then.
        if (binding == null || isDestroyed) {
            Log.w(TAG, "updatePTTButtonState: binding为null或Activity已销毁，忽略更新");
            return;
        }

        // receiving wins over talking when both are true.
        if (receiving) {
            // 正在接收 - 显示接收中
            binding.btnPtt.setBackgroundTintList(getResources().getColorStateList(R.color.error));
            binding.btnPtt.setStrokeColorResource(R.color.background_primary);
            binding.btnPtt.setText("接收中");
        } else if (talking) {
            // 正在发送 - 显示松开
            binding.btnPtt.setBackgroundTintList(getResources().getColorStateList(R.color.ptt_talking));
            binding.btnPtt.setStrokeColorResource(R.color.background_primary);
            binding.btnPtt.setText(R.string.ptt_release); // 显示"松开"
        } else {
            // 默认状态 - 显示按住说话
            binding.btnPtt.setBackgroundTintList(getResources().getColorStateList(R.color.ptt_normal));
            binding.btnPtt.setStrokeColorResource(R.color.background_primary);
            binding.btnPtt.setText(R.string.ptt_press);
        }
    }

    /**
     * 挂断
     */
    private void hangup() {
        // The current callId is sent as it is, even when it is 0. Both outcomes run cleanup and
        // finish, so the screen closes whatever the server replies.
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<Void>> call = apiService.hangupCall(currentCallId);

        call.enqueue(new Callback<ApiResult<Void>>() {
            @Override
            public void onResponse(Call<ApiResult<Void>> call, Response<ApiResult<Void>> response) {
                // finish later leads to onDestroy, which runs cleanup again. The second pass skips
                // the receiver, because its reference was set to null, and skips the location
                // service, because its flag was cleared.
                cleanup();
                finish();
            }

            @Override
            public void onFailure(Call<ApiResult<Void>> call, Throwable t) {
                cleanup();
                finish();
            }
        });
    }

    /**
     * 清理资源
     */
    private void cleanup() {
        // Set first, so that a PTT press during teardown does not reconnect the socket.
        isCleaningUp = true;
        Log.d(TAG, "开始清理资源");

        // 1. 清理监听器，防止回调继续执行
        audioController.setPlaybackStateListener(null);
        // Listeners are detached before audio stops, so stopping does not call back into this
        // screen.
        audioController.setAudioDataListener(null);

        // 2. 停止录音和播放
        audioController.stopRecording();
        audioController.stopPlayback();

        // 3. 仅在退出登录时释放AudioController资源（AudioController为单例）
        if (isLoggingOut) {
            Log.d(TAG, "退出登录模式，释放AudioController资源");
            // Only a logout releases the shared controller; an ordinary close leaves it ready for
            // the next screen.
            audioController.release();
        }

        // 4. 停止播放无线电信令音
        SignalTonePlayer.stop();
        // The signal tone player is stopped and released; play is called again on a later answer
        // or release.
        SignalTonePlayer.release();

        // 5. 清理音频焦点
        if (audioManager != null) {
            // Passing null gives up audio focus without a focus listener.
            audioManager.abandonAudioFocus(null);
        }

        // 6. 清理PTT按键监听
        if (pttKeyManager != null) {
            // Key handling is detached so that hardware PTT keys no longer reach this instance.
            pttKeyManager.cleanup();
        }

        // 7. 取消注册广播接收器
        if (locationUploadReceiver != null) {
            // Set to null after unregistering, so a second cleanup does not unregister it twice.
            unregisterReceiver(locationUploadReceiver);
            locationUploadReceiver = null;
        }

        // 8. 停止定位服务（如果正在运行）
        stopLocationService();

        // 9. 清理所有Handler和Runnable，防止内存泄漏
        pttTimeoutHandler.removeCallbacksAndMessages(null);
        // Passing null removes every pending callback and message, which also ends the speaker
        // hide, both polls and the duration loop. These handlers belong to this instance only.
        speakerTimeoutHandler.removeCallbacksAndMessages(null);
        emergencyHandler.removeCallbacksAndMessages(null);
        emergencyCheckHandler.removeCallbacksAndMessages(null);
        groupMembershipCheckHandler.removeCallbacksAndMessages(null);

        Log.d(TAG, "资源清理完成");
    }

    /**
     * 获取 receiver 的 userId 并连接媒体
     * 用于单呼接听模式
     * 
     * @param userId 自己的 userId
     */
    private void getReceiverUserIdAndConnectMedia(long userId) {
        // receiverDmrId 是单呼接收方的 DMR ID
        Log.d(TAG, "获取 receiver userId - receiverDmrId: " + receiverDmrId);

        // Looks up the peer by DMR id to learn its user id, which becomes the negative group id
        // for the answered call.
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ApiResult<User>> call = apiService.getUserByDmrId(receiverDmrId);

        call.enqueue(new Callback<ApiResult<User>>() {
            @Override
            public void onResponse(Call<ApiResult<User>> call, Response<ApiResult<User>> response) {
                // 检查Activity是否已销毁
                if (isDestroyed) {
                    // On a closed screen the socket is left as it is and no media request is sent.
                    Log.w(TAG, "Activity已销毁，忽略获取用户ID回调");
                    return;
                }

                // 验证UDP是否已连接
                if (!udpTransport.isConnected()) {
                    Log.w(TAG, "UDP已断开，重新连接");
                    // The socket is reopened if needed before its port is read below.
                    udpTransport.connect(Constant.SERVER_IP, Constant.SERVER_PORT);
                }

                if (response.body() != null && response.body().isSuccess()) {
                    User receiver = response.body().getData();
                    if (receiver != null) {
                        long receiverUserId = receiver.getId();
                        // 设置 groupId 为负数（使用 -receiverUserId 区分单呼）
                        currentGroupId = -receiverUserId;
                        // Example: peer user 42 gives currentGroupId -42, which doConnectMedia
                        // then sends as groupId.
                        Log.d(TAG, "获取到 receiver userId: " + receiverUserId + ", groupId: " + (-receiverUserId));

                        // 使用当前的UDP端口
                        int clientPort = udpTransport.getLocalPort();
                        // 继续连接媒体
                        doConnectMedia(userId, clientPort);
                    } else {
                        Log.e(TAG, "receiver 用户为空");
                        if (!isDestroyed) {
                            // A missing peer closes the screen, because the media request cannot
                            // name the other side.
                            finish();
                        }
                    }
                } else {
                    String errorMsg = response.body() != null ? response.body().getMessage() : "响应为空";
                    Log.e(TAG, "获取 receiver 失败: " + errorMsg);
                    if (!isDestroyed) {
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResult<User>> call, Throwable t) {
                Log.e(TAG, "获取 receiver userId 请求失败", t);
                if (!isDestroyed) {
                    finish();
                }
            }
        });
    }

    /**
     * 显示当前话权持有者信息
     * 
     * @param speakerId 话权持有者的用户ID
     */
    private void showActiveSpeaker(long speakerId) {
        // 如果持有者是自己，不显示
        long currentUserId = prefs.getLong("user_id", 0);
        // Packets that carry this user's own id show no overlay.
        if (speakerId == currentUserId) {
            return;
        }

        // 调用API获取呼号
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // One lookup is made for every played packet from another user; the reply supplies the
        // callsign.
        Call<ApiResult<User>> call = apiService.getUserById((int) speakerId);

        call.enqueue(new Callback<ApiResult<User>>() {
            @Override
            public void onResponse(Call<ApiResult<User>> call, Response<ApiResult<User>> response) {
                // 检查Activity是否已销毁或binding是否为null
                if (isDestroyed || binding == null) {
                    return;
                }

                if (response.body() != null && response.body().isSuccess()) {
                    User speaker = response.body().getData();
                    String callsign = speaker.getCallsign();

                    // An empty or null callsign leaves the overlay as it was.
                    if (callsign != null && !callsign.isEmpty()) {
                        binding.tvActiveSpeaker.setText(callsign);
                        binding.cvActiveSpeaker.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ApiResult<User>> call, Throwable t) {
                // 忽略错误
            }
        });

        // 移除之前的超时回调（如果存在）
        speakerTimeoutHandler.removeCallbacks(speakerTimeoutRunnable);
        // The hide timer restarts on every call, whatever the lookup does, so the overlay hides
        // three seconds after the last packet.
        speakerTimeoutHandler.postDelayed(speakerTimeoutRunnable, SPEAKER_TIMEOUT);
    }

    /**
     * 清除来电记录
     */
    public static void clearIncomingCallShown(long callId) {
        // Removing an id lets the next private-call packet with that callId open
        // IncomingCallActivity again.
        incomingCallShown.remove(callId);
        Log.d(TAG, "清除来电记录 - callId: " + callId);
    }

    /**
     * 启动来电界面（先获取来电用户信息）
     */
    private void launchIncomingCallActivity(long callerUserId, long callId) {
        Log.d(TAG, "启动来电界面 - callerUserId: " + callerUserId + ", callId: " + callId);

        // 检查Activity是否已销毁或binding是否为null
        if (isDestroyed || binding == null) {
            // Checked both before the request and again in its reply, because the screen can close
            // in between.
            Log.w(TAG, "Activity已销毁，取消启动来电界面");
            return;
        }

        // 通过 userId 获取用户信息
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // The lookup uses the speaker's sourceId, so the incoming screen shows the person who is
        // actually talking.
        Call<ApiResult<User>> call = apiService.getUserById((int) callerUserId);

        call.enqueue(new Callback<ApiResult<User>>() {
            @Override
            public void onResponse(Call<ApiResult<User>> call, Response<ApiResult<User>> response) {
                // 再次检查Activity是否已销毁或binding是否为null
                if (isDestroyed || binding == null) {
                    Log.w(TAG, "Activity已销毁，忽略来电响应");
                    return;
                }

                if (response.body() != null && response.body().isSuccess()) {
                    User caller = response.body().getData();
                    String dmrId = caller.getDmrId();
                    String callsign = caller.getCallsign();

                    Log.d(TAG, "启动来电界面 - caller: " + dmrId);

                    try {
                        // No intent flags are set, so the incoming screen starts on top of this
                        // one in the same task.
                        Intent intent = new Intent(CallActivity.this, IncomingCallActivity.class);
                        intent.putExtra("callType", "PRIVATE");
                        intent.putExtra("callId", callId);
                        intent.putExtra("callerDmrId", dmrId);
                        intent.putExtra("callerName", callsign); // 传递呼号用于显示
                        // The incoming screen receives the caller's user id, which this class uses
                        // as the negative group id in auto-answer.
                        intent.putExtra("callerUserId", callerUserId); // 传递来电用户ID
                        startActivity(intent);
                        Log.d(TAG, "来电界面启动成功 - Intent flags: " + intent.getFlags());
                    } catch (Exception e) {
                        Log.e(TAG, "启动来电界面失败", e);
                    }
                } else {
                    Log.e(TAG, "获取来电用户信息失败: "
                            + (response.body() != null ? response.body().getMessage() : "响应为空"));
                }
            }

            @Override
            public void onFailure(Call<ApiResult<User>> call, Throwable t) {
                Log.e(TAG, "获取来电用户信息失败", t);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before cleanup, so network and audio callbacks still in flight stop at their
        // isDestroyed checks.
        isDestroyed = true; // 标记Activity已销毁

        // 清理所有资源
        cleanup();

        // 清理binding引用
        binding = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重置销毁标志（支持Activity重建）
        isDestroyed = false;
        // Cleared so that a PTT press after returning may reconnect a closed socket.
        isCleaningUp = false; // 重置清理状态，允许重新连接

        // 只有组呼才恢复状态，单呼不恢复
        if ("GROUP".equals(callType)) {
            // 重置标志，允许重新跳转
            isSingleCallAnswered = false;
            // Cleared on each return, so the next private-call packet in group mode can open the
            // incoming screen again.
            autoAnswer = false;
        } else if (receiverDmrId == null) {
            // 非组呼：清理状态并等待用户选择守候组
            Log.i(TAG, "从单呼返回，清理状态，等待用户选择守候组");
            // Any callType other than "GROUP", including null, takes this branch on every resume,
            // unless this screen places or answers its own single call (receiverDmrId set): that
            // call keeps its socket and pending media connect.
            stopCurrentCall();
        }
        
        // 在onResume中设置PTT按键监听器，这样可以确保只在CallActivity在前台时才有效
        setupPttKeyListener();
    }

    /**
     * 停止当前通话（从单呼返回时调用）
     */
    private void stopCurrentCall() {
        // Also runs on the very first resume when callType is not GROUP and no receiver id was
        // given, which turns the idle screen into the "choose a group" state.
        Log.d(TAG, "停止当前通话并清理状态");

        // 清理音频
        audioController.stopRecording();
        audioController.stopPlayback();
        // Beyond stopping, this forces the audio resources to be released; the controller must
        // open them again on the next record or play.
        audioController.forceReleaseAudioResources();

        // 断开UDP
        udpTransport.disconnect();

        // 清理状态
        hasVoiceToken = false;
        currentCallId = 0;
        isMonitorMode = false;
        // The next media connect must succeed before the session counts as live again.
        mediaSessionActive = false;

        // 清理单呼信息，改为空闲状态
        receiverDmrId = null;
        receiverName = null;
        autoAnswer = false;
        // Reset so that a later group selection starts with no leftover answered-call state.
        isSingleCallAnswered = false;

        // 更新UI显示为空闲状态
        binding.tvCallInfo.setText("语音通话");
        binding.tvCallRecordName.setText("请选择守候组");
        binding.tvCallRecordLabel.setText("[语音通话]");
        binding.tvCallRecordTime.setText("就绪");
        binding.tvWatchGroupStatus.setText("守候组空闲");
        binding.tvWatchGroupStatus.setTextColor(getResources().getColor(R.color.offline));
        // Uses the inactive style and the offline colour, which differ from the idle style other
        // paths use.
        binding.tvWatchGroupStatus.setBackgroundResource(R.drawable.bg_status_inactive);

        // 显示提示信息
        Toast.makeText(this, "请选择守候组进行通联", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPause() {
        // Cleared here, so PTT keys do nothing while another screen is in front.
        super.onPause();
        // 在onPause中移除PTT按键监听器，确保在后台时不会响应PTT按键
        pttKeyManager.setPttKeyListener(null);
    }

    // 定位权限请求码
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 200;

    /**
     * 处理定位按钮点击
     * 服务已运行时跳转到在线用户位置界面，否则确认后启动定位服务
     */
    private void handleLocationButtonClick() {
        Log.d(TAG, "=== 定位按钮被点击 ===");

        // 如果服务已运行，直接跳转到在线用户界面
        if (locationServiceRunning) {
            // Once the service has been started, the button only opens the map of online users.
            Log.d(TAG, "跳转到在线用户位置界面");
            startActivity(new Intent(this, OnlineLocationsActivity.class));
            return;
        }

        // 服务未运行，启动服务
        new AlertDialog.Builder(this)
                .setTitle("启动定位服务")
                .setMessage("启动后将定期上传您的位置信息到服务器，其他用户可以查看您的位置。\n\n要继续吗？")
                .setPositiveButton("启动", (dialog, which) -> {
                    // The permission request comes only after the user confirms in the dialog.
                    requestLocationPermissions();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 请求定位权限
     */
    private void requestLocationPermissions() {
        String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };

        // Only fine location is tested here. If just coarse location is granted, both permissions
        // are requested again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // 权限已获取，启动定位服务
            startLocationService();
        } else {
            // 请求权限
            ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * 启动定位服务
     */
    private void startLocationService() {
        String dmrId = prefs.getString("dmr_id", "");
        // The service is keyed by DMR id, so an empty id stops the start.
        if (dmrId.isEmpty()) {
            Log.e(TAG, "DMR ID为空，无法启动定位服务");
            Toast.makeText(this, "DMR ID为空，无法启动定位服务", Toast.LENGTH_SHORT).show();
            return;
        }

        // 检查权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Either fine or coarse location is enough to pass this check.
            Log.e(TAG, "缺少位置权限，无法启动定位服务");
            Toast.makeText(this, "需要位置权限才能启动定位服务", Toast.LENGTH_SHORT).show();
            return;
        }

        // 启动定位服务（使用当前callId）
        Log.i(TAG, "启动定位服务 - dmrId: " + dmrId + ", callId: " + currentCallId);
        // The current callId is passed to the service, and it is 0 when no call is active.
        LocationManagerService.startService(this, dmrId, currentCallId);
        // Set when the start is requested, before any upload succeeds; the receiver tracks the
        // first success separately.
        locationServiceRunning = true;
        Toast.makeText(this, "定位服务已启动，正在获取GPS位置...", Toast.LENGTH_SHORT).show();
    }

    /**
     * 停止定位服务
     */
    private void stopLocationService() {
        if (locationServiceRunning) {
            Log.i(TAG, "停止定位服务");
            LocationManagerService.stopService(this);
            locationServiceRunning = false;
            // Cleared so that the next run shows its first-upload toast again.
            locationServiceStarted = false;
        }
    }

    /**
     * 查找附近用户
     */
    private void findNearbyUsers(double lat, double lng, double radius) {
        ApiClient.getClient().create(ApiService.class)
                .findNearbyUsers(lat, lng, radius)
                .enqueue(new Callback<ApiResult<List<LocationInfo>>>() {
                    @Override
                    public void onResponse(Call<ApiResult<List<LocationInfo>>> call,
                            Response<ApiResult<List<LocationInfo>>> response) {
                        // Needs both an HTTP success and code 200 in the body. Any other reply is
                        // dropped without a message.
                        if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                            List<LocationInfo> users = response.body().getData();
                            if (users != null && !users.isEmpty()) {
                                showNearbyUsersDialog(users);
                            } else {
                                Toast.makeText(CallActivity.this, "附近没有用户", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResult<List<LocationInfo>>> call, Throwable t) {
                        Log.e(TAG, "查找附近用户失败", t);
                        Toast.makeText(CallActivity.this, "查找附近用户失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 显示附近用户对话框
     */
    private void showNearbyUsersDialog(List<LocationInfo> users) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title shows the count, so three users give "(3)".
        builder.setTitle("附近用户 (" + users.size() + ")");
        builder.setCancelable(true);

        StringBuilder message = new StringBuilder();
        for (LocationInfo user : users) {
            message.append("呼号: ").append(user.getCallsign()).append("\n");
            // A null accuracy prints a fallback text instead of a number.
            message.append("距离: ").append(user.getAccuracy() != null ? user.getAccuracy().intValue() + "米" : "未知")
                    .append("\n\n");
        }

        builder.setMessage(message.toString().trim());
        builder.setPositiveButton("关闭", (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    /**
     * 获取通话轨迹
     */
    private void getCallLocationHistory(long callId) {
        ApiClient.getClient().create(ApiService.class)
                .getCallLocationHistory(callId)
                .enqueue(new Callback<ApiResult<List<LocationHistoryItem>>>() {
                    @Override
                    public void onResponse(Call<ApiResult<List<LocationHistoryItem>>> call,
                            Response<ApiResult<List<LocationHistoryItem>>> response) {
                        // The same two-level success check as findNearbyUsers; other replies are
                        // dropped silently.
                        if (response.isSuccessful() && response.body() != null && response.body().getCode() == 200) {
                            List<LocationHistoryItem> history = response.body().getData();
                            if (history != null && !history.isEmpty()) {
                                showLocationHistoryDialog(history);
                            } else {
                                Toast.makeText(CallActivity.this, "暂无轨迹记录", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResult<List<LocationHistoryItem>>> call, Throwable t) {
                        Log.e(TAG, "获取通话轨迹失败", t);
                        Toast.makeText(CallActivity.this, "获取通话轨迹失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    /**
     * 显示通话轨迹对话框
     */
    private void showLocationHistoryDialog(List<LocationHistoryItem> history) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("通话轨迹 (" + history.size() + "个点)");
        builder.setCancelable(true);

        StringBuilder message = new StringBuilder();
        for (LocationHistoryItem item : history) {
            message.append("时间: ").append(item.getLocationTime()).append("\n");
            // Coordinates are printed with six decimals, so 31.2304 and 121.4737 give "31.230400,
            // 121.473700".
            message.append("位置: ").append(String.format("%.6f, %.6f", item.getLatitude(), item.getLongitude()))
                    .append("\n");
            // A null speed prints a fallback text instead of a value.
            message.append("速度: ").append(item.getSpeed() != null ? item.getSpeed() + " m/s" : "未知")
                    .append("\n\n");
        }

        builder.setMessage(message.toString().trim());
        builder.setPositiveButton("关闭", (dialog, which) -> dialog.dismiss());

        builder.create().show();
    }

    /**
     * 启动组成员状态检查（检测用户是否被移除组）
     * 定期检查组成员列表，如果用户不在组中，停止语音通话
     */
    private void startGroupMembershipCheck() {
        // Does not schedule anything unless callType is GROUP at the moment it is called. The
        // first check runs after one second, then every five seconds.
        stopGroupMembershipCheck(); // 先停止之前的检查

        if (!"GROUP".equals(callType)) {
            return; // 只在组呼模式下检查
        }

        groupMembershipCheckRunnable = new Runnable() {
            @Override
            public void run() {
                // The next check is posted right after the request is queued, whatever time the
                // reply takes.
                checkGroupMembership();
                groupMembershipCheckHandler.postDelayed(this, 5000); // 每5秒检查一次
            }
        };
        // 延迟1秒后首次检查
        groupMembershipCheckHandler.postDelayed(groupMembershipCheckRunnable, 1000);
    }

    /**
     * 停止组成员状态检查
     */
    private void stopGroupMembershipCheck() {
        if (groupMembershipCheckRunnable != null) {
            // The field is reset to null, so stopping twice is harmless and
            // startGroupMembershipCheck can start fresh.
            groupMembershipCheckHandler.removeCallbacks(groupMembershipCheckRunnable);
            groupMembershipCheckRunnable = null;
        }
    }

    /**
     * 检查用户是否还在组中
     */
    private void checkGroupMembership() {
        // Checked before the request is sent; the reply repeats the check because the mode may
        // change while it is in flight.
        if (isDestroyed || !"GROUP".equals(callType)) {
            return; // Activity已销毁或不是组呼模式
        }

        long userId = prefs.getLong("user_id", 0);
        if (userId <= 0) {
            return; // userId无效
        }

        // 获取用户的组列表，检查当前组是否在列表中
        ApiClient.getClient().create(ApiService.class)
                .getUserGroups(userId)
                .enqueue(new Callback<ApiResult<List<CallGroup>>>() {
                    @Override
                    public void onResponse(Call<ApiResult<List<CallGroup>>> call,
                            Response<ApiResult<List<CallGroup>>> response) {
                        // Switching to a private call or closing the screen while the request is
                        // in flight cancels the verdict.
                        if (isDestroyed || !"GROUP".equals(callType)) {
                            return; // Activity已销毁或已切换到单呼
                        }

                        // The emergency group 110 is watched with currentGroupId 0: it has no group
                        // id to look for, so the user is not taken for removed.
                        if (currentGroupId <= 0) {
                            return;
                        }

                        // A failed request or a null body is ignored. Only a successful reply that
                        // lacks the current group counts as removal.
                        if (response.body() != null && response.body().isSuccess()) {
                            List<CallGroup> groups = response.body().getData();
                            // A null list counts as not a member.
                            if (groups != null) {
                                // 当前组仍在用户的组列表中则无需处理
                                for (CallGroup group : groups) {
                                    // Compared by database id, not by group number.
                                    if (group.getId() == currentGroupId) {
                                        return;
                                    }
                                }
                            }

                            // 用户已不在组中，停止语音通话
                            Log.w(TAG, "⚠️ 用户已从组中移除，停止语音通话 - groupId: " + currentGroupId);
                            // Acts on the first poll that misses the group; there is no retry or
                            // confirmation step.
                            stopGroupCallDueToRemoval();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResult<List<CallGroup>>> call, Throwable t) {
                        Log.e(TAG, "检查组成员状态失败", t);
                        // API调用失败时不停止通话，避免误判
                    }
                });
    }

    /**
     * 因用户被移除而停止组呼
     */
    private void stopGroupCallDueToRemoval() {
        // Stops the poll and all media at once, then asks the server which groups are left, to
        // decide between moving the user to another group and closing the screen.
        Log.w(TAG, "用户已被管理员移除组 - groupId: " + currentGroupId);

        // 停止组成员状态检查
        stopGroupMembershipCheck();

        // 停止语音通话
        audioController.stopRecording();
        // The same teardown as restartMonitoring, done here before the fallback group is known.
        audioController.stopPlayback();
        udpTransport.disconnect();
        hasVoiceToken = false;
        currentCallId = 0;
        mediaSessionActive = false;

        // 获取用户的备用组并自动切换
        long userId = prefs.getLong("user_id", 0);
        if (userId <= 0) {
            // 无法获取用户ID，直接提示并关闭
            Toast.makeText(this, "您已被移除该组呼", Toast.LENGTH_LONG).show();
            // Without a valid user there is no group list to fetch, so the screen closes.
            finish();
            return;
        }

        ApiClient.getClient().create(ApiService.class)
                .getUserGroups(userId)
                .enqueue(new Callback<ApiResult<List<CallGroup>>>() {
                    @Override
                    public void onResponse(Call<ApiResult<List<CallGroup>>> call,
                            Response<ApiResult<List<CallGroup>>> response) {
                        // A non-success reply or a network failure closes the screen, the same as
                        // having no group left.
                        if (response.body() != null && response.body().isSuccess()) {
                            List<CallGroup> groups = response.body().getData();
                            if (groups != null && !groups.isEmpty()) {
                                // 切换到第一个可用的组
                                CallGroup firstGroup = groups.get(0);
                                // The user is moved to the first group in the list. switchToGroup
                                // reconnects media, and the membership check starts again on it.
                                Log.i(TAG, "切换到备用组: " + firstGroup.getName());
                                Toast
                                        .makeText(CallActivity.this,
                                                "您已被移除当前组，自动切换到：" + firstGroup.getName(),
                                                Toast.LENGTH_LONG)
                                        .show();
                                // 切换到新组
                                switchToGroup(firstGroup);
                                startGroupMembershipCheck();
                            } else {
                                // 没有可用组，显示提示并关闭
                                Toast.makeText(CallActivity.this, "您已被移除该组呼，且无其他可用组",
                                        Toast.LENGTH_LONG).show();
                                // An empty list means no group remains, so the screen closes.
                                finish();
                            }
                        } else {
                            Toast.makeText(CallActivity.this, "您已被移除该组呼", Toast.LENGTH_LONG)
                                    .show();
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResult<List<CallGroup>>> call, Throwable t) {
                        Log.e(TAG, "获取用户组失败", t);
                        Toast.makeText(CallActivity.this, "您已被移除该组呼", Toast.LENGTH_LONG).show();
                        // A failed fetch also closes the screen, since the user was already found
                        // removed.
                        finish();
                    }
                });
    }
}
