/*
 * OkHttp interceptor that adds a Bearer Authorization header built from the stored token to each
 * request, and leaves the request unchanged when no token is stored.
 */
package com.example.novatalk.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {
    private final Context context;
    private final SharedPreferences prefs;

    public AuthInterceptor(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("NovaTalkPrefs", Context.MODE_PRIVATE);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // The token is read on each request, so saving or removing it takes effect on the next
        // call.
        String token = prefs.getString("token", null);

        Request.Builder builder = chain.request().newBuilder();
        if (token != null) {
            builder.addHeader("Authorization", "Bearer " + token);
        }

        return chain.proceed(builder.build());
    }
}
