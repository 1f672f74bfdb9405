package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.OperationsHistory;

/**
 * Receives the operations history. Failures arrive as NetworkError.
 */
public interface OperationsHistoryCallback extends NetworkErrorHandler {

    /**
     * операция выполнена успешно
     *
     * @param operations История операций
     */
    void success(@NonNull OperationsHistory operations);
}
