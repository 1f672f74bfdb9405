// Stands in for CryptoPro JTLS's cpSSLConfig: the provider JTLS takes its crypto from. The JDK TLS behind the stand-in
// does its own crypto, so the provider is only checked to be installed.
package ru.CryptoPro.ssl.util;

import java.security.Security;

/**
 * JTLS configuration.
 */
public final class cpSSLConfig {

    /**
     * Sets the provider JTLS takes its crypto from.
     *
     * @param provider name of an installed provider
     * @throws IllegalArgumentException when no such provider is installed
     */
    public static void setDefaultSSLProvider(String provider) {
        if (Security.getProvider(provider) == null) {
            throw new IllegalArgumentException("Provider " + provider + " is not installed");
        }
    }
}
