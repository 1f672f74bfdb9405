/*
 * Static logging front for the SDK. Each call checks its level's bit in a volatile mask and, if
 * the bit is set, hands the message to a replaceable AlternativeLogger, which by default forwards
 * to android.util.Log. Levels are independent bits, not a threshold, so any mix of them can be
 * enabled. Both fields are volatile, so a change made on one thread is seen by later calls on
 * other threads.
 */
package ru.altatro.ckey.sdk.v1;

import android.util.Log;

import ru.altatro.ckey.sdk.v1.utils.AlternativeLogger;

/**
 * Log of the SDK. A message is written when its level's bit is set in the log level
 * ({@link CKey#LOG_ERROR} ... {@link CKey#LOG_VERBOSE}); output goes to {@link #logger}.
 */
public final class Logger {
    /**
     * One bit per level. For example, a mask of 0x5 writes errors and info but not warnings.
     */
    private static final int ERROR = 0x1;
    private static final int WARNING = 0x2;
    private static final int INFO = 0x4;
    private static final int DEBUG = 0x8;
    private static final int VERBOSE = 0x10;

    /**
     * Forwards each call to the matching android.util.Log method and returns its result.
     */
    static final AlternativeLogger defaultLogger = new AlternativeLogger() {
        @Override
        public int v(String tag, String messageText) {
            return Log.v(tag, messageText);
        }

        @Override
        public int v(String tag, String messageText, Throwable throwable) {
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
            return Log.e(tag, messageText, throwable);
        }
    };

    /**
     * Package-private, so SDK code can swap the output, while the level checks stay in this class.
     */
    static volatile AlternativeLogger logger = defaultLogger;

    /**
     * Starts with only the error level as defined by CKey.
     */
    private static volatile int logLevel = CKey.LOG_ERROR;

    /**
     * @param level bit mask of the levels to write, one of the {@code CKey.LOG_*} constants
     */
    public static void setLogLevel(int level) {
        // The value is stored as given with no validation; bits outside the five levels have no
        // effect.
        logLevel = level;
    }

    /**
     * @return bit mask of the levels written
     */
    public static int getLogLevel() {
        return logLevel;
    }

    public static void error(String tag, String message) {
        if ((logLevel & ERROR) != 0) logger.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        if ((logLevel & ERROR) != 0) logger.e(tag, message, throwable);
    }

    public static void warning(String tag, String message) {
        if ((logLevel & WARNING) != 0) logger.w(tag, message);
    }

    public static void warning(String tag, String message, Throwable throwable) {
        if ((logLevel & WARNING) != 0) logger.w(tag, message, throwable);
    }

    public static void info(String tag, String message) {
        if ((logLevel & INFO) != 0) logger.i(tag, message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        if ((logLevel & INFO) != 0) logger.i(tag, message, throwable);
    }

    public static void debug(String tag, String message) {
        if ((logLevel & DEBUG) != 0) logger.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        if ((logLevel & DEBUG) != 0) logger.d(tag, message, throwable);
    }

    /**
     * Verbose has no overload with a Throwable.
     */
    public static void verbose(String tag, String message) {
        if ((logLevel & VERBOSE) != 0) logger.v(tag, message);
    }
}
