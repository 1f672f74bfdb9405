// Stands in for CryptoPro's revocation-checking provider "RevCheck": its CPPKIX certification path validator and
// builder are the JDK's PKIX ones, which check revocation (OCSP, CRLs, CRLDP) when the PKIX parameters ask for it.
package ru.CryptoPro.reprov;

import java.security.Provider;
import java.security.Security;

import ru.CryptoPro.JCP.tools.HandOnProvider;

/**
 * The "RevCheck" provider.
 */
public final class RevCheck extends HandOnProvider {

    /**
     * Creates the provider named "RevCheck".
     */
    public RevCheck() {
        super("RevCheck", "CryptoPro RevCheck stand-in (JDK PKIX)");
        Provider sun = Security.getProvider("SUN");
        handOn("CertPathValidator", "CPPKIX", sun, "PKIX");
        handOn("CertPathBuilder", "CPPKIX", sun, "PKIX");
    }
}
