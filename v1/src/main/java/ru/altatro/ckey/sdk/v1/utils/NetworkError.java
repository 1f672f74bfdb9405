package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Failure of a request to the server. The message comes from the string resource
 * {@code ckey_network_error_<type>}.
 */
public class NetworkError {
    private final int type;
    private final String message;
    private final String body;

    /**
     * @param type error code
     */
    public NetworkError(int type) {
        this(type, null);
    }

    /**
     * @param type    error code
     * @param message text describing the failure
     */
    public NetworkError(int type, @Nullable String message) {
        this.type = type;
        this.message = message;
        this.body = null;
    }

    /**
     * Error answer of the server.
     *
     * @param type         error code
     * @param httpCode     HTTP status code
     * @param reasonPhrase HTTP reason phrase
     * @param body         response body
     */
    public NetworkError(int type, int httpCode, @Nullable String reasonPhrase, @Nullable String body) {
        this.type = type;
        // The text is built here and stored, so getMessage never looks it up again. For example,
        // type 3 with code 404 "Not Found" and no resource gives "Network error 3 (HTTP 404 Not
        // Found)".
        this.message = Error.describe(null, "ckey_network_error_", "Network error", type)
                + " (HTTP " + httpCode + (reasonPhrase != null ? " " + reasonPhrase : "") + ")";
        this.body = body;
    }

    /**
     * @return error code
     */
    public int getType() {
        return type;
    }

    /**
     * @return text describing the error
     */
    @NonNull
    public String getMessage() {
        return message != null ? message : Error.describe(null, "ckey_network_error_", "Network error", type);
    }

    @NonNull
    @Override
    public String toString() {
        // The body is added only when the server-answer constructor set it.
        return "NetworkError{type=" + type + ", message=" + getMessage() + (body != null ? ", body=" + body : "") + "}";
    }
}
