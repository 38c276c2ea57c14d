/*
 * Drives LoginActivity by filling in the DMR id and password and clicking login against the stub
 * server. It then checks what the answer leaves behind: stored preferences, queued service starts,
 * toasts, dialogs and the CallActivity intent. The form's controller is kept in a field, so tests
 * can pause, stop, restart or destroy it around the notification prompt or before the answer
 * arrives. Opening the default group waits on that prompt being answered. A token stored from an
 * earlier sign-in makes the form finish at once.
 */
package com.example.novatalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.example.novatalk.service.GroupMonitorService;
import com.example.novatalk.service.WebSocketService;
import com.example.novatalk.ui.CallActivity;
import com.example.novatalk.ui.LoginActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J1: signing in, and the answers that keep the user on the login screen. */
public class LoginTest extends AppTest {
    /**
     * Replaced on every login call, so after several attempts it controls only the last form
     * opened.
     */
    private ActivityController<LoginActivity> form;

    private LoginActivity login(String dmrId, String password) {
        form = screen(LoginActivity.class, new Intent(app, LoginActivity.class));
        LoginActivity activity = form.get();
        ((TextView) activity.findViewById(R.id.etDmrId)).setText(dmrId);
        ((TextView) activity.findViewById(R.id.etPassword)).setText(password);
        // The login is answered on another turn, so callers wait for its toast rather than
        // checking at once.
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    private void waitForToast(String text) {
        // Only the latest toast is compared, polled until it equals the expected text.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Answers the notification prompt that LoginActivity raises on Android 13+; the prompt pauses the form. */
    private void answerNotifications(LoginActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The form is paused before the callback and resumed after it, the way a system prompt
        // covering it would pause it.
        form.pause();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application keeps later permission checks consistent with the
            // result handed to the callback.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        form.resume();
    }

    private void grantNotifications(LoginActivity activity) {
        answerNotifications(activity, PackageManager.PERMISSION_GRANTED);
    }

    @Test
    public void signInSavesTheUserStartsTheServicesAndOpensTheDefaultGroup() {
        LoginActivity activity = login("4600001", "123456");
        waitForToast("登录成功");

        assertTrue(prefs.getString("token", "").length() > 0);
        // The stub's user id for DMR id 4600001.
        assertEquals(2, prefs.getLong("user_id", 0));
        // getNextStartedService takes starts off the queue in order, so GroupMonitorService must
        // have been started before WebSocketService.
        assertEquals(GroupMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WebSocketService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // CallActivity is looked for only after this, since opening the group waits on the
        // notification answer.
        grantNotifications(activity);

        Intent call = started(activity, CallActivity.class);
        assertEquals("1001", call.getStringExtra("groupNumber"));
        assertEquals("一组", call.getStringExtra("groupName"));
    }

    @Test
    public void aUserWithoutADefaultGroupGetsTheFirstOfHisGroups() {
        LoginActivity activity = login("4600004", "123456");
        waitForToast("登录成功");
        grantNotifications(activity);

        // User 4600004 has no default group, so the first of his groups, 1002, is opened and also
        // stored as the default.
        assertEquals("1002", started(activity, CallActivity.class).getStringExtra("groupNumber"));
        assertEquals("1002", prefs.getString("default_group_number", ""));
        // The answer and the resume after the prompt open the group once between them.
        waitForAnswers();
        // Drains every remaining start; a second CallActivity among them would mean the login
        // answer and the resume each opened the group.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse("a second CallActivity", next.getComponent() != null
                    && CallActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void notificationsAllowedInTheSettingsAfterANeverAskDenialOpenTheGroupOnReturn() {
        LoginActivity activity = login("4600001", "123456");
        waitForToast("登录成功");
        answerNotifications(activity, PackageManager.PERMISSION_DENIED);

        // The positive button of the dialog raised after the denial; the pause and stop stand for
        // leaving the form for the system settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.pause().stop();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Coming back after permission was granted in the meantime opens the default group without
        // another prompt.
        form.restart().resume();
        assertEquals("1001", started(activity, CallActivity.class).getStringExtra("groupNumber"));
    }

    @Test
    public void aLoginAnsweredAfterTheFormIsGoneIsIgnored() {
        login("4600001", "123456");
        // No looper turn between the click and the leaving: the answer comes to a destroyed form.
        form.pause().stop().destroy();
        waitForAnswers();
        // Nothing is stored when the answer reaches a destroyed form.
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void emptyFieldsAndWrongPasswordsStayOnTheForm() {
        login("4600001", "");
        // Checked without waiting: empty fields are rejected before any request is made.
        assertEquals(app.getString(R.string.login_error_empty_fields), ShadowToast.getTextOfLatestToast());

        login("4600001", "wrong");
        waitForToast("密码错误");
        login("4699999", "123456");
        waitForToast("用户不存在");
        assertFalse(prefs.contains("token"));
    }

    @Test
    public void anOldAppVersionOpensTheUpdateDialog() {
        // The stub is started with "2.0.0", and the test expects the app's version to be judged
        // too old against it.
        Stub.start("2.0.0");
        login("4600001", "123456");
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText(), dialogText().contains("APP版本过低"));
    }

    @Test
    public void withoutAServerTheLoginSaysTheServiceIsUnavailable() {
        Stub.stop();
        LoginActivity activity = login("4600001", "123456");
        waitForToast("服务不可用");
        // After the failure the login button is enabled again, so the user can retry.
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void rememberMeRestoresTheDmrIdAndAStoredTokenSkipsTheForm() {
        LoginActivity first = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((TextView) first.findViewById(R.id.etDmrId)).setText("4600001");
        ((TextView) first.findViewById(R.id.etPassword)).setText("123456");
        // Ticking remember-me is what makes the DMR id come back on the next open below.
        first.findViewById(R.id.cbRememberMe).performClick();
        first.findViewById(R.id.btnLogin).performClick();
        waitForToast("登录成功");

        String token = prefs.getString("token", "");
        // commit() writes synchronously, so the next open already sees no token and shows the
        // form.
        prefs.edit().remove("token").commit();
        LoginActivity again = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        assertEquals("4600001", ((TextView) again.findViewById(R.id.etDmrId)).getText().toString());

        prefs.edit().putString("token", token).commit();
        LoginActivity skipped = open(LoginActivity.class, new Intent(app, LoginActivity.class));
        // With the token back, the form finishes at once and goes straight to CallActivity.
        assertTrue(skipped.isFinishing());
        started(skipped, CallActivity.class);
    }
}
