package ru.altatro.ckey.sdk.v1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR code of type {@code "verification"}: the {@code nonce} with which the profile of a not verified user is confirmed
 * ({@link UsersManagerNonQual#acceptAccountChanges})
 */
public final class QRCodeVerification extends QRCode {
    final String nonce;

    QRCodeVerification(String qrJson) throws JSONException {
        // Only the nonce is read; any other fields of the JSON are ignored.
        nonce = JsonUtils.getString(new JSONObject(qrJson), "nonce");
    }
}
