// Stands in for the CSP provider information that CryptoPro's CSPConfig.getCSPProviderInfo() returns.
package ru.CryptoPro.JCSP;

import ru.cprocsp.ACSP.tools.license.ACSPLicense;

/**
 * Information on the started CSP.
 */
public final class CSPProviderInfo {
    private final ACSPLicense license;

    CSPProviderInfo(ACSPLicense license) {
        this.license = license;
    }

    /**
     * @return the CSP's licence
     */
    public ACSPLicense getLicense() {
        return license;
    }
}
