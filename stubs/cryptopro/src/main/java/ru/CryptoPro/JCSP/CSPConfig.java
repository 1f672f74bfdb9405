// Stands in for CryptoPro CSP's start-up (ru.CryptoPro.JCSP.CSPConfig): init lays out the CSP's work directories
// under the app's data dir (cprocsp/etc, cprocsp/keys). It is no licence check.
package ru.CryptoPro.JCSP;

import android.content.Context;

import java.io.File;

import ru.cprocsp.ACSP.tools.license.ACSPLicense;

/**
 * CSP start-up and the installed provider's information.
 */
public final class CSPConfig {
    private static volatile File cspDir;

    /**
     * Starts the CSP for the app.
     *
     * @param context app context
     * @return 0 when started, 1 without a context, 4 when the work directory cannot be created
     */
    public static int init(Context context) {
        if (context == null) {
            return 1;
        }
        File dir = new File(context.getDataDir(), "cprocsp");
        for (String sub : new String[]{"etc", "keys"}) {
            File subDir = new File(dir, sub);
            if (!subDir.isDirectory() && !subDir.mkdirs()) {
                return 4;
            }
        }
        cspDir = dir;
        return 0;
    }

    /**
     * @return information on the started CSP
     * @throws IllegalStateException before {@link #init(Context)} succeeded
     */
    public static CSPProviderInfo getCSPProviderInfo() {
        File dir = cspDir;
        if (dir == null) {
            throw new IllegalStateException("CSP is not initialized");
        }
        return new CSPProviderInfo(new ACSPLicense(new File(dir, "etc/license.ini")));
    }
}
