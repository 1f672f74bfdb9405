/*
 * Static getters that read one field from an org.json object and never throw. Each one returns a
 * fallback when the object is null, the field is absent, the field holds JSON null, or the value
 * cannot be converted. It logs the cause at debug level. The fallback is false for booleans, 0 or
 * 0L for numbers, and null for strings and nested objects, so callers cannot tell a missing field
 * from a stored fallback value.
 */
package ru.altatro.ckey.sdk.v1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for extracting the values from JSON object
 */
abstract class JsonUtils {

    /**
     * A missing or unreadable flag reads as false, so callers should store true for any setting
     * that must be switched on explicitly.
     */
    static boolean getBoolean(JSONObject jObj, String field) {
        final String TAG = "JSONUtils";

        if (jObj == null) {
            Logger.debug(TAG, "Expected JSON object but got null");
            return false;
        }

        // Checking has and isNull before reading keeps JSON null apart from an absent field in the
        // logs, although both give the same fallback.
        if (jObj.has(field)) {
            if (jObj.isNull(field)) {
                Logger.debug(TAG, "Parameter " + field + " is null");
                return false;
            }

            try {
                return jObj.getBoolean(field);
            } catch (JSONException e) {
                Logger.debug(TAG, "Failed to read parameter " + field + " as boolean", e);
                return false;
            }
        }

        Logger.debug(TAG, "Parameter " + field + " is absent");
        return false;
    }

    /**
     * Same as getIntOrDefault with a fallback of 0, so a stored 0 and a missing field look alike.
     */
    static int getInt(JSONObject jObj, String field) {
        return getIntOrDefault(jObj, field, 0);
    }

    /**
     * Lets callers pick a fallback that cannot be a real value, for example -1 for a field that is
     * normally non-negative.
     */
    static int getIntOrDefault(JSONObject jObj, String field, int defaultValue) {
        final String TAG = "JSONUtils";

        if (jObj == null) {
            Logger.debug(TAG, "Expected JSON object but got null");
            return defaultValue;
        }

        if (jObj.has(field)) {
            if (jObj.isNull(field)) {
                Logger.debug(TAG, "Parameter " + field + " is null");
                return defaultValue;
            }

            // Android's org.json coerces numbers and numeric strings here, so a stored 3.9 or
            // "3.9" yields 3, while "abc" throws and gives the fallback.
            try {
                return jObj.getInt(field);
            } catch (JSONException e) {
                Logger.debug(TAG, "Failed to read parameter " + field + " as int", e);
                return defaultValue;
            }
        }

        Logger.debug(TAG, "Parameter " + field + " is absent");
        return defaultValue;
    }

    /**
     * Follows the same null, absent and failure rules as getIntOrDefault but always falls back to
     * 0L.
     */
    static long getLong(JSONObject jObj, String field) {
        final String TAG = "JSONUtils";

        if (jObj == null) {
            Logger.debug(TAG, "Expected JSON object but got null");
            return 0L;
        }

        if (jObj.has(field)) {
            if (jObj.isNull(field)) {
                Logger.debug(TAG, "Parameter " + field + " is null");
                return 0L;
            }

            try {
                return jObj.getLong(field);
            } catch (JSONException e) {
                Logger.debug(TAG, "Failed to read parameter " + field + " as long", e);
                return 0L;
            }
        }

        Logger.debug(TAG, "Parameter " + field + " is absent");
        return 0L;
    }

    static String getString(JSONObject jObj, String field) {
        final String TAG = "JSONUtils";

        if (jObj == null) {
            Logger.debug(TAG, "Expected JSON object but got null");
            return null;
        }

        if (jObj.has(field)) {
            if (jObj.isNull(field)) {
                Logger.debug(TAG, "Parameter " + field + " is null");
                return null;
            }

            // Non-string values are turned into their text form rather than rejected, so a stored
            // number 5 comes back as "5".
            try {
                return jObj.getString(field);
            } catch (JSONException e) {
                Logger.debug(TAG, "Failed to read parameter " + field + " as string", e);
                return null;
            }
        }

        Logger.debug(TAG, "Parameter " + field + " is absent");
        return null;
    }

    static JSONObject getJsonObject(JSONObject jObj, String field) {
        final String TAG = "JSONUtils";

        if (jObj == null) {
            Logger.debug(TAG, "Expected JSON object but got null");
            return null;
        }

        if (jObj.has(field)) {
            if (jObj.isNull(field)) {
                Logger.debug(TAG, "Parameter " + field + " is null");
                return null;
            }

            // A field that holds an array or a plain value throws here, so the method returns null
            // just as it does for a missing object.
            try {
                return jObj.getJSONObject(field);
            } catch (JSONException e) {
                Logger.debug(TAG, "Failed to read parameter " + field + " as nested JSONObject", e);
                return null;
            }
        }

        Logger.debug(TAG, "Parameter " + field + " is absent");
        return null;
    }

}
