/*
 * Describes a user's key pair and the container that holds it, and converts it to and from JSON
 * for storage. A new instance gets a random UUID as its container name and default provider
 * settings, and loading from JSON overwrites them. Two instances are equal when their user id and
 * container name match, whatever the other fields hold. generatePin derives a fixed PIN from the
 * user id alone.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Сведения о ключевой паре пользователя и её контейнере.
 */
public final class KeyInfo {
    String userId;
    String provName = "Crypto-Pro GOST R 34.10-2012 KC1 CSP";
    /**
     * Paired with provName as the provider's type code; both are read back from JSON, replacing
     * these defaults.
     */
    int provType = 80;
    String containerName;
    boolean isExportable = true;
    String requestId;
    String certificateId;
    KeysSourceIdentifier keysSourceIdentifier = KeysSourceIdentifier.localGeneric;
    String dskClientDmask;

    /**
     * Новая ключевая пара пользователя в контейнере со сгенерированным именем.
     *
     * @param userId Идентификатор пользователя.
     */
    public KeyInfo(@NonNull String userId) {
        this.userId = userId;
        // Each new key gets a fresh container name, so two keys for the same user are never equal.
        this.containerName = UUID.randomUUID().toString();
    }

    /**
     * PIN-код контейнера, однозначно вычисляемый для пользователя на этом устройстве.
     *
     * @param userId Идентификатор пользователя.
     * @return PIN-код или null при ошибке.
     */
    @Nullable
    static String generatePin(String userId) {
        // The PIN is the SHA-256 of the UTF-8 user id, encrypted with a new 16-byte array and
        // hex-encoded, cut to its first 16 characters. The same user id always gives the same
        // input, and a null at any step gives null.
        if (userId == null) {
            return null;
        }
        byte[] hash = CryptoHelper.sha256(userId.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = hash == null ? null : CryptoUtils.encrypt(hash, new byte[16]);
        return encrypted == null ? null : BytesUtils.toHexString(encrypted).substring(0, 16);
    }

    @Nullable
    static KeyInfo fromJson(JSONObject json) {
        try {
            // userId, containerName and provType are required, because getString and getInt throw
            // when they are missing. The catch then returns null, as it does for a null json. The
            // random container name from the constructor is replaced.
            KeyInfo keyInfo = new KeyInfo(json.getString("userId"));
            keyInfo.containerName = json.getString("containerName");
            keyInfo.provName = JsonUtils.getString(json, "provName");
            keyInfo.provType = json.getInt("provType");
            keyInfo.isExportable = JsonUtils.getBoolean(json, "isExportable");
            keyInfo.requestId = JsonUtils.getString(json, "requestId");
            keyInfo.certificateId = JsonUtils.getString(json, "certificateId");
            keyInfo.keysSourceIdentifier = KeysSourceIdentifier.parse(JsonUtils.getString(json, "keysSourceIdentifier"));
            keyInfo.dskClientDmask = JsonUtils.getString(json, "dskClientDmask");
            return keyInfo;
        } catch (Exception e) {
            Logger.error("KeyInfo", "Failed to import key info", e);
            return null;
        }
    }

    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so unset fields such as requestId are left
            // out and not written as null.
            json.put("userId", userId);
            json.put("provName", provName);
            json.put("provType", provType);
            json.put("containerName", containerName);
            json.put("isExportable", isExportable);
            json.put("requestId", requestId);
            json.put("certificateId", certificateId);
            // Throws NullPointerException if keysSourceIdentifier is null; the catch then returns
            // null.
            json.put("keysSourceIdentifier", keysSourceIdentifier.getValue());
            json.put("dskClientDmask", dskClientDmask);
            return json;
        } catch (Exception e) {
            Logger.error("KeyInfo", "Failed to export key info", e);
            return null;
        }
    }

    /**
     * @return Тип хранилища ключей
     */
    @NonNull
    public KeysSourceIdentifier getKeysSourceIdentifier() {
        return keysSourceIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KeyInfo)) return false;
        KeyInfo that = (KeyInfo) o;
        // Only identity fields are compared, so a key whose certificate id changed is still equal
        // to its earlier copy.
        return Objects.equals(userId, that.userId) && Objects.equals(containerName, that.containerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, containerName);
    }

    @NonNull
    @Override
    public String toString() {
        return "KeyInfo{userId='" + userId + "', containerName='" + containerName + "', provType=" + provType
                + ", certificateId='" + certificateId + "', keysSource=" + keysSourceIdentifier.getValue() + '}';
    }
}
