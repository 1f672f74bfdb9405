/*
 * Writes migration messages to logcat under a fixed tag and prefix, gated by a shared static level
 * mask.
 */
package app.log;

import android.util.Log;

import ru.altatro.ckey.sdk.v1.CKey;

public abstract class SdkLog {
    
    private static final String TAG = "CKEY-SDK";
    
    public static int logLevel = 0;
    
    public static void info(String message) {
        // All bits of LOG_INFO must be set; logLevel 0 prints nothing.
        if ((logLevel & CKey.LOG_INFO) == CKey.LOG_INFO) {
            Log.i(TAG, "[MYMIGRATION_SDK] " + message);
        }
    }
    
    public static void warn(String message) {
        if ((logLevel & CKey.LOG_WARNING) == CKey.LOG_WARNING) {
            Log.w(TAG, "[MYMIGRATION_SDK] " + message);
        }
    }
}
