package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;

/**
 * Finishes an approve request that carries no documents (agree key) with the server's answer.
 */
class ApproveRequestSimpleCallback extends ApproveRequestCallback {
    ApproveRequestSimpleCallback(ApproveRequestNetworkCallback callback, OperationsManager.ApproveRequest approveRequest) {
        super(callback, approveRequest);
    }
}
