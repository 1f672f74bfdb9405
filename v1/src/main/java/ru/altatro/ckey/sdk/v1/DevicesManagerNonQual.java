package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

/**
 * The DevicesManagerNonQual class approves or rejects a device awaiting approval without UI.
 */
public final class DevicesManagerNonQual extends CallbackInvoker {

    /**
     * Approves the {@code device} of the {@code user}.
     *
     * @param user whose device is approved.
     * @param device awaiting approval.
     * @param callback {@link NetworkCallback} that will be invoked on finish to notify results and error.
     */
    public static void approve(@NonNull User user, @NonNull Device device, @Nullable NetworkCallback callback) {
        decide(user, device, true, callback);
    }

    /**
     * Rejects the {@code device} of the {@code user}.
     *
     * @param user whose device is rejected.
     * @param device awaiting approval.
     * @param callback {@link NetworkCallback} that will be invoked on finish to notify results and error.
     */
    public static void reject(@NonNull User user, @NonNull Device device, @Nullable NetworkCallback callback) {
        decide(user, device, false, callback);
    }

    /**
     * Shared by approve and reject; the flag is passed on to approveDevice as the decision. device
     * must be non-null because its ckeyId is read before the instance check.
     */
    private static void decide(User user, Device device, boolean approve, NetworkCallback callback) {
        Logger.debug("DevicesManagerNonQual", (approve ? "approve()" : "reject()") + " of " + device.ckeyId + " for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("DevicesManagerNonQual", "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        CKey.getInstance().core.networkManager.approveDevice(user, device.ckeyId, approve, callback);
    }
}
