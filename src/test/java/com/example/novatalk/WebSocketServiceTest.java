package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.example.novatalk.service.WebSocketService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** J14: the signalling WebSocket that the login starts, its heartbeat and its reconnection. */
public class WebSocketServiceTest extends AppTest {
    private ServiceController<WebSocketService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Builds and starts the service as the system does after LoginActivity's startService. */
    private void startService() {
        service = Robolectric.buildService(WebSocketService.class, new Intent(app, WebSocketService.class))
                .create().startCommand(0, 1);
    }

    /** How often the service has logged the text (the answers it keeps to itself show only there). */
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("WebSocketService").stream().filter(item -> item.msg.equals(text)).count();
    }

    /** The latest broadcast of the action that the service sent, or null. */
    private Intent broadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** A peer calls the signed-in user; the server pushes CALL_INVITE to the user's socket. */
    private long call(Peer caller, Peer callee) {
        JsonObject body = new JsonObject();
        body.addProperty("callerDmrId", caller.dmrId);
        body.addProperty("receiverDmrId", callee.dmrId);
        return caller.post("api/calls/single", body).getAsJsonObject("data").get("id").getAsLong();
    }

    private void waitForInvite(long callId) {
        waitFor("CALL_INVITE for call " + callId, () -> {
            Intent invite = broadcast(Constant.ACTION_CALL_INVITE);
            return invite != null && JsonParser.parseString(invite.getStringExtra(Constant.EXTRA_MESSAGE_DATA))
                    .getAsJsonObject().get("callId").getAsLong() == callId;
        });
    }

    @Test
    public void itConnectsAsTheUserDeliversInvitesAndSendsAHeartbeatEvery30Seconds() {
        Peer self = signIn("4600002");
        startService();
        // The server greets the socket of user 3 with CONNECTED; the service takes it silently.
        waitFor("CONNECTED", () -> logged("收到CONNECTED确认") == 1);

        long callId = call(peer("4600001"), self);
        waitForInvite(callId);
        JsonObject message = JsonParser.parseString(broadcast(Constant.ACTION_CALL_INVITE)
                .getStringExtra(Constant.EXTRA_MESSAGE_DATA)).getAsJsonObject();
        assertEquals("4600001", message.get("callerDmrId").getAsString());
        // The message goes to this app's receivers alone.
        assertEquals(app.getPackageName(), broadcast(Constant.ACTION_CALL_INVITE).getPackage());

        // Two seconds after opening it reports the connection and starts the heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(broadcast(Constant.ACTION_WS_CONNECTED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, logged("心跳已发送"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the first HEARTBEAT_ACK", () -> logged("收到心跳确认") == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor("the second HEARTBEAT_ACK", () -> logged("收到心跳确认") == 2);

        // CONNECTED and HEARTBEAT_ACK turned into no broadcast of their own.
        assertFalse(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> Constant.ACTION_WS_MESSAGE.equals(intent.getAction())));
    }

    @Test
    public void aServiceStartedBeforeTheLoginConnectsWhenTheLoginStartsItAgain() {
        startService(); // no one has signed in yet
        signIn("4600002");
        service.startCommand(0, 2);
        waitFor("CONNECTED", () -> logged("收到CONNECTED确认") == 1);
    }

    @Test
    public void whenTheServerComesBackItReconnectsAfterTheBackOffAndDeliversAgain() {
        Peer self = signIn("4600002");
        startService();
        waitFor("CONNECTED", () -> logged("收到CONNECTED确认") == 1);

        Stub.stop();
        waitFor("disconnected", () -> broadcast(Constant.ACTION_WS_DISCONNECTED) != null);
        Stub.start();
        // The first retry waits 2 s; the clock moves a second at a time until the server greets it again.
        waitFor("reconnected", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return logged("收到CONNECTED确认") == 2;
        });

        // The restarted server has forgotten every login: the caller signs in again.
        waitForInvite(call(peer("4600001"), self));
    }
}
