/*
 * Drives the example app end to end on the host JVM and expects it to finish with RESULT_OK. The
 * loop in run keeps the main looper going and answers each warning dialog until the example
 * finishes or a minute passes.
 */
package ru.altatro.ckey.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.altatro.ckey.sdk.v1.R;
import ru.altatro.ckey.stubs.keystore.AndroidKeyStoreProvider;
import ru.altatro.ckey.stubs.server.SigningServer;

/**
 * Runs {@link ExampleActivity} under Robolectric, which stands in for the phone: starts the signing server stand-in,
 * installs the Android Keystore stand-in, points the SDK's time synchronisation at the server and accepts each
 * security warning the SDK shows, as the app's user would.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        SigningServer server = SigningServer.start();
        AndroidKeyStoreProvider.install();
        // Set before the activity is built, so any read of the property during its setup already
        // sees the server's address.
        System.setProperty("ckey.timesync.url", server.url());
        Intent start = new Intent().putExtra(ExampleActivity.EXTRA_SERVER_URL, server.url());
        Activity example = Robolectric.buildActivity(ExampleActivity.class, start).setup().get();

        FragmentActivity warnings = null;
        // A timeout does not throw: the loop just ends and the result check fails unless RESULT_OK
        // was already set.
        for (long end = System.currentTimeMillis() + 60000; !example.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(example).getNextStartedActivity();
            if (started != null) {
                // Each newly started activity is built from its intent by class name and becomes
                // the one watched for warnings; the cast expects a FragmentActivity.
                warnings = (FragmentActivity) Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            }
            DialogFragment warning = warnings == null ? null
                    : (DialogFragment) warnings.getSupportFragmentManager().findFragmentByTag("dialog_security_warning_fragment_tag");
            // Only a dialog that is actually showing is clicked; otherwise the loop sleeps 20 ms
            // so background SDK work can progress before the next idle.
            if (warning != null && warning.getDialog() != null && warning.getDialog().isShowing()) {
                warning.getDialog().findViewById(R.id.ckey_button_yes).performClick();
            } else {
                Thread.sleep(20);
            }
        }
        // Stopped before the assertion, so a failing result check does not leave the server
        // running.
        server.stop();
        assertEquals("the example's result", Activity.RESULT_OK, shadowOf(example).getResultCode());
    }
}
