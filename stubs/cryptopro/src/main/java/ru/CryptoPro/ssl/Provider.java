// Stands in for CryptoPro JTLS's provider "JTLS": its "GostTLSv1.2" SSL context is the platform's TLS, i.e. the first
// installed provider of SSLContext "TLS" (the JDK's SunJSSE, or Conscrypt where Robolectric installs it): TLSv1.2 and
// TLSv1.3 with that provider's cipher suites, no GOST suites.
package ru.CryptoPro.ssl;

import java.security.Security;

import ru.CryptoPro.JCP.tools.HandOnProvider;

/**
 * The "JTLS" provider.
 */
public final class Provider extends HandOnProvider {

    /**
     * Creates the provider named "JTLS".
     */
    public Provider() {
        super("JTLS", "CryptoPro JTLS stand-in (platform TLS)");
        handOn("SSLContext", "GostTLSv1.2", Security.getProviders("SSLContext.TLS")[0], "TLS");
    }
}
