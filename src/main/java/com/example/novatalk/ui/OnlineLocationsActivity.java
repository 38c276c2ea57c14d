/*
 * Shows the current locations of online users in a list fetched from the server, with buttons to
 * go back, reload and stop the background location service. onCreate sets up the API client, binds
 * the views, attaches the adapter and starts the first load. Each load disables the refresh button
 * until Retrofit reports back. It then fills the adapter, switches to the empty-state text, or
 * toasts the server message or HTTP code.
 */
package com.example.novatalk.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.novatalk.R;
import com.example.novatalk.adapter.LocationAdapter;
import com.example.novatalk.model.ApiResult;
import com.example.novatalk.model.LocationInfo;
import com.example.novatalk.network.ApiClient;
import com.example.novatalk.network.ApiService;
import com.example.novatalk.service.LocationManagerService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnlineLocationsActivity extends AppCompatActivity {
    private static final String TAG = "OnlineLocationsActivity";
    
    private RecyclerView rvLocations;
    private LocationAdapter locationAdapter;
    private TextView tvEmpty;
    private Button btnBack, btnRefresh, btnCloseLocation;
    
    private ApiService apiService;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_locations);
        
        // Initialises the shared client with this activity before asking it for the Retrofit
        // instance that the ApiService proxy is created from.
        ApiClient.init(this);
        apiService = ApiClient.getClient().create(ApiService.class);
        
        // Order matters: initViews assigns rvLocations and btnRefresh, which initAdapter and
        // loadOnlineLocations use immediately.
        initViews();
        initAdapter();
        loadOnlineLocations();
    }
    
    private void initViews() {
        rvLocations = findViewById(R.id.rvLocations);
        tvEmpty = findViewById(R.id.tvEmpty);
        btnBack = findViewById(R.id.btnBack);
        btnRefresh = findViewById(R.id.btnRefresh);
        btnCloseLocation = findViewById(R.id.btnCloseLocation);
        
        // 返回按钮
        btnBack.setOnClickListener(v -> finish());
        
        // 刷新按钮
        btnRefresh.setOnClickListener(v -> {
            loadOnlineLocations();
        });
        
        // 关闭定位服务按钮
        btnCloseLocation.setOnClickListener(v -> {
            closeLocationService();
        });
    }
    
    /**
     * 关闭定位服务
     */
    private void closeLocationService() {
        Log.d(TAG, "关闭定位服务");
        LocationManagerService.stopService(this);
        Toast.makeText(this, "定位服务已关闭", Toast.LENGTH_SHORT).show();
        finish(); // 关闭页面
    }
    
    private void initAdapter() {
        locationAdapter = new LocationAdapter();
        rvLocations.setLayoutManager(new LinearLayoutManager(this));
        rvLocations.setAdapter(locationAdapter);
    }
    
    private void loadOnlineLocations() {
        Log.d(TAG, "加载在线用户位置");
        
        // Disabling the button stops repeated taps from queuing overlapping requests; onResponse
        // and onFailure both re-enable it and restore its label.
        btnRefresh.setEnabled(false);
        btnRefresh.setText("加载中...");
        
        // Retrofit runs the request asynchronously and on Android delivers these callbacks on the
        // main thread, so views are updated directly inside them.
        apiService.getOnlineUserLocations().enqueue(new Callback<ApiResult<List<LocationInfo>>>() {
            @Override
            public void onResponse(Call<ApiResult<List<LocationInfo>>> call, 
                                 Response<ApiResult<List<LocationInfo>>> response) {
                btnRefresh.setEnabled(true);
                btnRefresh.setText("刷新位置列表");
                
                // A non-2xx status or an empty body only shows the HTTP code; the list and empty
                // text keep whatever state the previous load left.
                if (response.isSuccessful() && response.body() != null) {
                    // The envelope's own code must be 200 even when HTTP succeeded; for example
                    // code 500 with a null message toasts the fallback text instead.
                    if (response.body().getCode() == 200) {
                        List<LocationInfo> locations = response.body().getData();
                        if (locations != null && !locations.isEmpty()) {
                            Log.d(TAG, "加载到 " + locations.size() + " 个在线用户位置");
                            locationAdapter.setLocations(locations);
                            rvLocations.setVisibility(View.VISIBLE);
                            tvEmpty.setVisibility(View.GONE);
                        } else {
                            Log.d(TAG, "暂无在线用户位置");
                            // A null or empty data list clears the adapter by passing null and
                            // swaps the RecyclerView for the empty-state text.
                            locationAdapter.setLocations(null);
                            rvLocations.setVisibility(View.GONE);
                            tvEmpty.setVisibility(View.VISIBLE);
                        }
                    } else {
                        String errorMsg = response.body().getMessage() != null ? 
                            response.body().getMessage() : "未知错误";
                        Log.e(TAG, "获取位置失败: " + errorMsg);
                        Toast.makeText(OnlineLocationsActivity.this, "获取位置失败: " + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.e(TAG, "HTTP错误: " + response.code());
                    Toast.makeText(OnlineLocationsActivity.this, "网络错误: " + response.code(), Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResult<List<LocationInfo>>> call, Throwable t) {
                btnRefresh.setEnabled(true);
                btnRefresh.setText("刷新位置列表");
                
                // Reached for transport problems such as no connection, or a body that cannot be
                // converted, where there is no HTTP response to inspect.
                Log.e(TAG, "加载失败", t);
                Toast.makeText(OnlineLocationsActivity.this, "加载失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
