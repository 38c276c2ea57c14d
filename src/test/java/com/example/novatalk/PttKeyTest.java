package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.example.novatalk.media.AudioController;
import com.example.novatalk.ui.CallActivity;
import com.example.novatalk.ui.SettingsActivity;
import com.example.novatalk.ui.SingleCallActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** J9: the settings screen's PTT key switch, and the hardware key's broadcasts talking in calls. */
public class PttKeyTest extends AppTest {
    private void key(String action) {
        app.sendBroadcast(new Intent(action));
        waitFor(action + " delivered", () -> true);
    }

    private static boolean recording() {
        return AudioController.getInstance().isRecording();
    }

    /** Waits until the frame, sent by the app, reaches the peer. */
    private void hears(Peer peer, byte[] frame) {
        waitFor("the peer hears the app", () -> Arrays.equals(frame, receive(peer, 200)));
    }

    /** SingleCallActivity calling 李娜 (4600002), as the contacts list opens it. */
    private SingleCallActivity callLiNa() {
        return open(SingleCallActivity.class, new Intent(app, SingleCallActivity.class)
                .putExtra("receiverDmrId", "4600002").putExtra("receiverName", "巡逻二号"));
    }

    @Test
    public void theSettingsSwitchLetsThePttBroadcastsTalkInTheGroup() throws Exception {
        signIn("4600001");
        Peer peer = peer("4600002");
        peer.watch("1001");
        ActivityController<CallActivity> call = screen(CallActivity.class, groupIntent(1, "1001", "一组"));
        waitUntilWatching(call.get());

        // User info dialog -> 设置: SettingsActivity covers the call screen.
        call.get().findViewById(R.id.userInfoContainer).performClick();
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        call.pause();
        ActivityController<SettingsActivity> settings = screen(SettingsActivity.class,
                started(call.get(), SettingsActivity.class));
        TextView status = settings.get().findViewById(R.id.tvPttStatus);
        assertEquals("未设置", status.getText().toString());
        // A key of no known input device (a synthesized one) is no PTT key, here or on the call screen.
        settings.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));

        settings.get().findViewById(R.id.switchPttKey).performClick();
        assertTrue(prefs.getBoolean("ptt_key_enabled", false));
        assertEquals("未设置", status.getText().toString());
        // A press of the key is detected; the status shows it when the screen comes back.
        key("android.intent.action.PTT.down");
        key("android.intent.action.PTT.up");
        settings.pause().resume();
        assertEquals("已设置", status.getText().toString());
        settings.get().findViewById(R.id.btnResetPttKey).performClick();
        assertEquals("已重置PTT广播检测", ShadowToast.getTextOfLatestToast());
        assertEquals("未设置", status.getText().toString());

        // Back to the group: the key now talks there, and the peer hears the microphone.
        settings.get().findViewById(R.id.btnBack).performClick();
        assertTrue(settings.get().isFinishing());
        settings.pause();
        call.resume();
        call.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        microphone(pcm(1));
        key("android.intent.action.PTT.down");
        hears(peer, pcm(1));
        key("android.intent.action.PTT.up");
        assertFalse(recording());
    }

    @Test
    public void theKeyguardKeyEventTalksInASingleCall() throws Exception {
        Peer self = signIn("4600001");
        prefs.edit().putBoolean("ptt_key_enabled", true).commit();
        Peer peer = peer("4600002");
        peer.openWebSocket();
        callLiNa();
        long callId = peer.messages.poll(10, TimeUnit.SECONDS).get("callId").getAsLong();
        peer.connectMedia(callId, -self.id);
        waitFor("call connected", () -> "通话已连接".equals(ShadowToast.getTextOfLatestToast()));

        // key_value 90 is the PTT key; key_operation 1 presses it, 0 releases it.
        microphone(pcm(4));
        app.sendBroadcast(new Intent("dream.action.KEYEVENT_NOTIFY_TO_KEYGUARD")
                .putExtra("key_value", 90).putExtra("key_operation", 1));
        hears(peer, pcm(4));
        app.sendBroadcast(new Intent("dream.action.KEYEVENT_NOTIFY_TO_KEYGUARD")
                .putExtra("key_value", 90).putExtra("key_operation", 0));
        waitFor("recording stopped", () -> !recording());
    }

    @Test
    public void withTheSwitchOffThePttKeyStartsNoRecording() {
        signIn("4600001");
        prefs.edit().putBoolean("ptt_key_enabled", false).commit();
        callLiNa();
        microphone(pcm(5));

        key("android.intent.action.PTT.down");
        assertFalse(recording());
        assertNull(prefs.getString("ptt_broadcast_action", null));
    }
}
