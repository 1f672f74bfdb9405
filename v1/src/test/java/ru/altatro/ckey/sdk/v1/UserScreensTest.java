package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * The user calls that show the SDK's screens (with the app's Activity or, without one, in a new task), driven as a user would:
 * keys pressed, QR codes scanned, buttons clicked.
 */
public class UserScreensTest extends SdkTest {
    /**
     * Digits only, because type presses one keypad button per character through DIGITS[c - '0'].
     * For '7' that is index 7, button_7; a character such as '#' would give a negative index and
     * throw.
     */
    private static final String PASSWORD = "739146";

    /**
     * await polls until this is non-null, so it must be null when each flow starts. JUnit builds a
     * fresh instance per test, and assertCancelled clears it between flows within one test.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();

    @Test
    public void createUserWithoutAnActivityOpensTheScreenInANewTaskActivatesWithTheCodeAndStoresTheUser() {
        init();
        String externalId = unique("screens-online");
        server.createUser(externalId, "246810");
        UsersManager.createUser(externalId, null, "Online", server.url(), "Phone", null, true, userCallback(result));
        // peekNextStartedActivity leaves the intent queued so that startedActivity can still
        // consume it. A non-zero AND shows FLAG_ACTIVITY_NEW_TASK was set, since no Activity was
        // passed.
        assertTrue((shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity screen = startedActivity();
        // The same activation code the user was created with on the server two lines above.
        type(screen(screen, CredentialsFragment.class), "246810");
        createPassword(screen, PASSWORD);
        assertStoredReadyUser(await(result), "Online");
    }

    @Test
    public void createUserWithInitQrScansAndActivatesTheCodeThenStoresTheUser() throws Exception {
        init();
        String qr = server.createKInitQr(server.createUser(unique("screens-kinit"), null), "135790", 0);
        UsersManager.createUserWithInitQR(parent(), null, null, "KInit", "Phone", null, true, null, userCallback(result));
        Activity screen = startedActivity();
        View switchCamera = screen(screen, ScannerFragment.class).findViewById(R.id.ckey_button_switch_camera);
        // Checks that the switch-camera button has a drawable before the QR code is handed to the
        // scanner.
        assertNotNull(((ImageView) switchCamera).getDrawable());
        scan(screen, qr);
        type(screen(screen, CredentialsFragment.class), "135790");
        createPassword(screen, PASSWORD);
        assertStoredReadyUser(await(result), "KInit");
    }

    @Test
    public void createUserWithInitQrWithoutAnActivityActivatesTheGivenCryptoKeyCodeOnTheScreen() throws Exception {
        init();
        String qr = server.createKInitQr(server.createUser(unique("screens-kinit"), null), "135790", 1);
        // The code is analysed up front and passed in, so no scanner screen appears and the flow
        // opens directly on the credentials screen.
        UsersManager.createUserWithInitQR(null, null, "KInit", "Phone", null, true, (QRCodeKinit) CKey.analyzeQR(qr), userCallback(result));
        Activity screen = startedActivity();
        type(screen(screen, CredentialsFragment.class), "135790");
        createPassword(screen, PASSWORD);
        // The code was issued with 1 as its last argument, and the stored user's auth key type is
        // checked to be cryptokey.
        assertEquals(AuthKeyType.cryptokey, assertStoredReadyUser(await(result), "KInit").getAuthKeyType());
    }

    @Test
    public void createUserWithApprovalStoresTheUserThenWaitsUntilTheDeviceIsApproved() {
        User first = registerUser(unique("approving"), PASSWORD);
        // Here the test presses the check-status button itself. The looper time idled in the other
        // approval tests matches this argument: 1f with one second, 5f with five seconds.
        UsersManager.createUserWithApproval(parent(), null, null, "Approved", server.url(), "Phone 2", null, first.getUserId(), 0f,
                true, userCallback(result));
        Activity screen = startedActivity();
        createPassword(screen, PASSWORD);
        View waiting = screen(screen, AwaitingDeviceFragment.class);
        // The record is already in local storage while approval is pending, so stored finds it by
        // name and yields the CKeyID to approve.
        server.approveDevice(stored("Approved").getCKeyID());
        waiting.findViewById(R.id.ckey_button_check_registration_status).performClick();
        assertStoredReadyUser(await(result), "Approved");
    }

    @Test
    public void createUserWithApprovalWithoutAnActivityChecksByItselfUntilTheDeviceIsApproved() {
        User first = registerUser(unique("approving"), PASSWORD);
        UsersManager.createUserWithApproval(null, null, "Approved", server.url(), "Phone 2", null, first.getUserId(), 1f, true,
                userCallback(result));
        Activity screen = startedActivity();
        createPassword(screen, PASSWORD);
        screen(screen, AwaitingDeviceFragment.class);
        server.approveDevice(stored("Approved").getCKeyID());
        // Advances Robolectric's looper clock by one second, letting the SDK's own scheduled check
        // run without any button press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStoredReadyUser(await(result), "Approved");
    }

    @Test
    public void checkApprovalStatusOfAPostponedUserChecksByItselfUntilTheDeviceIsApproved() {
        User first = registerUser(unique("approving"), PASSWORD);
        AtomicReference<Object> postponed = new AtomicReference<>();
        UsersManager.createUserWithApproval(parent(), null, null, "Postponed", server.url(), "Phone 2", null, first.getUserId(), 0f,
                true, userCallback(postponed));
        Activity screen = startedActivity();
        createPassword(screen, PASSWORD);
        // Postponing ends the first flow with a User while the server still reports
        // ApproveRequired; checkApprovalStatus then resumes waiting for that same device.
        screen(screen, AwaitingDeviceFragment.class).findViewById(R.id.ckey_button_postpone_checking_status).performClick();
        User waiting = expect(User.class, await(postponed));
        assertEquals("ApproveRequired", server.deviceState(waiting.getCKeyID()));

        UsersManager.checkApprovalStatus(parent(), waiting, false, 5f, userCallback(result));
        screen(startedActivity(), AwaitingDeviceFragment.class);
        server.approveDevice(waiting.getCKeyID());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertStoredReadyUser(await(result), "Postponed");
    }

    @Test
    public void submitPasswordUnlocksTheStoredUserWithThePasswordTyped() {
        // relaunch destroys and re-initialises the SDK, so the stored user returns locked, as the
        // assertFalse confirms before submitPassword.
        User locked = relaunch(registerUser(unique("submit"), PASSWORD));
        assertFalse(locked.isReadyToSign());
        UsersManager.submitPassword(parent(), locked, userCallback(result));
        type(screen(startedActivity(), CredentialsFragment.class), PASSWORD);
        assertTrue(expect(User.class, await(result)).isReadyToSign());
    }

    @Test
    public void changePasswordAsksTheCurrentOneAndOnlyTheNewOneUnlocksTheUserAfterwards() {
        User user = registerUser(unique("change"), PASSWORD);
        UsersManager.changePassword(parent(), user, true, false, userCallback(result));
        Activity screen = startedActivity();
        type(screen(screen, CredentialsFragment.class), PASSWORD);
        createPassword(screen, "518273");
        expect(User.class, await(result));

        User stored = relaunch(user);
        // After the change and a relaunch, the old password yields an Error of type 5 instead of a
        // User, while the new one unlocks the user.
        assertEquals(5, expect(Error.class, call(UserCallback.class, cb -> UsersManagerNonQual.submitPassword(stored, PASSWORD, cb))).getType());
        assertTrue(expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.submitPassword(stored, "518273", cb))).isReadyToSign());
    }

    @Test
    public void underAStrongPolicyTheNewPasswordIsTypedTwiceInTheTextField() {
        // The server is static and shared by every test, so the finally block resets the policy to
        // 0 even when an assertion fails.
        server.setPolicy(3, false);
        try {
            User user = registerUser(unique("strong"), "Secret#2026");
            UsersManager.changePassword(parent(), user, true, false, userCallback(result));
            Activity screen = startedActivity();
            // Under this policy the credentials are typed into a text field, not the keypad; the
            // assertion below checks the field's input type is a text password.
            typeText(screen(screen, CredentialsFragment.class), "Secret#2026");
            View create = screen(screen, CreatePasswordFragment.class);
            assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    ((EditText) create.findViewById(R.id.ckey_password_enter_text)).getInputType());
            // Typed twice, once as the entry and once as the confirmation; each typeText presses
            // continue.
            typeText(create, "Changed#2027");
            typeText(create, "Changed#2027");
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "No, thanks");
            shadowOf(Looper.getMainLooper()).idle();
            User stored = relaunch(expect(User.class, await(result)));
            assertTrue(expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.submitPassword(stored, "Changed#2027", cb))).isReadyToSign());
        } finally {
            server.setPolicy(0, false);
        }
    }

    @Test
    public void theBackArrowOfEachScreenCancelsItsFlow() throws Exception {
        // One locked user drives four flows in turn; each assertCancelled clears result so the
        // next flow's await waits afresh.
        User user = relaunch(registerUser(unique("back"), PASSWORD));
        UsersManager.submitPassword(parent(), user, userCallback(result));
        assertCancelled(screen(startedActivity(), CredentialsFragment.class));

        UsersManager.changePassword(parent(), user, true, false, userCallback(result));
        Activity screen = startedActivity();
        type(screen(screen, CredentialsFragment.class), PASSWORD);
        assertCancelled(screen(screen, CreatePasswordFragment.class));

        // The verification requirement is seeded first and updateStatus fetches it, so that
        // acceptAccountChanges has profile changes to show.
        server.requireVerification(user.getUserId(), "{\"keys\":{\"phone\":\"Phone\"},\"values\":{\"phone\":\"+79000000000\"}}", false);
        expect(User.class, call(UserCallback.class, cb -> UsersManager.updateStatus(user, cb)));
        UsersManager.acceptAccountChanges(parent(), user, userCallback(result));
        assertCancelled(screen(startedActivity(), ProfileFragment.class));

        UsersManager.createUserWithApproval(parent(), null, null, "Waiting", server.url(), "Phone 2", null, user.getUserId(), 0f,
                true, userCallback(result));
        screen = startedActivity();
        createPassword(screen, PASSWORD);
        assertCancelled(screen(screen, AwaitingDeviceFragment.class));
    }

    @Test
    public void revokeRemovesTheDeviceFromTheServer() {
        User user = registerUser(unique("revoke"), PASSWORD);
        UsersManager.revoke(parent(), user, userCallback(result));
        // Only creates the activity; revoke needs no input on it before its callback fires.
        startedActivity();
        expect(User.class, await(result));
        assertNull(server.deviceState(user.getCKeyID()));
    }

    @Test
    public void renewAsksThePasswordAndReplacesTheDeviceWithARenamedOne() {
        User user = registerUser(unique("renew"), PASSWORD);
        String renamed = unique("renewed");
        UsersManager.renew(parent(), user, renamed, "New phone", userCallback(result));
        type(screen(startedActivity(), CredentialsFragment.class), PASSWORD);
        assertStoredReadyUser(await(result), renamed);
        // The renewed device is stored under the new name, and the old CKeyID no longer has a
        // state on the server.
        assertNull(server.deviceState(user.getCKeyID()));
    }

    @Test
    public void acceptAccountChangesShowsTheProfileAndVerifiesItWithTheScannedCode() throws Exception {
        User user = registerUser(unique("profile"), PASSWORD);
        String qr = server.requireVerification(user.getUserId(), "{\"keys\":{\"phone\":\"Phone\"},\"values\":{\"phone\":\"+79000000000\"}}", true);
        AtomicReference<Object> updated = new AtomicReference<>();
        UsersManager.updateStatus(user, userCallback(updated));
        await(updated);
        UsersManager.acceptAccountChanges(parent(), user, userCallback(result));
        Activity screen = startedActivity();
        // Confirming the changes opens the scanner; the code scanned is the QR text that
        // requireVerification returned.
        screen(screen, ProfileFragment.class).findViewById(R.id.ckey_button_confirm_changes).performClick();
        scan(screen, qr);
        expect(User.class, await(result));
        assertEquals("Active", server.deviceState(user.getCKeyID()));
    }

    /**
     * Returns the first stored user with this exact name, or fails with an AssertionError if there
     * is none.
     */
    private static User stored(String name) {
        return UsersManager.listStorage().stream().filter(u -> u.getName().equals(name)).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * Fails unless the result is a User that is ready to sign, Active on the server, and stored
     * under the given name with the same CKeyID. The user is returned for further checks.
     */
    private static User assertStoredReadyUser(Object result, String name) {
        User user = expect(User.class, result);
        assertTrue(user.isReadyToSign());
        assertEquals("Active", server.deviceState(user.getCKeyID()));
        assertTrue(UsersManager.listStorage().stream().anyMatch(u -> u.getCKeyID().equals(user.getCKeyID()) && u.getName().equals(name)));
        return user;
    }

    /** Enters a new password twice on the password creation screen and declines to use the fingerprint instead. */
    private static void createPassword(Activity activity, String password) {
        View screen = screen(activity, CreatePasswordFragment.class);
        // The keypad variant: the same PIN typed twice, as entry and confirmation.
        type(screen, password);
        type(screen, password);
        // Answers the biometric prompt with its negative button, so the flow ends without
        // enrolling a fingerprint.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON, "No, thanks");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the screen's back arrow: the flow ends with error 16. */
    private void assertCancelled(View screen) {
        tapBackArrow(screen);
        // await returns the Error that the back arrow produced, and its type must be 16.
        assertEquals(16, expect(Error.class, await(result)).getType());
        result.set(null);
    }

    /** Hands the scanner the text of a QR code as its camera decoder does. */
    private static void scan(Activity activity, String text) throws Exception {
        View scanner = screen(activity, ScannerFragment.class).findViewById(R.id.view_barcode_scanner);
        // BarcodeView keeps the scanner's BarcodeCallback in a private field, so reflection
        // fetches it and feeds it a decoded QR_CODE Result with no raw bytes or points.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(((DecoratedBarcodeView) scanner).getBarcodeView()))
                .barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a PIN on the screen's keyboard and lets the screen's animations end. */
    private static void type(View screen, String pin) {
        View keyboard = screen.findViewById(R.id.ckey_layout_keyboard);
        assertTrue(keyboard.isShown());
        // Each character's offset from '0' picks its button from DIGITS; the keyboard must be
        // shown, which the assertion above checks.
        for (char c : pin.toCharArray()) keyboard.findViewById(DIGITS[c - '0']).performClick();
        // Advances the looper clock by two seconds so the delayed work the screen posts after the
        // last key runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
