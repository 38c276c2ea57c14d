/*
 * Registers, when the process starts, a receiver for call-invite broadcasts that lives as long as
 * the application. The receiver takes the JSON text in EXTRA_MESSAGE_DATA and parses it with Gson.
 * For a PRIVATE call whose receiverDmrId matches the DMR ID saved in preferences, it opens
 * IncomingCallActivity with the call's id and caller details. GROUP and unknown call types are
 * only logged, and any parsing or field error is caught and logged.
 */
package com.example.novatalk;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.example.novatalk.ui.IncomingCallActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * NovaTalk Application class
 * Handles app-level initialization and broadcast receivers
 */
public class NovaTalkApplication extends Application {
    private static final String TAG = "NovaTalkApp";

    @Override
    public void onCreate() {
        super.onCreate();

        // 注册呼叫邀请广播接收器（WebSocketService 收到 CALL_INVITE 后发出）
        IntentFilter filter = new IntentFilter(Constant.ACTION_CALL_INVITE);
        // The three-argument overload that takes RECEIVER_NOT_EXPORTED exists only from API 33, so
        // older releases fall back to the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(new CallInviteReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(new CallInviteReceiver(), filter);
        }
    }

    /**
     * 呼叫邀请广播接收器
     */
    public static class CallInviteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "收到广播，action: " + intent.getAction());

            String messageData = intent.getStringExtra(Constant.EXTRA_MESSAGE_DATA);
            if (messageData == null) {
                Log.e(TAG, "呼叫邀请消息为空");
                return;
            }

            Log.d(TAG, "收到呼叫邀请消息: " + messageData);

            try {
                Gson gson = new Gson();
                // Malformed JSON, or a field that is not a primitive when getAsString or getAsLong
                // runs, throws. The catch below logs the failure and drops the invite.
                JsonObject json = gson.fromJson(messageData, JsonObject.class);

                // 解析呼叫类型
                String callType = json.has("callType") ? json.get("callType").getAsString() : "";
                Log.d(TAG, "呼叫类型: " + callType);

                if ("PRIVATE".equals(callType)) {
                    // 单呼
                    Log.d(TAG, "收到单呼邀请，显示来电界面");

                    // A missing callId becomes 0. A missing callerName falls back to callerDmrId,
                    // so the screen still has something to show.
                    long callId = json.has("callId") ? json.get("callId").getAsLong() : 0;
                    String callerDmrId = json.has("callerDmrId") ? json.get("callerDmrId").getAsString() : "";
                    String callerName = json.has("callerName") ? json.get("callerName").getAsString() : callerDmrId;
                    String receiverDmrId = json.has("receiverDmrId") ? json.get("receiverDmrId").getAsString() : "";
                    String receiverName = json.has("receiverName") ? json.get("receiverName").getAsString() : "";

                    // 检查这个呼叫是否是发给当前用户的
                    SharedPreferences prefs = context.getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
                    String myDmrId = prefs.getString(Constant.KEY_DMR_ID, "");

                    Log.d(TAG, "我的DMR ID: " + myDmrId + ", 接收者DMR ID: " + receiverDmrId);

                    // Invites are broadcast to every client, so each one is dropped unless its
                    // receiver matches this device's stored DMR ID.
                    if (!receiverDmrId.equals(myDmrId)) {
                        Log.d(TAG, "呼叫不是发给当前用户的，忽略");
                        return;
                    }

                    Log.d(TAG, "启动来电界面 - callId: " + callId + ", caller: " + callerDmrId);

                    // 启动来电界面
                    Intent incomingIntent = new Intent(context, IncomingCallActivity.class);
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context. CLEAR_TOP closes anything stacked above an existing
                    // IncomingCallActivity in that task.
                    incomingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    incomingIntent.putExtra("callType", callType);
                    incomingIntent.putExtra("callId", callId);
                    incomingIntent.putExtra("callerDmrId", callerDmrId);
                    incomingIntent.putExtra("callerName", callerName);
                    context.startActivity(incomingIntent);

                } else if ("GROUP".equals(callType)) {
                    // 组呼
                    Log.d(TAG, "收到组呼邀请，目前不支持");
                } else {
                    Log.d(TAG, "未知的呼叫类型: " + callType);
                }

            } catch (Exception e) {
                Log.e(TAG, "处理呼叫邀请失败", e);
            }
        }
    }
}
