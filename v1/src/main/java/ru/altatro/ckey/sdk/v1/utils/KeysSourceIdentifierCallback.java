package ru.altatro.ckey.sdk.v1.utils;

import ru.altatro.ckey.sdk.v1.KeysSourceIdentifier;

/**
 * Receives a keys source identifier, or null when none is known.
 */
public interface KeysSourceIdentifierCallback extends ErrorHandler {
    /**
     * Implementations must accept null here, unlike the other success callbacks.
     */
    void success(KeysSourceIdentifier keysSourceIdentifier);
}
