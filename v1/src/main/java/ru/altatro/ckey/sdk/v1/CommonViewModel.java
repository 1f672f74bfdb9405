/*
 * Runs one action on an existing user, taken from the coordinator's pending request in initialize.
 * resolveNextState picks the first step. AcceptAccountChanges shows the changed profile (state 1).
 * ChangeProtectionMethod first asks for the current password. Other actions check the key and go
 * to proceed, which CommonActivity also calls once credentials are accepted. Account, password and
 * revoke actions end in finishWith, which hands the user to the coordinator. Certificate actions
 * find the stored key for the certificate, build a keys source, then sign or install through
 * BaseCertificatesManagerNonQual and report to the coordinator directly. oldPassword, captured in
 * submitPassword, is used later by saveUser.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Actions on an existing user ({@link BaseCoordinator.Action}).
 * States: 1 show the changed profile, 2 create the new password.
 */
public final class CommonViewModel extends BaseKeysViewModel {

    private static final String TAG = "CommonViewModel";

    /**
     * Set once from the request in initialize; CreatePasswordFragment.onResume also reads it to
     * recognise a protection change.
     */
    BaseCoordinator.Action action;
    private Certificate certificate;
    private KeyInfo keyInfo;
    private String oldPassword;
    private QRCodeVerification verification;

    public CommonViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected Error initialize(Intent intent) {
        // The base initialization runs first; any error whose type is not 0 is passed back
        // unchanged and the request is not read.
        Error error = super.initialize(intent);
        if (error.getType() != 0) {
            return error;
        }
        BaseCoordinator.Request request = CKey.getInstance().core.coordinator.request;
        // Without a request or its action no step can be chosen, so initialization fails with
        // Error(1).
        if (request == null || request.action == null) {
            return new Error(1);
        }
        action = request.action;
        certificate = request.certificate;
        // A keys source named in the request takes priority over the one stored with the key;
        // useKeys falls back to the key's own source only when this is null.
        keysSourceIdentifier = request.keysSource;
        if (request.shouldUpdatePolicy) {
            resetPasswordPolicy();
        }
        return new Error(0);
    }

    @Override
    protected void resolveNextState() {
        // Only the starting state 0 picks a step, so a later call after the state has moved on
        // does nothing.
        if (getStateValue() != 0) {
            return;
        }
        Logger.info(TAG, "Starting " + action);
        switch (action) {
            case AcceptAccountChanges:
                setState(1);
                break;
            case ChangeProtectionMethod:
                // the current password is needed to change it
                credentialsType = CredentialsType.PASSWORD_OR_PIN;
                setState(-11);
                break;
            default:
                // When checkKey returns false nothing else happens here.
                if (checkKey()) {
                    proceed();
                }
                break;
        }
    }

    /**
     * Goes on with the action once the credentials are accepted.
     */
    void proceed() {
        switch (action) {
            case SubmitPassword:
                finishWith(user);
                break;
            case AcceptAccountChanges:
                acceptChanges();
                break;
            case ChangeProtectionMethod:
                // The weak-password dictionary is loaded before state 2 shows
                // CreatePasswordFragment, which rejects a first entry found in it.
                tryExtractWeakPasswordDictionary();
                setState(2);
                break;
            case Revoke:
                revoke();
                break;
            default:
                useKeys();
                break;
        }
    }

    /**
     * The changed profile is confirmed: scan the verification QR code when the server asks for it.
     */
    void checkQrVerification() {
        // The QR step is shown only when the user requires it and nothing has been scanned yet; a
        // call after scanning goes straight on to acceptChanges.
        if (user.qRVerificationRequired() && verification == null) {
            setState(-21);
        } else {
            acceptChanges();
        }
    }

    @Override
    protected void checkRecognizedQR(@NonNull QRCode qrCode) {
        // Any other kind of QR code ends the action with Error(18) instead of asking again.
        if (qrCode instanceof QRCodeVerification) {
            verification = (QRCodeVerification) qrCode;
            acceptChanges();
        } else {
            closeWithError(new Error(18));
        }
    }

    private void acceptChanges() {
        if (checkKey()) {
            setState(-2);
            // verification is still null here when no QR scan was needed.
            UsersManagerNonQual.acceptAccountChanges(user, verification, new UserResultCallback(this, this::finishWith));
        }
    }

    private void revoke() {
        setState(-2);
        UsersManagerNonQual.revoke(user, new NetworkCallback() {
            @Override
            public void success() {
                setState(-3);
                finishWith(user);
            }

            @Override
            public void error(NetworkError error) {
                closeWithError(error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }
        });
    }

    @Override
    protected void submitPassword(String password, UserCallback callback) {
        // The entered password is kept in every case, because saveUser later sends it to
        // changePassword as the old password.
        oldPassword = password;
        // When changing the protection of a user who is already ready to sign, success is reported
        // at once with the current user and super is not called; in every other case the base
        // submission runs.
        if (action == BaseCoordinator.Action.ChangeProtectionMethod && user.isReadyToSign()) {
            callback.success(user);
        } else {
            super.submitPassword(password, callback);
        }
    }

    /**
     * The new password is set: change it and keep the biometric protection the user chose.
     */
    @Override
    protected void saveUser() {
        // super.saveUser runs before the network call; the new password is then read with
        // getDecryptedPasswordAsString.
        super.saveUser();
        setState(-2);
        UsersManagerNonQual.changePassword(user, oldPassword, getDecryptedPasswordAsString(),
                new UserResultCallback(this, changed -> {
                    // After a successful change, a biometric item chosen during the change is
                    // renamed to the returned user's name and saved. Without one, any stored item
                    // under that name is removed, so the old biometric protection does not outlive
                    // the password change.
                    if (CKey.getInstance() != null && protectionItem != null) {
                        protectionItem.setName(changed.name);
                        Logger.info(TAG, "Saved biometric protection: " + CKey.getInstance().core.storageManager.saveProtectionItem(protectionItem));
                    } else if (CKey.getInstance() != null) {
                        Logger.info(TAG, "Removed old biometric protection: " + CKey.getInstance().core.storageManager.removeProtectionItem(changed.name));
                    }
                    finishWith(changed);
                }));
    }

    private void useKeys() {
        keyInfo = findCertificateKeys();
        if (keyInfo == null) {
            closeWithError(new Error(35));
            return;
        }
        if (keysSourceIdentifier == null) {
            keysSourceIdentifier = keyInfo.keysSourceIdentifier;
        }
        // localGeneric and distributeKey sources are built without a PIN and run at once; every
        // other source identifier first asks for the keys PIN, and provideKeysPin continues from
        // there.
        if (keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric)) {
            keysSource = new KeysSourceLocalGeneric();
            runWithKeys();
        } else if (keysSourceIdentifier.equals(KeysSourceIdentifier.distributeKey)) {
            keysSource = new KeysSourceDistributeKey();
            runWithKeys();
        } else {
            requestPinForKeys(CredentialsType.REQUIRED_PIN_FOR_KEYS);
        }
    }

    /**
     * Returns the user's stored key whose requestId equals the certificate's. Failing that, for
     * SignCertificateRequest only, it returns the first key with no requestId whose source matches
     * keysSourceIdentifier, or any source when that is null. For keys [A: no requestId, B:
     * requestId equal to the certificate's], B is returned even though A came first; with no match
     * under another action the result is null.
     */
    private KeyInfo findCertificateKeys() {
        // Without an initialized SDK or a certificate there is nothing to match, and useKeys turns
        // the null into Error(35).
        if (CKey.getInstance() == null || certificate == null) {
            return null;
        }
        KeyInfo unused = null;
        for (KeyInfo info : CKey.getInstance().core.storageManager.listKeysForUser(user.userId)) {
            if (info.requestId != null && info.requestId.equals(certificate.requestId)) {
                return info;
            }
            if (unused == null && info.requestId == null && action == BaseCoordinator.Action.SignCertificateRequest
                    && (keysSourceIdentifier == null || keysSourceIdentifier.equals(info.keysSourceIdentifier))) {
                unused = info;
            }
        }
        return unused;
    }

    @Override
    void provideKeysPin(String pin) {
        // A Rutoken NFC source holds the PIN and waits in state -26 until actionAfterDetectedTag
        // runs the keys; any other source wraps the PIN in a PinKeysSource and runs at once.
        if (KeysSourceIdentifier.rutokenNFC.equals(keysSourceIdentifier)) {
            keysSource = new KeysSourceRutokenNFC(pin);
            setState(-26);
        } else {
            keysSource = new PinKeysSource(pin);
            runWithKeys();
        }
    }

    @Override
    void actionAfterDetectedTag() {
        runWithKeys();
    }

    private void runWithKeys() {
        postState(-2);
        // InstallCertificate installs and returns; every other action that reaches here signs a
        // certificate request.
        if (action == BaseCoordinator.Action.InstallCertificate) {
            BaseCertificatesManagerNonQual.installCertificate(user, certificate, keyInfo, keysSource,
                    new UserResultCallback(this, this::finishWith));
            return;
        }
        BaseCertificatesManagerNonQual.signCertificateRequest(user, certificate, keyInfo, keysSource, new SignCertificateRequestCallback() {
            @Override
            public void success(@NonNull User currentUser, @NonNull Certificate signed, @NonNull KeysSource source) {
                setState(-1);
                if (CKey.getInstance() != null) {
                    CKey.getInstance().core.coordinator.onCertificateRequestSigned(currentUser, signed, source);
                }
            }

            @Override
            public void error(@NonNull Error error, KeysSource source) {
                setState(-1);
                if (CKey.getInstance() != null) {
                    CKey.getInstance().core.coordinator.finishWithError(error, source);
                }
            }

            @Override
            public void error(@NonNull NetworkError error, KeysSource source) {
                setState(-1);
                if (CKey.getInstance() != null) {
                    CKey.getInstance().core.coordinator.finishWithError(error, source);
                }
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }
        });
    }

    @Override
    boolean isPinEnabled() {
        // Keys PIN entry is enabled only for the two certificate actions.
        return action == BaseCoordinator.Action.SignCertificateRequest
                || action == BaseCoordinator.Action.InstallCertificate;
    }

    @Override
    boolean isFingerprintForPin() {
        // Stays false until useKeys has found a key.
        return keyInfo != null && resolvePinProtection(keyInfo);
    }

    private void finishWith(User result) {
        // State -1 is set even when the SDK instance is gone and the result cannot be delivered.
        setState(-1);
        if (CKey.getInstance() != null) {
            CKey.getInstance().core.coordinator.onUserResult(result);
        }
    }
}
