/*
 * Runs the app once off-device. main starts a StubServer from a JSON data file, runs the Screen
 * test through JUnitCore and exits with 0 on a pass and 1 otherwise. Screen launches the package's
 * launcher activity under Robolectric, prints its visible texts and latest toast, and saves a
 * screenshot. When a login DMR ID is given, it fills in the login form and taps login. follow then
 * drives the looper, answers permission requests and opens each activity that gets started, and
 * the last one is shown the same way.
 */
package com.example.novatalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.novatalk.stub.StubServer;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start: Robolectric plays the Android host for the app, beside the stand-in server (stubs/).
 * It opens the manifest's launcher activity, prints the texts on the screen and writes a PNG
 * screenshot to target/start.png. Given a DMR ID and a password (system properties login.dmrId and
 * login.password), it types them, taps the login button, answers the permission prompts as the
 * system would, and shows the screen it ends on.
 */
public class Start {
    public static void main(String[] args) {
        StubServer server = StubServer.start("stubs/data/novatalk-data.json", "1.0.0");
        try {
            boolean ok = new JUnitCore().run(Screen.class).wasSuccessful();
            System.exit(ok ? 0 : 1);
        } finally {
            server.stop();
        }
    }

    /**
     * NATIVE graphics make View.draw paint real pixels into the bitmap, and the qualifiers fix the
     * screen at 360 by 740 dp.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h740dp")
    public static class Screen {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The launcher activity comes from the manifest, so no activity class is named here.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            show(activity, "target/start.png");
            // Without login.dmrId only the first screen is shown. The password defaults to empty.
            String dmrId = System.getProperty("login.dmrId", "");
            if (!dmrId.isEmpty()) {
                ((TextView) activity.findViewById(R.id.etDmrId)).setText(dmrId);
                ((TextView) activity.findViewById(R.id.etPassword)).setText(System.getProperty("login.password", ""));
                activity.findViewById(R.id.btnLogin).performClick();
                show(follow(activity), "target/start-after-login.png");
            }
        }

        /** Waits for the server's answer and opens the activity that was started, as Android would. */
        private Activity follow(Activity activity) throws Exception {
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest answered = null;
            // Always runs all 100 rounds with a 50 ms pause, so at least 5 seconds pass for
            // network answers to arrive. It does not stop at the first new screen.
            for (int i = 0; i < 100; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                // Compared by identity, so each request is answered once even though it stays the
                // last requested one on later rounds.
                if (request != null && request != answered) {
                    answered = request;
                    // Grants in the shadow application first so later permission checks pass, then
                    // reports the result to the activity as the system dialog would.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                    // One PERMISSION_GRANTED per requested permission, e.g. two entries for a
                    // request of two permissions.
                    int[] granted = new int[request.requestedPermissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                }
                Intent next = shadow.peekNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    // Removes the intent from the queue so the next round does not open it again.
                    shadow.getNextStartedActivity();
                    activity = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                    // Later permission requests and starts are read from the new activity.
                    shadow = shadowOf(activity);
                }
                Thread.sleep(50);
            }
            return activity;
        }

        private void show(Activity activity, String png) throws Exception {
            System.out.println("== " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView());
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            View root = activity.getWindow().getDecorView();
            // The bitmap matches the decor view's laid-out size, which setup has already measured.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }

        private void print(View view) {
            // An invisible or gone view is skipped together with all its children.
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            // Field hints print in brackets, so labels can be told apart from typed text.
            if (view instanceof TextInputLayout && ((TextInputLayout) view).getHint() != null) {
                System.out.println("  [" + ((TextInputLayout) view).getHint() + "]");
            }
            // EditTexts are TextViews too, so typed values print; empty texts print nothing.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
