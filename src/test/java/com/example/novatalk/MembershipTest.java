package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.novatalk.ui.CallActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** J11: the membership poll (after 1 s, then every 5 s) when an administrator takes the user out of groups. */
public class MembershipTest extends PollingTest {

    /** Takes the user out of the given groups in the server's data file, as an administrator would. */
    private static void removeFromGroups(long userId, String... groupNumbers) throws IOException {
        // The whole data file is parsed, edited in memory and written back in one piece.
        JsonObject data = JsonParser.parseString(Files.readString(Stub.data, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement group : data.getAsJsonArray("groups")) {
            // Group numbers not in the data match no group and are ignored.
            if (Arrays.asList(groupNumbers).contains(group.getAsJsonObject().get("groupNumber").getAsString())) {
                JsonArray members = group.getAsJsonObject().getAsJsonArray("members");
                // The user id is removed as a numeric element; if the user is not a member, the
                // array stays as it is.
                members.remove(new JsonPrimitive(userId));
            }
        }
        Files.writeString(Stub.data, data.toString(), StandardCharsets.UTF_8);
    }

    @Test
    public void aUserTakenOutOfHisGroupWatchesTheFirstGroupLeft() throws Exception {
        Peer self = signIn("4600003"); // 王强: groups 1001, 1002, 110
        CallActivity activity = openGroup(1, "1001", "一组");

        removeFromGroups(self.id, "1001");
        // The first poll fires after 1 s.
        pass(1);
        assertTrue(ShadowToast.showedToast("您已被移除当前组，自动切换到：二组"));
        waitFor("watching 1002", () -> "1002 二组".equals(text(activity, R.id.tvCallInfo))
                && "守候组进行中".equals(text(activity, R.id.tvWatchGroupStatus)));
        assertEquals("1002", prefs.getString("default_group_number", ""));

        Peer li = peer("4600002");
        long callId = li.watch("1002");
        // Audio from 1002 is heard, so the switch reached the media path as well as the labels.
        talkUntilHeard(li, callId, 1002, pcm(3));

        // The poll goes on in the new group: taken out of the groups left, the user has the screen closed.
        removeFromGroups(self.id, "1002", "110");
        // Later polls come every 5 s, so 5 more seconds reach the next poll, now made for 1002.
        pass(5);
        assertEquals("您已被移除该组呼，且无其他可用组", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aUserLeftWithoutAnyGroupHasTheScreenClosed() throws Exception {
        Peer self = signIn("4600003");
        CallActivity activity = openGroup(1, "1001", "一组");

        removeFromGroups(self.id, "1001", "1002", "110");
        pass(1);
        assertEquals("您已被移除该组呼，且无其他可用组", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMembershipPollThatFailsKeepsTheGroup() {
        signIn("4600003");
        CallActivity activity = openGroup(1, "1001", "一组");

        // With the server stopped, both the 1 s poll and the 5 s poll below fail, yet the group
        // label stays and the screen stays open.
        Stub.stop();
        pass(1);
        pass(5);
        assertEquals("1001 一组", text(activity, R.id.tvCallInfo));
        assertFalse(activity.isFinishing());
    }
}
