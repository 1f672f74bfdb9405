// Stands in for CryptoPro JTLS's TLSSettings: while disabling validation is prohibited, TLSContext checks the
// revocation of server certificates whatever the preference store says.
package ru.CryptoPro.ssl.util;

/**
 * JTLS settings.
 */
public final class TLSSettings {
    static volatile boolean prohibitDisabledValidation;

    /**
     * @param prohibit whether turning off certificate validation (revocation checks) is prohibited
     */
    public static void setTlsProhibitDisabledValidation(boolean prohibit) {
        prohibitDisabledValidation = prohibit;
    }
}
