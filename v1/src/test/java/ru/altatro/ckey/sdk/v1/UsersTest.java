/*
 * Runs the SDK's user lifecycle against the test server from the base class: it parses QR payloads
 * and activates key-init codes, then creates users four ways (plain, by activation code, with a
 * crypto key, and by approval from another device). It then covers status updates, password
 * submission, change and lockout, renewal, device info, revoke and local delete, operations
 * history, backup and restore, and API version listing. Each asynchronous SDK call is handed to
 * call together with the callback interface it reports through. Its Object result then goes to
 * expect with the class the test requires, or an error class for failures. The private helpers at
 * the end wrap the calls repeated across tests.
 */
package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;

import ru.altatro.ckey.sdk.v1.utils.APIVersionsCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsHistoryCallback;
import ru.altatro.ckey.sdk.v1.utils.QRCodeCallback;
import ru.altatro.ckey.sdk.v1.utils.UserBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;
import ru.altatro.ckey.sdk.v1.utils.UsersCallback;

/**
 * The user's lifecycle through the calls that show no screen: QR codes, registration, and what follows it.
 */
public class UsersTest extends SdkTest {
    /**
     * Shared by registration and by store, so a relaunched user can submit the same password to
     * become ready to sign again.
     */
    private static final String PASSWORD = "Secret#2026";

    @Test
    public void analyzesQrCodesAndActivatesKInit() throws Exception {
        init();
        String uid = server.createUser(unique("qr"), null);
        // The last argument is 0 here and 1 for cryptoKey below. The two codes report a wrong
        // password with different error types (10 here, 37 there).
        QRCodeKinit kInit = (QRCodeKinit) CKey.analyzeQR(server.createKInitQr(uid, "Kinit#2026", 0));
        assertTrue(kInit.isCorrect());
        assertTrue(CKey.analyzeQR(server.requireVerification(uid, "{}", true)) instanceof QRCodeVerification);
        // analyzeQR yields null both for JSON with an unrecognised type and for JSON that carries
        // only a kid.
        assertNull(CKey.analyzeQR("{\"type\":\"payment\"}"));
        assertNull(CKey.analyzeQR("{\"kid\":\"k1\"}"));

        // The same kInit object goes through an empty password, a wrong one and then the right
        // one. The success on the third call shows that failed activations leave the parsed QR
        // usable.
        assertEquals(2, expect(Error.class, activate(kInit, "")).getType());
        assertEquals(10, expect(Error.class, activate(kInit, "Wrong#2026")).getType());
        QRCodeKinit activated = expect(QRCodeKinit.class, activate(kInit, "Kinit#2026"));
        assertEquals(kInit.getKid(), activated.getKid());
        assertTrue(activated.content == QRCodeKinit.QRContentState.activated);
        QRCodeKinit cryptoKey = (QRCodeKinit) CKey.analyzeQR(server.createKInitQr(uid, "Kinit#2026", 1));
        assertEquals(37, expect(Error.class, activate(cryptoKey, "Wrong#2026")).getType());
    }

    @Test
    public void createsUserAndListsIt() {
        User user = registerUser(unique("alice"), PASSWORD);
        assertTrue(user.isReadyToSign());
        assertEquals("Active", server.deviceState(user.getCKeyID()));
        // The singleton comparison needs local storage to hold only this user. The second form of
        // the same call goes through call, which returns Object, hence the unchecked cast.
        assertEquals(Collections.singletonList(user.getCKeyID()), kids(UsersManager.listStorage()));
        @SuppressWarnings("unchecked")
        List<User> listed = (List<User>) call(UsersCallback.class, UsersManager::listStorage);
        assertEquals(Collections.singletonList(user.getCKeyID()), kids(listed));
    }

    @Test
    public void createsUserWithActivationCodeUnderAFreeName() {
        init();
        String externalId = unique("code");
        server.createUser(externalId, "24681357");
        // The external id was created with an activation code, so the new user starts unactivated.
        // It cannot be stored until that code is submitted.
        User user = expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.createUser(externalId, null, server.url(), "Phone",
                null, cb)));
        assertFalse(user.isActivated());
        assertEquals(13, expect(Error.class, call(UserCallback.class, cb -> UsersManagerNonQual.store(user, "Bob", PASSWORD, cb))).getType());
        // submitPassword carries the activation code here. A wrong code gives type 10, and the
        // right one activates the user.
        assertEquals(10, expect(Error.class, submitPassword(user, "13572468")).getType());
        assertTrue(expect(User.class, submitPassword(user, "24681357")).isActivated());
        // A name already held by another registered user is refused with 7, an empty name with 3.
        // store then succeeds because it picks a fresh unique name.
        String taken = registerUser(unique("taken"), PASSWORD).getName();
        assertEquals(7, expect(Error.class, call(UserCallback.class, cb -> UsersManagerNonQual.store(user, taken, PASSWORD, cb))).getType());
        assertEquals(3, expect(Error.class, call(UserCallback.class, cb -> UsersManagerNonQual.store(user, "", PASSWORD, cb))).getType());
        assertTrue(store(user).isReadyToSign());
        assertEquals("Active", server.deviceState(user.getCKeyID()));
    }

    @Test
    public void createsCryptoKeyUserWithKInitQr() throws Exception {
        User user = registerCryptoKeyUser(unique("ck"), PASSWORD);
        assertEquals(AuthKeyType.cryptokey, user.getAuthKeyType());
        assertTrue(user.isReadyToSign());
        assertEquals("Active", server.deviceState(user.getCKeyID()));
    }

    @Test
    public void createsUserWithApprovalAndChecksIt() throws Exception {
        User first = registerUser(unique("first"), PASSWORD);
        // The second device is created under the first user's id and stored at once, yet stays
        // ApproveRequired until the server approves it.
        User second = store(expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.createUserWithApproval(null, null,
                server.url(), "Second phone", null, first.getUserId(), cb))));
        assertEquals(Device.DeviceStatus.ApproveRequired, second.getStatus());
        assertEquals(Device.DeviceStatus.ApproveRequired, checkApprovalStatus(second).getStatus());
        // The user's qrCode is a base64 PNG. Scanning it with read yields a new-device payload
        // that carries this device's kid and name.
        QRCodeNewDevice qr = (QRCodeNewDevice) CKey.analyzeQR(read(second.qrCode));
        assertEquals(second.getCKeyID(), qr.getKid());
        assertEquals("Second phone", qr.getPrintableData().get("deviceName"));

        server.approveDevice(second.getCKeyID());
        assertEquals(Device.DeviceStatus.Active, checkApprovalStatus(second).getStatus());
        // A confirmed operation proves the approved device can now sign.
        assertEquals("Completed", confirmOperation(second));
    }

    @Test
    public void updatesStatusAndAcceptsAccountChanges() throws Exception {
        User user = registerUser(unique("verify"), PASSWORD);
        String profile = "{\"keys\":{\"k0\":\"Name\"},\"values\":{\"k0\":\"Alice\"}}";
        String qr = server.requireVerification(user.getUserId(), profile, true);
        // updateStatus copies the server's state into the user in place: status NotVerified, the
        // profile JSON, and the flag that QR verification is required.
        call(UserCallback.class, cb -> UsersManager.updateStatus(user, cb));
        assertEquals(Device.DeviceStatus.NotVerified, user.getStatus());
        assertEquals(profile, user.getProfile());
        assertTrue(user.qRVerificationRequired());

        // Accepting without the verification QR fails with 18. Passing the QR parsed from the
        // server's string sets the user Active both locally and on the server.
        assertEquals(18, expect(Error.class, call(UserCallback.class, cb -> UsersManagerNonQual.acceptAccountChanges(user, null, cb))).getType());
        QRCodeVerification verification = (QRCodeVerification) CKey.analyzeQR(qr);
        expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.acceptAccountChanges(user, verification, cb)));
        assertEquals(Device.DeviceStatus.Active, user.getStatus());
        assertEquals("Active", server.deviceState(user.getCKeyID()));
    }

    @Test
    public void submitsPassword() {
        // After relaunch the stored user is not ready to sign until its password is submitted. A
        // second correct submission is refused with 17.
        User user = relaunch(registerUser(unique("submit"), PASSWORD));
        assertFalse(user.isReadyToSign());
        assertEquals(5, expect(Error.class, submitPassword(user, "Wrong#2026")).getType());
        assertTrue(expect(User.class, submitPassword(user, PASSWORD)).isReadyToSign());
        assertEquals(17, expect(Error.class, submitPassword(user, PASSWORD)).getType());
    }

    @Test
    public void cryptoKeyPasswordIsCheckedByTheServerUntilItLocksTheDevice() throws Exception {
        User user = relaunch(registerCryptoKeyUser(unique("ck"), PASSWORD));
        assertTrue(expect(User.class, submitPassword(user, PASSWORD)).isReadyToSign());
        // Relaunching again drops the ready state gained above, so each attempt below reaches the
        // password check.
        user = relaunch(user);
        // Starting at 1 gives MAX_PASSWORD_ATTEMPTS − 1 wrong tries, each an Error of type 5. With
        // a limit of 3, for example, tries 1 and 2 give Error and try 3 gives NetworkError 44.
        // After that even the correct password gets 44.
        for (int i = 1; i < ru.altatro.ckey.stubs.wrapper.ServerProtocol.MAX_PASSWORD_ATTEMPTS; i++) {
            assertEquals(5, expect(Error.class, submitPassword(user, "Wrong#2026")).getType());
        }
        assertEquals(44, expect(NetworkError.class, submitPassword(user, "Wrong#2026")).getType());
        assertEquals(44, expect(NetworkError.class, submitPassword(user, PASSWORD)).getType());
    }

    @Test
    public void changesCryptoKeyPasswordOnTheServer() throws Exception {
        User user = registerCryptoKeyUser(unique("ck"), PASSWORD);
        expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.changePassword(user, PASSWORD, "Changed#2026", cb)));
        // The changed password must survive relaunch: the old one now fails with 5 and the new one
        // makes the user ready.
        User stored = relaunch(user);
        assertEquals(5, expect(Error.class, submitPassword(stored, PASSWORD)).getType());
        assertTrue(expect(User.class, submitPassword(stored, "Changed#2026")).isReadyToSign());
    }

    @Test
    public void renewsCryptoKeyUser() throws Exception {
        User user = registerCryptoKeyUser(unique("ck"), PASSWORD);
        String name = unique("renewed");
        // Renewal keeps the user id and key type, takes the new name, and replaces the device. The
        // old kid has no state on the server, and local storage lists only the new kid.
        User renewed = expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.renew(user, name, "Renewed phone", PASSWORD, cb)));
        assertEquals(user.getUserId(), renewed.getUserId());
        assertEquals(AuthKeyType.cryptokey, renewed.getAuthKeyType());
        assertEquals(name, renewed.getName());
        assertNull(server.deviceState(user.getCKeyID()));
        assertEquals("Active", server.deviceState(renewed.getCKeyID()));
        assertEquals(Collections.singletonList(renewed.getCKeyID()), kids(UsersManager.listStorage()));
        assertEquals("Completed", confirmOperation(renewed));
    }

    @Test
    public void updatesDeviceInfo() throws Exception {
        User user = registerUser(unique("push"), PASSWORD);
        // The token must be kept locally, since a relaunched user still reports it. It must also
        // reach the server's device info as pushAddress, next to the new device name.
        PushNotificationData push = new PushNotificationData("token-1", 2, null);
        expect(User.class, call(UserCallback.class, cb -> UsersManager.updateDeviceInfo(user, push, "New phone", cb)));
        assertEquals("token-1", relaunch(user).getRegisteredPushToken());
        JSONObject info = new JSONObject(server.deviceInfo(user.getCKeyID()));
        assertEquals("token-1", info.getString("pushAddress"));
        assertEquals("New phone", info.getString("deviceName"));
    }

    @Test
    public void revokesAndDeletesUsers() {
        User revoked = registerUser(unique("revoke"), PASSWORD);
        User deleted = registerUser(unique("delete"), PASSWORD);
        // revoke removes the device on the server and also from local storage, leaving only the
        // other user listed.
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, cb -> UsersManagerNonQual.revoke(revoked, cb)));
        assertNull(server.deviceState(revoked.getCKeyID()));
        assertEquals(Collections.singletonList(deleted.getCKeyID()), kids(UsersManager.listStorage()));

        // delete is local only: the first call returns type 0, a repeat returns 1, and the server
        // still reports the device Active.
        assertEquals(0, UsersManager.delete(deleted).getType());
        assertEquals(1, UsersManager.delete(deleted).getType());
        assertEquals(Collections.emptyList(), kids(UsersManager.listStorage()));
        assertEquals("Active", server.deviceState(deleted.getCKeyID()));
    }

    @Test
    public void getsOperationsHistory() throws Exception {
        User user = registerUser(unique("history"), PASSWORD);
        confirmOperation(user);
        confirmOperation(user);
        // Records come newest first: two confirmations with code 3, then one record with code 1.
        // So a page of 1 from bookmark 0 gives [3] with total 3, the page after its bookmark gives
        // [3, 1], and the filter {1} keeps only the code 1 record.
        OperationsHistory newest = history(user, 1, 0, null);
        assertEquals(3, newest.getTotalCount());
        assertEquals(Collections.singletonList(3), codes(newest));
        assertEquals(Arrays.asList(3, 1), codes(history(user, 10, newest.getBookmark(), null)));
        assertEquals(Collections.singletonList(1), codes(history(user, 10, 0, new int[] {1})));
    }

    @Test
    public void backsUpAndRestoresUser() throws Exception {
        User user = registerUser(unique("backup"), PASSWORD);
        String backup = expect(String.class, call(UserBackupCallback.class, cb -> UsersManagerNonQual.createBackup(user, "Recovery#2026", cb)));
        // The user is deleted locally and the SDK is destroyed and re-initialised, so the restore
        // starts with no local state.
        assertEquals(0, UsersManager.delete(user).getType());
        CKey.destroy();
        init();

        Object wrong = call(UserCallback.class, cb -> UsersManagerNonQual.restoreBackup(backup, "Wrong#2026", cb));
        assertEquals(37, expect(Error.class, wrong).getType());
        // A wrong recovery password fails with 37. A restored user must be stored like a new one,
        // keeps its original kid and can confirm operations.
        User restored = store(expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.restoreBackup(backup, "Recovery#2026", cb))));
        assertEquals(user.getCKeyID(), restored.getCKeyID());
        assertEquals("Completed", confirmOperation(restored));
    }

    @Test
    public void getsApiVersionsTheServerAnnounces() {
        CKey ckey = init();
        // The versions come back as a String array in the order the server announces them for the
        // devices endpoint.
        Object versions = call(APIVersionsCallback.class, cb -> ckey.getAvailableAPIVersions(server.url(), CKey.Endpoint.devices, cb));
        assertArrayEquals(new String[] {"1.0", "1.1", "1.2"}, expect(String[].class, versions));
    }

    private static User store(User user) {
        // A unique name avoids the type 7 refusal for a name that is already taken.
        return expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.store(user, unique("stored"), PASSWORD, cb)));
    }

    private static Object activate(QRCodeKinit qr, String password) {
        return call(QRCodeCallback.class, cb -> CKey.activate(qr, password, cb));
    }

    private static User checkApprovalStatus(User user) {
        // The boolean is passed through unchanged, and the result must be a User.
        return expect(User.class, call(UserCallback.class, cb -> UsersManager.checkApprovalStatus(user, true, cb)));
    }

    private static Object submitPassword(User user, String password) {
        // Returns the raw result so each caller can expect either Error or User.
        return call(UserCallback.class, cb -> UsersManagerNonQual.submitPassword(user, password, cb));
    }

    /** Creates an operation on the server, confirms it as {@code user} and returns its state on the server. */
    private static String confirmOperation(User user) throws Exception {
        // Creates a SignDocument operation with one document and fetches it to get its documents.
        // It approves with every document marked as confirmed, requires TRUE from the callback,
        // and returns the server's state string, which callers compare with "Completed".
        String id = createOperation(user, "SignDocument", null, Map.of(), "order.txt", "Pay 10 to Bob");
        Operation operation = operations(user, OperationsManager.OperationType.SignDocument, id)[0];
        OperationsManager.ApproveRequest request = OperationsManager.ApproveRequest.builder().operationId(id)
                .confirmedDocuments(Arrays.asList(operation.getDocuments())).build(user);
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, cb -> OperationsManager.confirmOperation(user, request, cb)));
        return server.operationState(id);
    }

    private static OperationsHistory history(User user, int count, int bookmark, int[] codes) {
        // count is the page size, bookmark 0 asks for the newest page, and codes null means no
        // filter.
        return expect(OperationsHistory.class, call(OperationsHistoryCallback.class,
                cb -> UsersManager.getOperationsHistory(user, count, bookmark, codes, cb)));
    }

    /** Reads a QR picture the server sends (a base64 PNG) as a scanner does. */
    private static String read(String picture) throws Exception {
        // ImageIO decodes the PNG bytes after base64 decoding.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(picture)));
        int width = image.getWidth(), height = image.getHeight();
        // getRGB packs one int per pixel, row by row, with a scan size equal to width, which is
        // the layout RGBLuminanceSource reads.
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        // HybridBinarizer turns luminance into black and white bits for QRCodeReader. If no code
        // is found, the reader throws and the test fails.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    /**
     * Keeps the codes in the order listRecords returns, so assertions also check newest-first
     * ordering.
     */
    private static List<Integer> codes(OperationsHistory history) {
        List<Integer> codes = new ArrayList<>();
        for (OperationsHistory.AuditRecord record : history.listRecords()) codes.add(record.getOperationCode());
        return codes;
    }

    /**
     * Maps users to their kids in order, so assertions compare ids rather than User objects.
     */
    private static List<String> kids(List<User> users) {
        List<String> kids = new ArrayList<>();
        for (User user : users) kids.add(user.getCKeyID());
        return kids;
    }
}
