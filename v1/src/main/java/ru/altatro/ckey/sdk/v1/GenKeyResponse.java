/*
 * Holds the server's reply to a key-generation request: a base64 key share decoded to bytes, plus
 * optional error fields, all filled from JSON by importFromAPI. equals and hashCode compare the
 * key share by content, so two replies with equal bytes and equal texts match.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

@SuppressWarnings({"unused", "RedundantStringFormatCall"})
final class GenKeyResponse extends AbstractImporter implements Serializable {
    byte[] serverKey;
    String error;
    String errorDescription;

    @Override
    public String toString() {
        return "GenKeyResponse{" +
                "serverKey=" + BytesUtils.encodeBase64(serverKey) +
                ", error=" + error +
                ", errorDescription=" + errorDescription +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GenKeyResponse that = (GenKeyResponse) o;
        return Objects.equals(error, that.error) &&
                Objects.equals(errorDescription, that.errorDescription) &&
                Arrays.equals(serverKey, that.serverKey);
    }

    @Override
    public int hashCode() {
        // Uses the array's content hash, which is consistent with Arrays.equals in equals; a null
        // key contributes null.
        return Objects.hash(
                serverKey != null ? Arrays.hashCode(serverKey) : null,
                error, errorDescription);
    }

    @Nullable
    @Override
    protected GenKeyResponse importFromAPI(@Nullable String responseString) {
        try {
            JSONObject json = new JSONObject(responseString);

            String serverKeyString = JsonUtils.getString(json, "serverKey");
            // A missing serverKey leaves the field null, and DskKeyGenerationCallback treats that
            // as a failed reply.
            if (serverKeyString != null) {
                serverKey = BytesUtils.decodeBase64(serverKeyString);
            }

            error = JsonUtils.getString(json, "error");
            errorDescription = JsonUtils.getString(json, "errorDescription");

            imported = true;
        } catch (Exception e) {
            Logger.error("GenKeyResponse", "Failed to import GenKeyResponse", e);
            imported = false;
        }
        return this;
    }
}
