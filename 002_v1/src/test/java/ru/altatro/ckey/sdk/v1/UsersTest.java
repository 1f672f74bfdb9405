package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import ru.altatro.ckey.sdk.v1.utils.APIVersionsCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsHistoryCallback;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.QRCodeCallback;
import ru.altatro.ckey.sdk.v1.utils.UserBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;
import ru.altatro.ckey.sdk.v1.utils.UsersCallback;

/**
 * The user's lifecycle through the calls that take no Activity: QR codes, registration, and what follows it.
 */
public class UsersTest extends SdkTest {
    private static final String PASSWORD = "Secret#2026";
    private static final String PIN = "582046";
    private static final int[] DIGITS = {R.id.ckey_keyboard_button_0, R.id.ckey_keyboard_button_1, R.id.ckey_keyboard_button_2,
            R.id.ckey_keyboard_button_3, R.id.ckey_keyboard_button_4, R.id.ckey_keyboard_button_5, R.id.ckey_keyboard_button_6,
            R.id.ckey_keyboard_button_7, R.id.ckey_keyboard_button_8, R.id.ckey_keyboard_button_9};

    @Test
    public void analyzesQrCodesAndActivatesKInit() throws Exception {
        init();
        String uid = server.createUser(unique("qr"), null);
        QRCodeKinit kInit = (QRCodeKinit) CKey.analyzeQR(server.createKInitQr(uid, "Kinit#2026", 0));
        assertTrue(kInit.isCorrect());
        assertTrue(CKey.analyzeQR(server.requireVerification(uid, "{}", true)) instanceof QRCodeVerification);
        assertNull(CKey.analyzeQR("{\"type\":\"payment\"}"));
        assertNull(CKey.analyzeQR("{\"kid\":\"k1\"}"));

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
        User user = expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.createUser(externalId, null, server.url(), "Phone",
                null, cb)));
        assertFalse(user.isActivated());
        assertEquals(13, expect(Error.class, call(UserCallback.class, cb -> UsersManagerNonQual.store(user, "Bob", PASSWORD, cb))).getType());
        assertEquals(10, expect(Error.class, submitPassword(user, "13572468")).getType());
        assertTrue(expect(User.class, submitPassword(user, "24681357")).isActivated());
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
        User second = store(expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.createUserWithApproval(null, null,
                server.url(), "Second phone", null, first.getUserId(), cb))));
        assertEquals(Device.DeviceStatus.ApproveRequired, second.getStatus());
        assertEquals(Device.DeviceStatus.ApproveRequired, checkApprovalStatus(second).getStatus());
        QRCodeNewDevice qr = (QRCodeNewDevice) CKey.analyzeQR(read(second.qrCode));
        assertEquals(second.getCKeyID(), qr.getKid());
        assertEquals("Second phone", qr.getPrintableData().get("deviceName"));

        server.approveDevice(second.getCKeyID());
        assertEquals(Device.DeviceStatus.Active, checkApprovalStatus(second).getStatus());
        assertEquals("Completed", confirmOperation(second));
    }

    @Test
    public void createUserWithoutActivityShowsTheRegistrationScreenInANewTask() {
        init();
        AtomicReference<Object> result = new AtomicReference<>();
        UsersManager.createUser(unique("online"), null, "Online", server.url(), "Phone", null, true, userCallback(result));
        Intent intent = shadowOf(app).peekNextStartedActivity();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        createPin(startedActivity());
        assertStoredReadyUser(await(result), "Online");
    }

    @Test
    public void createUserWithInitQrWithoutActivityActivatesTheGivenCryptoKeyCodeOnTheScreen() throws Exception {
        init();
        String qr = server.createKInitQr(server.createUser(unique("kinit"), null), "135790", 1);
        AtomicReference<Object> result = new AtomicReference<>();
        UsersManager.createUserWithInitQR(null, null, "KInit", "Phone", null, true, (QRCodeKinit) CKey.analyzeQR(qr), userCallback(result));
        Activity screen = startedActivity();
        type(screen(screen, __ui_fragments_CredentialsFragment.class), "135790");
        createPin(screen);
        assertEquals(AuthKeyType.cryptokey, assertStoredReadyUser(await(result), "KInit").getAuthKeyType());
    }

    @Test
    public void createUserWithApprovalWithoutActivityWaitsOnTheScreenUntilApproved() {
        User first = registerUser(unique("first"), PASSWORD);
        AtomicReference<Object> result = new AtomicReference<>();
        UsersManager.createUserWithApproval(null, null, "Approved", server.url(), "Phone 2", null, first.getUserId(), 1f, true,
                userCallback(result));
        Activity screen = startedActivity();
        createPin(screen);
        screen(screen, __ui_fragments_AwaitingDeviceFragment.class);
        server.approveDevice(((__ui_viewmodels_RegistrationViewModel) ((HostActivity) screen).getViewModel()).user.getCKeyID());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStoredReadyUser(await(result), "Approved");
    }

    @Test
    public void updatesStatusAndAcceptsAccountChanges() throws Exception {
        User user = registerUser(unique("verify"), PASSWORD);
        String profile = "{\"keys\":{\"k0\":\"Name\"},\"values\":{\"k0\":\"Alice\"}}";
        String qr = server.requireVerification(user.getUserId(), profile, true);
        call(UserCallback.class, cb -> UsersManager.updateStatus(user, cb));
        assertEquals(Device.DeviceStatus.NotVerified, user.getStatus());
        assertEquals(profile, user.getProfile());
        assertTrue(user.qRVerificationRequired());

        assertEquals(18, expect(Error.class, call(UserCallback.class, cb -> UsersManagerNonQual.acceptAccountChanges(user, null, cb))).getType());
        QRCodeVerification verification = (QRCodeVerification) CKey.analyzeQR(qr);
        expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.acceptAccountChanges(user, verification, cb)));
        assertEquals(Device.DeviceStatus.Active, user.getStatus());
        assertEquals("Active", server.deviceState(user.getCKeyID()));
    }

    @Test
    public void submitsPassword() {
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
        user = relaunch(user);
        for (int i = 1; i < ru.altatro.ckey.stubs.wrapper.ServerProtocol.MAX_PASSWORD_ATTEMPTS; i++) {
            assertEquals(5, expect(Error.class, submitPassword(user, "Wrong#2026")).getType());
        }
        assertEquals(44, expect(NetworkError.class, submitPassword(user, "Wrong#2026")).getType());
        assertEquals(44, expect(NetworkError.class, submitPassword(user, PASSWORD)).getType());
    }

    @Test
    public void changesPassword() {
        User user = registerUser(unique("change"), PASSWORD);
        expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.changePassword(user, PASSWORD, "Changed#2026", cb)));
        User stored = relaunch(user);
        assertEquals(5, expect(Error.class, submitPassword(stored, PASSWORD)).getType());
        assertTrue(expect(User.class, submitPassword(stored, "Changed#2026")).isReadyToSign());
    }

    @Test
    public void changesCryptoKeyPasswordOnTheServer() throws Exception {
        User user = registerCryptoKeyUser(unique("ck"), PASSWORD);
        expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.changePassword(user, PASSWORD, "Changed#2026", cb)));
        User stored = relaunch(user);
        assertEquals(5, expect(Error.class, submitPassword(stored, PASSWORD)).getType());
        assertTrue(expect(User.class, submitPassword(stored, "Changed#2026")).isReadyToSign());
    }

    @Test
    public void renewsCryptoKeyUser() throws Exception {
        User user = registerCryptoKeyUser(unique("ck"), PASSWORD);
        String name = unique("renewed");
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
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, cb -> UsersManagerNonQual.revoke(revoked, cb)));
        assertNull(server.deviceState(revoked.getCKeyID()));
        assertEquals(Collections.singletonList(deleted.getCKeyID()), kids(UsersManager.listStorage()));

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
        assertEquals(0, UsersManager.delete(user).getType());
        relaunchSdk();

        Object wrong = call(UserCallback.class, cb -> UsersManagerNonQual.restoreBackup(backup, "Wrong#2026", cb));
        assertEquals(37, expect(Error.class, wrong).getType());
        User restored = store(expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.restoreBackup(backup, "Recovery#2026", cb))));
        assertEquals(user.getCKeyID(), restored.getCKeyID());
        assertEquals("Completed", confirmOperation(restored));
    }

    @Test
    public void getsApiVersionsTheServerAnnounces() {
        CKey ckey = init();
        Object versions = call(APIVersionsCallback.class, cb -> ckey.getAvailableAPIVersions(server.url(), CKey.Endpoint.devices, cb));
        assertArrayEquals(new String[] {"1.0", "1.1", "1.2"}, expect(String[].class, versions));
    }

    private static User store(User user) {
        return expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.store(user, unique("stored"), PASSWORD, cb)));
    }

    private static Object activate(QRCodeKinit qr, String password) {
        return call(QRCodeCallback.class, cb -> CKey.activate(qr, password, cb));
    }

    private static User checkApprovalStatus(User user) {
        return expect(User.class, call(UserCallback.class, cb -> UsersManager.checkApprovalStatus(user, true, cb)));
    }

    private static Object submitPassword(User user, String password) {
        return call(UserCallback.class, cb -> UsersManagerNonQual.submitPassword(user, password, cb));
    }

    /** Restarts the SDK as a new app launch does: the keys are locked again. */
    private void relaunchSdk() {
        CKey.destroy();
        init();
    }

    /** The stored record of {@code user} after an app restart. */
    private User relaunch(User user) {
        relaunchSdk();
        for (User stored : UsersManager.listStorage()) {
            if (stored.getCKeyID().equals(user.getCKeyID())) return stored;
        }
        throw new AssertionError("not stored: " + user);
    }

    /** Creates an operation on the server, confirms it as {@code user} and returns its state on the server. */
    private static String confirmOperation(User user) throws Exception {
        String id = server.createOperation(user.getUserId(), "SignDocument", null, Collections.emptyMap(),
                Collections.singletonMap("order.txt", "Pay 10 to Bob".getBytes(StandardCharsets.UTF_8)));
        Operation operation = expect(Operation[].class, call(OperationsNetworkCallback.class,
                cb -> OperationsManager.getOperationsList(user, OperationsManager.OperationType.SignDocument, id, cb)))[0];
        OperationsManager.ApproveRequest request = OperationsManager.ApproveRequest.builder().operationId(id)
                .confirmedDocuments(Arrays.asList(operation.getDocuments())).build(user);
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, cb -> OperationsManager.confirmOperation(user, request, cb)));
        return server.operationState(id);
    }

    private static OperationsHistory history(User user, int count, int bookmark, int[] codes) {
        return expect(OperationsHistory.class, call(OperationsHistoryCallback.class,
                cb -> UsersManager.getOperationsHistory(user, count, bookmark, codes, cb)));
    }

    private static User assertStoredReadyUser(Object result, String name) {
        User user = expect(User.class, result);
        assertTrue(user.isReadyToSign());
        assertEquals("Active", server.deviceState(user.getCKeyID()));
        assertTrue(UsersManager.listStorage().stream().anyMatch(u -> u.getCKeyID().equals(user.getCKeyID()) && u.getName().equals(name)));
        return user;
    }

    /** Creates the PIN on the password creation screen (typed twice) and declines the fingerprint. */
    private static void createPin(Activity activity) {
        View screen = screen(activity, __ui_fragments_CreatePasswordFragment.class);
        type(screen, PIN);
        type(screen, PIN);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "No, thanks");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen's fragment of {@code type} and returns its view. */
    private static View screen(Activity activity, Class<? extends Fragment> type) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !activity.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (type.isInstance(fragment) && fragment.isResumed() && fragment.getView() != null) return fragment.getView();
            sleep();
        }
        throw new AssertionError("screen not shown: " + type.getSimpleName());
    }

    /** Types digits on the screen's keyboard and lets the animations end. */
    private static void type(View screen, String digits) {
        View keyboard = screen.findViewById(R.id.ckey_layout_keyboard);
        for (char c : digits.toCharArray()) {
            keyboard.findViewById(DIGITS[c - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Reads a QR picture the server sends (a base64 PNG) as a scanner does. */
    private static String read(String picture) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(picture)));
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
    }

    private static List<Integer> codes(OperationsHistory history) {
        List<Integer> codes = new ArrayList<>();
        for (OperationsHistory.AuditRecord record : history.listRecords()) codes.add(record.getOperationCode());
        return codes;
    }

    private static List<String> kids(List<User> users) {
        List<String> kids = new ArrayList<>();
        for (User user : users) kids.add(user.getCKeyID());
        return kids;
    }

    private static String unique(String name) {
        return name + "-" + UUID.randomUUID();
    }
}
