package app.log;

import android.util.Log;

public abstract class SdkLog {
    
    private static final String TAG = "CKEY-SDK";
    
    public static int logLevel = 0;
    
    public static void info(String message) {
        if ((logLevel & 7) == 7) {
            Log.i(TAG, "[MYMIGRATION_SDK] " + message);
        }
    }
    
    public static void warn(String message) {
        if ((logLevel & 3) == 3) {
            Log.w(TAG, "[MYMIGRATION_SDK] " + message);
        }
    }
}
