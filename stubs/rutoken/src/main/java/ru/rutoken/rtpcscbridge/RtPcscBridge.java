// Stand-in for ru.rutoken.rtpcscbridge.RtPcscBridge of the Rutoken "rtpcscbridge" library (not served by any registry here):
// it keeps the application context and hands out the one NFC transport of the device stand-in.
package ru.rutoken.rtpcscbridge;

import android.content.Context;

import ru.rutoken.rttransport.RtTransport;

public final class RtPcscBridge {
    private static Context appContext;
    private static RtTransport transport;

    public static synchronized void setAppContext(Context context) {
        appContext = context;
    }

    public static synchronized RtTransport getTransport() {
        if (appContext == null) {
            throw new IllegalStateException("RtPcscBridge.setAppContext has not been called");
        }
        if (transport == null) {
            transport = new RtTransport();
        }
        return transport;
    }
}
