package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.example.novatalk.network.ApiClient;
import com.example.novatalk.service.GroupMonitorService;
import com.example.novatalk.ui.CallActivity;
import com.example.novatalk.ui.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J13: the background service that watches the default group while no call screen is open. */
public class GroupMonitorServiceTest extends AppTest {
    private ServiceController<GroupMonitorService> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Hands the service an action, as startService(intent) from the app does. */
    private void command(String action, int startId) {
        command(new Intent(app, GroupMonitorService.class).setAction(action), startId);
    }

    private void command(Intent intent, int startId) {
        if (service == null) {
            service = Robolectric.buildService(GroupMonitorService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, startId);
    }

    /** The next service start the app asked for with this action. */
    private Intent startedService(String action) {
        Intent intent = startedService(next -> action.equals(next.getAction()));
        assertNotNull("no " + action, intent);
        return intent;
    }

    /** The text of the service's notification (id 1001). */
    private String notificationText() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1001);
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void startMonitorPlaysTheDefaultGroupPauseMutesItAndResumeUnmutes() throws Exception {
        signIn("4600001");
        // LoginActivity set up the REST client before it started the service.
        ApiClient.init(app);
        command("START_MONITOR", 1);
        waitFor("the listening notification", () -> "正在监听: 一组".equals(notificationText()));

        // The service joined 1001: a member's talk there comes out of the speaker.
        Peer peer = peer("4600002");
        long callId = peer.watch("1001");
        talkUntilHeard(peer, callId, 1001, pcm(1));

        command("PAUSE_MONITOR", 2);
        assertEquals("NovaTalk - 通话中", notificationText());
        for (int i = 0; i < 10; i++) {
            peer.sendAudio(callId, 1001, pcm(2), Peer.KEY);
            waitFor("a moment", () -> true);
            sleep(60);
        }
        assertFalse("played while paused", contains(speakerBytes(), pcm(2)));

        command("RESUME_MONITOR", 3);
        assertEquals("NovaTalk - 正在监听", notificationText());
        talkUntilHeard(peer, callId, 1001, pcm(3));
    }

    @Test
    public void aStartWithAStoredTokenLeavesTheGroupAudioToTheCallScreen() throws Exception {
        signIn("4600001");
        LoginActivity login = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        Intent start = startedService("START_MONITOR");
        service = Robolectric.buildService(GroupMonitorService.class, start).create();
        CallActivity call = openNext(login, CallActivity.class);
        waitUntilWatching(call);
        // Android hands START_MONITOR on before the call screen opens, but the service's answers come only
        // after the screen has joined and paused it: both commands go in here, so no answer comes first.
        command(start, 1);
        command(startedService("PAUSE_MONITOR"), 2);
        waitForAnswers();

        Peer peer = peer("4600002");
        talkUntilHeard(peer, peer.watch("1001"), 1001, pcm(5));
    }
}
