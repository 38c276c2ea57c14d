/*
 * Signs the user in and moves on to the group call screen (CallActivity), keeping the session in
 * the "NovaTalkPrefs" preferences. If a token is already stored, onCreate starts the background
 * services and goes straight on. Otherwise the typed DMR id and password are posted as JSON,
 * together with the app version and type. A successful reply is saved, and GroupMonitorService and
 * WebSocketService are started. On Android 13+ notification permission is requested first, and the
 * step after login then resumes from the permission result, the "keep using" button of the
 * settings dialog, or onResume. That step either opens CallActivity on the saved default group, or
 * first fetches the user's groups and saves the first one as the default.
 */
package com.example.novatalk.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.novatalk.R;
import com.example.novatalk.databinding.ActivityLoginBinding;
import com.example.novatalk.model.ApiResult;
import com.example.novatalk.model.CallGroup;
import com.example.novatalk.model.LoginResponse;
import com.example.novatalk.network.ApiClient;
import com.example.novatalk.network.ApiService;
import com.example.novatalk.service.GroupMonitorService;
import com.example.novatalk.service.WebSocketService;
import com.google.gson.JsonObject;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    /**
     * This code is matched in onRequestPermissionsResult, so only the notification request made
     * here is handled there.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1001;

    private ActivityLoginBinding binding;
    private SharedPreferences prefs;
    /**
     * These hold the pending continuation across the permission dialog and onResume.
     * needFetchGroups is true when the login reply had no default group. userIdForGroups is above 0
     * while the continuation is pending; starting it (startCallActivity or the group fetch) sets it
     * back to 0, so it runs once.
     */
    private boolean needFetchGroups = false;
    private long userIdForGroups = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化 API Client
        ApiClient.init(this);
        
        // 先设置布局
        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The same file holds the token, user fields, remember-me flag and default group keys that
        // startCallActivity reads back.
        prefs = getSharedPreferences("NovaTalkPrefs", MODE_PRIVATE);

        // 设置UI
        setupUI();

        // 如果已经登录，直接进入
        if (prefs.contains("token")) {
            // 已登录，直接启动服务并进入CallActivity
            startBackgroundServices();
            // startCallActivity finishes this activity, so the login form is only seen briefly;
            // userIdForGroups stays 0 here, so onResume has nothing to resume.
            startCallActivity();
        }
    }

    private void setupUI() {
        binding.btnLogin.setOnClickListener(v -> attemptLogin());
        
        // 加载保存的凭据
        boolean rememberMe = prefs.getBoolean("remember_me", false);
        // Only the DMR id is restored; the password is never written, and any old "password" entry
        // is removed on each successful login.
        if (rememberMe) {
            binding.etDmrId.setText(prefs.getString("dmr_id", ""));
            binding.cbRememberMe.setChecked(true);
        }
    }

    private void attemptLogin() {
        String dmrId = binding.etDmrId.getText().toString().trim();
        String password = binding.etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(dmrId) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.login_error_empty_fields, Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled until one of the callbacks re-enables it, which blocks
        // duplicate login requests.
        binding.btnLogin.setEnabled(false);
        binding.btnLogin.setText(R.string.loading);

        // 获取APP版本号
        String appVersion;
        try {
            // If the package lookup throws, "1.0.0" is sent so the request still carries a
            // version.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e(TAG, "获取APP版本号失败，使用默认值", e);
            appVersion = "1.0.0";
        }

        // 构建请求JSON（包含APP版本号和类型）
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("dmrId", dmrId);
        jsonBody.addProperty("password", password);
        jsonBody.addProperty("appVersion", appVersion);
        jsonBody.addProperty("appType", "android");

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json"),
                jsonBody.toString()
        );

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        // Retrofit delivers these callbacks on the Android main thread, so they can touch views
        // directly.
        apiService.login(body).enqueue(new Callback<ApiResult<LoginResponse>>() {
            @Override
            public void onResponse(Call<ApiResult<LoginResponse>> call, Response<ApiResult<LoginResponse>> response) {
                // 界面已销毁（如旋转屏幕），忽略这次登录应答
                if (binding == null) {
                    return;
                }
                binding.btnLogin.setEnabled(true);
                binding.btnLogin.setText(R.string.login_button);

                Log.d(TAG, "Login response code: " + response.code());
                Log.d(TAG, "Login response body: " + response.body());

                // Success needs a non-null body with isSuccess; getData is then used without a
                // null check.
                if (response.body() != null && response.body().isSuccess()) {
                    LoginResponse loginData = response.body().getData();
                    Log.d(TAG, "LoginResponse data: " + loginData);
                    Log.d(TAG, "DefaultGroupId: " + loginData.getDefaultGroupId());
                    Log.d(TAG, "DefaultGroupNumber: " + loginData.getDefaultGroupNumber());
                    Log.d(TAG, "DefaultGroupName: " + loginData.getDefaultGroupName());

                    // 记录Android版本和权限状态
                    int androidVersion = Build.VERSION.SDK_INT;
                    Log.d(TAG, "Android版本: " + androidVersion);
                    Log.d(TAG, "是否需要通知权限: " + (androidVersion >= Build.VERSION_CODES.TIRAMISU));

                    // 保存登录信息
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("token", loginData.getToken());
                    editor.putLong("user_id", loginData.getUserId());
                    // This server-side dmr_id is overwritten below by the typed id when
                    // remember-me is checked, because the later put on the same editor wins.
                    editor.putString("dmr_id", loginData.getDmrId());
                    editor.putString("callsign", loginData.getCallsign());
                    editor.putString("user_name", loginData.getUsername());
                    
                    // 保存默认组信息
                    if (loginData.getDefaultGroupId() != null) {
                        editor.putLong("default_group_id", loginData.getDefaultGroupId());
                        editor.putString("default_group_number", loginData.getDefaultGroupNumber());
                        editor.putString("default_group_name", loginData.getDefaultGroupName());
                    }
                    
                    // 保存凭据（如果勾选了记住我）
                    editor.remove("password");
                    if (binding.cbRememberMe.isChecked()) {
                        editor.putString("dmr_id", dmrId);
                        editor.putBoolean("remember_me", true);
                    } else {
                        editor.putBoolean("remember_me", false);
                    }

                    // apply writes to disk asynchronously but updates the in-memory preferences at
                    // once, so startCallActivity sees these values right away.
                    editor.apply();

                    Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    
                    // 检查通知权限并启动后台服务
                    requestNotificationPermissionAndStartServices(
                        loginData.getDefaultGroupId() == null, 
                        loginData.getUserId()
                    );
                } else {
                    // 登录失败，显示详细错误信息
                    String errorMsg = "登录失败";
                    // A null message keeps the default text, so the toast below always has one.
                    if (response.body() != null && response.body().getMessage() != null) {
                        errorMsg = response.body().getMessage();
                    }
                    Log.e(TAG, "Login failed: " + errorMsg);

                    // 如果是APP版本问题，弹出升级提示
                    if (errorMsg != null && (errorMsg.contains("APP版本过低") ||
                                            errorMsg.contains("APP版本号不能为空"))) {
                        showUpdateDialog(errorMsg);
                        return;
                    }

                    // 尝试读取error body
                    if (response.errorBody() != null) {
                        try {
                            // The error body can be read only once, and here it is read just for
                            // logging.
                            String errorBody = response.errorBody().string();
                            Log.e(TAG, "Error body: " + errorBody);
                        } catch (Exception e) {
                            Log.e(TAG, "Error reading error body", e);
                        }
                    }
                    
                    Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<LoginResponse>> call, Throwable t) {
                // Same destroyed-screen check as in onResponse: binding is null once onDestroy has
                // run.
                if (binding == null) {
                    return;
                }
                binding.btnLogin.setEnabled(true);
                binding.btnLogin.setText(R.string.login_button);
                Log.e(TAG, "Login request failed", t);
                String errorMsg = "服务不可用";
                Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 显示APP更新提示对话框
     * @param message 服务器返回的错误消息
     */
    private void showUpdateDialog(String message) {
        // The positive button only shows a toast; the button is already re-enabled, so the user
        // can try again after the dialog closes.
        new AlertDialog.Builder(this)
                .setTitle("需要更新APP")
                .setMessage(message + "\n\n请下载最新版本使用")
                .setPositiveButton("去更新", (dialog, which) -> {
                    // 显示一个提示
                    Toast.makeText(this, "请联系管理员获取最新版本", Toast.LENGTH_LONG).show();
                })
                .setCancelable(false)
                .show();
    }
    
    /**
     * 请求通知权限并启动后台服务
     *
     * @param needFetchGroups 是否需要获取用户组列表
     * @param userId 用户ID
     */
    private void requestNotificationPermissionAndStartServices(boolean needFetchGroups, long userId) {
        // 保存参数，用于权限回调和onResume中使用
        this.needFetchGroups = needFetchGroups;
        // A user id above 0 marks a pending continuation, which lets onResume pick it up after a
        // trip to Settings.
        this.userIdForGroups = userId;
        
        // 先启动后台服务
        startBackgroundServices();
        
        // Android 13 (Tiramisu) 及以上需要请求通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "请求通知权限");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_REQUEST_CODE);
            } else {
                Log.d(TAG, "已有通知权限，直接进入");
                // 已经有权限，直接进入
                if (needFetchGroups) {
                    // With permission already granted there is no dialog, so the continuation runs
                    // immediately.
                    fetchUserGroupsAndStartCall(userId);
                } else {
                    startCallActivity();
                }
            }
        } else {
            // Android 13以下不需要请求通知权限
            Log.d(TAG, "Android 13以下，不需要请求通知权限");
            // Below API 33 notifications need no runtime grant, so this path never waits.
            if (needFetchGroups) {
                fetchUserGroupsAndStartCall(userId);
            } else {
                startCallActivity();
            }
        }
    }
    
    /**
     * 启动后台服务
     */
    private void startBackgroundServices() {
        Intent monitorIntent = new Intent(this, GroupMonitorService.class);
        monitorIntent.setAction("START_MONITOR");
        // startService returns null when the service cannot be found; the result is only logged
        // here.
        ComponentName result = startService(monitorIntent);
        Log.d(TAG, "GroupMonitorService 启动结果: " + (result != null));
        
        Intent wsIntent = new Intent(this, WebSocketService.class);
        ComponentName wsResult = startService(wsIntent);
        Log.d(TAG, "WebSocketService 启动结果: " + (wsResult != null));
    }
    
    /**
     * 启动通话界面
     */
    private void startCallActivity() {
        // Clearing this first means an onResume that runs later does not start the continuation a
        // second time.
        userIdForGroups = 0; // 后续流程已开始，onResume不再重复
        // 获取默认组信息并直接启动CallActivity
        long defaultGroupId = prefs.getLong("default_group_id", 0);
        String defaultGroupNumber = prefs.getString("default_group_number", "");
        String defaultGroupName = prefs.getString("default_group_name", "");

        Log.d(TAG, "startCallActivity - defaultGroupId: " + defaultGroupId);
        Log.d(TAG, "startCallActivity - defaultGroupNumber: " + defaultGroupNumber);
        Log.d(TAG, "startCallActivity - defaultGroupName: " + defaultGroupName);

        Intent callIntent = new Intent(this, CallActivity.class);

        // Both a positive id and a non-empty number are needed; for example, id 5 with an empty
        // number falls back to group "1".
        if (defaultGroupId > 0 && !TextUtils.isEmpty(defaultGroupNumber)) {
            // 有默认组信息，使用默认组启动
            callIntent.putExtra("callType", "GROUP");
            callIntent.putExtra("groupId", defaultGroupId);
            callIntent.putExtra("groupNumber", defaultGroupNumber);
            // An empty stored name falls back to the group number as the title.
            callIntent.putExtra("groupName", TextUtils.isEmpty(defaultGroupName) ? defaultGroupNumber : defaultGroupName);
        } else {
            // 没有默认组信息，使用默认的组号1
            callIntent.putExtra("callType", "GROUP");
            callIntent.putExtra("groupId", 1);
            callIntent.putExtra("groupNumber", "1");
            callIntent.putExtra("groupName", "默认组");
        }

        startActivity(callIntent);
        // Finishing removes the login screen from the back stack once CallActivity has been
        // requested.
        finish();
    }

    /**
     * 获取用户组列表并启动通话
     *
     * @param userId 用户ID
     */
    private void fetchUserGroupsAndStartCall(long userId) {
        // This is cleared before the request returns, so if the fetch fails or returns no groups
        // the user stays on this screen with nothing pending and can log in again.
        userIdForGroups = 0; // 后续流程已开始，onResume不再重复
        Log.d(TAG, "获取用户组列表，userId: " + userId);
        ApiService apiService = ApiClient.getClient().create(ApiService.class);

        apiService.getUserGroups(userId).enqueue(new Callback<ApiResult<List<CallGroup>>>() {
            @Override
            public void onResponse(Call<ApiResult<List<CallGroup>>> call,
                                 Response<ApiResult<List<CallGroup>>> response) {
                if (response.body() != null && response.body().isSuccess() && response.body().getData() != null) {
                    List<CallGroup> groups = response.body().getData();
                    Log.d(TAG, "获取到用户组数量: " + groups.size());

                    // The first group in the list becomes the default; an empty list only shows a
                    // toast and opens no screen.
                    if (!groups.isEmpty()) {
                        // 使用第一个组作为默认组
                        CallGroup defaultGroup = groups.get(0);
                        Log.d(TAG, "使用第一个组: " + defaultGroup.getGroupNumber() + " - " + defaultGroup.getName());

                        // 保存默认组信息到SharedPreferences
                        SharedPreferences.Editor editor = prefs.edit();
                        // These are written before startCallActivity, which reads them back from
                        // the same preferences to build its Intent.
                        editor.putLong("default_group_id", defaultGroup.getId());
                        editor.putString("default_group_number", defaultGroup.getGroupNumber());
                        editor.putString("default_group_name", defaultGroup.getName());
                        editor.apply();

                        startCallActivity();
                    } else {
                        Toast.makeText(LoginActivity.this, "没有可用的组", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.e(TAG, "获取用户组失败");
                    Toast.makeText(LoginActivity.this, "获取用户组失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResult<List<CallGroup>>> call, Throwable t) {
                Log.e(TAG, "获取用户组失败: " + t.getMessage());
                Toast.makeText(LoginActivity.this, "获取用户组失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array means the request was interrupted, and it is handled the
            // same way as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予
                Toast.makeText(this, "通知权限已授予", Toast.LENGTH_SHORT).show();
            } else {
                // 权限被拒绝
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // After a denial, a false rationale result means the system will no longer
                    // show the prompt, so Settings is offered instead of asking again.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                        // 用户选择了"不再询问"，引导用户到设置页面
                        new android.app.AlertDialog.Builder(this)
                                .setTitle("需要通知权限")
                                .setMessage("NovaTalk需要在后台运行并接收语音，您选择了不再询问权限。请去设置中手动开启通知权限。")
                                .setPositiveButton("去设置", (dialog, which) -> {
                                    // Opens this app's details page in Settings; when the user
                                    // comes back, onResume finds the grant and resumes, since
                                    // userIdForGroups is still set.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                })
                                .setNegativeButton("继续使用", (dialog, which) -> {
                                    // 继续进入应用
                                    if (needFetchGroups) {
                                        fetchUserGroupsAndStartCall(userIdForGroups);
                                    } else {
                                        startCallActivity();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                        // Returning here holds the continuation until a dialog button is pressed,
                        // so it does not run twice.
                        return;
                    } else {
                        // 用户只是暂时拒绝
                        Toast.makeText(this, "需要通知权限才能在后台接收语音", Toast.LENGTH_LONG).show();
                    }
                }
            }
            
            // 继续进入应用
            if (needFetchGroups) {
                fetchUserGroupsAndStartCall(userIdForGroups);
            } else {
                startCallActivity();
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // 检查权限是否已授予（例如用户从设置页面返回）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "检测到通知权限已授予");
                // 如果之前正在等待权限，继续后续流程
                if (userIdForGroups > 0) {
                    if (needFetchGroups) {
                        fetchUserGroupsAndStartCall(userIdForGroups);
                    } else {
                        startCallActivity();
                    }
                    // Both fields are reset again here, so a later resume finds nothing pending.
                    needFetchGroups = false;
                    userIdForGroups = 0;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling binding is what lets the login callbacks detect a destroyed screen and return
        // early.
        binding = null;
    }
}
