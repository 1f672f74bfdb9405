package ru.altatro.ckey.sdk.v1.utils;

import ru.altatro.ckey.sdk.v1.DevicesManager;

/**
 * Receives the action the user chose for a device awaiting approval.
 */
public interface DeviceApprovalCallback extends ErrorsHandler {
    /**
     * Unlike the other success callbacks here, action carries no non-null annotation.
     */
    void success(DevicesManager.Action action);
}
