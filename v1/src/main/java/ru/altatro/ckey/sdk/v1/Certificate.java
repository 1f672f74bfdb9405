package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Class that describes a user certificate
 */
public final class Certificate extends AbstractImporter implements Serializable {
	/**
	 * Type of Certificate
	 */
	public enum Type { Req, Crt }

	/**
	 * State of Certificate
	 */
	public enum State {
		registration, pending, accepted, rejected, active, out_of_order, hold, revoked, not_valid, sign_wait
	}

	String certificateId;
	String requestId;
	String content;
	int caId;
	/**
	 * The getters return these maps themselves, so a caller's change to them changes this
	 * certificate.
	 */
	final HashMap<String, String> subjectDN = new HashMap<>();
	final HashMap<String, String> issuerDN = new HashMap<>();
	long notBefore, notAfter;
	State state;
	Type type;
	String friendlyName;
	boolean isDefault, isClient, isArchived;

	String containerName;
	KeysSourceIdentifier keysSourceIdentifier;

	Certificate() {}

	public @Nullable String getCertificateId() { return certificateId; }
	/**
	 * Provides an id of certificate request so that user can identify it after sending a request
	 * to the server. It allows him to match returned certificate and his request
	 *
	 * @return certificate request id
	 */
	public @Nullable String getCertificateRequestId() { return requestId; }
	public @Nullable String getContent() { return content; }

	/**
	 * Name of the keys container
	 *
	 * @return container name
	 */
	public @Nullable String getContainerName() { return containerName; }

	/**
	 * Specifies source of the keys used to generate the certificate
	 *
	 * @return key source ID or null
	 */
	public @Nullable KeysSourceIdentifier getKeysSourceIdentifier() { return keysSourceIdentifier; }

	public int getCaID() { return caId; }
	/**
	 * Provides certificate subject DN (distinguished name) which reflects user identity and could
	 * contain additional entries
	 *
	 * @return certificate subject
	 */
	public @NonNull HashMap<String, String> getSubjectDN() { return subjectDN; }
	public @NonNull HashMap<String, String> getIssuerDN() { return issuerDN; }

	/**
	 * @return certificate end of validity interval as UNIX time
	 */
	public long getNotAfter() { return notAfter; }
	/**
	 * @return start of certificate's validity time interval as UNIX time
	 */
	public long getNotBefore() { return notBefore; }
	/**
	 * Indicates certificate state that specifies its usability
	 *
	 * @return state of certificate
	 */
	public @Nullable State getState() { return state; }
	/**
	 * Type of certificate {@link Type}
	 *
	 * @return either {@link Certificate.Type#Req} if it is a certificate request or
	 *         {@link Certificate.Type#Crt} if it is a real certificate
	 */
	public @NonNull Type getType() { return type; }

	/**
	 * @return friendly name of the certificate
	 */
	public @Nullable String getFriendlyName() { return friendlyName; }
	/**
	 * @return 'true' if certificate is used by default
	 */
	public boolean isDefault() { return isDefault; }
	/**
	 * @return whether certificate is created by the client
	 */
	public boolean isClient() { return isClient; }
	/**
	 * @return whether certificate is archived
	 */
	public boolean isArchived() { return isArchived; }

	/**
	 * content, the DN maps, containerName and keysSourceIdentifier are left out of this text.
	 */
	@Override
	public @NonNull String toString() {
		return "Certificate{" +
			"certificateId='" + certificateId + '\'' +
			", requestId='" + requestId + '\'' +
			", caID=" + caId +
			", notBefore=" + notBefore +
			", notAfter=" + notAfter +
			", state=" + state +
			", type=" + type +
			", friendlyName='" + friendlyName + '\'' +
			", isDefault=" + isDefault +
			", isClient=" + isClient +
			", isArchived=" + isArchived +
			'}';
	}

	/**
	 * Parses JSONObject from response and sets parameters
	 */
	@Override
	protected @NonNull Certificate importFromAPI(String contentAsString) {
		// Any exception in this block, such as bad JSON, an unknown type or a missing "content",
		// "notAfter" or "notBefore", leaves imported false and returns the partly filled object.
		try {
			JSONObject json = new JSONObject(contentAsString);

			// "type" and "content" are required; Type.valueOf accepts only "Req" or "Crt" and
			// throws on anything else, which ends the import.
			type = Type.valueOf(json.getString("type"));
			content = json.getString("content");
			certificateId = JsonUtils.getString(json, "cid");
			requestId = JsonUtils.getString(json, "rid");

			// A Crt must carry a "cid" and a Req an "rid"; otherwise the import fails before the
			// dates are read.
			if (type == Type.Crt && certificateId == null) {
				Logger.warning("Certificate", "No certificate id for a certificate");
				imported = false;
				return this;
			}

			if (type == Type.Req && requestId == null) {
				Logger.warning("Certificate", "No request id for a request");
				imported = false;
				return this;
			}

			notAfter = json.getLong("notAfter");
			notBefore = json.getLong("notBefore");

			// A broken "dn" is only logged and does not fail the import; entries already put stay
			// in subjectDN.
			try {
				// distinguished name is kept as JSON object that could contain any kind of entries
				if (json.has("dn") && !json.isNull("dn")) {
					JSONObject dnJSON = json.getJSONObject("dn");
					Iterator<String> iterator = dnJSON.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						subjectDN.put(key, dnJSON.getString(key));
					}
				}
			} catch (Exception e) {
				Logger.error("Certificate", "Failed to import distinguished name", e);
			}

			// state stays null when "state" is missing or names no State constant.
			try {
				// state is optional
				state = State.valueOf(json.getString("state"));
			} catch (Exception e) {
				Logger.warning("Certificate", "Failed to import certificate state", e);
			}

			caId = JsonUtils.getInt(json, "caId");
			friendlyName = JsonUtils.getString(json, "friendlyName");
			isDefault = JsonUtils.getBoolean(json, "isDefault");
			isClient = JsonUtils.getBoolean(json, "isClient");
			isArchived = JsonUtils.getBoolean(json, "isArchived");
		} catch (Exception e) {
			Logger.warning("Certificate", "Failed to import certificate", e);
			imported = false;
			return this;
		}

		imported = true;
		return this;
	}
}
