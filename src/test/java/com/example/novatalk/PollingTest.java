package com.example.novatalk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/** What the tests of CallActivity's timed polls (emergency every 5 s, group membership every 5 s) share. */
abstract class PollingTest extends AppTest {

    /**
     * Moves Robolectric's clock on (the polls fire), then runs the main looper until every request
     * the app sent has been answered and its answer handled, including the requests that answers send.
     */
    protected void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        waitForAnswers();
    }
}
