/*
 * Pairs each authentication key kind with an integer code and looks kinds up by that code.
 */
package ru.altatro.ckey.sdk.v1;

import java.util.Arrays;
import java.util.Optional;

public enum AuthKeyType {
    cryptokey (1),
    sdk (0);

    private final int value;

    AuthKeyType(int type) {
        this.value = type;
    }

    /**
     * Scans all values; an unknown code such as 2 gives an empty Optional.
     */
    static Optional<AuthKeyType> fromValue(int type) {
        return Arrays.stream(AuthKeyType.values()).filter(t -> t.value == type).findFirst();
    }

    int getValue() {
        return value;
    }
}
