/*
 * Table of the server's HTTP endpoints. Each constant holds the verb, an API version, a path
 * template, the request body's content type and the kind of authorization the request needs. The
 * path templates take values in format-string style: %s for a text value and %d for a number. The
 * fields are package-private finals, so callers read them directly. The same path can appear under
 * two verbs or auth types only as separate constants.
 */
package ru.altatro.ckey.sdk.v1;

enum HttpMethod implements RequestMethod {
    /**
     * The only entry with a null version. Its template begins with %s instead, so the value put in
     * front of /versions is supplied by the caller.
     */
    API_VERSIONS("GET", null, "%s/versions", null, AuthType.NONE),
    POLICY("GET", "1", "policy", null, AuthType.NONE),
    /**
     * The entries up to here use GET with no body, hence a null content type. Only the
     * signing-server policies ask for KEY_AUTH; the API versions and plain policy calls use no
     * authorization.
     */
    POLICY_SIGN_SERVER("GET", "1", "policy/signserver", null, AuthType.KEY_AUTH),
    POLICY_SIGN_SERVER_EXTENDED("GET", "1", "policy/signserver/extended", null, AuthType.KEY_AUTH),

    /**
     * Initial device requests use no authorization, except the kinit variant, which needs
     * KEY_INIT. The JSON type is named as HttpMethod.JSON because the constants come before the
     * field's declaration, and being a compile-time constant String its value is already
     * available.
     */
    DEVICE_ONLINE("POST", "1", "devices/online", HttpMethod.JSON, AuthType.NONE),
    DEVICE_ADD("POST", "1", "devices/add", HttpMethod.JSON, AuthType.NONE),
    DEVICE_ONLINE_WITH_KINIT("POST", "1", "devices/online/kinit", HttpMethod.JSON, AuthType.KEY_INIT),
    /**
     * A POST with a null content type, like DEVICE_SSK_CHANGE_CONFIRM, so these two carry no
     * declared body type.
     */
    DEVICE_CONFIRM("POST", "1", "devices/confirm", null, AuthType.KEY_AUTH),
    DEVICE_VERIFY("POST", "1", "devices/verify", HttpMethod.JSON, AuthType.KEY_AUTH),
    DEVICE_CHECK("POST", "1", "devices/check", HttpMethod.JSON, AuthType.KEY_AUTH),
    DEVICE_BY_KID("GET", "1", "devices/%s", null, AuthType.KEY_AUTH),
    DEVICES("GET", "1", "devices", null, AuthType.KEY_AUTH),
    DEVICE_DELETE("POST", "1", "devices/delete", HttpMethod.JSON, AuthType.KEY_AUTH),
    DEVICE_APPROVE("POST", "1", "devices/approve", HttpMethod.JSON, AuthType.KEY_AUTH),
    DEVICE_REJECT("POST", "1", "devices/reject", HttpMethod.JSON, AuthType.KEY_AUTH),
    DEVICE_UPDATE("POST", "1", "devices/update", HttpMethod.JSON, AuthType.KEY_AUTH),
    DEVICE_SSK("POST", "1", "devices/ssk", HttpMethod.JSON, AuthType.KEY_AUTH),
    DEVICE_SSK_AUTH("POST", "1", "devices/ssk/auth", HttpMethod.JSON, AuthType.KEY_AUTH),
    /**
     * The only entry needing KEY_CONF authorization.
     */
    DEVICE_SSK_CHANGE("POST", "1", "devices/ssk/change", HttpMethod.JSON, AuthType.KEY_CONF),
    DEVICE_SSK_CHANGE_CONFIRM("POST", "1", "devices/ssk/confirm", null, AuthType.KEY_AUTH),

    /**
     * The %s follows the path with no slash, so the filled-in value is appended as is. An empty
     * value yields plain "operations".
     */
    OPERATIONS("GET", "1", "operations%s", null, AuthType.KEY_AUTH),
    OPERATIONS_INFO("GET", "1", "operations/info%s", null, AuthType.KEY_AUTH),
    OPERATIONS_CONFIRM("POST", "1", "operations/confirm", HttpMethod.JSON, AuthType.KEY_AUTH),
    OPERATIONS_CONFIRM_EX("POST", "1", "operations/confirm/ex", HttpMethod.JSON, AuthType.KEY_AUTH),
    OPERATIONS_SIGN("POST", "1", "operations/sign", HttpMethod.JSON, AuthType.KEY_AUTH),
    OPERATIONS_SIGN_EX("POST", "1", "operations/sign/ex", HttpMethod.JSON, AuthType.KEY_AUTH),
    OPERATIONS_DSK_COMMITMENT("POST", "1", "operations/commitment", HttpMethod.JSON, AuthType.KEY_AUTH),
    HISTORY("GET", "1", "history%s", null, AuthType.KEY_AUTH),

    DOCUMENT_INFO("GET", "1", "data/%s", null, AuthType.KEY_AUTH),
    DOCUMENT_PREVIEW("GET", "1", "data/%s/preview", null, AuthType.KEY_AUTH),
    /**
     * Takes three values in order: the document id as text, then count and start as integers.
     */
    DOCUMENT_RAW_PDF("GET", "1", "data/%s/raw?count=%d&start=%d", null, AuthType.KEY_AUTH),
    DOCUMENT_CONTENT("GET", "1", "data/%s/content?offset=%d", null, AuthType.KEY_AUTH),
    /**
     * The only entry whose body is raw bytes, not JSON.
     */
    DOCUMENT_UPLOAD("POST", "1", "data", "application/octet-stream", AuthType.KEY_AUTH),

    CERTIFICATES("GET", "1", "certificates", null, AuthType.KEY_AUTH),
    CERTIFICATE_CREATE("POST", "1", "certificates/create", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_CREATE_UNSIGNED("POST", "1", "certificates/create/unsigned", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_CREATE_SIGNED("POST", "1", "certificates/create/signed", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_DELETE("POST", "1", "certificates/delete", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_INSTALL("POST", "1", "certificates/install", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_FRIENDLY_NAME("POST", "1", "certificates/friendlyname", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_DEFAULT("POST", "1", "certificates/default", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_REVOKE("POST", "1", "certificates/revoke", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_HOLD("POST", "1", "certificates/hold", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_UNHOLD("POST", "1", "certificates/unhold", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_ARCHIVE("POST", "1", "certificates/archive", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_EXPORT_PFX("POST", "1", "certificates/archive/export", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_ARCHIVE_DELETE("POST", "1", "certificates/archive/delete", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_DSK_GENKEY("POST", "1", "certificates/kgen/genkey", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_DSK_PRESIGN("POST", "1", "certificates/kgen/presign", HttpMethod.JSON, AuthType.KEY_AUTH),
    CERTIFICATE_DSK_POSTSIGN("POST", "1", "certificates/kgen/postsign", HttpMethod.JSON, AuthType.KEY_AUTH);

    /**
     * JSON bodies are declared with an explicit UTF-8 charset.
     */
    private static final String JSON = "application/json; charset=utf-8";

    final String verb;
    final String version;
    final String pathTemplate;
    final String contentType;
    final AuthType authType;

    HttpMethod(String verb, String version, String pathTemplate, String contentType, AuthType authType) {
        this.verb = verb;
        this.version = version;
        this.pathTemplate = pathTemplate;
        this.contentType = contentType;
        this.authType = authType;
    }
}
