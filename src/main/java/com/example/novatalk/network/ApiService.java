/*
 * Declares the server's REST endpoints for Retrofit. Each method maps an HTTP verb and a path
 * relative to the base URL, and returns an unexecuted Call whose body is read through the
 * ApiResult envelope. Paths under api/ cover auth, locations, calls, users, groups, the token
 * queue and emergencies, while media/ paths manage the media session. The caller decides whether
 * to enqueue or execute. No method takes credentials as a parameter; when the service is built
 * through ApiClient, its interceptor adds them.
 */
package com.example.novatalk.network;

import com.example.novatalk.model.ApiResult;
import com.example.novatalk.model.CallGroup;
import com.example.novatalk.model.LocationHistoryItem;
import com.example.novatalk.model.LocationInfo;
import com.example.novatalk.model.LocationUploadRequest;
import com.example.novatalk.model.LoginResponse;
import com.example.novatalk.model.MediaSession;
import com.example.novatalk.model.User;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {

    // 用户认证
    @POST("api/auth/login")
    Call<ApiResult<LoginResponse>> login(@Body RequestBody body);

    /**
     * Takes no arguments; the token being checked is the one the client puts in the Authorization
     * header.
     */
    @GET("api/auth/validate")
    Call<ApiResult<Boolean>> validateToken();

    @POST("api/auth/logout")
    Call<ApiResult<Void>> logout();

    // 位置上报
    @POST("api/locations/upload")
    Call<ApiResult<LocationInfo>> uploadLocation(@Body LocationUploadRequest request);

    @GET("api/locations/online")
    Call<ApiResult<List<LocationInfo>>> getOnlineUserLocations();

    /**
     * All three values are sent as query parameters, for example
     * ?latitude=31.2&longitude=121.5&radiusMeters=500.
     */
    @GET("api/locations/nearby")
    Call<ApiResult<List<LocationInfo>>> findNearbyUsers(@Query("latitude") double latitude,
                                                        @Query("longitude") double longitude,
                                                        @Query("radiusMeters") double radiusMeters);

    @GET("api/locations/user/{userId}")
    Call<ApiResult<LocationInfo>> getUserLocation(@Path("userId") long userId);

    // 呼叫管理
    @POST("api/calls/group")
    Call<ApiResult<Map<String, Object>>> initiateGroupCall(@Body RequestBody body);

    /**
     * Call setup takes a raw RequestBody, so the caller builds and serializes the JSON, and reads
     * the untyped response map by key.
     */
    @POST("api/calls/single")
    Call<ApiResult<Map<String, Object>>> initiateSingleCall(@Body RequestBody body);

    /**
     * callId is substituted into the path, so callId 42 posts to api/calls/42/answer with no body.
     */
    @POST("api/calls/{callId}/answer")
    Call<ApiResult<Void>> answerCall(@Path("callId") long callId);

    @POST("api/calls/{callId}/hangup")
    Call<ApiResult<Void>> hangupCall(@Path("callId") long callId);

    @GET("api/calls/active")
    Call<ApiResult<List<Map<String, Object>>>> getActiveCalls();

    // 媒体连接
    @POST("media/connect")
    Call<ApiResult<MediaSession>> connectMedia(@Body RequestBody body);

    /**
     * Disconnect is keyed by user id in the path, not by a session or call id.
     */
    @POST("media/disconnect/{userId}")
    Call<ApiResult<Void>> disconnectMedia(@Path("userId") long userId);

    @POST("media/ptt")
    Call<ApiResult<Void>> pttAction(@Body RequestBody body);

    @GET("media/session/{userId}")
    Call<ApiResult<MediaSession>> getMediaSession(@Path("userId") long userId);

    // 用户与群组
    @GET("api/users/search")
    Call<ApiResult<Map<String, Object>>> searchUsers(@Query("keyword") String keyword,
                                                     @Query("page") int page,
                                                     @Query("size") int size);

    /**
     * Takes an int id, unlike the long ids used by the other user and group lookups here.
     */
    @GET("api/users/{userId}")
    Call<ApiResult<User>> getUserById(@Path("userId") int userId);

    /**
     * The DMR id goes into the path as a string, and Retrofit URL-encodes it before substitution.
     */
    @GET("api/users/dmr/{dmrId}")
    Call<ApiResult<User>> getUserByDmrId(@Path("dmrId") String dmrId);

    @GET("api/users/online")
    Call<ApiResult<List<User>>> getOnlineUsers();

    @GET("api/groups/{groupId}/members")
    Call<ApiResult<List<User>>> getGroupMembers(@Path("groupId") long groupId);

    @GET("api/groups/user/{userId}")
    Call<ApiResult<List<CallGroup>>> getUserGroups(@Path("userId") long userId);

    /**
     * Returns the queue for one call as a list of untyped maps, in the order the server sends
     * them.
     */
    @GET("api/tokens/queue/{callId}")
    Call<ApiResult<List<Map<String, Object>>>> getTokenQueue(@Path("callId") long callId);

    /**
     * Request and release both take raw bodies built by the caller and return no data, so the
     * outcome is read only from the ApiResult envelope.
     */
    @POST("api/tokens/request")
    Call<ApiResult<Void>> requestToken(@Body RequestBody body);

    @POST("api/tokens/release")
    Call<ApiResult<Void>> releaseToken(@Body RequestBody body);

    // 轨迹与告警
    @GET("api/locations/history/{userId}")
    Call<ApiResult<List<LocationHistoryItem>>> getLocationHistory(
            @Path("userId") long userId,
            @Query("startTime") String startTime,
            @Query("endTime") String endTime,
            @Query("limit") int limit);

    /**
     * The call-scoped history takes no time range or limit, unlike the per-user history above.
     */
    @GET("api/locations/history/call/{callId}")
    Call<ApiResult<List<LocationHistoryItem>>> getCallLocationHistory(
            @Path("callId") long callId);

    @POST("api/emergency/call")
    Call<ApiResult<Map<String, Object>>> initiateEmergencyCall(@Body RequestBody body);

    /**
     * Sends both a path id and a JSON body, and the caller builds the body.
     */
    @POST("api/emergency/{eventId}/resolve")
    Call<ApiResult<Void>> resolveEmergencyCall(@Path("eventId") long eventId,
                                               @Body RequestBody body);

    @GET("api/emergency/active")
    Call<ApiResult<List<Map<String, Object>>>> getActiveEmergencies();

}
