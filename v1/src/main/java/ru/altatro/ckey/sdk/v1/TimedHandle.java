/*
 * Wraps a native pointer with a last-use timestamp. The handle is valid while the time since that
 * stamp stays below CKeyCore.sessionTimeout.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

abstract class TimedHandle {
    private final long pointer;

    private long timestamp;

    protected TimedHandle(long pointer) {
        this.pointer = pointer;
        setTimestamp(System.currentTimeMillis());
    }

    protected long getPointer() {
        return pointer;
    }

    protected long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @NonNull
    @Override
    public String toString() {
        return "0x" + BytesUtils.longToHex(getPointer());
    }

    public boolean isValidAt(long time) {
        // Example: stamped at 1,000 and checked at 4,000 gives 3,000, which is valid only if the
        // timeout exceeds 3,000.
        return (time - getTimestamp()) < CKeyCore.sessionTimeout;
    }

}
