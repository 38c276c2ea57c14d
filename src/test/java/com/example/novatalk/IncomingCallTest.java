/*
 * Checks the two ways an incoming single call reaches the app, each started by a peer posting to
 * api/calls/single. In the first test a WebSocketService is connected to the stub server, and the
 * application starts IncomingCallActivity. In the second no WebSocket runs, and the group call
 * screen starts it when it sees audio for the user's negative group id. Both tests then check the
 * caller's callsign and number on the ringing screen. Accepting hands off to SingleCallActivity,
 * where PCM must pass both ways, and rejecting finishes the ringing screen.
 */
package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.example.novatalk.service.WebSocketService;
import com.example.novatalk.ui.IncomingCallActivity;
import com.example.novatalk.ui.SingleCallActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

/** J6: a call from a peer rings the app, by the WebSocket's CALL_INVITE or by its audio; accept or reject. */
public class IncomingCallTest extends AppTest {
    /**
     * Set only by the WebSocket test; it stays null in the group-mode test, which is why
     * stopWebSocket checks it before destroying.
     */
    private ServiceController<WebSocketService> webSocket;

    @After
    public void stopWebSocket() {
        if (webSocket != null) {
            webSocket.destroy();
        }
    }

    /** The peer calls the app's user (4600001) through the server; returns the call id. */
    private static long callApp(Peer peer) {
        // The receiver is always the signed-in user 4600001, so the call rings the app whichever
        // peer places it.
        JsonObject body = new JsonObject();
        body.addProperty("callerDmrId", peer.dmrId);
        body.addProperty("receiverDmrId", "4600001");
        return peer.post("api/calls/single", body).getAsJsonObject("data").get("id").getAsLong();
    }

    /** Waits until the application (not an activity) starts an activity of this type. */
    private Intent startedByApp(Class<? extends Activity> type) {
        // A one-element array, because the lambda can only capture effectively final locals; the
        // match is handed out through it.
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            // getNextStartedActivity takes each start off the queue, so any start of another type
            // seen while polling is dropped, not kept for later.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && type.getName().equals(next.getComponent().getClassName())) {
                found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void aCallInviteRingsAndAcceptingTalksBothWays() throws Exception {
        Peer self = signIn("4600001");
        Peer lina = peer("4600002");
        // Creates the service and delivers one start command with startId 1, as Android would
        // after startService.
        webSocket = Robolectric.buildService(WebSocketService.class, new Intent(app, WebSocketService.class))
                .create().startCommand(0, 1);
        // The server's CONNECTED answer (logged, not broadcast) follows its registering the user.
        waitFor("the app's WebSocket connected", () -> ShadowLog.getLogsForTag("WebSocketService").stream()
                .anyMatch(log -> log.msg.contains("收到CONNECTED确认")));

        // The call is placed only after CONNECTED, so the server already has the user registered
        // when it sends the invite.
        long callId = callApp(lina);
        // Taken from the application's start queue, because the service, not an activity, opens
        // the ringing screen.
        IncomingCallActivity ringing = open(IncomingCallActivity.class, startedByApp(IncomingCallActivity.class));
        assertEquals("巡逻二号", text(ringing, R.id.tvCallerName));
        assertEquals("4600002", text(ringing, R.id.tvCallerNumber));

        ringing.findViewById(R.id.btnAccept).performClick();
        Intent answer = started(ringing, SingleCallActivity.class);
        assertTrue(answer.getBooleanExtra("autoAnswer", false));
        assertEquals(callId, answer.getLongExtra("callId", 0));
        SingleCallActivity single = open(SingleCallActivity.class, answer);
        waitFor("call connected", () -> "通话中".equals(text(single, R.id.tvCallStatus)));

        // The caller joins its call's media; each side hears the other's PCM as it was sent.
        lina.connectMedia(callId, -self.id);
        // A single call's audio is addressed to the negated user id of the callee, here -self.id,
        // in place of a group id.
        talkUntilHeard(lina, callId, -self.id, pcm(1));
        microphone(pcm(2));
        View ptt = single.findViewById(R.id.btnPtt);
        touch(ptt, MotionEvent.ACTION_DOWN);
        // Each poll reads one frame from the peer, and the wait ends on the first frame equal to
        // the microphone PCM.
        waitFor("the caller hears the app", () -> Arrays.equals(pcm(2), receive(lina, 200)));
        touch(ptt, MotionEvent.ACTION_UP);
    }

    @Test
    public void singleCallAudioInGroupModeRingsAndRejectingClosesTheScreen() throws Exception {
        Peer self = signIn("4600001");
        Peer lina = peer("4600002");
        Activity call = openGroup(1, "1001", "一组");

        // No WebSocket here: only the caller's audio (groupId < 0) reaches the watching screen.
        long callId = callApp(lina);
        lina.connectMedia(callId, -self.id);
        Intent[] ring = new Intent[1];
        waitFor("IncomingCallActivity started", () -> {
            try {
                // The frame is sent again on every poll, so the test does not depend on any one
                // frame arriving after the screen is ready.
                lina.sendAudio(callId, -self.id, pcm(1), Peer.KEY);
            } catch (IOException e) {
                // The lambda cannot throw a checked IOException, so it is wrapped and fails the
                // test as an unchecked one.
                throw new UncheckedIOException(e);
            }
            // Read from the call screen's own queue, unlike the WebSocket path, where the
            // application starts the ringing screen.
            ring[0] = shadowOf(call).getNextStartedActivity();
            return ring[0] != null && IncomingCallActivity.class.getName().equals(ring[0].getComponent().getClassName());
        });
        // The ring intent carries the server's call id and the caller's user id, both taken from
        // the audio path.
        assertEquals(callId, ring[0].getLongExtra("callId", 0));
        assertEquals(lina.id, ring[0].getLongExtra("callerUserId", 0));

        IncomingCallActivity ringing = open(IncomingCallActivity.class, ring[0]);
        assertEquals("巡逻二号", text(ringing, R.id.tvCallerName));
        assertEquals("4600002", text(ringing, R.id.tvCallerNumber));
        ringing.findViewById(R.id.btnReject).performClick();
        assertTrue(ringing.isFinishing());
    }
}
