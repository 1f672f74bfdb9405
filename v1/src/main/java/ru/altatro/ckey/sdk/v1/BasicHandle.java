/*
 * A TimedHandle that adds nothing beyond the inherited pointer and timestamp.
 */
package ru.altatro.ckey.sdk.v1;

final class BasicHandle extends TimedHandle {

    BasicHandle(long pointer) {
        super(pointer);
    }
}
