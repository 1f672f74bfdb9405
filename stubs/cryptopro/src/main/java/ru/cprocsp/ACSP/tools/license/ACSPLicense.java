// Stands in for the CryptoPro CSP licence (ru.cprocsp.ACSP.tools.license.ACSPLicense) and the licence server behind
// it: the installed serial is read from cprocsp/etc/license.ini, and every serial offered is refused, nothing saved.
package ru.cprocsp.ACSP.tools.license;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The CSP licence.
 */
public final class ACSPLicense {
    private static final int REFUSED = 1;
    private final File licenseFile;

    /**
     * @param licenseFile the CSP's license.ini
     */
    public ACSPLicense(File licenseFile) {
        this.licenseFile = licenseFile;
    }

    /**
     * @return the ProductID of the installed licence, or null when none is installed
     */
    public String getSerialNumber() {
        try {
            for (String line : Files.readAllLines(licenseFile.toPath(), StandardCharsets.UTF_8)) {
                String entry = line.trim();
                int open = entry.indexOf('"');
                int close = entry.lastIndexOf('"');
                if (entry.startsWith("ProductID") && close > open) {
                    return entry.substring(open + 1, close);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /**
     * Asks the licence server to accept a serial and, if accepted, installs it.
     *
     * @param serial serial number
     * @param save   whether to install an accepted serial
     * @return 0 when accepted; the stand-in's server refuses every serial
     */
    public int checkAndSave(String serial, boolean save) {
        return REFUSED;
    }
}
