/*
 * Builds the JSON bodies the SDK sends to its server, one static method per request. Each method
 * fills a fresh JSONObject, logs any exception instead of throwing, and returns body.toString(). A
 * failure midway therefore yields the fields put so far rather than an error. Byte arrays go in as
 * NO_WRAP Base64, and org.json drops a key whose value is null, so a null argument usually just
 * omits that field. Key spelling and casing differ between requests and are sent exactly as
 * written.
 */
package ru.altatro.ckey.sdk.v1;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

abstract class RequestBuilder {
    /**
     * Device details come from the running CKey instance; without one the result is "{}".
     * userName, pushAddress, alias, uid and authKeyType are added only when their source is
     * non-null.
     */
    static String buildRegistrationRequest(String userName,
                                           String deviceName,
                                           String userAlias,
                                           PushNotificationData pushNotificationData,
                                           String publicKey,
                                           String uid,
                                           AuthKeyType type) {
        JSONObject body = new JSONObject();

        if (CKey.getInstance() == null) {
            Logger.error("Request", "CKey not initialized");
            return body.toString();
        }

        try {
            body.put("deviceFingerprint", CKey.getInstance().core.getDeviceFingerprint());
            body.put("osVersion", CKey.getInstance().core.deviceInfo.getDevice().getOsVersion());
            body.put("deviceModel", CKey.getInstance().core.deviceInfo.getDevice().getModel());
            body.put("locale", CKey.getInstance().core.deviceInfo.getDevice().getFullLocale());
            body.put("timeZoneUTCOffset", CKey.getInstance().core.deviceInfo.getDevice().getTimeZoneUTCOffset());
            // Falls back to 2 when there is no push data; otherwise uses the osType carried by the
            // push data.
            body.put("osType", pushNotificationData == null ? 2 : pushNotificationData.osType);
            body.put("deviceName", deviceName);
            // Put unconditionally, but a null deviceName or publicKey still leaves its key out.
            body.put("publicKey", publicKey);
            if (userName != null)
                body.put("userName", userName);
            if (pushNotificationData != null)
                body.put("pushAddress", pushNotificationData.getDeviceToken());
            if (userAlias != null)
                body.put("alias", userAlias);
            if (uid != null)
                body.put("uid", uid);
            if (type != null)
                body.put("authKeyType", type.getValue());
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for registration request", e);
        }

        return body.toString();
    }

    /**
     * Example: clientA {1, 2, 3} is sent as "AQID". A null clientA drops ClientA. A null type
     * throws inside the try, leaving a body that holds only ClientA.
     */
    static String buildDeviceSskRequest(byte[] clientA, KeyOperation type) {
        JSONObject body = new JSONObject();

        try {
            body.put("ClientA", BytesUtils.encodeBase64(clientA));
            body.put("Type", type.getType());
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for device SSK request", e);
        }

        return body.toString();
    }

    /**
     * The only field is Response; a null clientM gives "{}".
     */
    static String buildDeviceSskAuthRequest(byte[] clientM) {
        JSONObject body = new JSONObject();

        try {
            body.put("Response", BytesUtils.encodeBase64(clientM));
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for device SSK auth request", e);
        }

        return body.toString();
    }

    /**
     * CommitmentQ goes in as Base64 text, while providerType stays a JSON number.
     */
    static String buildGenKeyRequest(String requestId, byte[] commitmentQ, int providerType) {
        JSONObject body = new JSONObject();

        try {
            body.put("RequestId", requestId);
            body.put("CommitmentQ", BytesUtils.encodeBase64(commitmentQ));
            body.put("ProviderType", providerType);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for gen key request", e);
        }

        return body.toString();
    }

    static String buildPresignRequest(String requestId, byte[] publicKey, byte[] opQ) {
        JSONObject body = new JSONObject();

        try {
            body.put("RequestId", requestId);
            body.put("PublicKey", BytesUtils.encodeBase64(publicKey));
            body.put("OpQ", BytesUtils.encodeBase64(opQ));
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for presign request", e);
        }

        return body.toString();
    }

    /**
     * Each byte array is encoded on its own; a null one is omitted rather than sent as JSON null.
     */
    public static String buildPostsignRequest(String requestId, byte[] clientPublicKey, byte[] opR, byte[] clientSignature) {
        JSONObject body = new JSONObject();

        try {
            body.put("RequestId", requestId);
            body.put("ClientPublicKey", BytesUtils.encodeBase64(clientPublicKey));
            body.put("OpR", BytesUtils.encodeBase64(opR));
            body.put("ClientSignature", BytesUtils.encodeBase64(clientSignature));
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for postsign request", e);
        }

        return body.toString();
    }

    /**
     * Each map entry becomes a member of the nested "commitment" object, beside the plain opId
     * string.
     */
    public static String buildSetSignCommitmentRequest(String opId, HashMap commitments) {
        JSONObject body = new JSONObject();

        try {
            body.put("opId", opId);
            body.put("commitment", new JSONObject(commitments));
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for set sign commitment request", e);
        }

        return body.toString();
    }

    /**
     * Both strings are sent as given; a null argument omits its key.
     */
    static String buildVerificationRequest(String nonce, String profileKeyHMAC) {
        JSONObject body = new JSONObject();

        try {
            body.put("nonce", nonce)
                    .put("profileHmac", profileKeyHMAC);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for verification request", e);
        }
        return body.toString();
    }

    /**
     * Both ids go in as plain strings under kid and uid.
     */
    static String buildDeviceCheckupRequest(String kid, String uid) {
        JSONObject body = new JSONObject();

        try {
            body.put("kid", kid)
                    .put("uid", uid);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for device checkup request", e);
        }
        return body.toString();
    }

    static String buildDeviceDeletionRequest(String kid) {
        JSONObject body = new JSONObject();

        try {
            body.put("kid", kid);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for device deletion request", e);
        }
        return body.toString();
    }

    /**
     * dn becomes a nested JSON object; caId is sent as a number and tid as a string.
     */
    static String buildCertificateRequest(int caId, String tid, Map dn) {
        JSONObject body = new JSONObject();

        try {
            body.put("caId", caId)
                    .put("tid", tid)
                    .put("dn", new JSONObject(dn));
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for certificate request", e);
        }

        return body.toString();
    }

    /**
     * The certificate id goes under cid and the request id under rid.
     */
    static String buildCertificateDeletionRequest(String certificateId, String requestId) {
        JSONObject body = new JSONObject();

        try {
            body.put("cid", certificateId)
                    .put("rid", requestId);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for certificate deletion request", e);
        }
        return body.toString();
    }

    /**
     * crt carries the certificate text exactly as passed; isClient is a JSON boolean.
     */
    static String buildCertificateInstallationRequest(String certificate, boolean isClient) {
        JSONObject body = new JSONObject();

        try {
            body.put("crt", certificate)
            .put("isClient", isClient);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for certificate installation request", e);
        }

        return body.toString();
    }

    static String buildCertificateFriendlyNameRequest(String certId, String newName) {
        JSONObject body = new JSONObject();

        try {
            body.put("cid", certId).put("friendlyName", newName);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for setting certificate friendly name request", e);
        }

        return body.toString();
    }

    /**
     * A null reason is sent as the constant name CRL_REASON_UNSPECIFIED; otherwise reason.name()
     * is sent. date goes in as a number, unconverted.
     */
    static String buildCertificateRevocationRequest(String certId, CertificatesManager.RevokeReason reason, long date) {
        JSONObject body = new JSONObject();

        try {
            body.put("cid", certId).put("revokeReason", reason == null ? CertificatesManager.RevokeReason.CRL_REASON_UNSPECIFIED.name() : reason.name()).put("date", date);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for certificate revocation request", e);
        }

        return body.toString();
    }

    /**
     * Both dates are sent as numbers with no conversion.
     */
    static String buildCertificateHoldingRequest(String cid, long holdDate, long unholdDate) {
        JSONObject body = new JSONObject();

        try {
            body.put("cid", cid).put("holdDate", holdDate).put("unholdDate", unholdDate);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for certificate holding request", e);
        }

        return body.toString();
    }

    static String buildCertificateUnholdingRequest(String cid) {
        JSONObject body = new JSONObject();

        try {
            body.put("cid", cid);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for certificate unholding request", e);
        }

        return body.toString();
    }

    /**
     * isDefault is always true, so this request can only mark a certificate as default, never
     * clear the flag.
     */
    static String buildDefaultCertificateRequest(String cid) {
        JSONObject body = new JSONObject();

        try {
            body.put("cid", cid).put("isDefault", true);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for setting default certificate request", e);
        }

        return body.toString();
    }

    /**
     * Wraps dn the same way as buildCertificateRequest and adds content as Base64; a null content
     * omits that key.
     */
    static String buildSignedCertificateRequest(int caId, String requestId, HashMap dn, byte[] content) {
        JSONObject body = new JSONObject();

        try {
            body.put("caId", caId)
                    .put("requestId", requestId)
                    .put("dn", new JSONObject(dn))
                    .put("content", BytesUtils.encodeBase64(content));
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for signed certificate request", e);
        }

        return body.toString();
    }

    /**
     * The pin key appears only when a pin is given; a null pfx encodes to null and drops the pfx
     * key.
     */
    static String buildArchivedCertificateRequest(String certificateId, byte[] pfx, String pin) {
        JSONObject body = new JSONObject();

        try {
            body.put("certificateId", certificateId)
                .put("pfx", BytesUtils.encodeBase64(pfx));

            if (pin != null)
                body.put("pin", pin);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for archived certificate", e);
        }

        return body.toString();
    }

    /**
     * Follows the same optional-pin rule as the archived certificate request.
     */
    static String buildImportPfxRequest(String certificateId, String pin) {
        JSONObject body = new JSONObject();

        try {
            body.put("certificateId", certificateId);

            if (pin != null)
                body.put("pin", pin);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for importing PFX", e);
        }

        return body.toString();
    }

    /**
     * This body uses the key cid, whereas the import and archive bodies use certificateId.
     */
    static String buildDeletePfxRequest(String certificateId) {
        JSONObject body = new JSONObject();

        try {
            body.put("cid", certificateId);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for deleting PFX", e);
        }

        return body.toString();
    }

    /**
     * Unlike the other builders, returns the UTF-8 bytes of the JSON as Base64 rather than the
     * JSON text; an empty body still comes out as "e30=", the encoding of "{}".
     */
    static String buildMdagUploadRequest(String documentInfo, String snippetTemplate, String previewTemplate) {
        JSONObject body = new JSONObject();

        try {
            body.put("DocumentInfo", documentInfo)
            .put("SnippetTemplate", snippetTemplate)
            .put("PreviewTemplate", previewTemplate);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for MDAG-UPLOAD", e);
        }

        return BytesUtils.encodeBase64(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Like buildRegistrationRequest but without fingerprint, public key, user name, alias, uid or
     * key type. deviceName is optional here, and the same osType fallback of 2 applies.
     */
    static String buildPushRegistrationRequest(PushNotificationData pushNotificationData, String deviceName) {
        JSONObject body = new JSONObject();

        if (CKey.getInstance() == null) {
            Logger.error("Request", "CKey not initialized");
            return body.toString();
        }

        try {
            body.put("osVersion", CKey.getInstance().core.deviceInfo.getDevice().getOsVersion());
            body.put("deviceModel", CKey.getInstance().core.deviceInfo.getDevice().getModel());
            body.put("locale", CKey.getInstance().core.deviceInfo.getDevice().getFullLocale());
            body.put("timeZoneUTCOffset", CKey.getInstance().core.deviceInfo.getDevice().getTimeZoneUTCOffset());
            body.put("osType", pushNotificationData == null ? 2 : pushNotificationData.osType);
            if (pushNotificationData != null)
                body.put("pushAddress", pushNotificationData.getDeviceToken());
            if (deviceName != null)
                body.put("deviceName", deviceName);
        } catch (Exception e) {
            Logger.error("Request", "Got exception while constructing JSON for registration request", e);
        }

        return body.toString();
    }
}
