/*
 * Routes SDK logging through LogcatLogger with a warning threshold, then expects Robolectric's
 * captured logcat to hold only the warning, at Log.WARN, and not the info message.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ru.altatro.ckey.sdk.v1.CKey;
import ru.altatro.ckey.sdk.v1.Logger;

@RunWith(RobolectricTestRunner.class)
public class LogcatLoggerTest {
    @Test
    public void sdkMessagesReachLogcatAtTheirLevel() {
        CKey.setAlternativeLogger(new LogcatLogger());
        Logger.setLogLevel(CKey.LOG_WARNING);
        Logger.warning("LogcatLoggerTest", "shown");
        Logger.info("LogcatLoggerTest", "filtered");

        // The item is read before the size check, so with no logs for the tag get(0) throws before
        // either assertion runs.
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("LogcatLoggerTest").get(0);
        assertEquals(1, ShadowLog.getLogsForTag("LogcatLoggerTest").size());
        assertEquals(Log.WARN, item.type);
        assertEquals("shown", item.msg);
    }
}
