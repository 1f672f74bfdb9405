package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.PolicyNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PolicySignServerNetworkCallback;

/**
 * The PolicyManager class is a higher-level API for getting the server policy.
 */
public final class PolicyManager extends CallbackInvoker {

    /**
     * Gets the policy parameters of the server the {@code user} is registered on.
     *
     * @param user whose server is asked.
     * @param callback {@link PolicyNetworkCallback} that will be invoked on finish to notify results and error.
     */
    public static void getParams(@NonNull User user, @Nullable PolicyNetworkCallback callback) {
        // Same as the URL overload, using the server address stored in the user.
        getParams(user.serviceUrl, callback);
    }

    /**
     * Gets the policy parameters of the server at {@code serviceUrl}.
     *
     * @param serviceUrl address of the server.
     * @param callback {@link PolicyNetworkCallback} that will be invoked on finish to notify results and error.
     */
    public static void getParams(@NonNull String serviceUrl, @Nullable PolicyNetworkCallback callback) {
        Logger.debug("PolicyManager", "getParams() for " + serviceUrl);
        // Without an initialized SDK no request is made and the callback gets NetworkError(113);
        // the callback may be null here.
        if (CKey.getInstance() == null) {
            Logger.error("PolicyManager", "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        // The callback is handed to the network manager, which reports the result.
        CKey.getInstance().core.networkManager.getPolicy(serviceUrl, callback);
    }

    /**
     * Gets the parameters of the signing server for the {@code user}.
     *
     * @param user whose server is asked.
     * @param callback {@link PolicySignServerNetworkCallback} that will be invoked on finish to notify results and error.
     */
    public static void getSignParams(@NonNull User user, @Nullable PolicySignServerNetworkCallback callback) {
        // Differs from getSignParamsExtended only in the extended flag passed to the network
        // manager.
        getSignServerParams(user, false, callback);
    }

    /**
     * Gets the extended parameters of the signing server for the {@code user}.
     *
     * @param user whose server is asked.
     * @param callback {@link PolicySignServerNetworkCallback} that will be invoked on finish to notify results and error.
     */
    public static void getSignParamsExtended(@NonNull User user, @Nullable PolicySignServerNetworkCallback callback) {
        getSignServerParams(user, true, callback);
    }

    private static void getSignServerParams(User user, boolean isExtended, PolicySignServerNetworkCallback callback) {
        Logger.debug("PolicyManager", "getSignParams() for " + user + ", extended = " + isExtended);
        // Same uninitialized check and error code as getParams.
        if (CKey.getInstance() == null) {
            Logger.error("PolicyManager", "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        CKey.getInstance().core.networkManager.getPolicySignServer(user, isExtended, callback);
    }
}
