package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR code of type {@code "newDev"} shown by a device awaiting approval: {@code kid} of the new device and its data to show
 */
public final class QRCodeNewDevice extends QRCode {
    private final String kid;
    private final HashMap<String, String> printableData = new HashMap<>();

    QRCodeNewDevice(String qrJson) throws JSONException {
        JSONObject json = new JSONObject(qrJson);
        kid = JsonUtils.getString(json, "kid");
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every field except "type" and JSON nulls is kept as text, kid included; nested
            // values become their JSON text.
            if (!"type".equals(key) && !json.isNull(key)) {
                printableData.put(key, json.get(key).toString());
            }
        }
    }

    /**
     * @return id of the key of the device awaiting approval
     */
    public @Nullable String getKid() {
        return kid;
    }

    /**
     * @return the data of the new device to show to the user, by JSON name
     */
    public @NonNull HashMap<String, String> getPrintableData() {
        // Returns the live map, so changes made by the caller show up in this object.
        return printableData;
    }
}
