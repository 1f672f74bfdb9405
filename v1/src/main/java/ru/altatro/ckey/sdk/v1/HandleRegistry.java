/*
 * Keeps a process-wide static map from handle ids to TimedHandle objects that wrap native
 * pointers. Lookups return the wrapped pointer, or 0 when the id is absent, so 0 serves as the
 * not-found value. refreshHandles stamps every entry with one time. removeExpired then drops
 * entries whose age at the given time fails TimedHandle.isValidAt.
 */
package ru.altatro.ckey.sdk.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

abstract class HandleRegistry {

    private static HashMap<Long, TimedHandle> handles = new HashMap<>();
    /**
     * Recreates the map if it is null, so callers never get null.
     */
    private static HashMap<Long, TimedHandle> getHandles() {
        if (handles == null) {
            handles = new HashMap<>();
        }
        return handles;
    }

    static boolean containsHandle(long handle) {
        // False for unknown ids, and also for an entry whose pointer is 0.
        return getPointerOrZero(handle) != 0;
    }

    static long getPointerOrZero(long handle) {
        TimedHandle timedHandle = getHandles().get(handle);
        if (timedHandle == null) {
            return 0;
        }
        return timedHandle.getPointer();
    }

    static TimedHandle getHandle(long handle) {
        return getHandles().get(handle);
    }

    static void removeHandle(long handle) {
        Logger.debug("HandleHelper", "before remove " + getHandles().toString());
        getHandles().remove(handle);
        Logger.debug("HandleHelper", "after remove " + getHandles().toString());
    }

    static void clearHandles() {
        getHandles().clear();
    }

    static void removeExpired(long timestamp) {
        try {
            Set<Long> keys = getHandles().keySet();
            // Expired keys are collected first and removed after the loop, because removing from a
            // HashMap while iterating its keySet would throw ConcurrentModificationException.
            ArrayList<Long> toRemove = new ArrayList<>();
            for (Long key : keys) {
                TimedHandle handle = getHandles().get(key);
                if (handle != null) {
                    if (!handle.isValidAt(timestamp)) {
                        toRemove.add(key);
                    }
                }
            }

            for (Long key : toRemove) {
                removeHandle(key);
            }
        } catch (Exception e) {
            Logger.error("HandleHelper", "Cannot check key handles", e);
        }
    }

    /**
     * Example: refreshing at 5,000 keeps every handle valid at 5,500 as long as 500 is below
     * CKeyCore.sessionTimeout.
     */
    static void refreshHandles(long timestamp) {
        try {
            Set<Long> keys = getHandles().keySet();
            for (Long key : keys) {
                TimedHandle handle = getHandles().get(key);
                if (handle != null) {
                    handle.setTimestamp(timestamp);
                }
            }
        } catch (Exception e) {
            Logger.error("HandleHelper", "Cannot save keys", e);
        }
    }

    static void addHandle(long handle, TimedHandle timedHandle) {
        Logger.debug("HandleHelper", "before add handle " + getHandles().toString());
        // put replaces any existing entry with the same id.
        getHandles().put(handle, timedHandle);
        Logger.debug("HandleHelper", "after add handle " + getHandles().toString());
    }
}
