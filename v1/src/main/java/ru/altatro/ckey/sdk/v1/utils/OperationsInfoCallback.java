package ru.altatro.ckey.sdk.v1.utils;

import ru.altatro.ckey.sdk.v1.OperationInfo;

/**
 * Receives short descriptions of operations from the server.
 */
public interface OperationsInfoCallback extends NetworkErrorHandler {
    /**
     * Unlike OperationsNetworkCallback, the array is not annotated NonNull.
     */
    void success(OperationInfo[] operations);
}
