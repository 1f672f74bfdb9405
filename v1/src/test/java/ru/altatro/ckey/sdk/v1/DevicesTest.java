/*
 * Drives device management with two devices of one account. The first is registered normally and
 * is active; the second is added with approval from the first user's id and is left awaiting
 * approval. Tests list, revoke, approve and reject devices directly, then process the awaiting
 * device by scanning its QR code from a picked photo. The stub server's device state is checked
 * after each action.
 */
package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import ru.altatro.ckey.sdk.v1.utils.DeviceApprovalCallback;
import ru.altatro.ckey.sdk.v1.utils.DevicesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;
import ru.altatro.ckey.stubs.server.SigningServer;

public class DevicesTest extends SdkTest {
    private static final String PASSWORD = "Passw0rd";

    /**
     * Both are set by registerTwoDevices: first acts on the account, and second is the device
     * being handled.
     */
    private User first;
    private User second;

    /** Registers a user and a second device of its account, awaiting approval. */
    private void registerTwoDevices() {
        String name = "devices-" + UUID.randomUUID();
        first = registerUser(name, PASSWORD);
        // The second device is created from the first user's id, then store gives it the name with
        // a -2 suffix and the same password; its CKeyID is the key for listing and server lookups.
        User added = expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.createUserWithApproval(null, null,
                server.url(), "Second phone", null, first.getUserId(), cb)));
        second = expect(User.class, call(UserCallback.class, cb -> UsersManagerNonQual.store(added, name + "-2", PASSWORD, cb)));
    }

    private Device[] devices() {
        return expect(Device[].class, call(DevicesNetworkCallback.class, cb -> DevicesManager.listDevices(first, cb)));
    }

    private Device secondDevice() {
        // Picks the listed device whose ckeyId is the second user's; orElseThrow fails the test if
        // it is missing.
        return Arrays.stream(devices()).filter(d -> d.ckeyId.equals(second.getCKeyID())).findFirst().orElseThrow();
    }

    @Test
    public void listDevicesGivesTheAccountsDevicesWithTheirStates() {
        registerTwoDevices();
        // The listing order is part of the check: the first device Active, then the second
        // ApproveRequired.
        assertEquals(first.getCKeyID() + "=Active " + second.getCKeyID() + "=ApproveRequired",
                Arrays.stream(devices()).map(d -> d.ckeyId + "=" + d.status).collect(Collectors.joining(" ")));
    }

    @Test
    public void revokeRemovesTheDevice() {
        registerTwoDevices();
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, cb -> DevicesManager.revoke(first, secondDevice(), cb)));
        assertEquals(first.getCKeyID(), Arrays.stream(devices()).map(d -> d.ckeyId).collect(Collectors.joining(" ")));
        // A null state means the server no longer knows the device; reject leads to the same null.
        assertNull(server.deviceState(second.getCKeyID()));
    }

    @Test
    public void approveActivatesTheAwaitingDevice() {
        registerTwoDevices();
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, cb -> DevicesManagerNonQual.approve(first, secondDevice(), cb)));
        assertEquals("Active", server.deviceState(second.getCKeyID()));
    }

    @Test
    public void rejectRemovesTheAwaitingDevice() {
        registerTwoDevices();
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, cb -> DevicesManagerNonQual.reject(first, secondDevice(), cb)));
        assertNull(server.deviceState(second.getCKeyID()));
    }

    /** Writes the QR code picture (base64 PNG) the awaiting device shows, as a photo of its screen. */
    private Uri photoOf(String picture) throws Exception {
        // The fixed file name is overwritten on each call, so each scan reads the latest picture.
        File file = new File(app.getCacheDir(), "qr.png");
        Files.write(file.toPath(), Base64.getDecoder().decode(picture));
        return Uri.fromFile(file);
    }

    /** Starts processAwaitingDevice from a host screen and lets its scanner read the QR code {@code picture}. */
    private Activity scanAwaitingDevice(String picture, AtomicReference<Object> result) throws Exception {
        DevicesManager.processAwaitingDevice(parent(), first, callback(DeviceApprovalCallback.class, result));
        Activity screen = startedActivity();
        click(screen, R.id.ckey_button_pick_qr);
        // The pick button starts an activity for result; the shadow takes that request and answers
        // RESULT_OK with the photo's file Uri, as a user choosing the photo would.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photoOf(picture)));
        return screen;
    }

    @Test
    public void processAwaitingDeviceApprovesOrRejectsTheScannedDevice() throws Exception {
        // Runs once per Action value and registers fresh devices each time, because approving or
        // rejecting changes the second device. Approve clicks confirm and expects Active; any
        // other action clicks decline and expects the device gone.
        for (DevicesManager.Action action : DevicesManager.Action.values()) {
            registerTwoDevices();
            AtomicReference<Object> result = new AtomicReference<>();
            Activity screen = scanAwaitingDevice(second.qrCode, result);
            click(screen, action == DevicesManager.Action.Approve ? R.id.ckey_button_confirm_changes : R.id.ckey_button_decline_changes);
            assertEquals(action, await(result));
            assertEquals(action == DevicesManager.Action.Approve ? "Active" : null, server.deviceState(second.getCKeyID()));
        }
    }

    @Test
    public void processAwaitingDeviceRefusesAnActiveOrUnknownDevice() throws Exception {
        registerTwoDevices();
        StringBuilder codes = new StringBuilder();
        for (String kid : new String[] {first.getCKeyID(), UUID.randomUUID().toString()}) {
            AtomicReference<Object> result = new AtomicReference<>();
            // Builds a newDev code whose kid is first the already active device, then a random
            // unknown id; each scan must end in an error.
            scanAwaitingDevice(SigningServer.qrPicture(new JSONObject().put("type", "newDev").put("kid", kid).toString()), result);
            codes.append(expect(Error.class, await(result)).getType()).append(' ');
        }
        // The active device gives type 29 and the unknown id 30, and the second device still
        // awaits approval, so neither refused scan changed it.
        assertEquals("29 30 ", codes.toString());
        assertEquals("ApproveRequired", server.deviceState(second.getCKeyID()));
    }
}
