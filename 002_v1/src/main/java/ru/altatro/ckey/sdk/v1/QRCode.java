package ru.altatro.ckey.sdk.v1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content of a QR code recognised by {@link CKey#analyzeQR(String)}: a JSON object whose {@code "type"} gives the subclass
 */
public abstract class QRCode {
    QRCode() {
    }

    static JSONObject parse(String qrJson) throws JSONException {
        return new JSONObject(qrJson);
    }
}
