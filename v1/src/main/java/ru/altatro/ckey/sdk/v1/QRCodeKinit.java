package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QR code of type {@code "Kinit"}: the initial key (KInit) of a device to be registered, encrypted with the activation
 * password. JSON: {@code kid}, {@code uid}, {@code serviceUrl}, {@code weakness}, {@code authKeyType} (0 sdk, 1 cryptokey)
 * and {@code data} (Base64 of the encrypted KInit). Activate it with {@link CKey#activate}.
 */
public final class QRCodeKinit extends QRCode {
    final String kid;
    final String uid;
    final String serviceURL;
    final boolean weakness;
    final QRContentState content;
    final AuthKeyType authKeyType;

    QRCodeKinit(String qrJson) throws JSONException {
        JSONObject json = new JSONObject(qrJson);
        kid = JsonUtils.getString(json, "kid");
        uid = JsonUtils.getString(json, "uid");
        serviceURL = JsonUtils.getString(json, "serviceUrl");
        weakness = JsonUtils.getBoolean(json, "weakness");
        String data = JsonUtils.getString(json, "data");
        // A missing "data" still gives a state object, but with null data, so isCorrect rejects
        // it.
        content = new QRContentState(data == null ? null : BytesUtils.decodeBase64(data));
        // A null or unknown authKeyType value leaves the field null instead of failing the parse.
        authKeyType = json.isNull("authKeyType") ? null
                : AuthKeyType.fromValue(json.getInt("authKeyType")).orElse(null);
    }

    /**
     * Builds a code without JSON, for example one holding the shared activated state.
     */
    QRCodeKinit(String kid, String uid, String serviceURL, boolean weakness, QRContentState content, AuthKeyType authKeyType) {
        this.kid = kid;
        this.uid = uid;
        this.serviceURL = serviceURL;
        this.weakness = weakness;
        this.content = content;
        this.authKeyType = authKeyType;
    }

    /**
     * @return whether the code holds a key id, a service URL and an encrypted KInit (or is already activated)
     */
    public boolean isCorrect() {
        // The activated state has null data, so it is accepted by identity before the data length
        // is checked.
        return kid != null && !kid.isEmpty() && serviceURL != null && !serviceURL.isEmpty()
                && content != null && (content == QRContentState.activated || content.data != null && content.data.length > 0);
    }

    /**
     * @return id of the key the KInit belongs to
     */
    public @Nullable String getKid() {
        return kid;
    }

    @Override
    public @NonNull String toString() {
        return "QRCodeKinit{kid='" + kid + "', uid='" + uid + "', serviceURL='" + serviceURL + "', authKeyType=" + authKeyType
                + ", activated=" + (content == QRContentState.activated) + '}';
    }

    /**
     * Encrypted KInit of a scanned code; the shared {@link #activated} state carries the protocol holding the imported KInit
     */
    static final class QRContentState {
        /**
         * Checked by reference, so a new state with null data never counts as activated.
         */
        static final QRContentState activated = new QRContentState(null);

        final byte[] data;
        AuthProtocol protocol;

        QRContentState(byte[] data) {
            this.data = data;
        }
    }
}
