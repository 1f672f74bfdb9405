/*
 * Adapts the SDK's AlternativeLogger interface to android.util.Log: each of the ten methods
 * forwards its tag, text and optional throwable unchanged to the Log call of the same level and
 * returns that call's int result.
 */
package app.log;

import android.util.Log;

import ru.altatro.ckey.sdk.v1.utils.AlternativeLogger;

/**
 * Реализация логирования в системный лог (logcat).
 */
public final class LogcatLogger implements AlternativeLogger {
    @Override
    public int v(String tag, String messageText) {
        return Log.v(tag, messageText);
    }
    
    @Override
    public int v(String tag, String messageText, Throwable throwable) {
        // Log appends the throwable's stack trace after the message, so nothing is formatted here.
        return Log.v(tag, messageText, throwable);
    }
    
    @Override
    public int d(String tag, String messageText) {
        return Log.d(tag, messageText);
    }
    
    @Override
    public int d(String tag, String messageText, Throwable throwable) {
        return Log.d(tag, messageText, throwable);
    }
    
    @Override
    public int i(String tag, String messageText) {
        return Log.i(tag, messageText);
    }
    
    @Override
    public int i(String tag, String messageText, Throwable throwable) {
        return Log.i(tag, messageText, throwable);
    }
    
    @Override
    public int w(String tag, String messageText) {
        // Unlike SdkLog, no level mask is checked before forwarding.
        return Log.w(tag, messageText);
    }
    
    @Override
    public int w(String tag, String messageText, Throwable throwable) {
        return Log.w(tag, messageText, throwable);
    }
    
    @Override
    public int e(String tag, String messageText) {
        return Log.e(tag, messageText);
    }
    
    @Override
    public int e(String tag, String messageText, Throwable throwable) {
        // The error overloads follow the same pattern, with the throwable passed straight through.
        return Log.e(tag, messageText, throwable);
    }
}
