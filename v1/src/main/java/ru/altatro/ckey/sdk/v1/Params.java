/*
 * Turns a server policy JSON response into a fingerprint on/off flag and an integer password
 * policy, held in nested objects. importFromAPI fills them in place and returns the same instance
 * whether or not parsing succeeds.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Параметры политики сервера, применяемые при регистрации пользователя.
 */
public final class Params extends AbstractImporter {

    static final class Fingerprint {
        boolean enabled;
    }

    static final class KeyProtectionFlags {
        int passwordPolicy;
    }

    final Fingerprint fingerprint = new Fingerprint();
    final KeyProtectionFlags keyProtectionFlags = new KeyProtectionFlags();

    Params() {
    }

    @Override
    protected @NonNull Params importFromAPI(String resp) {
        try {
            JSONObject o = new JSONObject(resp);
            fingerprint.enabled = JsonUtils.getBoolean(JsonUtils.getJsonObject(o, "fingerprint"), "enabled");
            keyProtectionFlags.passwordPolicy = JsonUtils.getInt(JsonUtils.getJsonObject(o, "keyProtectionFlags"), "passwordPolicy");
            // Reached only after both reads succeed; if the second read throws,
            // fingerprint.enabled keeps its new value but imported ends false.
            imported = true;
        } catch (Exception e) {
            Logger.error("Params", "Failed to import policy params from API", e);
            imported = false;
        }
        return this;
    }
}
