package ru.altatro.ckey.sdk.v1;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.altatro.ckey.sdk.v1.utils.DeviceApprovalCallback;
import ru.altatro.ckey.sdk.v1.utils.DevicesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

/**
 * The DevicesManager class is a higher-level API for managing the user's devices.
 */
public final class DevicesManager extends CallbackInvoker {

    /**
     * Decision taken about a device awaiting approval.
     */
    public enum Action {
        /**
         * The device was approved.
         */
        Approve,
        /**
         * The device was rejected.
         */
        Reject
    }

    /**
     * Gets the list of the devices of the {@code user}.
     *
     * @param user whose devices are needed.
     * @param callback {@link DevicesNetworkCallback} that will be invoked on finish to notify results and error.
     */
    public static void listDevices(@NonNull User user, @Nullable DevicesNetworkCallback callback) {
        Logger.debug("DevicesManager", "listDevices() for " + user);
        // Every entry point checks the SDK instance first and reports an error through the
        // callback instead of throwing.
        if (CKey.getInstance() == null) {
            Logger.error("DevicesManager", "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        CKey.getInstance().core.networkManager.getDevices(user, callback);
    }

    /**
     * Revokes the {@code device} of the {@code user}.
     *
     * @param user whose device is revoked.
     * @param device to revoke.
     * @param callback {@link NetworkCallback} that will be invoked on finish to notify results and error.
     */
    public static void revoke(@NonNull User user, @NonNull Device device, @Nullable NetworkCallback callback) {
        // device.ckeyId is read for logging before the instance check, so device must not be null.
        Logger.debug("DevicesManager", "revoke() of " + device.ckeyId + " for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("DevicesManager", "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        CKey.getInstance().core.networkManager.deleteDevice(user, device.ckeyId, callback);
    }

    /**
     * Shows the screens to scan the QR code of a new device of the {@code user}, approve or reject it.
     *
     * @param parentActivity activity to start the screens from, or {@code null}.
     * @param user whose new device is processed.
     * @param callback {@link DeviceApprovalCallback} that receives the chosen {@link Action} or an error.
     */
    public static void processAwaitingDevice(@Nullable Activity parentActivity, @NonNull User user, @Nullable DeviceApprovalCallback callback) {
        Logger.debug("DevicesManager", "processAwaitingDevice() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("DevicesManager", "Sdk not initialized");
            // This callback takes a utils Error rather than a NetworkError, hence the different
            // error class from the other methods.
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        // The callback is saved before the flow starts, so the coordinator already holds it when
        // the screens report the chosen Action or an error.
        core.coordinator.saveCallback(callback);
        core.coordinator.processAwaitingDevice(parentActivity, user);
    }
}
