/*
 * Holds a user's device as the server reports it, filled in by parsing a JSON API response.
 * importFromAPI writes the fields and sets the inherited imported flag: true when parsing
 * completes, false when a step throws. In both cases it returns the same object, so callers check
 * the flag.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Устройство пользователя, зарегистрированное на сервере.
 */
public final class Device extends AbstractImporter {

    /**
     * Состояние устройства на сервере.
     */
    public enum DeviceStatus {
        /**
         * Устройство создано, регистрация не завершена.
         */
        Created,
        /**
         * Требуется подтверждение профиля пользователя.
         */
        NotVerified,
        /**
         * Требуется одобрение устройства с другого устройства пользователя.
         */
        ApproveRequired,
        /**
         * Устройство активно.
         */
        Active
    }

    String ckeyId;
    DeviceStatus status;
    String profile;
    boolean nonceRequired;
    String userId;
    String userName;
    String qrCode;
    String alias;

    /**
     * Package-private, so instances are created inside the SDK and then filled by importFromAPI.
     */
    Device() {
    }

    @Override
    protected @NonNull Device importFromAPI(String resp) {
        try {
            JSONObject o = new JSONObject(resp);

            // kid and uid are read with JSONObject.getString, which throws when a key is absent,
            // sending control to the catch and marking the import failed.
            this.ckeyId = o.getString("kid");
            this.userId = o.getString("uid");
            this.alias = JsonUtils.getString(o, "alias");
            this.userName = JsonUtils.getString(o, "userName");
            this.qrCode = JsonUtils.getString(o, "qrCode");
            this.profile = JsonUtils.getString(o, "profile");
            this.nonceRequired = JsonUtils.getBoolean(o, "nonceRequired");

            // An unknown state string is logged and skipped, so status keeps its earlier value
            // (null on a new object) while the import still counts as succeeded.
            String statusStr = JsonUtils.getString(o, "state");
            if (statusStr != null) {
                try {
                    this.status = DeviceStatus.valueOf(statusStr);
                } catch (Exception e) {
                    Logger.warning("Device", "Failed to parse device status", e);
                }
            }
        } catch (Exception e) {
            Logger.error("Device", "Failed to import device from API", e);
            // Fields assigned before the failing key keep their new values.
            imported = false;
            return this;
        }

        imported = true;
        return this;
    }
}
