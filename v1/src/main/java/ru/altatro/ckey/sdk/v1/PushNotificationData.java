package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Данные для доставки push-уведомлений на устройство.
 */
public final class PushNotificationData {
    /**
     * osType and securityData are package-private and read directly inside the SDK; only the
     * device token has a public getter.
     */
    final int osType;
    final String securityData;
    private final String deviceToken;

    /**
     * @param deviceToken адрес (токен) устройства в сервисе push-уведомлений.
     * @param osType тип операционной системы, передаваемый серверу.
     * @param securityData данные защищённого канала уведомлений или {@code null}.
     */
    public PushNotificationData(@NonNull String deviceToken, int osType, @Nullable String securityData) {
        this.deviceToken = deviceToken;
        this.osType = osType;
        this.securityData = securityData;
    }

    /**
     * @return адрес (токен) устройства в сервисе push-уведомлений.
     */
    public String getDeviceToken() {
        return deviceToken;
    }
}
