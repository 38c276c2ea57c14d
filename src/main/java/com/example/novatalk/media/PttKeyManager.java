/*
 * Turns push-to-talk broadcasts into press and release calls on a listener. init reloads the saved
 * action name and registers one receiver for three actions. Each broadcast is logged, dropped if
 * ptt_key_enabled is off, then read as press or release, either from int extras on the keyguard
 * key-event action or from separate down and up actions. The last action seen is saved to
 * preferences, and listener calls are posted to the main thread. Both paths share one press
 * debounce state; cleanup unregisters the receiver and drops pending calls.
 */
package com.example.novatalk.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;

public class PttKeyManager {
    private static final String TAG = "PttKeyManager";

    // 单例
    private static PttKeyManager instance;

    // 上下文
    private Context context;
    private SharedPreferences prefs;

    // 广播接收器
    private BroadcastReceiver pttBroadcastReceiver;
    /**
     * Guards against registering twice when init runs again; cleanup clears it only after a
     * successful unregister.
     */
    private boolean isBroadcastReceiverRegistered = false;

    // 检测到的PTT广播Action
    private String detectedBroadcastAction = null;

    // PTT监听器
    private PttKeyListener pttKeyListener;

    // Handler
    private Handler handler;

    // 防抖动控制
    private long lastPressTime = 0;
    /**
     * A press is dropped only if it comes under 50 ms after the last accepted press and no release
     * came between. Example: press at 1000 ms accepted, press at 1030 with no release gives 30 <
     * 50 and is dropped; at 1060 it gives 60 and is accepted again.
     */
    private static final long DEBOUNCE_TIME = 50; // 50ms防抖动
    /**
     * True after an accepted press, false after a release, so a press right after a release is
     * never debounced.
     */
    private boolean isPressHandled = false;

    /**
     * PTT按键监听接口
     */
    public interface PttKeyListener {
        void onPttPress();
        void onPttRelease();
    }

    private PttKeyManager() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * 获取单例实例
     */
    public static PttKeyManager getInstance() {
        if (instance == null) {
            synchronized (PttKeyManager.class) {
                if (instance == null) {
                    instance = new PttKeyManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化 - 只注册广播接收器（自动检测模式）
     */
    public void init(Context context) {
        // The receiver is registered on the application context, which cleanup also uses to
        // unregister it.
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("NovaTalkPrefs", Context.MODE_PRIVATE);

        // 读取已保存的PTT广播Action（如果已检测到）
        detectedBroadcastAction = prefs.getString("ptt_broadcast_action", null);

        Log.i(TAG, "========== PTT广播管理器初始化 ==========");
        Log.i(TAG, "PTT功能状态: " + (isPttEnabled() ? "✅ 已启用" : "❌ 未启用"));
        Log.i(TAG, "检测到的广播Action: " + (detectedBroadcastAction != null ? detectedBroadcastAction : "无"));

        // 注册广播接收器（始终注册，用于自动检测）
        registerPttBroadcastReceiver();

        Log.i(TAG, "========== 初始化完成 ==========");
    }

    /**
     * 注册PTT广播接收器 - 支持自动检测多种广播Action
     */
    private void registerPttBroadcastReceiver() {
        Log.i(TAG, "准备注册PTT广播接收器...");

        if (isBroadcastReceiverRegistered) {
            Log.d(TAG, "PTT广播接收器已注册");
            return;
        }

        // 定义支持的PTT广播Action
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PTT.down");   // PTT按下
        filter.addAction("android.intent.action.PTT.up");     // PTT抬起
        filter.addAction("dream.action.KEYEVENT_NOTIFY_TO_KEYGUARD"); // Dream定制系统广播

        pttBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits actions; this check also returns on a null action.
                String action = intent.getAction();

                // 检查是否为支持的PTT广播
                if (action == null ||
                    (!action.equals("android.intent.action.PTT.down") &&
                     !action.equals("android.intent.action.PTT.up") &&
                     !action.equals("dream.action.KEYEVENT_NOTIFY_TO_KEYGUARD"))) {
                    return;
                }

                // 打印广播信息用于调试
                Log.i(TAG, "========================================");
                Log.i(TAG, "📻 接收到广播: " + action);
                if (intent.getExtras() != null) {
                    Log.i(TAG, "   Extras: " + intent.getExtras().toString());
                    for (String key : intent.getExtras().keySet()) {
                        Object value = intent.getExtras().get(key);
                        Log.i(TAG, "   " + key + " = " + value + " (" + (value != null ? value.getClass().getSimpleName() : "null") + ")");
                    }
                } else {
                    Log.i(TAG, "   Extras: null");
                }
                Log.i(TAG, "   Data: " + intent.getData());
                Log.i(TAG, "   Type: " + intent.getType());
                Log.i(TAG, "========================================");

                // 检查PTT功能是否启用
                if (!isPttEnabled()) {
                    Log.d(TAG, "PTT功能未启用，忽略广播");
                    return;
                }

                // 处理dream.action.KEYEVENT_NOTIFY_TO_KEYGUARD广播
                if (action.equals("dream.action.KEYEVENT_NOTIFY_TO_KEYGUARD")) {
                    // Missing extras read as -1. With key_value 90 but no key_operation, the
                    // action is saved, neither branch runs and nothing is posted.
                    int keyOperation = intent.getIntExtra("key_operation", -1);
                    int keyValue = intent.getIntExtra("key_value", -1);

                    Log.i(TAG, ">>> 按键判断 - key_operation: " + keyOperation + ", key_value: " + keyValue);

                    // 只处理PTT按键（key_value=90）
                    if (keyValue != 90) {
                        Log.d(TAG, ">>> 忽略非PTT按键 (key_value: " + keyValue + ")");
                        return;
                    }

                    // 检测到broadcast
                    if (!action.equals(detectedBroadcastAction)) {
                        saveDetectedBroadcast(action);
                    }

                    // key_operation=1 表示按下，0 表示抬起
                    if (keyOperation == 1) {
                        // PTT按下（带防抖动）
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastPressTime < DEBOUNCE_TIME && isPressHandled) {
                            Log.d(TAG, ">>> PTT按下被防抖动过滤（间隔: " + (currentTime - lastPressTime) + "ms）");
                            return;
                        }

                        Log.i(TAG, ">>> 🎤 PTT广播按下 - Action: " + action);
                        lastPressTime = currentTime;
                        isPressHandled = true;

                        if (pttKeyListener != null) {
                            // Posted so the listener runs on the main thread; cleanup removes
                            // posts that have not run yet.
                            handler.post(() -> pttKeyListener.onPttPress());
                        }
                    } else if (keyOperation == 0) {
                        // PTT抬起
                        isPressHandled = false;
                        Log.i(TAG, ">>> 🎤 PTT广播抬起 - Action: " + action);

                        if (pttKeyListener != null) {
                            handler.post(() -> pttKeyListener.onPttRelease());
                        }
                    }
                    // Returns so this action never reaches the down and up handling below.
                    return;
                }

                // 自动检测：收到PTT按下广播时，保存Action
                if (action.equals("android.intent.action.PTT.down")) {
                    // 检测到广播
                    if (!action.equals(detectedBroadcastAction)) {
                        saveDetectedBroadcast(action);
                    }

                    long currentTime = System.currentTimeMillis();
                    // 防抖动：如果距离上次按下时间太短，忽略
                    if (currentTime - lastPressTime < DEBOUNCE_TIME && isPressHandled) {
                        Log.d(TAG, ">>> PTT按下被防抖动过滤（间隔: " + (currentTime - lastPressTime) + "ms）");
                        return;
                    }

                    Log.i(TAG, "========== PTT按键按下 ==========");
                    Log.i(TAG, "广播Action: " + action);
                    Log.i(TAG, "调用 onPttPress()");

                    lastPressTime = currentTime;
                    isPressHandled = true;

                    if (pttKeyListener != null) {
                        handler.post(() -> {
                            pttKeyListener.onPttPress();
                        });
                    }
                    Log.i(TAG, "================================");

                } else if (action.equals("android.intent.action.PTT.up")) {
                    isPressHandled = false; // 重置状态，允许下次按下

                    Log.i(TAG, "========== PTT按键抬起 ==========");
                    Log.i(TAG, "广播Action: " + action);
                    Log.i(TAG, "调用 onPttRelease()");

                    if (pttKeyListener != null) {
                        handler.post(() -> {
                            pttKeyListener.onPttRelease();
                        });
                    }
                    Log.i(TAG, "================================");
                }
            }
        };

        // 注册广播接收器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                pttBroadcastReceiver,
                filter,
                Context.RECEIVER_EXPORTED
            );
        } else {
            context.registerReceiver(pttBroadcastReceiver, filter);
        }
        // Set only after registerReceiver returns, so if it throws the flag stays false.
        isBroadcastReceiverRegistered = true;

        Log.d(TAG, "✅ PTT广播接收器已注册（自动检测模式）");
    }

    /**
     * 保存检测到的广播Action
     */
    private void saveDetectedBroadcast(String action) {
        // The field changes at once, while apply writes preferences asynchronously.
        detectedBroadcastAction = action;
        prefs.edit()
            .putString("ptt_broadcast_action", action)
            .apply();
        Log.i(TAG, "✅ PTT广播Action已自动检测并保存: " + action);
    }

    /**
     * 获取检测到的广播Action
     */
    public String getDetectedBroadcastAction() {
        return detectedBroadcastAction;
    }

    /**
     * 检查PTT功能是否启用
     */
    private boolean isPttEnabled() {
        // Defaults to false; prefs are null until init has run.
        return prefs.getBoolean("ptt_key_enabled", false);
    }

    /**
     * 设置PTT按键监听器
     */
    public void setPttKeyListener(PttKeyListener listener) {
        this.pttKeyListener = listener;
    }

    /**
     * 处理物理按键按下（不处理，始终返回false）
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false so the caller's usual key handling goes on; presses arrive only through
        // broadcasts.
        return false;
    }

    /**
     * 处理物理按键抬起（不处理，始终返回false）
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * 重置PTT广播配置（用于重新检测）
     */
    public void resetPttBroadcast() {
        // The next matching broadcast saves an action again, since it no longer equals the null
        // field.
        detectedBroadcastAction = null;
        prefs.edit().remove("ptt_broadcast_action").apply();
        Log.i(TAG, "PTT广播配置已重置");
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // An IllegalArgumentException from unregistering is caught and logged instead of thrown.
        if (isBroadcastReceiverRegistered && pttBroadcastReceiver != null) {
            try {
                context.unregisterReceiver(pttBroadcastReceiver);
                isBroadcastReceiverRegistered = false;
                Log.d(TAG, "PTT广播接收器已注销");
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "广播接收器未注册或已注销");
            }
        }
        // 移除已投递但尚未执行的按键回调
        handler.removeCallbacksAndMessages(null);
        // After cleanup the flag is false, so a later init registers a new receiver.
        pttKeyListener = null;
    }
}
