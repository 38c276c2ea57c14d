/*
 * Lazily builds one shared Retrofit instance whose OkHttp client adds stored credentials to each
 * request, logs traffic only in debuggable builds, parses JSON leniently and delivers callbacks on
 * the main thread. init must run with a Context before the first getClient call. After that the
 * cached instance is returned as is, so later changes to the base URL or timeouts do not reach it.
 */
package com.example.novatalk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.novatalk.Constant;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static final String TAG = "ApiClient";
    private static Retrofit retrofit = null;
    private static Context appContext = null;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static Retrofit getClient() {
        if (retrofit == null) {
            // Without a context neither preferences nor build flags can be read, so the build
            // fails here rather than at the first request.
            if (appContext == null) {
                Log.e(TAG, "ApiClient not initialized! Please call ApiClient.init() first.");
                throw new IllegalStateException("ApiClient not initialized. Call ApiClient.init(Context) first.");
            }

            // 创建日志拦截器（仅可调试构建记录请求头和请求体，正式构建不把Token、密码写入日志）
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            boolean debuggable = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            logging.setLevel(debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

            // 创建Token拦截器，动态添加Token到请求头
            Interceptor tokenInterceptor = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    try {
                        // Preferences are read on each request, so a token saved at login or
                        // cleared at logout applies to the next call without rebuilding the
                        // client.
                        SharedPreferences prefs = appContext.getSharedPreferences("NovaTalkPrefs", Context.MODE_PRIVATE);
                        String token = prefs.getString("token", "");
                        long userId = prefs.getLong("user_id", 0);

                        Request request = chain.request();
                        Request.Builder builder = request.newBuilder();

                        // 添加Authorization头
                        if (!token.isEmpty()) {
                            // header() replaces any Authorization value already on the request
                            // instead of adding a second one; an empty stored token sends no
                            // header.
                            builder.header("Authorization", "Bearer " + token);
                            Log.d(TAG, "Adding token to request");
                        }

                        // 添加X-User-Id头
                        if (userId > 0) {
                            builder.header("X-User-Id", String.valueOf(userId));
                        }

                        return chain.proceed(builder.build());
                    } catch (IOException e) {
                        // 网络错误交给调用方，不再不带认证头重发请求
                        throw e;
                    } catch (Exception e) {
                        Log.e(TAG, "Error in token interceptor", e);
                        // Any non-IO failure while reading preferences or building headers falls
                        // back to sending the original request without the added headers.
                        return chain.proceed(chain.request());
                    }
                }
            };

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .addInterceptor(tokenInterceptor)
                    .addInterceptor(logging)
                    .build();

            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            String baseUrl = Constant.BASE_URL;
            Log.d(TAG, "BASE_URL: " + baseUrl);

            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    // 回调在主线程执行（界面和Toast只能在主线程操作）
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build();
        }
        return retrofit;
    }
}
