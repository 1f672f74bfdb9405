package ru.altatro.ckey.sdk.v1;

import android.content.Context;

import ru.rutoken.rtpcscbridge.RtPcscBridge;

/**
 * Starts the Rutoken PC/SC bridge, so that NFC card readers are seen by the CSP; works on without it when the bridge is absent
 */
final class RtPcscBridgeWrapper {
    static void initRtpcscbridge(Context context) {
        try {
            RtPcscBridge.setAppContext(context.getApplicationContext());
            Logger.debug("RtPcscBridgeWrapper", "Rutoken PC/SC bridge initialized");
        } catch (LinkageError e) {
            Logger.warning("RtPcscBridgeWrapper", "Rutoken PC/SC bridge is not available, NFC cards will not be seen", e);
        }
    }
}
