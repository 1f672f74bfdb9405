/*
 * Plain holder for one HTTP exchange: status, reason, headers, a body held as a string or a file,
 * and a NetworkError when the request failed.
 */
package ru.altatro.ckey.sdk.v1;

import java.io.File;
import java.util.Map;

import ru.altatro.ckey.sdk.v1.utils.NetworkError;

final class NetworkResponse {
    /**
     * Defaults mean nothing was received: a code of 0 and null fields until filled in. toString
     * shows only the error's message, not the whole error object.
     */
    int code = 0;
    String reasonPhrase = null;
    Map<String, String> headers = null;
    String body = null;
    File file = null;
    NetworkError  error = null;

    @Override
    public String toString() {
        return "NetworkResponse{" +
                "code=" + code +
                ", reasonPhrase='" + reasonPhrase + '\'' +
                ", headers=" + headers +
                ", body='" + body + '\'' +
                ", file=" + file +
                ", error=" + (error == null ? null : error.getMessage()) +
                '}';
    }
}
