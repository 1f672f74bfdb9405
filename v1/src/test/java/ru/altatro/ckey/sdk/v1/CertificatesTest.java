/*
 * Exercises the certificate managers against the test signing server. Server-side certificates are
 * created, listed, set, renamed, made default, revoked, suspended and deleted. Client requests are
 * signed with a local key, a split key or an NFC card key, then installed on the device. Every
 * test registers a fresh user under a unique name, so one test's server state does not affect
 * another. Outcomes are read back through list and find, or through the device-side access and
 * install checks.
 */
package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificatesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DeletePfxCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.ExportPfxCallback;
import ru.altatro.ckey.sdk.v1.utils.ExternalCertificatesCallback;
import ru.altatro.ckey.sdk.v1.utils.ImportPfxCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

public class CertificatesTest extends SdkTest {
    /**
     * This is the account password for every user registered here, distinct from the PFX passwords
     * used in the export test.
     */
    private static final String PASSWORD = "Secret#2026";

    @Test
    public void createsServerCertificateAndListsItWithItsRequest() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        String cn = unique("crt");
        // The returned certificate carries its own id and the id of the request it came from, and
        // the listing must hold both, with the request in state accepted.
        Certificate crt = serverCertificate(user, cn);
        assertEquals(Certificate.Type.Crt, crt.getType());
        assertEquals(Certificate.State.active, crt.getState());
        assertFalse(crt.isClient());
        // The base64 content is decoded into a real X.509 certificate so the subject is checked on
        // the certificate itself; getName gives RFC 2253 form, which is CN=<name> for a
        // single-attribute subject.
        assertEquals("CN=" + cn, x509(crt).getSubjectX500Principal().getName());

        Certificate listed = find(list(user), crt.getCertificateId(), Certificate.Type.Crt);
        assertEquals(crt.getContent(), listed.getContent());
        Certificate request = find(list(user), crt.getCertificateRequestId(), Certificate.Type.Req);
        assertEquals(Certificate.State.accepted, request.getState());

        // The non-qualified manager takes the subject as a map of name attributes; the -2 suffix
        // keeps this CN distinct from the first certificate's.
        Certificate nonQual = expect(Certificate.class, call(CertificateNetworkCallback.class,
                c -> CertificatesManagerNonQual.createCertificate(user, 1, "1", Map.of("CN", cn + "-2"), false, c)));
        assertEquals(Certificate.State.active, nonQual.getState());
        assertFalse(nonQual.isClient());
        assertEquals("CN=" + cn + "-2", x509(nonQual).getSubjectX500Principal().getName());
    }

    @Test
    public void setsAnIssuedCertificateOnTheServer() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        Certificate issued = serverCertificate(user, unique("crt"));
        Certificate set = expect(Certificate.class, call(CertificateNetworkCallback.class, c -> CertificatesManager.setCertificate(user, issued, c)));
        // setCertificate produces a new certificate id, yet the content listed under that id
        // equals the issued certificate's.
        assertFalse(issued.getCertificateId().equals(set.getCertificateId()));
        assertEquals(issued.getContent(), find(list(user), set.getCertificateId(), Certificate.Type.Crt).getContent());
    }

    @Test
    public void deletesCertificateAndRequest() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        Certificate crt = serverCertificate(user, unique("crt"));
        // deleteCertificate takes either a certificate id or a request id, with the other null;
        // each deletion is checked on its own, and find returns null once the entry is gone.
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> CertificatesManager.deleteCertificate(user, crt.getCertificateId(), null, c)));
        assertNull(find(list(user), crt.getCertificateId(), Certificate.Type.Crt));
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> CertificatesManager.deleteCertificate(user, null, crt.getCertificateRequestId(), c)));
        assertNull(find(list(user), crt.getCertificateRequestId(), Certificate.Type.Req));
    }

    @Test
    public void renamesCertificate() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        Certificate crt = serverCertificate(user, unique("crt"));
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> CertificatesManager.setCertificateFriendlyName(user, crt.getCertificateId(), "My key", c)));
        assertEquals("My key", find(list(user), crt.getCertificateId(), Certificate.Type.Crt).getFriendlyName());
    }

    @Test
    public void makesCertificateTheDefaultOne() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        Certificate first = serverCertificate(user, unique("crt"));
        Certificate second = serverCertificate(user, unique("crt"));
        // This call's result is not checked: it only sets a prior default, so the second call has
        // to move the flag and leave the first certificate not default.
        call(NetworkCallback.class, c -> CertificatesManager.setDefaultCertificate(user, first.getCertificateId(), c));
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> CertificatesManager.setDefaultCertificate(user, second.getCertificateId(), c)));
        assertFalse(find(list(user), first.getCertificateId(), Certificate.Type.Crt).isDefault());
        assertTrue(find(list(user), second.getCertificateId(), Certificate.Type.Crt).isDefault());
    }

    @Test
    public void revokesCertificateWithReason() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        Certificate crt = serverCertificate(user, unique("crt"));
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> CertificatesManager.revokeCertificate(user, crt.getCertificateId(),
                CertificatesManager.RevokeReason.CRL_REASON_KEY_COMPROMISE, System.currentTimeMillis() / 1000, c)));
        assertEquals(Certificate.State.revoked, find(list(user), crt.getCertificateId(), Certificate.Type.Crt).getState());
        // Reads what the stub server stored, confirming the reason arrives under its constant
        // name.
        assertEquals("CRL_REASON_KEY_COMPROMISE", server.revocationReason(crt.getCertificateId()));
    }

    @Test
    public void suspendsAndResumesCertificate() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        Certificate crt = serverCertificate(user, unique("crt"));
        // The suspension window runs from now to 3600 seconds later, both in Unix seconds.
        long now = System.currentTimeMillis() / 1000;
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> CertificatesManager.suspendCertificate(user, crt.getCertificateId(), now, now + 3600, c)));
        assertEquals(Certificate.State.hold, find(list(user), crt.getCertificateId(), Certificate.Type.Crt).getState());
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> CertificatesManager.unSuspendCertificate(user, crt.getCertificateId(), c)));
        assertEquals(Certificate.State.active, find(list(user), crt.getCertificateId(), Certificate.Type.Crt).getState());
    }

    @Test
    public void signsClientRequestWithLocalKeyAndInstallsTheCertificate() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        KeyInfo key = localKey(user);
        String cn = unique("crt");
        Certificate req = clientRequest(user, cn);
        assertEquals(Certificate.Type.Req, req.getType());
        assertEquals(Certificate.State.sign_wait, req.getState());
        // Before signing, the accessibility check on the request gives type 55. After signing, it
        // gives 0 for the certificate, while isCertificateInstalled stays at 54 until
        // installCertificate runs.
        assertEquals(55, CertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, req).getType());

        // Signs with the explicitly created key through a local source object, with no screen; the
        // signed certificate must keep the request's id.
        Certificate crt = signed(call(SignCertificateRequestCallback.class,
                c -> CertificatesManagerNonQual.signCertificateRequest(user, req, key, new KeysSourceLocalGeneric(), c)));
        assertEquals(req.getCertificateRequestId(), crt.getCertificateRequestId());
        assertEquals("CN=" + cn, x509(crt).getSubjectX500Principal().getName());
        assertEquals(0, CertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, crt).getType());
        assertEquals(54, CertificatesManagerNonQual.isCertificateInstalled(user, crt).getType());

        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, key, new KeysSourceLocalGeneric(), c)));
        assertEquals(0, CertificatesManagerNonQual.isCertificateInstalled(user, crt).getType());
        // After install, the user's first stored key points at the new certificate id.
        assertEquals(crt.getCertificateId(), KeysManagerNonQual.getKeysForUser(user).get(0).certificateId);
    }

    @Test
    public void signsRequestOnTheSdkScreenAndInstallsTheCertificateFoundByItsRequest() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        KeyInfo key = localKey(user);
        Certificate req = clientRequest(user, unique("crt"));
        AtomicReference<Object> result = new AtomicReference<>();
        // Only a source identifier is passed, with no key and no host screen, so signing runs on
        // the SDK's own activity; await waits for the callback to fill result after that activity
        // starts.
        CertificatesManagerNonQual.signCertificateRequest(user, req, KeysSourceIdentifier.localGeneric, callback(SignCertificateRequestCallback.class, result));
        startedActivity();
        Certificate crt = signed(await(result));
        assertEquals(req.getCertificateRequestId(), crt.getCertificateRequestId());
        // The stored key list must hold exactly one entry: the container created earlier, now tied
        // to the request id. This shows signing used that key rather than adding another.
        assertEquals(List.of(key.containerName + " " + req.getCertificateRequestId()), KeysManagerNonQual.getKeysForUser(user).stream()
                .map(k -> k.containerName + " " + k.requestId).collect(Collectors.toList()));

        // No key or source is passed, so installation has to find the key through the request id
        // stored during signing.
        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, c)));
        assertEquals(0, CertificatesManagerNonQual.isCertificateInstalled(user, crt).getType());
    }

    @Test
    public void signsRequestWithTheSplitKeyOfACryptoKeyUser() throws Exception {
        User user = registerCryptoKeyUser(unique("crt"), PASSWORD);
        Certificate req = clientRequest(user, user.getName());
        // A crypto-key user's key is described by its user id alone, and signing goes through the
        // distributed key source; the subject CN is the user's name.
        KeyInfo key = new KeyInfo(user.getUserId());
        Certificate crt = signed(call(SignCertificateRequestCallback.class,
                c -> CertificatesManagerNonQual.signCertificateRequest(user, req, key, new KeysSourceDistributeKey(), c)));
        assertEquals(req.getCertificateRequestId(), crt.getCertificateRequestId());
        assertEquals("CN=" + user.getName(), x509(crt).getSubjectX500Principal().getName());
        KeyInfo stored = KeysManagerNonQual.getKeysForUser(user).get(0);
        assertEquals(KeysSourceIdentifier.distributeKey, stored.getKeysSourceIdentifier());
        // The stored key must record the distributed source and a non-null dskClientDmask.
        assertNotNull(stored.dskClientDmask);

        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, c)));
        assertEquals(0, CertificatesManagerNonQual.isCertificateInstalled(user, crt).getType());
    }

    @Test
    public void exportsKeysToTheServerImportsThemWithThePfxPasswordAndDeletesThem() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        Certificate crt = installedLocalCertificate(user);
        // Exports the certificate's keys under the PFX password; the server listing then marks the
        // certificate archived.
        assertEquals(Boolean.TRUE, call(ExportPfxCallback.class, c -> CertificatesManagerNonQual.exportPfx(user, crt, null, "Pfx#2026", c)));
        Certificate archived = find(list(user), crt.getCertificateId(), Certificate.Type.Crt);
        assertTrue(archived.isArchived());
        // Importing while the keys are still on this device fails with type 34.
        assertEquals(34, expect(Error.class, call(ImportPfxCallback.class, c -> CertificatesManagerNonQual.importPfx(user, archived, null, "Pfx#2026", c))).getType());

        // the keys are not on this phone, as on a new one
        app.getSharedPreferences("ru.altatro.ckey.sdk.v1", 0).edit().remove("KeyPairs").commit();
        // With the KeyPairs entry removed from the SDK preferences, the archived certificate gets
        // type 55 from the accessibility check, the same as an unsigned request.
        assertEquals(55, CertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, archived).getType());
        // A wrong PFX password fails as a network error of type 12, and the correct password still
        // works on the next attempt.
        NetworkError wrong = expect(NetworkError.class, call(ImportPfxCallback.class, c -> CertificatesManagerNonQual.importPfx(user, archived, null, "Wrong#2026", c)));
        assertEquals(12, wrong.getType());
        assertEquals(Boolean.TRUE, call(ImportPfxCallback.class, c -> CertificatesManagerNonQual.importPfx(user, archived, null, "Pfx#2026", c)));
        assertEquals(0, CertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, archived).getType());
        KeyInfo imported = KeysManagerNonQual.getKeysForUser(user).get(0);
        // Reads the certificate back from the imported container through the native wrapper, using
        // the PIN derived from the user id; its base64 form must equal the original content.
        assertEquals(crt.getContent(), Base64.getEncoder().encodeToString(NativeLibraryWrapper.getCertificate(imported.provName, imported.provType,
                imported.containerName, KeyInfo.generatePin(user.getUserId()), new int[1])));

        // deletePfx removes the server copy, so the listing no longer shows the certificate as
        // archived.
        assertEquals(Boolean.TRUE, call(DeletePfxCallback.class, c -> CertificatesManagerNonQual.deletePfx(user, archived, c)));
        assertFalse(find(list(user), crt.getCertificateId(), Certificate.Type.Crt).isArchived());
    }

    @Test
    public void readsTheCertificatesOfARutokenCardOverNfc() throws Exception {
        User user = registerUser(unique("crt"), PASSWORD);
        // The key pair is created on the card with the card PIN, and the same source object signs
        // and installs the certificate before it is read back.
        KeysSourceRutokenNFC card = new KeysSourceRutokenNFC(CARD_PIN);
        KeyInfo key = createKeyPair(user, new KeyInfo(user.getUserId()), card);
        String cn = unique("crt");
        Certificate req = clientRequest(user, cn);
        Certificate crt = signed(call(SignCertificateRequestCallback.class, c -> CertificatesManagerNonQual.signCertificateRequest(user, req, key, card, c)));
        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, key, card, c)));

        // With NFC on, reading external certificates opens a screen. The steps must follow the
        // screen's order: enter the PIN, dismiss the biometric prompt with its negative button,
        // then tap the card.
        nfcOn(app);
        AtomicReference<Object> result = new AtomicReference<>();
        CertificatesManagerNonQual.getExternalCertificates(null, callback(ExternalCertificatesCallback.class, result));
        Activity screen = startedActivity();
        enterCardPin(screen);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "No, thanks");
        tapCard(screen);
        // Exactly one certificate comes off the card, with the installed container, the same
        // content, the CN in its subject map and the NFC source identifier.
        Certificate[] read = expect(Certificate[].class, await(result));
        assertEquals(1, read.length);
        assertEquals(key.containerName, read[0].getContainerName());
        assertEquals(crt.getContent(), read[0].getContent());
        assertEquals(cn, read[0].getSubjectDN().get("CN"));
        assertEquals(KeysSourceIdentifier.rutokenNFC, read[0].getKeysSourceIdentifier());
    }

    // ---- helpers ----

    private static Certificate[] list(User user) {
        // Fetches a fresh listing from the server on every call, so lookups made after a change
        // see the current state.
        return expect(Certificate[].class, call(CertificatesNetworkCallback.class, c -> CertificatesManager.listCertificates(user, c)));
    }

    /**
     * Returns the first entry of the given type whose id matches. Crt entries match on certificate
     * id, and any other type matches on request id. Example: for request id R, find(list, R, Req)
     * returns the request, while find(list, R, Crt) returns null unless some certificate id equals
     * R. The null result is what the deletion test relies on.
     */
    private static Certificate find(Certificate[] certificates, String id, Certificate.Type type) {
        for (Certificate c : certificates) {
            if (c.getType() == type && id.equals(type == Certificate.Type.Crt ? c.getCertificateId() : c.getCertificateRequestId())) return c;
        }
        return null;
    }

    /**
     * Decodes the base64 DER content; a malformed string throws from the decoder or the
     * certificate factory, failing the calling test.
     */
    static X509Certificate x509(Certificate certificate) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(certificate.getContent())));
    }
}
