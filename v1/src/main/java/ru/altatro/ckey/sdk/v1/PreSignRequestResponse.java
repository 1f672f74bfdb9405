/*
 * Holds a server's pre-sign reply: a Base64-decoded server public key and message plus optional
 * error strings. importFromAPI parses the JSON into these fields in place, and equals and hashCode
 * compare the byte arrays by content, so two parsed replies with the same data are equal.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

@SuppressWarnings({"unused", "RedundantStringFormatCall"})
final class PreSignRequestResponse extends AbstractImporter implements Serializable {
    byte[] serverPublicKey;

    byte[] message;
    String error;
    String errorDescription;

    @Override
    public String toString() {
        return "PreSignRequestResponse{" +
                "serverPublicKey=" + BytesUtils.encodeBase64(serverPublicKey) +
                "message=" + BytesUtils.encodeBase64(message) +
                ", error=" + error +
                ", errorDescription=" + errorDescription +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PreSignRequestResponse that = (PreSignRequestResponse) o;
        // Arrays.equals treats two null arrays as equal and a null array against a non-null one as
        // unequal.
        return Objects.equals(error, that.error) &&
                Objects.equals(errorDescription, that.errorDescription) &&
                Arrays.equals(serverPublicKey, that.serverPublicKey) &&
                Arrays.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        // Array contents are hashed with Arrays.hashCode to stay consistent with equals; a null
        // array contributes the same as a null field.
        return Objects.hash(
                message != null ? Arrays.hashCode(message) : null,
                serverPublicKey != null ? Arrays.hashCode(serverPublicKey) : null,
                error, errorDescription);
    }

    @Nullable
    @Override
    protected PreSignRequestResponse importFromAPI(@Nullable String responseString) {
        try {
            JSONObject json = new JSONObject(responseString);

            String serverKeyString = JsonUtils.getString(json, "serverPublicKey");
            // A null result leaves the field unchanged, which is null on a fresh object.
            if (serverKeyString != null) {
                serverPublicKey = BytesUtils.decodeBase64(serverKeyString);
            }

            String messageString = JsonUtils.getString(json, "message");
            if (messageString != null) {
                message = BytesUtils.decodeBase64(messageString);
            }

            error = JsonUtils.getString(json, "error");
            errorDescription = JsonUtils.getString(json, "errorDescription");

            imported = true;
        } catch (Exception e) {
            Logger.error("PreSignRequestResponse", "Failed to import GenKeyResponse", e);
            imported = false;
        }
        // Returned even on failure, so callers must read imported to know whether the fields are
        // valid.
        return this;
    }

}
