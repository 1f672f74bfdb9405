/*
 * Turns a successful export response into PFX bytes for a PfxNetworkCallback. success() reads
 * response.body only when it runs, takes its "pfx" string field and Base64-decodes it. Any failure
 * along the way, such as a missing field or bad Base64, is logged and reported as NetworkError(12)
 * rather than thrown.
 */
package ru.altatro.ckey.sdk.v1;

import org.json.JSONObject;

import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.PfxNetworkCallback;

class ExportPfxResultAdapter implements NetworkCallback {
    final NetworkManager manager;
    final NetworkResponse response;
    final PfxNetworkCallback callback;

    ExportPfxResultAdapter(NetworkManager manager, NetworkResponse response, PfxNetworkCallback callback) {
        this.manager = manager;
        this.response = response;
        this.callback = callback;
    }

    @Override
    public void success() {
        try {
            JSONObject json = new JSONObject(response.body);

            byte[] pfx = BytesUtils.decodeBase64(json.getString("pfx"));

            if (pfx == null) {
                throw new IllegalStateException("Imported PFX is null");
            }

            Logger.info("NetworkManager", "Got Pfx of size " + pfx.length + " bytes");
            CallbackInvoker.finishWithSuccess(callback, pfx);
        } catch (Exception e) {
            Logger.error("NetworkManager", "Failed to parse PFX from server", e);
            CallbackInvoker.finishWithError(callback, new NetworkError(12));
        }
    }

    @Override
    public void error(NetworkError e) {
        CallbackInvoker.finishWithError(callback, e);
    }
}
