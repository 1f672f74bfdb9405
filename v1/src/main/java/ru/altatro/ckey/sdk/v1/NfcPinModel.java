/*
 * Adds a PIN-for-keys flow on top of the scanner view model, selected by integer state values. Tag
 * handling starts in state -27 and runs the subclass's actionAfterDetectedTag on a new thread.
 * requestPinForKeys enters state -25; in that state, typed or fingerprint-decrypted credentials go
 * to the subclass's provideKeysPin instead of the parent flow. In state -30 the key source's PIN
 * is encrypted with a fingerprint-bound cipher into pinProtection, and the state then moves to
 * -26. resolvePinProtection must run before fingerprint decryption, because it loads pinProtection
 * by the container's serial number and prepares the decrypting cryptoObject.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

abstract class NfcPinModel extends ScannerViewModel {

    private static final String TAG = "NfcModel";

    /**
     * Fixed 32-byte prefix that is joined before the PIN bytes when encrypting and passed to
     * truncate with the stored length when decrypting, so both sides must use the same value.
     */
    private static final String SYM_KEY = "12345678901234567890123456789012";

    protected KeysSource keysSource;
    /**
     * Credentials type saved by requestPinForKeys and restored by provideCredentials once the PIN
     * arrives.
     */
    ViewModelWithUser.CredentialsType previousCredentialsType;

    protected KeysSourceIdentifier keysSourceIdentifier;
    /**
     * Encrypted PIN plus its plain length; written by encryptPin and resolvePinProtection, read by
     * tryDecryptAndSubmitPassword.
     */
    protected ProtectionItem pinProtection;

    public NfcPinModel(@NonNull Application application) {
        super(application);
    }

    void startTagProcessing() {
        // postState delivers the change later on the main thread, so getStateValue may still
        // return the old state right after this call; the tag work runs on a new thread.
        postState(-27);
        new Thread(this::actionAfterDetectedTag).start();
    }

    abstract void actionAfterDetectedTag();

    abstract boolean isFingerprintForPin();

    @Override
    @NonNull
    protected void provideCredentials(String credentials, BiConsumer<Error, NetworkError> resultCallback) {
        // In state -25 the text is a PIN for the keys: the saved credentials type is restored, the
        // PIN goes to provideKeysPin and the callback gets Error(0) with no network error right
        // away.
        if (getStateValue() == -25) {
            credentialsType = previousCredentialsType;
            provideKeysPin(credentials);
            resultCallback.accept(new Error(0), null);
        } else {
            super.provideCredentials(credentials, resultCallback);
        }
    }

    @Override
    @Nullable
    protected String getDecryptedPasswordAsString() {
        // While a tag is processed (state -27) the password is the PIN held by the key source,
        // which must be a KeysSourcePinAccessible or the cast throws.
        if (getStateValue() == -27) {
            return ((KeysSourcePinAccessible) keysSource).getPin();
        } else {
            return super.getDecryptedPasswordAsString();
        }
    }

    @Override
    protected boolean protectWithFingerprint() {
        // State -30 protects the key source's PIN, taken as UTF-8 bytes, instead of the parent's
        // password.
        if (getStateValue() == -30) {
            byte[] pinBytes = ((KeysSourcePinAccessible) keysSource).getPin()
                    .getBytes(StandardCharsets.UTF_8);
            if (pinBytes == null) {
                Logger.error(TAG, "Failed to decrypt previously encrypted pin");
                return false;
            }
            return encryptPin(pinBytes);
        } else {
            return super.protectWithFingerprint();
        }
    }

    /**
     * Needs the ENCRYPT_MODE cryptoObject prepared by canUseFingerprintInsteadOfPassword; returns
     * false and leaves pinProtection untouched if the cipher is missing or any step throws.
     */
    private boolean encryptPin(byte[] password) {
        try {
            if (cryptoObject.getCipher() == null) {
                Logger.error(TAG, "Cipher is not available for encryption");
                return false;
            }
            byte[] sym = SYM_KEY.getBytes(StandardCharsets.UTF_8);
            // The fixed prefix and the PIN are joined before encryption; for a 4-digit PIN the
            // length kept below is 4, which tryDecryptAndSubmitPassword uses to cut the PIN back
            // out.
            byte[] data = BiometryUtils.getInstance().concat(sym, password);
            byte[] encrypted = cryptoObject.getCipher().doFinal(data);

            if (encrypted == null) {
                Logger.error(TAG, "Encryption operation failed");
            }

            // The stored size is the plain PIN length, not the ciphertext length.
            pinProtection = new ProtectionItem(encrypted, password.length);

            Logger.info(TAG, "Encrypted pin, new protection method must be saved");

            return true;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to encrypt password", e);
        }

        return false;
    }

    @Override
    protected void finishRegisteringNewFingerprint(boolean success) {
        Logger.debug(TAG, "finishRegisteringNewFingerprint() with state " + getStateValue());
        // After a PIN protection is saved the flow moves to state -26 whatever success is; other
        // states use the parent's handling.
        if (getStateValue() == -30) {
            setState(-26);
        } else {
            super.finishRegisteringNewFingerprint(success);
        }
    }

    @Override
    protected boolean isFingerprintUsedByDefault() {
        Logger.debug(TAG, "isFingerprintUsedByDefault() with state " + getStateValue());
        // In state -25 the subclass decides whether fingerprint is offered by default for the PIN.
        if (getStateValue() == -25) {
            return isFingerprintForPin();
        } else {
            return super.isFingerprintUsedByDefault();
        }
    }

    @Override
    protected boolean canUseFingerprintInsteadOfPassword() {
        Logger.debug(TAG, "canUseFingerprintInsteadOfPassword() with state " + getStateValue());
        // Outside state -30, a user who denies OS-protected storage gets the parent's answer;
        // otherwise fingerprint is allowed only if biometry is available, initializes, and yields
        // an encrypting CryptoObject that encryptPin later uses.
        if (getStateValue() != -30 && user.isDenyStoreWithOSProtection()) {
            return super.canUseFingerprintInsteadOfPassword();
        }
        if (!BiometryUtils.getInstance().isBiometryAvailable()) {
            return false;
        }
        Logger.info(TAG, "Biometric authentication is available on the device");
        if (!BiometryUtils.getInstance().initialize()) {
            return false;
        }
        Logger.info(TAG, "Successfully prepared to use biometric authentication");
        cryptoObject = BiometryUtils.getInstance().createCryptoObject(Cipher.ENCRYPT_MODE);
        if (cryptoObject == null) {
            return false;
        }
        Logger.info(TAG, "CryptoObject is ready for ciphering");
        return true;
    }

    abstract boolean isPinEnabled();

    @Override
    protected void tryDecryptAndSubmitPassword() {
        Logger.debug(TAG, "tryDecryptAndSubmitPassword() with state " + getStateValue());
        // In state -25 the stored ciphertext is decrypted with the DECRYPT_MODE cryptoObject from
        // resolvePinProtection, the prefix is removed using the stored length, and the PIN goes
        // through provideCredentials, which in this state routes it to provideKeysPin.
        if (getStateValue() == -25) {
            try {
                byte[] passwordBytes = cryptoObject.getCipher().doFinal(pinProtection.getPassword());
                passwordBytes = BiometryUtils.getInstance().truncate(SYM_KEY.getBytes(StandardCharsets.UTF_8),
                                passwordBytes, pinProtection.getSize());
                String password = new String(passwordBytes);
                Logger.info(TAG, "Successfully decrypted password");
                // The callback is empty because provideCredentials reports success at once in
                // state -25.
                provideCredentials(password, (e, v) -> {
                });
            } catch (Exception e) {
                // Any exception leaves the state as it was and only shows a dialog with Error(1)'s
                // message, whose close button does nothing more.
                Logger.error(TAG, "Caught exception trying to decrypt password", e);
                setMessage(new DialogMessage()
                        .setTitle(R.string.ckey_dialog_fingerprint_usage_failed)
                        .setText(new Error(1).getMessage())
                        .setPositiveButton(getString(R.string.ckey_action_close), () -> {
                        })
                );
            }
        } else {
            super.tryDecryptAndSubmitPassword();
        }
    }

    /**
     * Saves the current credentials type before overwriting it, so provideCredentials can restore
     * it once the PIN is given; then enters state -25.
     */
    protected void requestPinForKeys(CredentialsType credentialsTypeForPin) {
        previousCredentialsType = credentialsType;
        credentialsType = credentialsTypeForPin;
        setState(-25);
    }

    abstract void provideKeysPin(String pin);

    /**
     * Returns the first key of the current user whose certificateId equals the argument, skipping
     * keys with none; null if nothing matches, or if CKey is missing, in which case the screen is
     * also closed with Error(53).
     */
    protected KeyInfo findKeyInfo(String certificateId) {
        if (CKey.getInstance() == null) {
            Logger.error(TAG, "CKey not initialized");
            closeWithError(new Error(53));
            return null;
        }

        KeyInfo keyInfo = null;
        List<KeyInfo> keyInfos = CKey.getInstance().core.storageManager.listKeysForUser(user.userId);

        for (KeyInfo kInfo : keyInfos) {
            Logger.verbose(TAG, "Found key info with certificate " + kInfo.certificateId);
            String certId = kInfo.certificateId;
            if (certId != null && certId.equals(certificateId)) {
                keyInfo = kInfo;
                break;
            }
        }

        return keyInfo;
    }

    /**
     * Returns true only when a usable protection item is loaded and a decrypting cryptoObject
     * exists, which tryDecryptAndSubmitPassword relies on; passwordInvalidated is reset first and
     * set again when the item turns out invalidated.
     */
    protected boolean resolvePinProtection(KeyInfo keyInfo) {

        if (CKey.getInstance() == null) {
            Logger.error(TAG, "CKey not initialized");
            closeWithError(new Error(53));
            return false;
        }

        passwordInvalidated = false;

        String serial = getSerialNumber(keyInfo.containerName);
        if (serial != null) {
            // Protection items are looked up by the decimal serial from getSerialNumber.
            pinProtection = CKey.getInstance().core.storageManager.findProtectionItem(serial);
            Logger.info(TAG, "pinProtection = " + pinProtection);
        } else {
            Logger.warning(TAG, "Failed to get serial number for " + keyInfo.containerName);
        }

        if (pinProtection == null) {
            Logger.info(TAG, "Pin protection not found");
            return false;
        }
        // A null password together with size 0 marks an item that was invalidated earlier.
        if (pinProtection.getPassword() == null && pinProtection.getSize() == 0) {
            Logger.warning(TAG, "Protection item " + pinProtection.getName() + " is invalidated");
            passwordInvalidated = true;
            return false;
        }
        cryptoObject = BiometryUtils.getInstance().createCryptoObject(Cipher.DECRYPT_MODE);
        // If no decrypting crypto object can be made, storage is told to invalidate PIN
        // protections and the item is reloaded so pinProtection reflects that.
        if (cryptoObject == null) {
            CKey.getInstance().core.storageManager.invalidatePinProtections();
            pinProtection = CKey.getInstance().core.storageManager.findProtectionItem(serial);
            passwordInvalidated = true;
            return false;
        }
        return true;
    }

    // The serial number is the hex part between the last '_' and the last '\' of the container name;
    // it is returned in decimal form.
    protected String getSerialNumber(String containerName) {

        String sN;

        // Example: for dev_1A\key, suff points at the backslash, sN becomes dev_1A, then 1A, and
        // the result is 26.
        int suff = containerName.lastIndexOf('\\');
        // Without a backslash, or later without an underscore, the whole container name is
        // returned as the serial.
        if (suff == -1) {
            Logger.error(TAG, "Failed parse container name: " + containerName + ",  not found suffix s/n");
            return containerName;
        } else {
            sN = containerName.substring(0, suff);
        }

        int idx = sN.lastIndexOf('_');
        if (idx == -1) {
            Logger.error(TAG, "Failed parse container name: " + containerName + ", not found prefix s/n");
            return containerName;
        } else {
            sN = sN.substring(idx + 1);
        }

        try {
            // Hex values above 7FFFFFFF overflow int and throw, so FFFFFFFF, for example, is
            // returned unchanged in hex.
            int num = Integer.parseInt(sN, 16);
            Logger.info(TAG, "Got serialnumber: " + num);
            return String.valueOf(num);
        } catch (NumberFormatException e) {
            Logger.error(TAG, "Failed convert serial number to DEC", e);
            return sN;
        }

    }

}
