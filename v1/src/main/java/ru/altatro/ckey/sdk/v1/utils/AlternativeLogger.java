/*
 * Declares a logging sink shaped like android.util.Log, with five levels, each taking a tag and
 * message with or without a Throwable and returning an int.
 */
package ru.altatro.ckey.sdk.v1.utils;

/**
 * Output of the SDK's log messages, in the form of {@code android.util.Log}.
 */
public interface AlternativeLogger {
    /**
     * The int result follows the Log methods' form, and implementations choose its value.
     */
    int v(String tag, String messageText);

    int v(String tag, String messageText, Throwable throwable);

    int d(String tag, String messageText);

    int d(String tag, String messageText, Throwable throwable);

    int i(String tag, String messageText);

    int i(String tag, String messageText, Throwable throwable);

    int w(String tag, String messageText);

    int w(String tag, String messageText, Throwable throwable);

    int e(String tag, String messageText);

    int e(String tag, String messageText, Throwable throwable);
}
