package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentIdNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.InitCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.QRCodeCallback;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;
import ru.altatro.ckey.stubs.keystore.AndroidKeyStoreProvider;
import ru.altatro.ckey.stubs.server.SigningServer;

/**
 * Runs the SDK as a host app does, under Robolectric, against the signing server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    static final String CARD_PIN = "12345678";
    /**
     * Indexed by digit: DIGITS[d] is the keyboard button for d.
     */
    static final int[] DIGITS = {R.id.ckey_keyboard_button_0, R.id.ckey_keyboard_button_1, R.id.ckey_keyboard_button_2,
            R.id.ckey_keyboard_button_3, R.id.ckey_keyboard_button_4, R.id.ckey_keyboard_button_5, R.id.ckey_keyboard_button_6,
            R.id.ckey_keyboard_button_7, R.id.ckey_keyboard_button_8, R.id.ckey_keyboard_button_9};

    static SigningServer server;

    protected final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Sends Android log output to the test console.
        ShadowLog.stream = System.out;
        // The server is static, so it starts once and is shared by every test class in the JVM; a
        // test that changes its state must put it back itself.
        if (server == null) server = SigningServer.start();
        AndroidKeyStoreProvider.install();
        System.setProperty(TimeSynchronizer.TIME_URL_PROPERTY, server.url());
    }

    @After
    public void destroySdk() {
        // Each test starts without an SDK instance, and registerUser relies on this when it checks
        // getInstance.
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
        // Init only if no instance exists, so an SDK a test already started is kept.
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
        // The same password must be given when the QR code is created and when it is activated.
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

    /** Starts the SDK again, as after an app restart (the keys are locked again); the stored record of {@code user}. */
    protected User relaunch(User user) {
        CKey.destroy();
        init();
        // After a restart the user objects are new, so the stored record is matched by CKeyID
        // rather than by reference. It fails if the user was not stored.
        return UsersManager.listStorage().stream().filter(u -> u.getCKeyID().equals(user.getCKeyID())).findFirst()
                .orElseThrow(() -> new AssertionError("not stored: " + user));
    }

    static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    /** Seeds an operation for {@code user} on the server with documents given as name, text, name, text...; its id. */
    static String createOperation(User user, String type, String certId, Map<String, String> params, String... namesAndTexts)
            throws Exception {
        Map<String, byte[]> docs = new LinkedHashMap<>();
        // Arguments are read in pairs, and an odd count throws. The LinkedHashMap keeps the
        // documents in argument order. A repeated name replaces the earlier text.
        for (int i = 0; i < namesAndTexts.length; i += 2) docs.put(namesAndTexts[i], namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        return server.createOperation(user.getUserId(), type, certId, params, docs);
    }

    static Operation[] operations(User user, OperationsManager.OperationType type, String id) {
        return expect(Operation[].class, call(OperationsNetworkCallback.class, c -> OperationsManager.getOperationsList(user, type, id, c)));
    }

    static OperationInfo[] info(User user, long since, String id) {
        return expect(OperationInfo[].class, call(OperationsInfoCallback.class, c -> OperationsManager.getOperationsInfo(user, since, id, c)));
    }

    /** The server's decision on each document of an operation, by document id. */
    static Map<String, OperationInfo.Action.ActionStatus> decisions(User user, String operationId) {
        Map<String, OperationInfo.Action.ActionStatus> decisions = new HashMap<>();
        // Only the first info entry is read, and it throws if the server returns none. If two
        // actions share a document id, the later one wins.
        for (OperationInfo.Action a : info(user, 0, operationId)[0].getActions()) decisions.put(a.getOriginalDocumentId(), a.getStatus());
        return decisions;
    }

    static String upload(User user, String title, String text) {
        return expect(String.class, call(DocumentIdNetworkCallback.class,
                c -> OperationsManager.uploadDocument(user, title, null, null, text.getBytes(StandardCharsets.UTF_8), c)));
    }

    static Operation.Document description(User user, String id) {
        return expect(Operation.Document.class, call(DocumentNetworkCallback.class, c -> OperationsManager.getDocumentDescription(user, id, c)));
    }

    static KeyInfo localKey(User user) {
        // KeyInfoCallback's success has several arguments, so the proxy stores the array, and the
        // key is its second element.
        return (KeyInfo) expect(Object[].class, call(KeyInfoCallback.class, c -> KeysManagerNonQual.createKeyPair(user, c)))[1];
    }

    static KeyInfo createKeyPair(User user, KeyInfo keyInfo, KeysSource source) {
        return (KeyInfo) expect(Object[].class, call(KeyInfoCallback.class, c -> KeysManagerNonQual.createKeyPair(user, keyInfo, source, c)))[1];
    }

    /** Issues a certificate whose key the server holds, as the user would order it. */
    static Certificate serverCertificate(User user, String cn) {
        return expect(Certificate.class, call(CertificateNetworkCallback.class,
                c -> CertificatesManager.createCertificate(user, 1, "1", Map.of("CN", cn), c)));
    }

    /** A certificate request whose key this device holds. */
    static Certificate clientRequest(User user, String cn) {
        return expect(Certificate.class, call(CertificateNetworkCallback.class,
                c -> CertificatesManagerNonQual.createCertificate(user, 1, "1", Map.of("CN", cn), true, c)));
    }

    /** The certificate a SignCertificateRequestCallback got. */
    static Certificate signed(Object result) {
        // Same layout as localKey: the certificate is the second success argument.
        return (Certificate) expect(Object[].class, result)[1];
    }

    /** Creates a local key pair and installs the certificate the server issues for it. */
    static Certificate installedLocalCertificate(User user) {
        // The order matters: the key must exist before the request, and the request must be signed
        // before the certificate is installed with the same key.
        KeyInfo key = localKey(user);
        Certificate req = clientRequest(user, user.getName());
        Certificate crt = signed(call(SignCertificateRequestCallback.class,
                c -> CertificatesManagerNonQual.signCertificateRequest(user, req, key, new KeysSourceLocalGeneric(), c)));
        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, key, new KeysSourceLocalGeneric(), c)));
        return crt;
    }

    /** The app goes to the background for {@code millis} and comes back. */
    static void background(long millis) {
        // ON_START comes before ON_STOP so the process is started before it stops, whatever state
        // the registry was in. Without it the stop is not a real move to the background.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        try {
            // This is real wall time, and the main looper is not run while it sleeps.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Only this ON_START brings the app back; without it the app stays in the background.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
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
                // No arguments gives Boolean.TRUE. One argument, or any error, gives args[0], so
                // an error with several arguments keeps only the first. Several success arguments
                // give the whole array. A success whose only argument is null leaves the result
                // null, so await waits until its 30 s run out.
                result.set(args == null ? Boolean.TRUE : args.length == 1 || name.equals("error") ? args[0] : args);
            } else if (method.isDefault()) {
                // Default methods run their own body, so the interface keeps its default behaviour
                // through the proxy.
                return InvocationHandler.invokeDefault(proxy, method, args);
            } else if (name.equals("equals")) {
                // Identity equality and hash let the SDK keep the proxy in sets or maps and remove
                // it again.
                return proxy == args[0];
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (name.equals("toString")) {
                return type.getSimpleName();
            }
            // Every other method returns null, so the proxy suits only interfaces whose other
            // abstract methods return void or an object type.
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
        // The 30 s deadline is checked on each pass. The main looper is run so callbacks posted to
        // the main thread are delivered.
        long end = System.currentTimeMillis() + 30000;
        while (result.get() == null) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("no callback");
            // Check again before sleeping, so a result that arrived during idle costs no 20 ms.
            if (result.get() == null) sleep();
        }
        return result.get();
    }

    /** Creates the activity that the SDK started last, as Android would. */
    protected Activity startedActivity() {
        // Run the main looper first, so a startActivity posted to it has happened before the first
        // check.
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
            // setup() takes the activity through create, start and resume, as Android would.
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
        // A finishing activity ends the wait early. The error names the id by its resource entry.
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = activity.findViewById(id);
            // Dialog views are not in the activity's view tree, so dialog fragments are searched
            // as well.
            if (view == null) view = findInDialogs(((FragmentActivity) activity).getSupportFragmentManager(), id);
            // isShown is true only when the view and all its ancestors are visible and attached.
            if (view != null && view.isShown()) return view;
            sleep();
        }
        throw new AssertionError("view not shown: " + activity.getResources().getResourceEntryName(id));
    }

    private static View findInDialogs(FragmentManager manager, int id) {
        for (Fragment fragment : manager.getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            View view = dialog != null ? dialog.findViewById(id) : null;
            // Child fragment managers are searched depth first, and the first match wins.
            if (view == null) view = findInDialogs(fragment.getChildFragmentManager(), id);
            if (view != null) return view;
        }
        return null;
    }

    /** The host app's activity; the user has let the app use the camera. */
    protected Activity parent() {
        // The permission is granted before the activity is built, so the SDK never asks for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme must be set before setup() inflates anything, so the SDK's views get their
        // styles.
        controller.get().setTheme(R.style.ckey_Theme);
        return controller.setup().get();
    }

    /** Waits for the screen's fragment of {@code type} and returns its view. */
    static View screen(Activity activity, Class<? extends Fragment> type) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // The fragment must be resumed and have its view, not just be attached.
            if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null) return fragment.getView();
            sleep();
        }
        throw new AssertionError("screen not shown: " + type.getSimpleName());
    }

    /** Taps the back arrow of the screen's toolbar. */
    static void tapBackArrow(View screen) {
        Toolbar toolbar = screen.findViewById(R.id.ckey_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Every ImageButton child is clicked; the back arrow is one of them, but other image
            // buttons would be clicked too.
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone has NFC, switched on. */
    static void nfcOn(Context context) {
        // Feature, hardware and the enabled switch are each faked. The hardware flag must be set
        // before getDefaultAdapter is called.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** Types the Rutoken card's PIN on the screen. */
    static void enterCardPin(Activity activity) {
        typeText(screen(activity, CredentialsFragment.class), CARD_PIN);
    }

    /** Types a password in the screen's text field and continues. */
    static void typeText(View screen, String password) {
        ((EditText) screen.findViewById(R.id.ckey_password_enter_text)).setText(password);
        screen.findViewById(R.id.ckey_button_continue).performClick();
        // Moves the looper clock on by 2 s, so work the SDK posts with a delay up to that runs
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Holds the Rutoken card to the phone once the screen asks for it. */
    static void tapCard(Activity activity) {
        // Wait for the reader screen first; an intent delivered earlier would reach no reader.
        screen(activity, NfcReaderFragment.class);
        ((NfcActivity) activity).onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restore the interrupt flag; the callers' loops do not check it.
            Thread.currentThread().interrupt();
        }
    }
}
