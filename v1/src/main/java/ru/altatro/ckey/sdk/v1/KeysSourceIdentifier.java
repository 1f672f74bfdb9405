/*
 * Wraps a single string naming where a key is stored, with four shared instances held in static
 * fields. Equality and hashing go by the string, so an identifier rebuilt from a Parcel or
 * deserialized still equals the matching constant. createBackup in KeysManagerNonQual relies on
 * this when it accepts only localGeneric and local keys.
 */
package ru.altatro.ckey.sdk.v1;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Для идентификации устройств хранения ключей
 */

public final class KeysSourceIdentifier implements Parcelable, Serializable {
    public static KeysSourceIdentifier localGeneric = new KeysSourceIdentifier("localGeneric");
    /**
     * Package-private, unlike the other three; code outside the package reaches it through parse.
     */
    static KeysSourceIdentifier local = new KeysSourceIdentifier("local");
    public static KeysSourceIdentifier rutokenNFC = new KeysSourceIdentifier("rutokenNFC");
    public static KeysSourceIdentifier distributeKey = new KeysSourceIdentifier("distributeKey");

    private final String value;

    private KeysSourceIdentifier(String value) {
        this.value = value;
    }

    /**
     * Null and unrecognised strings both fall back to localGeneric, and the unrecognised case also
     * logs a warning; for example parse("rutokenNFC") returns that constant, while parse("foo")
     * returns localGeneric.
     */
    public static @NonNull KeysSourceIdentifier parse(@Nullable String value) {
        if (value == null) {
            return localGeneric;
        }
        if (value.equals(localGeneric.value)) {
            return localGeneric;
        }
        if (value.equals(local.value)) {
            return local;
        }
        if (value.equals(rutokenNFC.value)) {
            return rutokenNFC;
        }
        if (value.equals(distributeKey.value)) {
            return distributeKey;
        }
        Logger.warning("KeysSourceIdentifier", "Failed parse from string: " + value);
        return localGeneric;
    }


    /**
     * Reads back the one string written by writeToParcel; the result is a new instance, not one of
     * the constants.
     */
    private KeysSourceIdentifier(Parcel in) {
        value = in.readString();
    }

    public static final Creator<KeysSourceIdentifier> CREATOR = new Creator<KeysSourceIdentifier>() {
        @Override
        public KeysSourceIdentifier createFromParcel(Parcel in) {
            return new KeysSourceIdentifier(in);
        }

        @Override
        public KeysSourceIdentifier[] newArray(int size) {
            return new KeysSourceIdentifier[size];
        }
    };

    public @NonNull String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeString(value);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof KeysSourceIdentifier)) {
            return false;
        }
        KeysSourceIdentifier that = (KeysSourceIdentifier) o;
        return value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public @NonNull String toString() {
        return "KeysSourceIdentifier{" +
                "value='" + value + '\'' +
                '}';
    }
}
