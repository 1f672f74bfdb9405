package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.OperationsManager;

/**
 * Receives the result of confirming an operation. On error the request holds
 * {@code getOfflineError()} or {@code getOnlineConfirmationResult()}.
 */
public interface ApproveRequestNetworkCallback extends AnyCallback {
    void success(@NonNull OperationsManager.ApproveRequest approveRequest);

    /**
     * Both outcomes carry the same request object; on error the details are read from it.
     */
    void error(@NonNull OperationsManager.ApproveRequest approveRequest);
}
