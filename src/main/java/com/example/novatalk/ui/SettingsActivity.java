/*
 * Settings screen for the push-to-talk key: a switch saved as "ptt_key_enabled" in the
 * NovaTalkPrefs preferences, a status label, and a button that resets the manager's broadcast
 * detection. The PttKeyManager singleton is initialised with this activity and sees every key down
 * and up event first. While the screen is in the foreground it also holds a listener that toasts
 * each press and release, so the key can be tested here; onPause removes that listener again.
 */
package com.example.novatalk.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.novatalk.databinding.ActivitySettingsBinding;
import com.example.novatalk.media.PttKeyManager;

public class SettingsActivity extends AppCompatActivity {
    
    private static final String TAG = "SettingsActivity";
    private ActivitySettingsBinding binding;
    private SharedPreferences prefs;
    private PttKeyManager pttKeyManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        
        prefs = getSharedPreferences("NovaTalkPrefs", MODE_PRIVATE);
        pttKeyManager = PttKeyManager.getInstance();
        pttKeyManager.init(this);
        
        setupPttSettings();
        setupBackButton();
    }
    
    private void setupBackButton() {
        binding.btnBack.setOnClickListener(v -> finish());
    }
    
    private void setupPttSettings() {
        // 加载保存的PTT开关状态
        boolean isPttKeyEnabled = prefs.getBoolean("ptt_key_enabled", false);
        // setChecked runs before the listener is attached, so restoring the saved state neither
        // writes the preference back nor triggers an extra status update.
        binding.switchPttKey.setChecked(isPttKeyEnabled);
        
        // PTT开关监听
        binding.switchPttKey.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("ptt_key_enabled", isChecked).apply();
            updatePttStatus();
        });
        
        // 重置PTT广播检测
        binding.btnResetPttKey.setOnClickListener(v -> {
            pttKeyManager.resetPttBroadcast();
            updatePttStatus();
            Toast.makeText(this, "已重置PTT广播检测", Toast.LENGTH_SHORT).show();
        });
        
        // 更新状态显示
        updatePttStatus();
    }
    
    /**
     * The label reads as set only when the switch is on and the manager reports a detected
     * broadcast action. Reset is enabled whenever the switch is on, even before anything has been
     * detected.
     */
    private void updatePttStatus() {
        boolean isPttKeyEnabled = prefs.getBoolean("ptt_key_enabled", false);
        String detectedBroadcastAction = pttKeyManager.getDetectedBroadcastAction();
        
        if (!isPttKeyEnabled) {
            binding.tvPttStatus.setText("未设置");
            binding.btnResetPttKey.setEnabled(false);
        } else if (detectedBroadcastAction == null) {
            binding.tvPttStatus.setText("未设置");
            binding.btnResetPttKey.setEnabled(true);
        } else {
            binding.tvPttStatus.setText("已设置");
            binding.btnResetPttKey.setEnabled(true);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "SettingsActivity onKeyDown - KeyCode: " + keyCode + 
              ", Device: " + (event.getDevice() != null ? event.getDevice().getName() : "未知设备") + 
              ", ScanCode: " + event.getScanCode());
        
        // When the manager returns true the event is consumed; otherwise default handling still
        // applies, such as Back closing the activity.
        if (pttKeyManager.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "SettingsActivity onKeyUp - KeyCode: " + keyCode);
        
        if (pttKeyManager.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // 设置PTT按键监听器
        setupPttKeyListener();
        // Status is recomputed on every resume because the detected broadcast action is held by
        // the manager, not by this screen.
        updatePttStatus();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // 清理监听器
        pttKeyManager.setPttKeyListener(null);
    }
    
    /**
     * 设置PTT按键监听器
     */
    private void setupPttKeyListener() {
        pttKeyManager.setPttKeyListener(new PttKeyManager.PttKeyListener() {
            @Override
            public void onPttPress() {
                // runOnUiThread posts the toast to the main thread, whichever thread the manager
                // invokes the listener from.
                runOnUiThread(() -> {
                    Toast.makeText(SettingsActivity.this, "PTT按键按下！", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "PTT按键按下");
                });
            }
            
            @Override
            public void onPttRelease() {
                runOnUiThread(() -> {
                    Toast.makeText(SettingsActivity.this, "PTT按键释放", Toast.LENGTH_SHORT).show();
                    Log.i(TAG, "PTT按键释放");
                });
            }
        });
    }
}
