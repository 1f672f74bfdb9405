// Stands in for CryptoPro JCP's preference store on Android: preferences live in the app's SharedPreferences, where
// the TLS stand-in (ru.CryptoPro.ssl.util.TLSContext) reads "Enable_revocation_default".
package ru.CryptoPro.JCP.tools.pref_store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * CryptoPro preferences of the app.
 */
public final class AndroidPrefStore {
    private static volatile SharedPreferences current;
    private final SharedPreferences prefs;

    /**
     * @param context app context
     */
    public AndroidPrefStore(Context context) {
        prefs = context.getSharedPreferences("ru.CryptoPro.JCP.prefs", Context.MODE_PRIVATE);
        current = prefs;
    }

    /**
     * Sets a preference.
     */
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * @return the preference from the store last opened, or {@code def} when none is open or set
     */
    public static boolean getBoolean(String key, boolean def) {
        SharedPreferences p = current;
        return p == null ? def : p.getBoolean(key, def);
    }
}
