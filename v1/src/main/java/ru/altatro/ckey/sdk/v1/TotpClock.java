/*
 * Supplies the current time shifted by a correction in seconds, which is stored in the default
 * SharedPreferences. The correction is cached in memory under a lock. Writes through the setter
 * and preference change events both clear the cache, so the next read reloads the stored value.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

final class TotpClock implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Object lock = new Object();
    private final SharedPreferences prefs;

    private Integer cachedSeconds;

    protected TotpClock(Context ctx) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        this.prefs.registerOnSharedPreferenceChangeListener(this);
    }

    protected long getCorrectedTimeMillis() {
        // A correction of -30 gives currentTimeMillis minus 30000 ms.
        return System.currentTimeMillis() + getTimeCorrectionSeconds() * 1000L;
    }

    protected int getTimeCorrectionSeconds() {
        synchronized (lock) {
            if (cachedSeconds == null) {
                try {
                    // If the value was stored as a String, getInt throws ClassCastException and
                    // the string is parsed instead, so "15" gives 15.
                    cachedSeconds = prefs.getInt("timeCorrectionSeconds", 0);
                } catch (ClassCastException ex) {
                    cachedSeconds = Integer.valueOf(prefs.getString("timeCorrectionSeconds", "0"));
                }
            }
            return cachedSeconds;
        }
    }

    protected void setTimeCorrectionSeconds(int seconds) {
        synchronized (lock) {
            prefs.edit().putInt("timeCorrectionSeconds", seconds).apply();
            cachedSeconds = null; // invalidate
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("timeCorrectionSeconds".equals(key)) {
            // This clears the cache without taking the lock, and the next getter call reloads the
            // value.
            cachedSeconds = null; // invalidate
        }
    }
}
