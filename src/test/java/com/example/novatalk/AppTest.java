package com.example.novatalk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.novatalk.media.AudioController;
import com.example.novatalk.media.PttKeyManager;
import com.example.novatalk.media.SignalTonePlayer;
import com.example.novatalk.media.UdpMediaTransport;
import com.example.novatalk.network.ApiClient;
import com.example.novatalk.ui.CallActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * What the job tests share: the stand-in server started for each test, the signed-in user, and the
 * system's part that Robolectric only records (started activities, the microphone, the speaker).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected SharedPreferences prefs;
    protected final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Constant.PREFS_NAME, 0);
        Stub.start();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (speaker) {
                speaker.write(data, 0, data.length);
            }
        });
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the app
            }
        }
        peers.forEach(Peer::close);
        // The app's singletons outlive a test's Application: leave them as a fresh start finds them.
        PttKeyManager.getInstance().cleanup();
        SignalTonePlayer.release();
        AudioController.getInstance().forceReleaseAudioResources();
        UdpMediaTransport.getInstance().disconnect();
        ShadowAudioRecord.clearSource();
        Stub.stop();
    }

    /** Runs the main looper, where the app's callbacks land, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper until every request the app sent has been answered and its answer handled. */
    protected void waitForAnswers() {
        Dispatcher requests = ((OkHttpClient) ApiClient.getClient().callFactory()).dispatcher();
        // A call leaves the dispatcher only after its answer is posted to the main looper: read it first.
        waitFor("the app's requests answered", () -> requests.runningCallsCount() + requests.queuedCallsCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another user, signed in to the stand-in server. */
    protected Peer peer(String dmrId) {
        Peer peer = new Peer(dmrId, "123456");
        peers.add(peer);
        return peer;
    }

    /** Signs in as LoginActivity leaves it: the login's data in prefs, the microphone allowed. */
    protected Peer signIn(String dmrId) {
        Peer self = peer(dmrId);
        JsonObject data = self.login;
        SharedPreferences.Editor editor = prefs.edit()
                .putString("token", self.token)
                .putLong("user_id", self.id)
                .putString("dmr_id", dmrId)
                .putString("callsign", self.callsign)
                .putString("user_name", data.get("username").getAsString());
        if (!data.get("defaultGroupId").isJsonNull()) {
            editor.putLong("default_group_id", data.get("defaultGroupId").getAsLong())
                    .putString("default_group_number", data.get("defaultGroupNumber").getAsString())
                    .putString("default_group_name", data.get("defaultGroupName").getAsString());
        }
        editor.commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return self;
    }

    /** Builds and sets up an activity whose lifecycle the test moves; it is destroyed after the test. */
    protected <T extends Activity> ActivityController<T> screen(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller;
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return screen(type, intent).get();
    }

    /** Waits until the given activity starts one of this type (other starts, such as permission prompts, are passed over). */
    protected Intent started(Activity from, Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Opens the activity that the given one started, as Android would. */
    protected <T extends Activity> T openNext(Activity from, Class<T> type) {
        return open(type, started(from, type));
    }

    /** The next service start the app asked for that matches, or null (the starts before it are passed over). */
    protected Intent startedService(Predicate<Intent> match) {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (match.test(next)) {
                return next;
            }
        }
        return null;
    }

    /** The texts that the latest dialog shows, one per line. */
    protected static String dialogText() {
        StringBuilder text = new StringBuilder();
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the latest dialog. */
    protected static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** The intent with which LoginActivity opens CallActivity on a group. */
    protected Intent groupIntent(long groupId, String groupNumber, String groupName) {
        return new Intent(app, CallActivity.class)
                .putExtra("callType", "GROUP")
                .putExtra("groupId", groupId)
                .putExtra("groupNumber", groupNumber)
                .putExtra("groupName", groupName);
    }

    /** Waits until the call screen watches its group, once the server agrees. */
    protected void waitUntilWatching(Activity activity) {
        waitFor("watching", () -> "守候组进行中".equals(text(activity, R.id.tvWatchGroupStatus)));
    }

    /** CallActivity on a group, as LoginActivity opens it, watching once the server agrees. */
    protected CallActivity openGroup(long groupId, String groupNumber, String groupName) {
        CallActivity activity = open(CallActivity.class, groupIntent(groupId, groupNumber, groupName));
        waitUntilWatching(activity);
        return activity;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    /** The next PCM that reaches the peer within the time, or null. */
    protected static byte[] receive(Peer peer, long millis) {
        try {
            return peer.receiveAudio(millis);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One 20 ms PCM frame (320 bytes) of a pattern that tells frames apart. */
    protected static byte[] pcm(int seed) {
        byte[] frame = new byte[Constant.FRAME_SIZE_BYTES];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (seed * 31 + i);
        }
        return frame;
    }

    /** Feeds the microphone with the given frame, 20 ms at a time, as AudioRecord would deliver it. */
    protected static void microphone(byte[] frame) {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                sleep(20);
                int n = Math.min(size, frame.length);
                System.arraycopy(frame, 0, buffer, offset, n);
                return n;
            }
        });
    }

    /** What the app has written to the speaker so far. */
    protected byte[] speakerBytes() {
        synchronized (speaker) {
            return speaker.toByteArray();
        }
    }

    /** Sends a frame until it comes out of the app's speaker (the app's port registers with a delay). */
    protected void talkUntilHeard(Peer from, long callId, long groupId, byte[] frame) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !contains(speakerBytes(), frame)) {
            from.sendAudio(callId, groupId, frame, Peer.KEY);
            waitFor("a moment", () -> true);
            sleep(60);
        }
        if (!contains(speakerBytes(), frame)) {
            fail("the app never played the frame");
        }
    }

    protected static boolean contains(byte[] haystack, byte[] needle) {
        outer:
        for (int i = 0; i + needle.length <= haystack.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
