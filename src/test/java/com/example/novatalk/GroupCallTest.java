package com.example.novatalk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.example.novatalk.media.AudioController;
import com.example.novatalk.media.SignalTonePlayer;
import com.example.novatalk.ui.CallActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** J2, J3, J4, J12: watching a group, talking to it, switching groups, and the call screen's buttons. */
public class GroupCallTest extends AppTest {

    /** Taps the item of the latest list dialog whose label contains the text. */
    private static void pick(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(label)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no item " + label);
    }

    @Test
    public void watchingAGroupPlaysAPeersAudioAndShowsItsCallsign() throws Exception {
        signIn("4600001");
        CallActivity activity = openGroup(1, "1001", "一组");

        Peer other = peer("4600002");
        long callId = other.watch("1001");
        talkUntilHeard(other, callId, 1001, pcm(1));
        waitFor("speaker's callsign", () -> "巡逻二号".equals(text(activity, R.id.tvActiveSpeaker)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cvActiveSpeaker).getVisibility());

        // A speaker takes a moment for each write, so frames that arrive back to back queue up;
        // they must still be played in the order they were sent.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> sleep(5));
        for (int i = 10; i < 30; i++) {
            other.sendAudio(callId, 1001, pcm(i), Peer.KEY);
        }
        waitFor("the last frame", () -> contains(speakerBytes(), pcm(29)));
        byte[] played = speakerBytes();
        int previous = 0;
        for (int at = 0; at + pcm(1).length <= played.length; at += pcm(1).length) {
            byte[] frame = Arrays.copyOfRange(played, at, at + pcm(1).length);
            for (int i = 10; i < 30; i++) {
                if (Arrays.equals(pcm(i), frame)) {
                    assertTrue("frame " + i + " played after frame " + previous, i > previous);
                    previous = i;
                }
            }
        }
    }

    @Test
    public void holdingPttSendsTheMicrophoneToTheGroupAndReleasingPlaysTheTone() throws Exception {
        signIn("4600001");
        CallActivity activity = openGroup(1, "1001", "一组");
        Peer other = peer("4600002");
        other.watch("1001");
        // MediaPlayer plays the release tone only when Robolectric knows the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                        Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.xingling)),
                new ShadowMediaPlayer.MediaInfo(200, 0));

        microphone(pcm(7));
        View ptt = activity.findViewById(R.id.btnPtt);
        touch(ptt, MotionEvent.ACTION_DOWN);
        assertArrayEquals(pcm(7), other.receiveAudio(5000));

        touch(ptt, MotionEvent.ACTION_UP);
        assertFalse("still recording", AudioController.getInstance().isRecording());
        waitFor("release tone", SignalTonePlayer::isPlaying);
    }

    @Test
    public void pickingAnotherGroupSavesItAsDefaultAndWatchesIt() throws Exception {
        signIn("4600002"); // 李娜: default group 1001, also a member of 1002
        CallActivity activity = openGroup(1, "1001", "一组");

        activity.findViewById(R.id.tvCallInfo).performClick();
        waitFor("the user's groups", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        pick("二组 (1002)");
        assertEquals("1002", prefs.getString("default_group_number", ""));
        waitFor("watching 1002", () -> "守候组进行中".equals(text(activity, R.id.tvWatchGroupStatus)));

        // Only a member of 1002's session hears 1002's audio.
        Peer other = peer("4600003");
        talkUntilHeard(other, other.watch("1002"), 1002, pcm(4));

        // After a switch a press first asks for a send session: a tap released before the answer sends nothing.
        View ptt = activity.findViewById(R.id.btnPtt);
        touch(ptt, MotionEvent.ACTION_DOWN);
        touch(ptt, MotionEvent.ACTION_UP);
        waitForAnswers();
        assertFalse("recording after the release", AudioController.getInstance().isRecording());
    }

    @Test
    public void callBackReinitiatesTheGroupCallAndHangUpEndsIt() throws Exception {
        signIn("4600001");
        CallActivity activity = openGroup(1, "1001", "一组");
        Peer other = peer("4600002");
        long callId = other.watch("1001"); // the group's running call, the one the app watches

        activity.findViewById(R.id.btnCallback).performClick();
        assertEquals("正在重新发起组呼...", ShadowToast.getTextOfLatestToast());
        waitFor("media connected again", () -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.btnHangup).performClick();
        waitFor("screen closed", activity::isFinishing);
        // The server ended that call: asking for the group's call again starts a new one.
        assertNotEquals(callId, other.watch("1001"));
    }

    @Test
    public void buttonsStillInDevelopmentOnlyShowAToast() {
        signIn("4600001");
        CallActivity activity = openGroup(1, "1001", "一组");
        int[] buttons = {R.id.btnVideo, R.id.btnVideoCall, R.id.btnFileTransfer, R.id.btnSearch};
        String[] toasts = {"正在切换为视频组呼...", "正在切换为视频组呼...", "文件传输功能开发中", "搜索功能开发中"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }

        activity.findViewById(R.id.callRecord).performLongClick();
        pick("删除记录");
        assertEquals("通话记录已删除", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.callRecord).performLongClick();
        pick("标记重要");
        assertEquals("通话记录已标记为重要", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audioEncryptedWithAnotherKeyIsDropped() throws Exception {
        signIn("4600001");
        openGroup(1, "1001", "一组");
        Peer other = peer("4600002");
        long callId = other.watch("1001");
        talkUntilHeard(other, callId, 1001, pcm(1)); // the app's port is known from here on

        for (int i = 0; i < 5; i++) {
            other.sendAudio(callId, 1001, pcm(2), Peer.key("OTHER_KEY"));
        }
        talkUntilHeard(other, callId, 1001, pcm(3));

        // Only the right key's frames came out: the others neither decrypted nor played as they came.
        byte[] played = speakerBytes();
        assertEquals(0, played.length % pcm(1).length);
        for (int i = 0; i < played.length; i += pcm(1).length) {
            byte[] frame = Arrays.copyOfRange(played, i, i + pcm(1).length);
            assertTrue("played a frame that was not sent with the app's key",
                    Arrays.equals(pcm(1), frame) || Arrays.equals(pcm(3), frame));
        }
    }
}
