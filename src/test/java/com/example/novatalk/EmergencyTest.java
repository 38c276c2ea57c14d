package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.example.novatalk.ui.CallActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J7: raising an emergency, ending it, and seeing another user's emergency. */
public class EmergencyTest extends PollingTest {

    @Test
    public void anEmergencyMovesTheInitiatorToGroup110UntilHeEndsIt() throws Exception {
        signIn("4600001");
        CallActivity activity = openGroup(1, "1001", "一组");

        activity.findViewById(R.id.btnEmergency).performClick();
        assertTrue(dialogText(), dialogText().contains("确认发起紧急呼叫"));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor("the switch to 110", () -> "110 紧急呼叫组".equals(text(activity, R.id.tvCallInfo)));

        // Group 110 has no group id in the app: the membership polls (after 1 s, then every 5 s)
        // must not take the user for removed, and the emergency poll shows the emergency again.
        pass(1);
        pass(5);
        pass(5);
        assertEquals("110 紧急呼叫组", text(activity, R.id.tvCallInfo));
        assertFalse(ShadowToast.showedToast("您已被移除当前组，自动切换到：一组"));
        assertEquals("紧急呼叫中", text(activity, R.id.tvWatchGroupStatus));
        assertEquals("紧急呼叫进行中", text(activity, R.id.tvEmergencyStatusText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEndEmergency).getVisibility());
        // The timer counts the (real) seconds since the start, ticking each second of the clock.
        waitFor("the timer counting", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !"00:00".equals(text(activity, R.id.tvEmergencyTime));
        });

        // Still watching 110: what another member says there comes out of the speaker.
        Peer li = peer("4600002");
        long callId = li.watch("110");
        talkUntilHeard(li, callId, 110, pcm(7));

        activity.findViewById(R.id.btnEndEmergency).performClick();
        waitFor("back on 1001", () -> "1001 一组".equals(text(activity, R.id.tvCallInfo))
                && "守候组进行中".equals(text(activity, R.id.tvWatchGroupStatus)));
        assertEquals("紧急呼叫已结束", text(activity, R.id.tvEmergencyStatusText));
        assertEquals(View.GONE, activity.findViewById(R.id.btnEndEmergency).getVisibility());
        assertEquals(0, li.get("api/emergency/active").getAsJsonArray("data").size());
    }

    @Test
    public void anotherUsersEmergencyShowsThroughThePollWithoutTheEndButtonUntilHeResolvesIt() {
        signIn("4600001");
        CallActivity activity = openGroup(1, "1001", "一组");
        Peer li = peer("4600002");
        JsonObject call = new JsonObject();
        call.addProperty("callerId", li.id);
        call.addProperty("callerDmrId", li.dmrId);
        long eventId = li.post("api/emergency/call", call).getAsJsonObject("data").get("eventId").getAsLong();

        pass(5);
        assertEquals("紧急呼叫中", text(activity, R.id.tvWatchGroupStatus));
        assertEquals("紧急呼叫进行中", text(activity, R.id.tvEmergencyStatusText));
        assertEquals(View.GONE, activity.findViewById(R.id.btnEndEmergency).getVisibility());

        JsonObject resolve = new JsonObject();
        resolve.addProperty("resolvedById", li.id);
        li.post("api/emergency/" + eventId + "/resolve", resolve);
        pass(5);
        assertEquals("当前无紧急呼叫", text(activity, R.id.tvEmergencyStatusText));
        assertEquals("1001 一组", text(activity, R.id.tvCallInfo));
    }
}
