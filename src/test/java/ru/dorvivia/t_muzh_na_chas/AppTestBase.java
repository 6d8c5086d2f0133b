package ru.dorvivia.t_muzh_na_chas;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.Backend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test on a fresh install (Pref is tied to this test's application again) against the
 * backend stand-in on 127.0.0.1, emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The backend stand-in: read its state, seed it with its helper methods. */
    protected static Backend server;

    @Before
    public void freshPref() throws Exception {
        server = Backend.start();
        server.reset();
        // Pref is a static singleton. Clearing sInstance by reflection binds it to this test's new
        // Application, not to the one of a previous test.
        Field f = Pref.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        Pref.initializeInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the server. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Fails the test after 30 s (30000 ms) instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the results that background tasks posted to the main thread. The sleep
            // gives their threads time to reach the server.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The text of the newest CustomToast, "" when none has been shown. */
    static String toast() {
        // Reads the text from R.id.textView1 inside the toast's custom view, because CustomToast
        // does not use the plain toast text.
        return ShadowToast.getLatestToast() == null ? ""
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView1)).getText().toString();
    }

    /** The text of the TextView with this id on the activity's screen. */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
