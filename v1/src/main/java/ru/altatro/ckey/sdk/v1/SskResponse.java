/*
 * Parses a JSON server response into the serverB and random byte values, the session expiry,
 * password-attempt and lockout numbers, and an optional error and description. importFromAPI fills
 * this object in place and reports success through the inherited imported flag. equals and
 * hashCode compare the byte arrays by content, so two parsed copies of the same response are
 * equal. toString prints those arrays as Base64.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

@SuppressWarnings({"unused", "RedundantStringFormatCall"})
final class SskResponse extends AbstractImporter implements Serializable {
    // serverB and random stay null when the response lacks them.
    byte[] serverB;
    byte[] random;
    long sessionExpiresAt;
    int passwordAttempts;
    long lockOutDelta;
    String error;
    String errorDescription;

    @Override
    public String toString() {
        return "SskResponse{" +
                "serverB=" + BytesUtils.encodeBase64(serverB) +
                ", random=" + BytesUtils.encodeBase64(random) +
                ", sessionExpiresAt=" + sessionExpiresAt +
                ", passwordAttempts=" + passwordAttempts +
                ", lockOutDelta=" + lockOutDelta +
                ", error=" + error +
                ", errorDescription=" + errorDescription +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SskResponse that = (SskResponse) o;
        return sessionExpiresAt == that.sessionExpiresAt &&
                passwordAttempts == that.passwordAttempts &&
                lockOutDelta == that.lockOutDelta &&
                Objects.equals(error, that.error) &&
                Objects.equals(errorDescription, that.errorDescription) &&
                Arrays.equals(serverB, that.serverB) &&
                Arrays.equals(random, that.random);
    }

    @Override
    public int hashCode() {
        // Each array is hashed by content, matching the Arrays.equals comparison in equals, and a
        // null array contributes null.
        return Objects.hash(
                serverB != null ? Arrays.hashCode(serverB) : null,
                random != null ? Arrays.hashCode(random) : null,
                sessionExpiresAt, passwordAttempts, lockOutDelta, error, errorDescription);
    }

    @Nullable
    @Override
    protected SskResponse importFromAPI(@Nullable String responseString) {
        // Any exception during parsing, including malformed JSON, is caught. Fields read before
        // the failure keep their new values, and imported becomes false.
        try {
            JSONObject json = new JSONObject(responseString);

            String serverBString = JsonUtils.getString(json, "serverB");
            // An absent key leaves the array as it was rather than clearing it.
            if (serverBString != null) {
                serverB = BytesUtils.decodeBase64(serverBString);
            }

            String randomString = JsonUtils.getString(json, "random");
            if (randomString != null) {
                random = BytesUtils.decodeBase64(randomString);
            }

            sessionExpiresAt = JsonUtils.getLong(json, "sessionExpiresAt");

            passwordAttempts = JsonUtils.getInt(json, "passwordAttempts");
            lockOutDelta = JsonUtils.getLong(json, "lockOutDelta");

            error = JsonUtils.getString(json, "error");
            errorDescription = JsonUtils.getString(json, "errorDescription");

            imported = true;
        } catch (Exception e) {
            Logger.error("SskResponse", "Failed to import SskResponse", e);
            imported = false;
        }
        // The same instance is returned on success and on failure, so callers tell the outcome by
        // imported rather than by null.
        return this;
    }
}
