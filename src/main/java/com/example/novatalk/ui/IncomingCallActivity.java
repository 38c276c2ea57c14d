/*
 * Shows an incoming single call using the caller details carried in the launching Intent, keeps
 * the screen on and ignores touches outside the window. Accepting hands the call id and caller
 * details to SingleCallActivity with autoAnswer set, then closes this screen. Rejecting clears the
 * incoming-call mark for this call id through CallActivity, then closes.
 */
package com.example.novatalk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.example.novatalk.databinding.ActivityIncomingCallBinding;

/**
 * 来电界面
 * 显示来电信息，提供接听和拒绝按钮
 */
public class IncomingCallActivity extends AppCompatActivity {
    private static final String TAG = "IncomingCallActivity";

    private ActivityIncomingCallBinding binding;
    private long callId;
    private String callerDmrId;
    private String callerName;
    private long callerUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate - 开始创建来电界面");

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setFinishOnTouchOutside(false);

        binding = ActivityIncomingCallBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // 获取Intent参数
        Intent intent = getIntent();
        // A missing long extra reads as 0, so a launch without callId carries 0 into both accept
        // and reject.
        callId = intent.getLongExtra("callId", 0);
        callerDmrId = intent.getStringExtra("callerDmrId");
        callerName = intent.getStringExtra("callerName");
        callerUserId = intent.getLongExtra("callerUserId", 0);

        Log.d(TAG, "来电界面创建 - callerDmrId: " + callerDmrId + ", callerName: " + callerName +
              ", callerUserId: " + callerUserId + ", callId: " + callId);

        // The DMR id stands in for a missing or empty name, both on screen and in the name passed
        // on accept; for example, name "" with id "1001" shows "1001" in both fields.
        if (callerName == null || callerName.isEmpty()) {
            callerName = callerDmrId;
        }

        // 显示来电信息
        binding.tvCallerName.setText(callerName);
        binding.tvCallerNumber.setText(callerDmrId);
        binding.tvCallType.setText("单呼来电");

        // 设置按钮点击事件
        binding.btnAccept.setOnClickListener(v -> acceptCall());
        binding.btnReject.setOnClickListener(v -> rejectCall());

        Log.d(TAG, "来电界面显示完成");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy - 来电界面销毁, callId: " + callId);
    }

    /**
     * 接听来电
     */
    private void acceptCall() {
        Log.d(TAG, "接听来电，对方: " + callerDmrId + " (" + callerName + ")");

        // 启动单呼通话界面
        Intent intent = new Intent(this, SingleCallActivity.class);
        intent.putExtra("callId", callId);
        intent.putExtra("receiverDmrId", callerDmrId);
        intent.putExtra("receiverName", callerName);
        intent.putExtra("callerUserId", callerUserId);
        intent.putExtra("autoAnswer", true); // 自动接听
        // NEW_TASK together with CLEAR_TASK clears the task the call screen is launched into, so
        // it starts as that task's root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // 关闭来电界面
        finish();
    }

    /**
     * 拒绝来电
     */
    private void rejectCall() {
        Log.d(TAG, "拒绝来电");

        // 清除来电Activity标记
        CallActivity.clearIncomingCallShown(callId);

        finish();
    }
}
