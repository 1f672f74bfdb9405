package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoRestorationCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfosCallback;
import ru.altatro.ckey.sdk.v1.utils.KeysSourceIdentifierCallback;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

public class KeysTest extends SdkTest {
    private static final String PASSWORD = "Secret#2026";
    static final String CARD_PIN = "12345678";

    @Test
    public void createsLocalKeyPairsAndListsThemPerUser() {
        User alice = registerUser(CertificatesTest.unique(), PASSWORD);
        User bob = registerUser(CertificatesTest.unique(), PASSWORD);
        KeyInfo aliceKey = (KeyInfo) expect(Object[].class, call(KeyInfoCallback.class, c -> KeysManagerNonQual.createKeyPair(alice, c)))[1];
        KeyInfo bobKey = createKeyPair(bob, new KeyInfo(bob.getUserId()), new KeysSourceLocalGeneric());
        assertTrue(aliceKey.containerName.startsWith("\\\\.\\HDIMAGE\\"));

        assertEquals(Arrays.asList(aliceKey.containerName, bobKey.containerName),
                containers(call(KeyInfosCallback.class, KeysManagerNonQual::listKeys)));
        assertEquals(List.of(bobKey.containerName), containers(call(KeyInfosCallback.class, c -> KeysManagerNonQual.getKeysForUser(bob, c))));
        assertEquals(KeysSourceIdentifier.localGeneric,
                call(KeysSourceIdentifierCallback.class, c -> KeysManagerNonQual.getKeysSourceIdentifier(alice, null, c)));
    }

    @Test
    public void createsKeyPairOnRutokenCardAndSignsARequestWithItThroughTheNfcScreen() throws Exception {
        User user = registerUser(CertificatesTest.unique(), PASSWORD);
        KeyInfo key = createKeyPair(user, new KeyInfo(user.getUserId()), new KeysSourceRutokenNFC(CARD_PIN));
        assertTrue(key.containerName, key.containerName.startsWith("SCARD\\rutoken_fkc_"));
        assertEquals(KeysSourceIdentifier.rutokenNFC, KeysManagerNonQual.getKeysForUser(user).get(0).getKeysSourceIdentifier());

        Certificate req = CertificatesTest.clientRequest(user, CertificatesTest.unique());
        nfcOn(app);
        AtomicReference<Object> result = new AtomicReference<>();
        CertificatesManagerNonQual.signCertificateRequest(parent(), user, req, KeysSourceIdentifier.rutokenNFC,
                callback(SignCertificateRequestCallback.class, result));
        Activity screen = startedActivity();
        enterCardPin(screen);
        tapCard(screen);
        Certificate crt = CertificatesTest.signed(await(result));
        assertEquals(req.getCertificateRequestId(), crt.getCertificateRequestId());
        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, key, new KeysSourceRutokenNFC(CARD_PIN), c)));
        assertEquals(KeysSourceIdentifier.rutokenNFC,
                call(KeysSourceIdentifierCallback.class, c -> KeysManagerNonQual.getKeysSourceIdentifier(user, crt.getCertificateId(), c)));
    }

    @Test
    public void deletesKeyPair() {
        User user = registerUser(CertificatesTest.unique(), PASSWORD);
        KeyInfo key = createKeyPair(user, new KeyInfo(user.getUserId()), new KeysSourceLocalGeneric());
        assertEquals(0, KeysManagerNonQual.deleteKeyPair(key).getType());
        assertEquals(37, KeysManagerNonQual.deleteKeyPair(key).getType());
    }

    @Test
    public void backsUpKeyAndRestoresItWithTheRecoveryPassword() throws Exception {
        User user = registerUser(CertificatesTest.unique(), PASSWORD);
        KeyInfo key = createKeyPair(user, new KeyInfo(user.getUserId()), new KeysSourceLocalGeneric());
        String backup = expect(String.class, call(KeyInfoBackupCallback.class, c -> KeysManagerNonQual.createBackup(key, "Recovery#2026", c)));
        assertEquals(0, KeysManagerNonQual.deleteKeyPair(key).getType());

        assertEquals(37, expect(Error.class, call(KeyInfoRestorationCallback.class, c -> KeysManagerNonQual.restoreBackup(backup, "Wrong#2026", c))).getType());
        KeyInfo restored = expect(KeyInfo.class, call(KeyInfoRestorationCallback.class, c -> KeysManagerNonQual.restoreBackup(backup, "Recovery#2026", c)));
        assertEquals(key.containerName, restored.containerName);

        Certificate req = CertificatesTest.clientRequest(user, CertificatesTest.unique());
        Certificate crt = CertificatesTest.signed(call(SignCertificateRequestCallback.class,
                c -> CertificatesManagerNonQual.signCertificateRequest(user, req, restored, new KeysSourceLocalGeneric(), c)));
        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, restored, new KeysSourceLocalGeneric(), c)));
    }

    // ---- helpers ----

    static KeyInfo createKeyPair(User user, KeyInfo keyInfo, KeysSource source) {
        return (KeyInfo) expect(Object[].class, call(KeyInfoCallback.class, c -> KeysManagerNonQual.createKeyPair(user, keyInfo, source, c)))[1];
    }

    @SuppressWarnings("unchecked")
    private static List<String> containers(Object keyInfos) {
        return ((List<KeyInfo>) expect(List.class, keyInfos)).stream().map(k -> k.containerName).collect(Collectors.toList());
    }

    /** The host app's activity. */
    static Activity parent() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.ckey_Theme);
        return controller.setup().get();
    }

    /** The phone has NFC, switched on. */
    static void nfcOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
    }

    /** Types the card's PIN on the screen. */
    static void enterCardPin(Activity screen) {
        View credentials = fragment(screen, __ui_fragments_CredentialsFragment.class);
        ((EditText) credentials.findViewById(R.id.ckey_password_enter_text)).setText(CARD_PIN);
        credentials.findViewById(R.id.ckey_button_continue).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Holds the Rutoken card to the phone once the screen asks for it. */
    static void tapCard(Activity screen) {
        fragment(screen, __ui_fragments_NfcReaderFragment.class);
        ((NfcActivity) screen).onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen's fragment of {@code type} and returns its view. */
    static View fragment(Activity activity, Class<? extends Fragment> type) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null) return fragment.getView();
            sleep();
        }
        throw new AssertionError("screen not shown: " + type.getSimpleName());
    }
}
