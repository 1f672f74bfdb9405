/*
 * Persists three JSON arrays in one private SharedPreferences file: user records, key pairs and
 * password-protection items, each stored as a string under its own key. Users and key pairs are
 * reread on every call and written back whole. Protection items are cached in memory after the
 * first read and refreshed only by reload. Every read and write of preferences happens inside a
 * method synchronized on the instance, so one read-modify-write of an array is not interleaved
 * with another through this object. targetUser is in-memory state that is never persisted.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Локальное хранилище пользователей, ключевых пар и защищённых биометрией паролей
 * (SharedPreferences "ru.altatro.ckey.sdk.v1").
 */
final class StorageManager {
    /**
     * The key strings, not the constant names, are what sits in storage, so changing a key string
     * orphans data already saved under it.
     */
    enum Fields {
        AUTH_KEY_TYPE("authKeyType"),
        UUID("uuid"),
        KEY_AUTH("keyAuth"),
        KEY_CONF("keyConf"),
        AUTH_KEY_FLAGS("authKeyFlags"),
        CONFIRM_KEY_FLAGS("confirmKeyFlags"),
        KEY_NAME("keyName"),
        ID("id"),
        NOT_AFTER("notAfter"),
        NOT_BEFORE("notBefore"),
        KID("kid"),
        USER_ID("userId"),
        SERVICE_URL("serviceUrl"),
        ACTIVATION_STATE_ORDINAL("activationState"),
        STATUS("status"),
        CODE_EXPIRATION_INTERVAL("codeExpirationInterval"),
        IS_FINGERPRINT_SET("isFingerprintSet"),
        KEY_ALIAS("keyAlias"),
        DEVICE_TOKEN("deviceToken"),
        MFM_SECURITY_TOKEN("mfmSecurityToken"),
        PROFILE("profile"),
        IS_NONCE_REQUIRED("isNonceRequired"),
        EXTERNAL_ID("externalId"),
        QR_CODE("qrCode"),
        USER_NAME("userName"),
        ENCRYPTED_FINGERPRINT("encryptedFingerprint"),
        RAW_FINGERPRINT_LENGTH("rawFingerprintLength"),
        IS_BIOMETRY_ENABLED_BY_PROTOCOL("isBiometryEnabledByProtocol"),
        WAS_RESTORED("wasRestored"),
        ENCRYPTED_PASSWORD_POLICY("encryptedPasswordPolicy"),
        ENCRYPTED_WRONG_ATTEMPTS_COUNT("encryptedWrongAttemptsCount"),
        ENCRYPTED_LAST_WRONG_ATTEMPT_TIME("encryptedLastWrongAttemptTime"),
        ENCRYPTED_LAST_PASSWORD_CHANGE("encryptedLastPasswordChange"),
        ENCRYPTED_PASSWORD_ATTEMPTS_LEFT("encryptedPasswordAttemptsLeft"),
        ENCRYPTED_LOCKOUT_TIMEOUT("encryptedLockoutTimeout"),
        PROTECTION_VERSION("protectionVersion"),
        KEYBLOB_TYPE("type"),
        KEYBLOB("blob"),
        KEYBLOB_CHECKSUM("checksum"),
        CHECKSUM_KEY_AUTH("checksumKeyAuth"),
        CHECKSUM_KEY_CONF("checksumKeyConf");

        final String key;

        Fields(String key) {
            this.key = key;
        }
    }

    private static final String TAG = "StorageManager";
    private static final String USERS = "KeysList";
    private static final String KEY_INFOS = "KeyPairs";
    private static final String PROTECTION = "KeyProtection";

    private final SharedPreferences preferences;
    /**
     * Null until items() or reload first fills it.
     */
    private List<ProtectionItem> protectionItems;

    private User targetUser;

    StorageManager(Context appContext) {
        preferences = appContext.getSharedPreferences("ru.altatro.ckey.sdk.v1", Context.MODE_PRIVATE);
        // When the flag is absent its default true is read and false is stored, so later
        // constructions skip the write.
        if (preferences.getBoolean("FirstLaunch", true)) {
            preferences.edit().putBoolean("FirstLaunch", false).apply();
        }
    }

    private JSONArray read(String name) {
        try {
            // A missing key reads as an empty array. Unreadable text is logged and also yields an
            // empty array, so a following write replaces it.
            return new JSONArray(preferences.getString(name, "[]"));
        } catch (Exception e) {
            Logger.error(TAG, "Cannot read " + name, e);
            return new JSONArray();
        }
    }

    private boolean write(String name, JSONArray array) {
        // commit writes synchronously and returns whether the write succeeded, and callers pass
        // that back as their result.
        return preferences.edit().putString(name, array.toString()).commit();
    }

    // Users

    /** @return Все пользователи из хранилища. */
    synchronized List<User> listUsers() {
        List<User> users = new ArrayList<>();
        JSONArray array = read(USERS);
        for (int i = 0; i < array.length(); i++) {
            // Records that import as null are skipped rather than failing the whole list.
            User user = User.importFromStorage(array.optJSONObject(i));
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Сохраняет нового пользователя, назначая ему идентификатор записи.
     */
    synchronized boolean addUser(@NonNull User user) {
        // An id is assigned only when missing. There is no check for an existing record with the
        // same id, so adding the same user twice stores two records.
        if (user.recordId == null) {
            user.recordId = UUID.randomUUID().toString();
        }
        JSONObject record = user.exportToStorage();
        if (record == null) {
            return false;
        }
        JSONArray array = read(USERS);
        array.put(record);
        Logger.debug(TAG, "Adding user record " + user.recordId);
        return write(USERS, array);
    }

    /**
     * Удаляет запись пользователя.
     *
     * @param recordId Идентификатор записи.
     */
    synchronized boolean removeUser(String recordId) {
        JSONArray array = read(USERS);
        int index = findUser(array, recordId);
        if (index < 0) {
            return false;
        }
        array.remove(index);
        return write(USERS, array);
    }

    /**
     * Обновляет сохранённую запись пользователя.
     */
    synchronized boolean updateUser(@NonNull User user) {
        JSONArray array = read(USERS);
        int index = findUser(array, user.recordId);
        // Export is skipped when no record matches, so an unknown or null recordId returns false
        // through the same warning.
        JSONObject record = index < 0 ? null : user.exportToStorage();
        if (record == null) {
            Logger.warning(TAG, "User record is not updated: " + user);
            return false;
        }
        try {
            // Putting at an existing index replaces the record in place and keeps the array's
            // order.
            array.put(index, record);
        } catch (Exception e) {
            Logger.error(TAG, "Cannot update user record", e);
            return false;
        }
        return write(USERS, array);
    }

    /** @return Пользователь, с которым работают экраны SDK. */
    @Nullable
    User getTargetUser() {
        return targetUser;
    }

    void setTargetUser(@Nullable User user) {
        targetUser = user;
    }

    private static int findUser(JSONArray array, String recordId) {
        // A null recordId makes the loop condition false at once, giving -1. Otherwise the first
        // record whose "id" string equals it wins.
        for (int i = 0; recordId != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && recordId.equals(o.optString(Fields.ID.key, null))) {
                return i;
            }
        }
        return -1;
    }

    // Key infos

    /** @return Все ключевые пары. */
    @NonNull
    synchronized List<KeyInfo> listKeys() {
        List<KeyInfo> keyInfos = new ArrayList<>();
        JSONArray array = read(KEY_INFOS);
        for (int i = 0; i < array.length(); i++) {
            KeyInfo keyInfo = KeyInfo.fromJson(array.optJSONObject(i));
            if (keyInfo != null) {
                keyInfos.add(keyInfo);
            }
        }
        return keyInfos;
    }

    /** @return Ключевые пары пользователя. */
    @NonNull
    List<KeyInfo> listKeysForUser(String userId) {
        List<KeyInfo> keyInfos = listKeys();
        // The list is a fresh copy from listKeys, so the filter does not touch storage; only pairs
        // whose userId equals the argument remain.
        keyInfos.removeIf(keyInfo -> !keyInfo.userId.equals(userId));
        return keyInfos;
    }

    private synchronized boolean putKeyInfo(KeyInfo keyInfo, boolean mustExist) {
        List<KeyInfo> keyInfos = listKeys();
        // Matching uses KeyInfo.equals, so an add for a pair that is already stored replaces it
        // instead of adding a second entry.
        int index = keyInfos.indexOf(keyInfo);
        if (index < 0 && mustExist) {
            Logger.warning(TAG, "Key info not found: " + keyInfo);
            return false;
        }
        if (index < 0) {
            keyInfos.add(keyInfo);
        } else {
            keyInfos.set(index, keyInfo);
        }
        // The whole list is rebuilt and written, so one call rewrites every pair.
        JSONArray array = new JSONArray();
        for (KeyInfo k : keyInfos) {
            array.put(k.toJson());
        }
        return write(KEY_INFOS, array);
    }

    boolean addKeyInfo(@NonNull KeyInfo keyInfo) {
        return putKeyInfo(keyInfo, false);
    }

    boolean updateKeyInfo(@NonNull KeyInfo keyInfo) {
        return putKeyInfo(keyInfo, true);
    }

    // Protection items

    private List<ProtectionItem> items() {
        // Not synchronized itself, but every caller is, so the lazy load cannot run twice at once.
        if (protectionItems == null) {
            reload();
        }
        return protectionItems;
    }

    /** Перечитывает защищённые пароли из хранилища. */
    synchronized void reload() {
        // A fresh list replaces the cache, so items obtained before the reload no longer affect
        // what is saved.
        protectionItems = new ArrayList<>();
        JSONArray array = read(PROTECTION);
        for (int i = 0; i < array.length(); i++) {
            ProtectionItem item = ProtectionItem.fromJson(array.optJSONObject(i));
            if (item != null) {
                protectionItems.add(item);
            }
        }
    }

    private boolean writeItems() {
        try {
            JSONArray array = new JSONArray();
            // Serializes the cached objects, so changes made to an item returned by
            // findProtectionItem are saved by the next write too.
            for (ProtectionItem item : protectionItems) {
                array.put(item.toJson());
            }
            return write(PROTECTION, array);
        } catch (Exception e) {
            Logger.error(TAG, "Cannot save protection items", e);
            return false;
        }
    }

    /**
     * @param name Имя пользователя или серийный номер карты.
     * @return Защищённый пароль или null.
     */
    @Nullable
    synchronized ProtectionItem findProtectionItem(String name) {
        for (ProtectionItem item : items()) {
            // Items with a null name never match, and a null argument matches nothing.
            if (item.getName() != null && item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    synchronized boolean saveProtectionItem(@NonNull ProtectionItem item) {
        ProtectionItem old = findProtectionItem(item.getName());
        // Replacing by name keeps at most one item per name, with the new one appended last.
        if (old != null) {
            items().remove(old);
        }
        items().add(item);
        return writeItems();
    }

    synchronized boolean removeProtectionItem(String name) {
        ProtectionItem item = findProtectionItem(name);
        // Returns false when no item has the name or when the write fails. The cache keeps the
        // removal even if the write fails.
        return item != null && items().remove(item) && writeItems();
    }

    /**
     * Переименовывает защищённый пароль пользователя.
     */
    synchronized boolean renameProtectionItem(String oldName, String newName) {
        ProtectionItem item = findProtectionItem(oldName);
        if (item == null) {
            // A missing item counts as success, since there is nothing to rename.
            return true;
        }
        item.setName(newName);
        return writeItems();
    }

    /**
     * Помечает все защищённые PIN-коды и пароли непригодными (биометрический ключ сменился).
     */
    synchronized void invalidatePinProtections() {
        List<ProtectionItem> invalidated = new ArrayList<>();
        for (ProtectionItem item : items()) {
            // Each item becomes a new ProtectionItem(null, 0) that keeps only the name, so the
            // protected data is dropped while lookups by name still find an entry.
            ProtectionItem copy = new ProtectionItem(null, 0);
            copy.setName(item.getName());
            invalidated.add(copy);
        }
        protectionItems = invalidated;
        writeItems();
    }
}
