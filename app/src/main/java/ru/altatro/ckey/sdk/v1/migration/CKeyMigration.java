package ru.altatro.ckey.sdk.v1.migration;

import app.log.SdkLog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.CKey;

import java.security.KeyStore;

/**
 * Фасад для миграции данных ключей с MyDSS SDK данных на CKey SDK
 */
public final class CKeyMigration {
    /**
     * There is one shared instance. getInstance(String) replaces it when a different file name is
     * asked for, while getInstance() returns whatever instance already exists.
     */
    private static CKeyMigration instance;
    final String oldPrefName;

    private CKeyMigration(){
        this.oldPrefName = "ru.cryptopro.mydss.sdk.v2";
        // Each construction resets the global SdkLog level to verbose. A level set earlier through
        // setLogLevel is lost whenever the instance is replaced.
        setLogLevel(CKey.LOG_VERBOSE);
    }

    private CKeyMigration(String oldPrefName){
        this.oldPrefName = oldPrefName;
        setLogLevel(CKey.LOG_VERBOSE);
    }

    @NonNull
    public static CKeyMigration getInstance() {

        if (instance == null) {
            instance = new CKeyMigration();
        }
        return instance;
    }

    @NonNull
    public static CKeyMigration getInstance(String oldPrefName) {

        // The same name reuses the instance and keeps its log level. A different name builds a new
        // instance.
        if (instance == null || !instance.oldPrefName.equals(oldPrefName)) {
            instance = new CKeyMigration(oldPrefName);
        }
        return instance;
    }

    /**
     * проверить необходимость миграции на основании доступности данных по старому префу
     * @param context - контекст активности, фрагмента или приложения,
     * из которого этот метод вызывается
     * @return true, если миграция требуется; false в других случаях
     */
    public boolean isMigrationRequired(Context context) {

        Context appContext;
        // Preferences belong to the app, so the application context reads the same files. Only an
        // Activity is unwrapped; any other context is used as given.
        if (context instanceof Activity) {
            appContext = ((Activity) context).getApplicationContext();
        } else {
            appContext = context;
        }

        SharedPreferences preferencesCKey = appContext.getSharedPreferences(
                "ru.altatro.ckey.sdk.v1", Context.MODE_PRIVATE);

        // An absent flag reads as true. Only migrate writes FirstLaunch, so this method keeps
        // returning true until migrate has committed.
        boolean isFirstLaunchCKey = preferencesCKey.getBoolean("FirstLaunch", true);

        SdkLog.info("CKey launched first time: " + isFirstLaunchCKey);

        if (isFirstLaunchCKey) {

            SdkLog.info("Checking deprecated storage..");

            SharedPreferences preferences = appContext.getSharedPreferences(oldPrefName,
                    Context.MODE_PRIVATE);

            // An absent DSSFirstLaunch also reads as true, so only a stored false counts as old
            // data.
            boolean isFirstLaunchMyDss = preferences.getBoolean(
                    "DSSFirstLaunch", true);

            SdkLog.info(isFirstLaunchMyDss ? "Launched first time" : "Find deprecated storage");

            // если данные по старому префу найдены,
            // это значит, что приложение обновилось с MyDSS SDK на CKey SDK
            // и в этом случае нужно делать миграцию
            if (!isFirstLaunchMyDss) {
                return true;

            } else {
                // This is a side effect of a check. With no old data, the old file is deleted here
                // before migrate runs. deleteSharedPreferences needs API 24.
                if (appContext.deleteSharedPreferences(oldPrefName)) {
                    SdkLog.info("Deprecated storage deleted");

                } else {
                    SdkLog.warn("Deprecated storage not deleted");
                }
            }
        }

        return false;
    }

    /**
     * Вызывать метод миграции, если {@link #isMigrationRequired} вернул true
     * @param context - контекст активности, фрагмента или приложения,
     * из которого этот метод вызывается
     */
    public void migrate(@NonNull Context context) {

        Context appContext;
        if (context instanceof Activity) {
            appContext = ((Activity) context).getApplicationContext();
        } else {
            appContext = context;
        }

        // migrate repeats the whole check itself. Calling it when no migration is required copies
        // nothing, but it still removes the old keystore entries and sets FirstLaunch.
        SharedPreferences preferencesCKey = appContext.getSharedPreferences(
                "ru.altatro.ckey.sdk.v1", Context.MODE_PRIVATE);

        boolean isFirstLaunchCKey = preferencesCKey.getBoolean("FirstLaunch", true);

        SdkLog.info("CKey launched first time: " + isFirstLaunchCKey);

        if (isFirstLaunchCKey) {

            SdkLog.info("Checking deprecated storage..");

            SharedPreferences preferences = appContext.getSharedPreferences(oldPrefName,
                    Context.MODE_PRIVATE);

            boolean isFirstLaunchMyDss = preferences.getBoolean(
                    "DSSFirstLaunch", true);

            SdkLog.info(isFirstLaunchMyDss ? "Launched first time" : "Find deprecated storage");

            SharedPreferences.Editor edCKey = preferencesCKey.edit();

            // если найдены данные по старому префу,
            // это значит, что приложение обновилось с MyDSS SDK на CKey SDK
            // и в этом случае нужно делать миграцию
            if (!isFirstLaunchMyDss) {
                SdkLog.info("Migration key pairs..");
                // A missing old value reads as null, and putString with null removes the key. So
                // an absent old entry stays absent in the new file.
                String keyPairs = preferences.getString("DSSKeyPairs",
                        null);
                // On this path the old file is left in place; it is deleted only in the other
                // branch.
                edCKey.putString("KeyPairs", keyPairs);

                SdkLog.info("Migration key protection..");
                String keyProtection = preferences.getString("DSSKeyProtection",
                        null);
                edCKey.putString("KeyProtection", keyProtection);

                SdkLog.info("Migration key list..");
                String keysList = preferences.getString("DSSKeysList",
                        null);
                edCKey.putString("KeysList", keysList);
            } else {
                // если данные по старому префу не найдены,
                // то надо удалить (если существует) старый ключ
                try {
                    // Keystore entries under the old aliases are removed only when no old data was
                    // found. With old data they are kept.
                    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                    // The AndroidKeyStore must be loaded, with null parameters, before it can be
                    // queried.
                    ks.load(null);
                    if (ks.containsAlias("MyDssHWKey")) {
                        ks.deleteEntry("MyDssHWKey");

                        SdkLog.warn("Found and deleted previous ECB-key");
                    }
                    if (ks.containsAlias("HWEncryptionKey")) {
                        ks.deleteEntry("HWEncryptionKey");

                        SdkLog.warn("Found and deleted previous CBC-key");
                    }

                } catch (Exception e) {
                    // A keystore failure is only logged. The old file is still deleted and
                    // FirstLaunch is still set. The message is written only when the LOG_ERROR
                    // bits are set.
                    if ((SdkLog.logLevel & CKey.LOG_ERROR) == CKey.LOG_ERROR) {
                        Log.e("CKEY-SDK", "[MYMIGRATION_SDK] "
                                + "Caught exception while deleting key", e);
                    }
                }

                if (appContext.deleteSharedPreferences(oldPrefName)) {
                    SdkLog.info("Deprecated storage deleted, if exist");
                } else {
                    SdkLog.warn("Deprecated storage not deleted");
                }
            }

            // This is set on both paths, so migrate does its work once. commit is synchronous. If
            // it returns false, the flag stays true and the whole step repeats next time.
            edCKey.putBoolean("FirstLaunch", false);
            boolean isCommitted = edCKey.commit();
            SdkLog.info("Remembered first ckey launch: " + isCommitted);
        }
    }

    /**
     * @param logLevel свой уровень логгирования
     */
    public void setLogLevel(int logLevel) {
        // This is global: it affects every SdkLog caller, not only this instance.
        SdkLog.logLevel = logLevel;
    }
}
