package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.InitCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.QRCodeCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;
import ru.altatro.ckey.stubs.keystore.AndroidKeyStoreProvider;
import ru.altatro.ckey.stubs.server.SigningServer;

/**
 * Runs the SDK as a host app does, under Robolectric, against the signing server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    static SigningServer server;

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        ShadowLog.stream = System.out;
        if (server == null) server = SigningServer.start();
        AndroidKeyStoreProvider.install();
        System.setProperty(TimeSynchronizer.TIME_URL_PROPERTY, server.url());
    }

    @After
    public void destroySdk() {
        CKey.destroy();
    }

    /** Initialises the SDK in development mode and accepts each security warning as a user would. */
    protected CKey init() {
        AtomicReference<Object> result = new AtomicReference<>();
        CKey.init(app, CKey.RootCertificateType.Development, CKey.LOG_VERBOSE, initCallback(result));
        Activity warnings = startedActivity();
        while (result.get() == null) click(warnings, R.id.ckey_button_yes);
        return (CKey) result.get();
    }

    /** Registers a user on the server stand-in without UI and stores it under {@code name} with {@code password}. */
    protected User registerUser(String name, String password) {
        if (CKey.getInstance() == null) init();
        AtomicReference<Object> created = new AtomicReference<>();
        UsersManagerNonQual.createUser(name, null, server.url(), "Test phone", null, userCallback(created));
        AtomicReference<Object> stored = new AtomicReference<>();
        UsersManagerNonQual.store(expect(User.class, await(created)), name, password, userCallback(stored));
        return expect(User.class, await(stored));
    }

    /** Registers a CryptoKey (SSK) user through a KInit QR code the server issues and stores it under {@code name} with {@code password}. */
    protected User registerCryptoKeyUser(String name, String password) throws Exception {
        if (CKey.getInstance() == null) init();
        QRCodeKinit qr = (QRCodeKinit) CKey.analyzeQR(server.createKInitQr(server.createUser(name, null), "Kinit#2026", 1));
        AtomicReference<Object> activated = new AtomicReference<>();
        CKey.activate(qr, "Kinit#2026", new QRCodeCallback() {
            @Override
            public void success(QRCodeKinit code) {
                activated.set(code);
            }

            @Override
            public void error(Error e) {
                activated.set(e);
            }
        });
        AtomicReference<Object> created = new AtomicReference<>();
        UsersManagerNonQual.createUserWithInitQR(name, null, expect(QRCodeKinit.class, await(activated)), null, "Test phone", null,
                userCallback(created));
        AtomicReference<Object> stored = new AtomicReference<>();
        UsersManagerNonQual.store(expect(User.class, await(created)), name, password, userCallback(stored));
        return expect(User.class, await(stored));
    }

    /** A callback that puts the user or the error it gets. */
    static UserCallback userCallback(AtomicReference<Object> result) {
        return new UserCallback() {
            @Override
            public void success(User user) {
                result.set(user);
            }

            @Override
            public void error(Error e) {
                result.set(e);
            }

            @Override
            public void error(NetworkError e) {
                result.set(e);
            }
        };
    }

    /** Runs an SDK call with a callback of interface {@code type} and waits for what the callback gets. */
    static <T> Object call(Class<T> type, Consumer<T> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(callback(type, result));
        return await(result);
    }

    /**
     * A callback of interface {@code type} that puts what its success or error method gets: the error, the one
     * result, {@code Boolean.TRUE} for none, or the array of several.
     */
    @SuppressWarnings("unchecked")
    static <T> T callback(Class<T> type, AtomicReference<Object> result) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("success") || name.equals("error")) {
                result.set(args == null ? Boolean.TRUE : args.length == 1 || name.equals("error") ? args[0] : args);
            } else if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            } else if (name.equals("equals")) {
                return proxy == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("toString")) {
                return type.getSimpleName();
            }
            return null;
        });
    }

    /** Fails with the error a callback got where a result of {@code type} was expected. */
    static <T> T expect(Class<T> type, Object result) {
        if (!type.isInstance(result)) fail("expected " + type.getSimpleName() + ", got " + result);
        return type.cast(result);
    }

    static InitCallback initCallback(AtomicReference<Object> result) {
        return new InitCallback() {
            @Override
            public void success(CKey ckey) {
                result.set(ckey);
            }

            @Override
            public void error(Error error) {
                result.set(error);
            }

            @Override
            public void onCustomizationReady() {
            }
        };
    }

    /** Waits, running the main looper, until a callback has put its result. */
    static Object await(AtomicReference<?> result) {
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no callback");
            if (result.get() == null) sleep();
        }
        return result.get();
    }

    /** Creates the activity that the SDK started last, as Android would. */
    protected Activity startedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        long end = System.currentTimeMillis() + 30000;
        while (intent == null && System.currentTimeMillis() < end) {
            sleep();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks the view with this id, once it is shown on any window of the activity. */
    protected static void click(Activity activity, int id) {
        View view = find(activity, id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(Activity activity, int id) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = activity.findViewById(id);
            if (view == null) view = findInDialogs(((FragmentActivity) activity).getSupportFragmentManager(), id);
            if (view != null && view.isShown()) return view;
            sleep();
        }
        throw new AssertionError("view not shown: " + activity.getResources().getResourceEntryName(id));
    }

    private static View findInDialogs(FragmentManager manager, int id) {
        for (Fragment fragment : manager.getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            View view = dialog != null ? dialog.findViewById(id) : null;
            if (view == null) view = findInDialogs(fragment.getChildFragmentManager(), id);
            if (view != null) return view;
        }
        return null;
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
