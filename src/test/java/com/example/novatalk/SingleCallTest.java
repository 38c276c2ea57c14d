package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.novatalk.model.User;
import com.example.novatalk.ui.CallActivity;
import com.example.novatalk.ui.SingleCallActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J5: the contacts dialog, and a single call from it that talks both ways and hangs up. */
public class SingleCallTest extends AppTest {

    /** Taps the contacts button and waits for the dialog with the online users. */
    private ListView openContacts(CallActivity call) {
        call.findViewById(R.id.btnContacts).performClick();
        waitFor("contacts dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lvContacts) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.lvContacts);
    }

    /** The DMR IDs that the contacts list shows. */
    private static List<String> shown(ListView list) {
        List<String> dmrIds = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            dmrIds.add(((User) list.getAdapter().getItem(i)).getDmrId());
        }
        return dmrIds;
    }

    /** The call id of the CALL_INVITE that reaches the peer's WebSocket. */
    private static long invite(Peer peer) throws InterruptedException {
        for (JsonObject message; (message = peer.messages.poll(10, TimeUnit.SECONDS)) != null; ) {
            if ("CALL_INVITE".equals(message.get("type").getAsString())) {
                return message.get("callId").getAsLong();
            }
        }
        throw new AssertionError("no CALL_INVITE reached " + peer.dmrId);
    }

    /** Holds the app's PTT with the microphone fed until the peer receives the same PCM. */
    private void pttUntilPeerHears(SingleCallActivity screen, Peer peer, byte[] frame) {
        microphone(frame);
        View ptt = screen.findViewById(R.id.btnPtt);
        touch(ptt, MotionEvent.ACTION_DOWN);
        waitFor("the peer hears the app", () -> Arrays.equals(frame, receive(peer, 200)));
        touch(ptt, MotionEvent.ACTION_UP);
    }

    @Test
    public void aContactPickedFromTheOnlineUsersIsCalledTalkedToAndHungUp() throws Exception {
        Peer self = signIn("4600001");
        Peer lina = peer("4600002");
        peer("4600003");
        peer("4600000");
        lina.openWebSocket();
        CallActivity call = openGroup(1, "1001", "一组");

        // The online users without self (4600001) and admin (4600000).
        ListView contacts = openContacts(call);
        assertEquals(Arrays.asList("4600002", "4600003"), shown(contacts));

        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        assertTrue(dialogText(), dialogText().contains("确认呼叫 李娜 (巡逻二号)"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        SingleCallActivity single = openNext(call, SingleCallActivity.class);
        assertEquals("巡逻二号 4600002", text(single, R.id.tvCallTarget));

        // The called peer joins the call's media once the server invites it.
        long callId = invite(lina);
        lina.connectMedia(callId, -self.id);
        waitFor("call connected", () -> "通话中".equals(text(single, R.id.tvCallStatus)));
        waitFor("the timer runs", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return text(single, R.id.tvCallDuration).matches("00:0[1-9]");
        });

        talkUntilHeard(lina, callId, -self.id, pcm(1));
        pttUntilPeerHears(single, lina, pcm(2));

        single.findViewById(R.id.btnHangup).performClick();
        started(single, CallActivity.class);
        // The server ended the call: it no longer relays the peer's audio to the caller.
        self.connectMedia(callId, -lina.id);
        waitFor("call ended on the server", () -> {
            try {
                lina.sendAudio(callId, -self.id, pcm(3), Peer.KEY);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return receive(self, 300) == null;
        });
    }

    @Test
    public void theCallScreenOpenedOnASingleCallKeepsItAndPlaysThePeer() throws Exception {
        Peer self = signIn("4600001");
        Peer lina = peer("4600002");
        lina.openWebSocket();
        open(CallActivity.class, new Intent(app, CallActivity.class).putExtra("callType", "PRIVATE")
                .putExtra("receiverDmrId", "4600002").putExtra("receiverName", "巡逻二号"));

        long callId = invite(lina);
        lina.connectMedia(callId, -self.id);
        talkUntilHeard(lina, callId, -self.id, pcm(1));
    }

    @Test
    public void leavingTheCallBeforeTheServerAnswersIsNoCrash() {
        signIn("4600001");
        // No looper turn between the request and the leaving: the answer comes to a destroyed screen.
        Robolectric.buildActivity(SingleCallActivity.class, new Intent(app, SingleCallActivity.class)
                .putExtra("receiverDmrId", "4600002").putExtra("receiverName", "巡逻二号"))
                .create().start().resume().pause().stop().destroy();
        waitForAnswers();
    }

    @Test
    public void theContactsFilterMatchesUsernameOrCallsignIgnoringCaseWithoutSelfAndAdmin() throws Exception {
        String data = new String(Files.readAllBytes(Stub.data), StandardCharsets.UTF_8);
        Files.write(Stub.data, data.replace("巡逻", "Patrol").replace("王强", "WangQiang")
                .getBytes(StandardCharsets.UTF_8));
        signIn("4600001");
        peer("4600002");
        peer("4600003");
        peer("4600000");
        ListView contacts = openContacts(openGroup(1, "1001", "一组"));
        TextView search = ShadowDialog.getLatestDialog().findViewById(R.id.etSearch);

        search.setText("wANG");
        assertEquals(Arrays.asList("4600003"), shown(contacts));
        // Self's callsign "Patrol一号" matches too, but self is not in the list.
        search.setText("PATROL");
        assertEquals(Arrays.asList("4600002"), shown(contacts));
        search.setText("Admin");
        assertEquals(Arrays.asList(), shown(contacts));
        search.setText("");
        assertEquals(Arrays.asList("4600002", "4600003"), shown(contacts));
    }
}
