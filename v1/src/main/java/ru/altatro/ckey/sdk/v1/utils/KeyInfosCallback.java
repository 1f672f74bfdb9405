/*
 * Delivers a user's keys as a list on success, or an SDK Error otherwise.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.util.List;

import ru.altatro.ckey.sdk.v1.KeyInfo;

/**
 * Receives a user's keys.
 */
public interface KeyInfosCallback extends ErrorHandler {
    void success(@NonNull List<KeyInfo> keyInfos);
}
