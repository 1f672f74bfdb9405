/*
 * Holds one key as a byte array together with a type and a checksum, and moves it between memory
 * and the JSON storage format. It can be built from raw bytes or read from a stored JSON field, in
 * either the nested-object format or the deprecated plain-string format. Encryption and decryption
 * go through CryptoUtils, and the blob is replaced in place. migrate decrypts in the IV-less mode
 * and re-encrypts with an IV, restoring the old bytes if that second step fails. toJson works only
 * once a checksum exists, which a raw blob gets through updateChecksum.
 */
package ru.altatro.ckey.sdk.v1;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encrypted key storage
 */
final class KeyBlob implements Serializable {

    /**
     * Set to 1 by the raw constructor and by the deprecated format; the nested format reads it
     * from storage.
     */
    private final int type;
    byte[] blob;
    /**
     * Stays null for raw blobs until updateChecksum runs, and null makes verifyChecksum accept any
     * value.
     */
    private String checksum = null;

    KeyBlob(byte[] blob) {
        this.type = 1;
        this.blob = blob;

        Logger.warning("KeyBlob", "Raw: type=" + this.type
                + ", length=" + (blob == null ? 0 : blob.length));
    }

    KeyBlob(JSONObject json, String name) throws JSONException {
        JSONObject keyJson = json.optJSONObject(name);

        // optJSONObject returns null when the field holds a string rather than an object, which is
        // how the deprecated layout is detected.
        if (keyJson == null) {
            //deprecated format: the key is stored as a plain string, the checksum in a separate field
            Logger.warning("KeyBlob", "Detect deprecated key array");

            this.type = 1;
            this.blob = BytesUtils.hexToBytes(json.getString(name));

            // A checksum is read only for the auth and conf key names; any other name leaves it
            // null.
            if (name.equals(StorageManager.Fields.KEY_AUTH.key)) {
                this.checksum = json.getString(StorageManager.Fields.CHECKSUM_KEY_AUTH.key);
            } else if (name.equals(StorageManager.Fields.KEY_CONF.key)) {
                this.checksum = json.getString(StorageManager.Fields.CHECKSUM_KEY_CONF.key);
            }
        } else {
            // Each getter throws JSONException if its field is missing, so a partial nested object
            // fails construction.
            this.type = keyJson.getInt(StorageManager.Fields.KEYBLOB_TYPE.key);
            this.blob = BytesUtils.hexToBytes(
                    keyJson.getString(StorageManager.Fields.KEYBLOB.key));
            this.checksum = keyJson.getString(StorageManager.Fields.KEYBLOB_CHECKSUM.key);
        }
    }

    JSONObject toJson() {
        // A raw blob must get a checksum first, or export returns null.
        if( this.blob == null || this.checksum == null ) {
            Logger.error("KeyBlob", "Cannot export key blob: some data is missing");
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            json.put(StorageManager.Fields.KEYBLOB_TYPE.key, this.type);
            json.put(StorageManager.Fields.KEYBLOB.key, BytesUtils.toHexString(this.blob));
            json.put(StorageManager.Fields.KEYBLOB_CHECKSUM.key, this.checksum);

            return json;
        } catch (Exception e) {
            Logger.error("KeyBlob", "Cannot export ke blob", e);
            return null;
        }
    }

    /**
     * Migrates a key encrypted in the old mode (without IV)
     * to the new mode
     *
     * @param iv Initialization vector to re-encrypt with
     * @return Success mark
     */
    boolean migrate(byte[] iv) {
        if (iv == null) {
            Logger.error("KeyBlob", "IV is null");
            return false;
        }

        // The copy is the only way to roll back, because the blob is overwritten with plaintext
        // before re-encryption.
        byte[] bytesCopy = new byte[this.blob.length];
        System.arraycopy(this.blob, 0, bytesCopy, 0, this.blob.length);

        // A null IV selects the legacy decryption mode in decrypt.
        byte[] decrypted = this.decrypt(null);

        if ( decrypted != null ) {
            this.blob = decrypted;

            if ( this.reencrypt(iv) ) {
                Logger.info("KeyBlob", "Migrated successfully");
                return true;
            } else {
                Logger.error("KeyBlob", "Failed to migrate");

                //restore the original encrypted blob
                this.blob = bytesCopy;

                return false;
            }
        }

        // Decryption failed and the blob was never changed.
        return false;
    }

    /**
     * Encrypts the current blob in place; on failure the blob keeps its previous contents.
     */
    boolean reencrypt(byte[] iv) {
        byte[] reencrypted = CryptoUtils.encrypt(blob, iv);

        if (reencrypted != null) {
            this.blob = reencrypted;
            return true;
        } else {
            return false;
        }
    }
    byte[] decrypt(byte[] iv) {
        // old mode - no iv
        if( iv == null ) {
            return CryptoUtils.decrypt(blob, 81);
        } else {
            return CryptoUtils.decrypt(blob, iv);
        }

    }

    String getChecksum() {
        return this.checksum;
    }

    /**
     * Hashes whatever the blob holds at call time, so the result differs before and after
     * encryption.
     */
    void updateChecksum() {
        this.checksum = CryptoHelper.hashToBase64(this.blob);
    }

    /**
     * Verifies the hash stored with the blob against the hash calculated from
     * the decrypted value.
     *
     * @param decrypted the raw (decrypted) key value
     * @return true if there is no stored checksum or it matches, otherwise false
     */
    boolean verifyChecksum(byte[] decrypted) {
        //could be null for deprecated key storage type
        if ((checksum == null) || checksum.isEmpty()) {
            return true;
        } else {
            String recalculatedChecksum = CryptoHelper.hashToBase64(decrypted);
            // The comparison ignores case.
            boolean matches = this.checksum.equalsIgnoreCase(recalculatedChecksum);
            Logger.debug("KeyBlob", "Checksums match: " + matches);
            return matches;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        KeyBlob keyBlob = (KeyBlob) obj;
        // The byte arrays are compared by content, and hashCode hashes the same three values, so
        // equal blobs share a hash code.
        return type == keyBlob.type &&
                Objects.equals(checksum, keyBlob.checksum) &&
                Arrays.equals(blob, keyBlob.blob);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(blob), checksum, type);
    }

    @Override
    public String toString() {
        return "KeyBlob{" +
                "type=" + type +
                ", blobLength=" + (blob == null ? 0 : blob.length) +
                ", hasChecksum=" + (checksum != null);
    }
}
