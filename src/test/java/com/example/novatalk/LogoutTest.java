/*
 * Logging out from the call screen's user info dialog removes the stored token, stops the
 * WebSocket and group monitor services, and starts the login screen while the call screen
 * finishes. The test then signs in again through the login form in the same process. It checks
 * that the new call screen still plays a peer's group audio and sends the microphone on PTT.
 */
package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.widget.TextView;

import com.example.novatalk.service.GroupMonitorService;
import com.example.novatalk.service.WebSocketService;
import com.example.novatalk.ui.CallActivity;
import com.example.novatalk.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J10: logging out from the user info dialog, then signing in again in the same process. */
public class LogoutTest extends AppTest {
    @Test
    public void logOutStopsTheServicesAndTheNextSignInStillPlaysAndTalks() throws Exception {
        signIn("4600001");
        // The first call screen is destroyed after it finishes, as Android does: its controller stays here.
        ActivityController<CallActivity> first = screen(CallActivity.class, groupIntent(1, "1001", "一组"));
        waitUntilWatching(first.get());

        // Tapping the user info area opens the dialog whose positive button logs out.
        first.get().findViewById(R.id.userInfoContainer).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE); // 退出登录
        waitFor("the token removed", () -> !prefs.contains("token"));
        // Robolectric's stopped-service queue is read in the order the stops were made, so these
        // two asserts also fix the WebSocket service as stopped first.
        assertEquals(WebSocketService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(GroupMonitorService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent toLogin = started(first.get(), LoginActivity.class);
        assertTrue(first.get().isFinishing());
        // Driving the finished screen through pause, stop and destroy runs its teardown before the
        // login screen opens, so the second sign-in starts after it.
        first.pause().stop().destroy();

        // Signing in again through the form, in the same process.
        LoginActivity login = open(LoginActivity.class, toLogin);
        ((TextView) login.findViewById(R.id.etDmrId)).setText("4600001");
        ((TextView) login.findViewById(R.id.etPassword)).setText("123456");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("登录成功", () -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
        // Robolectric answers no permission request on its own, so the test grants
        // POST_NOTIFICATIONS and replays the result with the request's own code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        CallActivity call = openNext(login, CallActivity.class);
        waitUntilWatching(call);

        // The new screen still plays the group and sends the microphone.
        Peer peer = peer("4600002");
        // The peer must be watching 1001 before it talks, so the server has a group call to relay
        // into.
        long callId = peer.watch("1001");
        talkUntilHeard(peer, callId, 1001, pcm(1));
        microphone(pcm(2));
        // Holding PTT down while the microphone feeds pcm(2) is what sends it; ACTION_UP after the
        // peer hears releases it.
        touch(call.findViewById(R.id.btnPtt), MotionEvent.ACTION_DOWN);
        waitFor("the peer hears the app", () -> Arrays.equals(pcm(2), receive(peer, 200)));
        touch(call.findViewById(R.id.btnPtt), MotionEvent.ACTION_UP);
    }
}
