/*
 * Each step starts the next one from its success callback, so init, createUser, store and
 * listStorage run strictly in that order, and none starts before the previous one has succeeded.
 * Every failure callback prints the step name and error and calls finish() without setResult, so
 * the caller sees the activity's default result rather than RESULT_OK. Output goes to standard
 * output with an "[example]" prefix, not to the screen.
 */
package ru.altatro.ckey.example;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;

import ru.altatro.ckey.sdk.v1.CKey;
import ru.altatro.ckey.sdk.v1.User;
import ru.altatro.ckey.sdk.v1.UsersManager;
import ru.altatro.ckey.sdk.v1.UsersManagerNonQual;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.InitCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;
import ru.altatro.ckey.sdk.v1.utils.UsersCallback;

/**
 * A host app of the CKey SDK: initialises the SDK, registers a user without UI at the signing server whose URL the
 * intent extra {@link #EXTRA_SERVER_URL} gives, stores it with a password and lists the stored users, printing each step.
 * It finishes with {@code RESULT_OK} once all steps succeeded.
 */
public class ExampleActivity extends Activity {
    /** URL of the signing server to register at. */
    public static final String EXTRA_SERVER_URL = "server_url";

    /**
     * Display name and password handed to UsersManagerNonQual.store; the name is printed back from
     * the stored user.
     */
    private static final String USER_NAME = "Example user";
    private static final String PASSWORD = "Example-passw0rd";

    private String serverUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra this is null, and it is passed to createUser unchanged.
        serverUrl = getIntent().getStringExtra(EXTRA_SERVER_URL);
        print("CKey SDK " + CKey.getVersion() + ", signing server " + serverUrl);
        CKey.init(this, CKey.RootCertificateType.Development, CKey.LOG_DEBUG, new InitCallback() {
            @Override
            public void success(@NonNull CKey instance) {
                print("init: success");
                // Registration is started only from here, after the SDK instance exists.
                register();
            }

            @Override
            public void error(@NonNull Error error) {
                fail("init", error);
            }

            @Override
            public void onCustomizationReady() {
                print("init: appearance ready");
            }
        });
    }

    private void register() {
        // Step supplies both error callbacks, so each call here overrides only success.
        UsersManagerNonQual.createUser("example-user", null, serverUrl, Build.MODEL, null, new Step("createUser") {
            @Override
            public void success(@NonNull User user) {
                print("createUser: registered, kid " + user.getCKeyID() + ", uid " + user.getUserId());
                // The user from createUser is stored before listing, so listStorage should include
                // it.
                UsersManagerNonQual.store(user, USER_NAME, PASSWORD, new Step("store") {
                    @Override
                    public void success(@NonNull User stored) {
                        print("store: stored as \"" + stored.getName() + "\", status " + stored.getStatus());
                        list();
                    }
                });
            }
        });
    }

    private void list() {
        UsersManager.listStorage(new UsersCallback() {
            @Override
            public void success(@NonNull List<User> users) {
                print("listStorage: " + users.size() + " user(s)");
                for (User user : users) {
                    print("  \"" + user.getName() + "\" kid " + user.getCKeyID() + " at " + user.getServiceUrl());
                }
                // The only place a result is set: reaching it means every earlier callback
                // succeeded.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void error(Error error) {
                fail("listStorage", error);
            }
        });
    }

    /**
     * Shared failure handling for UserCallback steps; name is the prefix of the failure line.
     */
    private abstract class Step implements UserCallback {
        private final String name;

        Step(String name) {
            this.name = name;
        }

        @Override
        public void error(Error e) {
            fail(name, e);
        }

        @Override
        public void error(NetworkError e) {
            print(name + ": failed, " + e);
            // A network failure ends the activity just as fail() does, with no result set.
            finish();
        }
    }

    private void fail(String step, Error error) {
        print(step + ": failed, " + error);
        finish();
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
