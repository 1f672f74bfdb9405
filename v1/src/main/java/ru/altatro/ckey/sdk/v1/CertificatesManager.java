package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificatesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

/**
 * CertificatesManager is a facade to the user's qualified certificates kept by the signing server
 */
public final class CertificatesManager extends CallbackInvoker {

    /**
     * Reason of a certificate revocation (CRL reason codes)
     */
    public enum RevokeReason {
        CRL_REASON_UNSPECIFIED,
        CRL_REASON_KEY_COMPROMISE
    }

    /**
     * Logs the call and returns the shared NetworkManager. When the SDK is not initialized it
     * reports NetworkError 113 to the callback and returns null, so every caller must check for
     * null before use.
     */
    private static NetworkManager networkManager(String method, User user, AnyCallback callback) {
        Logger.debug("CertificatesManager", method + "() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("CertificatesManager", "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return null;
        }
        return CKey.getInstance().core.networkManager;
    }

    /**
     * List the certificates and certificate requests of {@code user}.
     */
    public static void listCertificates(@NonNull User user, @Nullable CertificatesNetworkCallback callback) {
        NetworkManager networkManager = networkManager("listCertificates", user, callback);
        if (networkManager != null) {
            networkManager.getCertificates(user, callback);
        }
    }

    /**
     * Request a new certificate for {@code user} from the CA {@code caId} with the template {@code templateId}
     * and the subject distinguished name {@code dn}; the keys are kept by the server.
     */
    public static void createCertificate(@NonNull User user, int caId, @NonNull String templateId,
                                         @NonNull Map<String, String> dn, @Nullable CertificateNetworkCallback callback) {
        NetworkManager networkManager = networkManager("createCertificate", user, callback);
        if (networkManager != null) {
            // This facade always passes false for the flag after dn.
            networkManager.createCertificate(user, caId, templateId, dn, false, callback);
        }
    }

    /**
     * Delete a certificate by {@code certificateId} or a certificate request by {@code certificateRequestId}.
     */
    public static void deleteCertificate(@NonNull User user, @Nullable String certificateId,
                                         @Nullable String certificateRequestId, @Nullable NetworkCallback callback) {
        // Both ids are passed on unchanged and either may be null; this method does not check
        // which one is set.
        NetworkManager networkManager = networkManager("deleteCertificate", user, callback);
        if (networkManager != null) {
            networkManager.deleteCertificate(user, certificateId, certificateRequestId, callback);
        }
    }

    /**
     * Install an issued {@code certificate} for {@code user} on the server.
     */
    public static void setCertificate(@NonNull User user, @NonNull Certificate certificate,
                                      @Nullable CertificateNetworkCallback callback) {
        NetworkManager networkManager = networkManager("setCertificate", user, callback);
        if (networkManager != null) {
            // Only the certificate's content string is sent; none of its other fields reach the
            // server.
            networkManager.installCertificate(user, certificate.content, callback);
        }
    }

    /**
     * Rename a certificate.
     */
    public static void setCertificateFriendlyName(@NonNull User user, @NonNull String certificateId,
                                                  @NonNull String friendlyName, @Nullable NetworkCallback callback) {
        NetworkManager networkManager = networkManager("setCertificateFriendlyName", user, callback);
        if (networkManager != null) {
            networkManager.setCertificateFriendlyName(user, certificateId, friendlyName, callback);
        }
    }

    /**
     * Revoke a certificate; a {@code null} reason is sent as {@link RevokeReason#CRL_REASON_UNSPECIFIED}.
     *
     * @param date invalidity date
     */
    public static void revokeCertificate(@NonNull User user, @NonNull String certificateId, @Nullable RevokeReason reason,
                                         long date, @Nullable NetworkCallback callback) {
        NetworkManager networkManager = networkManager("revokeCertificate", user, callback);
        if (networkManager != null) {
            // reason is passed on as given, including null.
            networkManager.revokeCertificate(user, certificateId, reason, date, callback);
        }
    }

    /**
     * Suspend a certificate from {@code fromTimeStamp} to {@code toTimeStamp}.
     */
    public static void suspendCertificate(@NonNull User user, @NonNull String certificateId, long fromTimeStamp,
                                          long toTimeStamp, @Nullable NetworkCallback callback) {
        NetworkManager networkManager = networkManager("suspendCertificate", user, callback);
        if (networkManager != null) {
            // Suspension is the hold operation, and unSuspendCertificate maps to unhold, matching
            // State.hold.
            networkManager.holdCertificate(user, certificateId, fromTimeStamp, toTimeStamp, callback);
        }
    }

    /**
     * Resume a suspended certificate.
     */
    public static void unSuspendCertificate(@NonNull User user, @NonNull String certificateId,
                                            @Nullable NetworkCallback callback) {
        NetworkManager networkManager = networkManager("unSuspendCertificate", user, callback);
        if (networkManager != null) {
            networkManager.unholdCertificate(user, certificateId, callback);
        }
    }

    /**
     * Make a certificate the default one of {@code user}.
     */
    public static void setDefaultCertificate(@NonNull User user, @NonNull String certificateId,
                                             @Nullable NetworkCallback callback) {
        NetworkManager networkManager = networkManager("setDefaultCertificate", user, callback);
        if (networkManager != null) {
            networkManager.setDefaultCertificate(user, certificateId, callback);
        }
    }
}
