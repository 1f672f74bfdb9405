/*
 * Serialises an encrypted password, its original length and an owner name to and from a JSON
 * object with "name", "password" (Base64) and "size" fields. fromJson returns null instead of
 * throwing when the input is bad.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Пароль или PIN-код, зашифрованный биометрическим ключом, с именем пользователя
 * или серийным номером карты, к которым он относится.
 */
final class ProtectionItem {
    private String name;
    private final byte[] password;
    private final int size;

    /**
     * @param password Зашифрованный пароль.
     * @param size     Длина исходного пароля.
     */
    ProtectionItem(byte[] password, int size) {
        this.password = password;
        this.size = size;
    }

    @Nullable
    static ProtectionItem fromJson(JSONObject json) {
        try {
            String password = JsonUtils.getString(json, "password");
            // A missing password is accepted and stored as null. A missing or non-numeric "size",
            // or a missing "name", throws inside the try block, so the whole item is rejected with
            // null.
            ProtectionItem item = new ProtectionItem(password == null ? null : BytesUtils.decodeBase64(password), json.getInt("size"));
            item.name = json.getString("name");
            return item;
        } catch (Exception e) {
            Logger.error("ProtectionItem", "Failed to import protection item", e);
            return null;
        }
    }

    JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("password", BytesUtils.encodeBase64(password));
        json.put("size", size);
        return json;
    }

    byte[] getPassword() {
        return password;
    }

    int getSize() {
        return size;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the presence of the password is printed, never its bytes.
        return "ProtectionItem{name='" + name + "', size=" + size + ", hasPassword=" + (password != null) + '}';
    }
}
