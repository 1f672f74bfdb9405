/*
 * Checks migration end to end. A user record is written to the SharedPreferences file that a MyDSS
 * SDK v2 keeps, and CKeyMigration moves it. The SDK is then initialised with the development root
 * and no logging, and its security warnings are accepted. UsersManager must then list that one
 * user, with the old kid as its CKey ID and keyName as its name.
 */
package ru.altatro.ckey.sdk.v1.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.altatro.ckey.sdk.v1.CKey;
import ru.altatro.ckey.sdk.v1.R;
import ru.altatro.ckey.sdk.v1.User;
import ru.altatro.ckey.sdk.v1.UsersManager;
import ru.altatro.ckey.sdk.v1.SecurityWarningsActivity;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.InitCallback;
import ru.altatro.ckey.sdk.v1.utils.UsersCallback;
import ru.altatro.ckey.stubs.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CKeyMigrationTest {

    @Test
    public void migratedMyDssUserIsListedByTheSdk() throws Exception {
        // Installs AndroidKeyStoreProvider first, so the migration and init below find a keystore
        // to use.
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        // A MyDSS SDK v2 user record: key blobs as plain hex strings with separate checksums
        JSONObject oldUser = new JSONObject()
                .put("uuid", "5b0c8f52-1c11-4a55-9f0e-0e1c2f6a7d31").put("id", "record-1")
                .put("keyAuth", "a1b2c3d4").put("checksumKeyAuth", "0f0f").put("keyConf", "d4c3b2a1").put("checksumKeyConf", "f0f0")
                .put("authKeyFlags", 0).put("confirmKeyFlags", 0).put("keyName", "Old MyDSS user")
                .put("notAfter", 0L).put("notBefore", 0L).put("kid", "kid-42").put("userId", "user-42")
                .put("serviceUrl", "https://dss.example/").put("activationState", 2);
        // Marks the old SDK as already launched and stores one user with empty key-pair and
        // protection lists; commit writes synchronously, so the migration reads the data at once.
        app.getSharedPreferences("ru.cryptopro.mydss.sdk.v2", Context.MODE_PRIVATE).edit()
                .putBoolean("DSSFirstLaunch", false)
                .putString("DSSKeysList", new JSONArray().put(oldUser).toString())
                .putString("DSSKeyPairs", "[]")
                .putString("DSSKeyProtection", "[]")
                .commit();

        CKeyMigration migration = CKeyMigration.getInstance();
        // The prepared preferences must make migration required; otherwise the test stops here
        // rather than checking a listing that would be empty.
        assertTrue(migration.isMigrationRequired(app));
        migration.migrate(app);

        // A one-element array lets the anonymous callback hand the instance out; it stays null if
        // success never runs.
        CKey[] initialised = new CKey[1];
        // Success is only expected after acceptSecurityWarnings returns, which is why the null
        // check comes after it.
        CKey.init(app, CKey.RootCertificateType.Development, CKey.NO_LOGGING, new InitCallback() {
            @Override
            public void success(CKey instance) {
                initialised[0] = instance;
            }

            @Override
            public void error(Error error) {
                // Any init error fails the test with the SDK's own message.
                throw new AssertionError(error.getMessage());
            }

            @Override
            public void onCustomizationReady() {
            }
        });
        acceptSecurityWarnings(app);
        assertNotNull(initialised[0]);

        List<User> listed = new ArrayList<>();
        // The assertions read listed right after this call, so the test relies on the callback
        // having run by the time listStorage returns.
        UsersManager.listStorage(new UsersCallback() {
            @Override
            public void success(List<User> users) {
                listed.addAll(users);
            }

            @Override
            public void error(Error error) {
                throw new AssertionError(error.getMessage());
            }
        });
        assertEquals(1, listed.size());
        // The CKey ID must come from the old record's kid, not from its uuid or id fields.
        assertEquals("kid-42", listed.get(0).getCKeyID());
        assertEquals("Old MyDSS user", listed.get(0).getName());
    }

    /** Answers "yes" to each security warning that CKey.init shows before it succeeds, as the app's user would. */
    private static void acceptSecurityWarnings(Application app) throws InterruptedException {
        Intent intent = null;
        // Polls up to 100 times, 50 ms apart (about 5 s), for the activity init starts, idling the
        // main looper each round so posted work runs.
        for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no security warnings shown", intent);
        // Builds the started activity from the captured intent; its fragment manager is where the
        // tagged warning dialogs are looked up.
        FragmentManager fragments = Robolectric.buildActivity(SecurityWarningsActivity.class, intent)
                .setup().get().getSupportFragmentManager();
        DialogFragment warning;
        // Clicks yes at most 5 times while a fragment with the warning tag is present; idling
        // after each click runs what the click posts, so the next round sees the next warning or
        // none.
        for (int i = 0; i < 5 && (warning = (DialogFragment) fragments.findFragmentByTag("dialog_security_warning_fragment_tag")) != null; i++) {
            warning.requireDialog().findViewById(R.id.ckey_button_yes).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
