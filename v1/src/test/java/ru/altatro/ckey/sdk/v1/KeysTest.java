/*
 * Covers key pairs: creating them locally or on an NFC card, listing them per user, passing a key
 * source through a Parcel, signing with them, deleting them, and backing one up and restoring it
 * with a recovery password. Card keys and restored keys are proven usable by signing and
 * installing a certificate with them.
 */
package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoRestorationCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfosCallback;
import ru.altatro.ckey.sdk.v1.utils.KeysSourceIdentifierCallback;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

public class KeysTest extends SdkTest {
    private static final String PASSWORD = "Secret#2026";

    @Test
    public void createsLocalKeyPairsAndListsThemPerUser() {
        User alice = registerUser(unique("key"), PASSWORD);
        User bob = registerUser(unique("key"), PASSWORD);
        KeyInfo aliceKey = localKey(alice);
        KeyInfo bobKey = createKeyPair(bob, new KeyInfo(bob.getUserId()), new KeysSourceLocalGeneric());
        // In source form the backslashes are escaped, so the prefix checked is \\.\HDIMAGE\.
        assertTrue(aliceKey.containerName.startsWith("\\\\.\\HDIMAGE\\"));

        // listKeys returns every user's keys, here in creation order, while getKeysForUser narrows
        // to bob's.
        assertEquals(Arrays.asList(aliceKey.containerName, bobKey.containerName),
                containers(call(KeyInfosCallback.class, KeysManagerNonQual::listKeys)));
        assertEquals(List.of(bobKey.containerName), containers(call(KeyInfosCallback.class, c -> KeysManagerNonQual.getKeysForUser(bob, c))));
        KeysSourceIdentifier source = expect(KeysSourceIdentifier.class,
                call(KeysSourceIdentifierCallback.class, c -> KeysManagerNonQual.getKeysSourceIdentifier(alice, null, c)));
        // The identifier is written to a Parcel and read back through CREATOR; without rewinding
        // to position 0, createFromParcel would start reading at the end of the written data.
        Parcel parcel = Parcel.obtain();
        source.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The HashSet lookup checks both equals and hashCode of the recreated identifier against
        // localGeneric.
        assertTrue(new HashSet<>(List.of(KeysSourceIdentifier.localGeneric)).contains(KeysSourceIdentifier.CREATOR.createFromParcel(parcel)));
    }

    @Test
    public void createsKeyPairOnRutokenCardAndSignsARequestWithItThroughTheNfcScreen() throws Exception {
        User user = registerUser(unique("key"), PASSWORD);
        KeyInfo key = createKeyPair(user, new KeyInfo(user.getUserId()), new KeysSourceRutokenNFC(CARD_PIN));
        // The container name is the assertion message, so a failure shows the actual name.
        assertTrue(key.containerName, key.containerName.startsWith("SCARD\\rutoken_fkc_"));
        assertEquals(KeysSourceIdentifier.rutokenNFC, KeysManagerNonQual.getKeysForUser(user).get(0).getKeysSourceIdentifier());

        Certificate req = clientRequest(user, unique("key"));
        nfcOn(app);
        AtomicReference<Object> result = new AtomicReference<>();
        CertificatesManagerNonQual.signCertificateRequest(parent(), user, req, KeysSourceIdentifier.rutokenNFC,
                callback(SignCertificateRequestCallback.class, result));
        Activity screen = startedActivity();
        enterCardPin(screen);
        tapCard(screen);
        Certificate crt = signed(await(result));
        assertEquals(req.getCertificateRequestId(), crt.getCertificateRequestId());
        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, key, new KeysSourceRutokenNFC(CARD_PIN), c)));
        assertEquals(KeysSourceIdentifier.rutokenNFC,
                call(KeysSourceIdentifierCallback.class, c -> KeysManagerNonQual.getKeysSourceIdentifier(user, crt.getCertificateId(), c)));

        AtomicReference<Object> cancelled = new AtomicReference<>();
        CertificatesManagerNonQual.signCertificateRequest(parent(), user, clientRequest(user, unique("key")), KeysSourceIdentifier.rutokenNFC,
                callback(SignCertificateRequestCallback.class, cancelled));
        Activity reader = startedActivity();
        enterCardPin(reader);
        // Leaving the reader by its back arrow after the PIN is entered cancels signing with error
        // type 16.
        tapBackArrow(screen(reader, NfcReaderFragment.class));
        assertEquals(16, expect(Error.class, await(cancelled)).getType());
    }

    @Test
    public void deletesKeyPair() {
        User user = registerUser(unique("key"), PASSWORD);
        KeyInfo key = localKey(user);
        // The first deletion returns 0 and a repeat on the same key returns 37.
        assertEquals(0, KeysManagerNonQual.deleteKeyPair(key).getType());
        assertEquals(37, KeysManagerNonQual.deleteKeyPair(key).getType());
    }

    @Test
    public void backsUpKeyAndRestoresItWithTheRecoveryPassword() throws Exception {
        User user = registerUser(unique("key"), PASSWORD);
        KeyInfo key = localKey(user);
        String backup = expect(String.class, call(KeyInfoBackupCallback.class, c -> KeysManagerNonQual.createBackup(key, "Recovery#2026", c)));
        // The key is deleted before restoring, so the restore has to recreate its container.
        assertEquals(0, KeysManagerNonQual.deleteKeyPair(key).getType());

        // A wrong recovery password gives 37, and the same backup still restores with the right
        // one.
        assertEquals(37, expect(Error.class, call(KeyInfoRestorationCallback.class, c -> KeysManagerNonQual.restoreBackup(backup, "Wrong#2026", c))).getType());
        KeyInfo restored = expect(KeyInfo.class, call(KeyInfoRestorationCallback.class, c -> KeysManagerNonQual.restoreBackup(backup, "Recovery#2026", c)));
        assertEquals(key.containerName, restored.containerName);

        Certificate req = clientRequest(user, unique("key"));
        Certificate crt = signed(call(SignCertificateRequestCallback.class,
                c -> CertificatesManagerNonQual.signCertificateRequest(user, req, restored, new KeysSourceLocalGeneric(), c)));
        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, restored, new KeysSourceLocalGeneric(), c)));

        // as on a new phone, whose keys directory has no directory of a user yet
        assertTrue(new File(app.getDataDir(), "cprocsp/keys/user").renameTo(new File(app.getDataDir(), "cprocsp/user")));
        // With no user directory under keys, restoring the same backup fails with type 46.
        assertEquals(46, expect(Error.class, call(KeyInfoRestorationCallback.class, c -> KeysManagerNonQual.restoreBackup(backup, "Recovery#2026", c))).getType());
    }

    @SuppressWarnings("unchecked")
    private static List<String> containers(Object keyInfos) {
        return ((List<KeyInfo>) expect(List.class, keyInfos)).stream().map(k -> k.containerName).collect(Collectors.toList());
    }
}
