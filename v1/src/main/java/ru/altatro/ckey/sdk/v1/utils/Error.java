package ru.altatro.ckey.sdk.v1.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import ru.altatro.ckey.sdk.v1.CKey;

/**
 * Result of an SDK call: type 0 is success, any other type is the code of the failure.
 * The message comes from the string resource {@code ckey_error_<type>}.
 */
public class Error {
    private final int type;
    private final String message;

    /**
     * @param type error code, 0 for success
     */
    public Error(int type) {
        this(type, (String) null);
    }

    /**
     * @param type       error code
     * @param nativeCode result code of the native or CSP call that failed
     */
    public Error(int type, int nativeCode) {
        // For example, type 46 with native code 255 gives "Error 46 (0xff)" when no resource is
        // found. A negative code prints as unsigned: -1 gives "ffffffff".
        this(type, describe(null, "ckey_error_", "Error", type) + " (0x" + Integer.toHexString(nativeCode) + ")");
    }

    /**
     * @param type    error code
     * @param message text describing the failure
     */
    public Error(int type, @Nullable String message) {
        this.type = type;
        this.message = message;
    }

    /**
     * @param context context used to read the message
     * @param type    error code
     */
    public Error(@Nullable Context context, int type) {
        this(type, describe(context, "ckey_error_", "Error", type));
    }

    /**
     * File system failure (type 46) on the given file or directory.
     *
     * @param file file or directory that could not be accessed
     */
    public Error(@NonNull File file) {
        this(46, describe(null, "ckey_error_", "Error", 46) + ": " + file.getAbsolutePath());
    }

    /**
     * @return error code, 0 for success
     */
    public int getType() {
        return type;
    }

    /**
     * @return text describing the error
     */
    @NonNull
    public String getMessage() {
        // A null message is looked up on every call, so the text can change once the SDK instance
        // and its context exist.
        return message != null ? message : describe(null, "ckey_error_", "Error", type);
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", message=" + getMessage() + "}";
    }

    /**
     * Reads the string resource {@code prefix + type} through the given context or else the SDK's one;
     * without a context or resource, gives a plain default text.
     */
    static String describe(@Nullable Context context, String prefix, String kind, int type) {
        // Without a caller's context, the SDK instance's context is used. With neither, no
        // resource is looked up.
        if (context == null && CKey.getInstance() != null)
            context = CKey.getInstance().getContext();
        if (context != null) {
            int id = context.getResources().getIdentifier(prefix + type, "string", context.getPackageName());
            // getIdentifier returns 0 when no resource of that name exists.
            if (id != 0)
                return context.getString(id);
        }
        // For example, kind "Error" and type 46 give "Error 46".
        return kind + " " + type;
    }
}
