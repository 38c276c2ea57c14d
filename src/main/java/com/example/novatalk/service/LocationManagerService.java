/*
 * Runs as a started service that turns GPS fixes into uploads. startService puts the DMR ID and
 * call ID in the intent; onStartCommand stores them and registers one listener on the GPS
 * provider. Each fix is sent to the server in the background together with the battery level. A
 * successful reply is broadcast to the app's own package, while failures are only logged.
 * stopService ends it, and onDestroy unregisters the listener so no further fixes arrive.
 */
package com.example.novatalk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.example.novatalk.model.ApiResult;
import com.example.novatalk.model.LocationInfo;
import com.example.novatalk.model.LocationUploadRequest;
import com.example.novatalk.network.ApiClient;
import com.example.novatalk.network.ApiService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 定位服务
 * 向系统 LocationManager 请求 GPS 定位，每个定位点通过 api/locations/upload 上传，
 * 上传成功后发送 LOCATION_UPLOADED 广播
 */
public class LocationManagerService extends Service {

    private static final String TAG = "LocationManagerService";
    public static final String ACTION_LOCATION_UPLOADED = "com.example.novatalk.LOCATION_UPLOADED";
    private static final String EXTRA_DMR_ID = "dmr_id";
    private static final String EXTRA_CALL_ID = "call_id";
    private static final long MIN_TIME_MS = 10000; // 最短定位间隔10秒
    /**
     * Zero distance: updates are limited only by the 10 second interval, not by how far the device
     * moved.
     */
    private static final float MIN_DISTANCE_M = 0;

    private LocationManager locationManager;
    private LocationListener locationListener;
    private String dmrId;
    private long callId;

    /**
     * 启动定位服务
     */
    public static void startService(Context context, String dmrId, long callId) {
        Intent intent = new Intent(context, LocationManagerService.class);
        intent.putExtra(EXTRA_DMR_ID, dmrId);
        intent.putExtra(EXTRA_CALL_ID, callId);
        context.startService(intent);
    }

    /**
     * 停止定位服务（onDestroy 中移除定位监听）
     */
    public static void stopService(Context context) {
        context.stopService(new Intent(context, LocationManagerService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            dmrId = intent.getStringExtra(EXTRA_DMR_ID);
            // The call ID is 0 when the intent has none. A null intent keeps the values from the
            // previous start.
            callId = intent.getLongExtra(EXTRA_CALL_ID, 0);
        }
        Log.i(TAG, "定位服务启动 - dmrId: " + dmrId + ", callId: " + callId);
        requestLocationUpdates();
        // If the system kills the service, it restarts it with the last intent, so the IDs come
        // back.
        return START_REDELIVER_INTENT;
    }

    private void requestLocationUpdates() {
        if (locationListener != null) {
            return; // 已在定位
        }
        // Set before the request, so a repeated start returns early above. It is cleared again if
        // the request fails.
        locationListener = this::uploadLocation;
        try {
            // Fixes arrive on the main looper, so uploadLocation runs on the main thread and only
            // enqueues the request.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS,
                    MIN_DISTANCE_M, locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "缺少位置权限，无法定位", e);
            // Cleared so that onDestroy does not remove a listener that was never registered.
            locationListener = null;
            stopSelf();
        }
    }

    /**
     * 上传一个定位点
     */
    private void uploadLocation(Location location) {
        // hasAccuracy and hasSpeed choose between the value and null, so an unknown speed is sent
        // as null rather than 0.
        LocationUploadRequest request = new LocationUploadRequest(dmrId, callId,
                location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : null,
                location.hasSpeed() ? location.getSpeed() : null,
                getBatteryLevel());

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        apiService.uploadLocation(request).enqueue(new Callback<ApiResult<LocationInfo>>() {
            @Override
            public void onResponse(Call<ApiResult<LocationInfo>> call, Response<ApiResult<LocationInfo>> response) {
                // Success needs a parsed body with code 200. An HTTP error leaves the body null
                // and falls to the else branch.
                if (response.body() != null && response.body().isSuccess()) {
                    Log.d(TAG, "位置上传成功");
                    // setPackage limits the broadcast to receivers in this app.
                    sendBroadcast(new Intent(ACTION_LOCATION_UPLOADED).setPackage(getPackageName()));
                } else {
                    Log.w(TAG, "位置上传失败: " +
                            (response.body() != null ? response.body().getMessage() : "响应为空"));
                }
            }

            @Override
            public void onFailure(Call<ApiResult<LocationInfo>> call, Throwable t) {
                Log.w(TAG, "位置上传请求失败", t);
            }
        });
    }

    /**
     * 当前电量百分比，设备不知道时为 null
     */
    private Integer getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) getSystemService(BATTERY_SERVICE);
        int level = batteryManager != null
                ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : -1;
        // Anything outside 0 to 100 becomes null, including the -1 used above when there is no
        // BatteryManager.
        return level >= 0 && level <= 100 ? level : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            locationListener = null;
        }
        Log.i(TAG, "定位服务已停止");
    }
}
