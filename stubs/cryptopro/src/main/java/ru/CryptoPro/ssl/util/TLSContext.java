// Stands in for CryptoPro JTLS's TLSContext: a client SSL context of the given provider and protocol that trusts
// exactly the certificate entries of the given key store (the JDK's PKIX trust manager; host names are checked by the
// connection). Revocation is checked when the preference "Enable_revocation_default" or TLSSettings ask for it.
package ru.CryptoPro.ssl.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import ru.CryptoPro.JCP.tools.pref_store.AndroidPrefStore;

/**
 * SSL contexts for clients.
 */
public final class TLSContext {

    /**
     * Builds a client SSL context without a client key (one-way TLS).
     *
     * @param provider      provider of the SSL context
     * @param protocol      SSL context protocol
     * @param trustStore    key store whose certificate entries are the only trust anchors
     * @param trustManagers not filled by the stand-in
     * @return the initialised context
     * @throws IllegalArgumentException without a trust store
     * @throws GeneralSecurityException when the store holds no trusted certificate or the context cannot be made
     */
    public static SSLContext initClientSSL(String provider, String protocol, KeyStore trustStore,
                                           TrustManager[] trustManagers) throws GeneralSecurityException {
        if (trustStore == null) {
            throw new IllegalArgumentException("No trust store");
        }
        PKIXBuilderParameters params = new PKIXBuilderParameters(trustStore, new X509CertSelector());
        params.setRevocationEnabled(TLSSettings.prohibitDisabledValidation
                || AndroidPrefStore.getBoolean("Enable_revocation_default", true));

        TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        factory.init(new CertPathTrustManagerParameters(params));

        SSLContext context = SSLContext.getInstance(protocol, provider);
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }
}
