package com.example.novatalk;

import com.example.novatalk.media.AesGcmEncryption;
import com.example.novatalk.media.UdpPacketEncoder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * A second user, spoken for by a test: it signs in to the stand-in server and talks to it over HTTP,
 * the WebSocket and UDP, framing and encrypting audio with the app's own UdpPacketEncoder and
 * AesGcmEncryption, as another handset would.
 */
final class Peer {
    static final byte[] KEY = key("YOUR_ENCRYPTION_KEY");

    final long id;
    final String dmrId;
    final String callsign;
    final String token;
    final JsonObject login;
    final BlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();
    private final OkHttpClient http = new OkHttpClient();
    private final Gson gson = new Gson();
    private DatagramSocket udp;
    private WebSocket webSocket;
    private int sequence;

    Peer(String dmrId, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("dmrId", dmrId);
        body.addProperty("password", password);
        body.addProperty("appVersion", "1.0.0");
        body.addProperty("appType", "android");
        login = call("api/auth/login", body, null).getAsJsonObject("data");
        this.id = login.get("userId").getAsLong();
        this.dmrId = dmrId;
        this.callsign = login.get("callsign").getAsString();
        this.token = login.get("token").getAsString();
    }

    /** The 32-byte key as the app derives it from its key text. */
    static byte[] key(String text) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.ISO_8859_1), 32);
    }

    JsonObject post(String path, JsonObject body) {
        return call(path, body, token);
    }

    JsonObject get(String path) {
        return call(path, null, token);
    }

    private JsonObject call(String path, JsonObject body, String bearer) {
        Request.Builder request = new Request.Builder().url(Constant.BASE_URL + path);
        if (body != null) {
            request.post(RequestBody.create(gson.toJson(body), MediaType.parse("application/json")));
        }
        if (bearer != null) {
            request.header("Authorization", "Bearer " + bearer);
        }
        try (Response response = http.newCall(request.build()).execute()) {
            return gson.fromJson(response.body().string(), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Joins a call's media on a fresh UDP socket; groupId is a group number or -peerUserId. */
    void connectMedia(long callId, long groupId) throws IOException {
        if (udp == null) {
            udp = new DatagramSocket();
            udp.setSoTimeout(200);
        }
        JsonObject body = new JsonObject();
        body.addProperty("userId", id);
        body.addProperty("callId", callId);
        body.addProperty("groupId", groupId);
        body.addProperty("clientPort", udp.getLocalPort());
        post("media/connect", body);
    }

    /** Watches a group as the app does: group call, media/connect, then a PTT press and release. */
    long watch(String groupNumber) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("callerDmrId", dmrId);
        body.addProperty("groupNumber", groupNumber);
        body.addProperty("monitor", true);
        long callId = post("api/calls/group", body).getAsJsonObject("data").get("id").getAsLong();
        connectMedia(callId, Long.parseLong(groupNumber));
        send(UdpPacketEncoder.encodePttPressFrame(callId, id, Long.parseLong(groupNumber), ++sequence));
        return callId;
    }

    /** Sends one PCM frame as UdpMediaTransport.sendAudio does, encrypted with the given key. */
    void sendAudio(long callId, long groupId, byte[] pcm, byte[] key) throws IOException {
        byte[] payload = new AesGcmEncryption(key).encrypt(pcm);
        send(UdpPacketEncoder.encodeAudioFrame(++sequence, System.currentTimeMillis(), callId, id, groupId,
                payload, true));
    }

    void send(byte[] frame) throws IOException {
        udp.send(new DatagramPacket(frame, frame.length, InetAddress.getByName(Constant.SERVER_IP),
                Constant.SERVER_PORT));
    }

    /** The decrypted PCM of the next audio frame that reaches this user, or null within the time. */
    byte[] receiveAudio(long millis) throws IOException {
        long end = System.currentTimeMillis() + millis;
        byte[] buffer = new byte[4096];
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            }
            ByteBuffer frame = ByteBuffer.wrap(buffer, 0, packet.getLength()).order(ByteOrder.LITTLE_ENDIAN);
            if (packet.getLength() < 45 || frame.get(3) != 0) {
                continue;
            }
            byte[] payload = Arrays.copyOfRange(buffer, 45, 45 + frame.getInt(41));
            return new AesGcmEncryption(KEY).decrypt(payload);
        }
        return null;
    }

    /** Opens this user's signalling WebSocket; its messages land in {@link #messages}. */
    void openWebSocket() throws InterruptedException {
        Request request = new Request.Builder().url(Constant.WEBSOCKET_URL + "?userId=" + id).build();
        webSocket = http.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                messages.add(gson.fromJson(text, JsonObject.class));
            }
        });
        JsonObject connected = messages.poll(5, TimeUnit.SECONDS);
        if (connected == null || !"CONNECTED".equals(connected.get("type").getAsString())) {
            throw new IllegalStateException("WebSocket did not connect: " + connected);
        }
    }

    void close() {
        if (udp != null) {
            udp.close();
        }
        if (webSocket != null) {
            webSocket.close(1000, "bye");
        }
    }
}
