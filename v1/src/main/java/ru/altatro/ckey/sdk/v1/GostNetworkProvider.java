/*
 * Sets up a GOST TLS client stack on the JCSP provider and hands out HTTPS connections that use
 * it. initialize runs on a new thread: it copies the ini configs if cprocsp/etc already exists,
 * rewrites license.ini when needed, and initialises the CSP; only if that succeeds does it install
 * the license through the CSP API, register the security providers and report success.
 * setupSslContext must then be called with the root certificates, because openConnection needs
 * both the initialised CSP and the context. errorCode is shared by all stages, and getErrorMessage
 * turns it into text from a table chosen by whether CSP init succeeded.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import ru.CryptoPro.JCSP.CSPConfig;
import ru.CryptoPro.JCSP.JCSP;
import ru.CryptoPro.reprov.RevCheck;
import ru.CryptoPro.ssl.util.TLSContext;
import ru.CryptoPro.ssl.util.cpSSLConfig;
import ru.cprocsp.ACSP.tools.license.ACSPLicense;
import ru.altatro.ckey.sdk.v1.utils.ErrorHandler;

final class GostNetworkProvider extends CallbackInvoker {
    /**
     * Built by setupSslContext; while it is null, openConnection fails with 109.
     */
    private SSLContext sslContext;
    /**
     * Set only by initCsp; it gates createSslContext and openConnection and selects the message
     * table in getErrorMessage.
     */
    private boolean initialized;
    /**
     * Holds the last status from whichever stage ran; CSP init codes and the 101–111 TLS codes
     * share this field, and createSslContext and openConnection reset it to 0 on entry.
     */
    private int errorCode;

    /**
     * Set by initialize; the file paths, resource lookups and getErrorMessage all depend on it.
     */
    Context context;

    private void registerProviders() {
        // Each provider is added only if no provider of that name is registered yet, so a repeated
        // initialize does not add duplicates; the default SSL provider is set to JCSP every time.
        if (Security.getProvider("JCSP") == null) {
            Security.addProvider(new JCSP());
        }
        if (Security.getProvider("JTLS") == null) {
            Security.addProvider(new ru.CryptoPro.ssl.Provider());
        }
        cpSSLConfig.setDefaultSSLProvider("JCSP");

        if (Security.getProvider("RevCheck") == null) {
            Security.addProvider(new RevCheck());
        }

        // Disables timestamp validation for CAdES, enables fetching CRLs from distribution points,
        // and sets both CRL timeouts to 10.
        System.setProperty("ru.CryptoPro.CAdES.validate_tsp", "false");
        System.setProperty("com.sun.security.enableCRLDP", "true");
        System.setProperty("com.ibm.security.enableCRLDP", "true");
        System.setProperty("com.sun.security.crl.timeout", "10");
        System.setProperty("ru.CryptoPro.crl.read_timeout", "10");
    }

    /**
     * Overwrites config.ini and config64.ini in cprocsp/etc with the raw resources of the same
     * base names. Nothing is copied when that directory does not exist yet, and every error is
     * logged and swallowed, so initialization continues.
     */
    private void copyConfigs() {
        Logger.debug("TLSGostNetworkProvider", "Copying configuration files from resources to app data");

        try {
            File outDir = new File(context.getDataDir(), "cprocsp/etc");

            if (!outDir.exists()) {
                Logger.debug("TLSGostNetworkProvider", outDir.getAbsolutePath() + " does not exist yet, no need to copy configs");
                return;
            }

            List<String> configNames = new ArrayList<>();
            configNames.add("config");
            configNames.add("config64");

            for (String configName : configNames) {
                // getIdentifier returns 0 when the app has no raw resource of that name, and that
                // config is then skipped.
                int configResourceId = context.getResources()
                        .getIdentifier(configName, "raw", context.getPackageName());

                if (configResourceId == 0) {
                    Logger.warning("TLSGostNetworkProvider", "No resource ID extracted for config file " + configName + ".ini");
                    continue;
                }

                InputStream fis = null;

                try {
                    fis = context.getResources().openRawResource(configResourceId);
                    // The size comes from available() and the content from a single read() call;
                    // both counts are logged, so a short read shows up in the log.
                    int size = fis.available();
                    Logger.debug("TLSGostNetworkProvider", configName + ".ini has size of " + size + " bytes");

                    byte[] buffer = new byte[size];
                    int readBytes = fis.read(buffer);
                    Logger.debug("TLSGostNetworkProvider", "Read " + readBytes + " bytes from " + configName + ".ini");

                    File outFile = new File(outDir, configName + ".ini");

                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(outFile);
                        fos.write(buffer);
                        Logger.debug("TLSGostNetworkProvider", configName + ".ini successfully copied to " + outFile.getAbsolutePath());
                    } catch (Exception e) {
                        Logger.error("TLSGostNetworkProvider", "Failed to write content to " + outFile.getAbsolutePath());
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                Logger.error("TLSGostNetworkProvider", "Failed to close output stream for " + configName + ".ini", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error("TLSGostNetworkProvider", "Cannot read content of " + configName + ".ini", e);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            Logger.error("TLSGostNetworkProvider", "Failed to close input stream for " + configName + ".ini", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("TLSGostNetworkProvider", "Failed to copy configs from resources. SDK might still work, though", e);
        }
    }

    /**
     * Works at the file level before CSP init: when cprocsp/etc exists and license.ini does not
     * contain the expected product ID, the file is deleted and written again; a file that already
     * contains it is left alone.
     */
    private void checkLicense() {
        try {
            Logger.debug("TLSGostNetworkProvider", "Trying to check license");

            File cryptoproDir = new File(context.getDataDir(), "cprocsp");

            if (!cryptoproDir.exists()) {
                Logger.warning("TLSGostNetworkProvider", "Cannot access dir cprocsp");
                return;
            }

            File cryptoproEtcDir = new File(cryptoproDir, "etc");

            if (!cryptoproEtcDir.exists()) {
                Logger.warning("TLSGostNetworkProvider", "Cannot access dir cprocsp/etc");
                return;
            }

            File licenseFile = new File(cryptoproEtcDir, "license.ini");
            if (licenseFile.exists()) {
                Logger.info("TLSGostNetworkProvider", "Found license file, checking whether it is old");
                FileInputStream fis = new FileInputStream(licenseFile);
                // The \A delimiter makes next() return the whole stream as one token; an empty
                // file gives empty content and is therefore replaced.
                Scanner s = new Scanner(fis)
                        .useDelimiter("\\A");
                String content = s.hasNext() ? s.next() : "";

                Logger.debug("TLSGostNetworkProvider", "Current license: " + content);

                if (!content.contains("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX")) {
                    Logger.warning("TLSGostNetworkProvider", "License is old, deleted: " + licenseFile.delete());
                } else {
                    Logger.info("TLSGostNetworkProvider", "Current license is correct");
                    return;
                }
            }

            // createNewFile returns false if the file is still there, for example when the delete
            // above failed, and then nothing is written.
            if (licenseFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(licenseFile);
                fos.write("[v30ProductID\\\"{50F91F80-D397-437C-B0C8-62128DE3B55E}\"]\nProductID = \"XXXXX-XXXXX-XXXXX-XXXXX-XXXXX\""
                        .getBytes(StandardCharsets.UTF_8));
                fos.close();
                Logger.info("TLSGostNetworkProvider", "New license is installed");
            } else {
                Logger.warning("TLSGostNetworkProvider", "Cannot create new license file");
            }
        } catch (Exception e) {
            Logger.error("TLSGostNetworkProvider", "Failed to check outdated license, cannot continue", e);
        }
    }

    /**
     * Runs only after a successful CSP init: it reads the active serial and, if that differs from
     * the expected one (case-insensitive), saves the expected serial; a nonzero status is only
     * logged.
     */
    private void installLicense() {
        try {
            ACSPLicense license = (ACSPLicense) CSPConfig.getCSPProviderInfo().getLicense();

            String currentSerial = license.getSerialNumber();
            Logger.debug("TLSGostNetworkProvider", "Current license: " + license.getSerialNumber());
            if (!"XXXXX-XXXXX-XXXXX-XXXXX-XXXXX".equalsIgnoreCase(currentSerial)) {
                Logger.debug("TLSGostNetworkProvider", "Found old license, replacing");

                int status = license.checkAndSave("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX", true);

                if (status != 0) {
                    Logger.warning("TLSGostNetworkProvider", "Got license status: " + status);
                }
            }
        } catch (Exception e) {
            Logger.error("TLSGostNetworkProvider", "Failed to install new license", e);
        }
    }

    /**
     * Returns immediately. The worker thread prepares the configs and the license file before
     * initCsp runs, and it registers the providers only after the CSP init succeeds.
     */
    void initialize(Context context, TlsGostNetworkProviderCallback callback) {
        this.context = context;
        new Thread(() -> {
            copyConfigs();
            checkLicense();

            initCsp();

            if (initialized) {
                installLicense();

                registerProviders();

                Logger.debug("TLSGostNetworkProvider", "TlsGostNetworkProvider initialized successfully");

                finishWithSuccess(callback);
            } else {
                Logger.error("TLSGostNetworkProvider", "Failed to initialize TlsGostNetworkProvider with error " + errorCode);

                // On failure, errorCode still holds the CSP init result and initialized is false,
                // so the CSP-init table is used; for example, a result of 5 becomes Error 25 with
                // the invalid-license message.
                finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(25, getErrorMessage()));
            }
        }).start();
    }

    void initCsp() {
        // CSPConfig.init returns 0 on success; any other value stays in errorCode for
        // getErrorMessage.
        errorCode = CSPConfig.init(context);

        if (errorCode == 0) {
            initialized = true;
        } else {
            initialized = false;
            Logger.error("TLSGostNetworkProvider", "Initialized CSP with result " + errorCode);
        }
    }

    /**
     * Parses every certificate in rootCerts, stores them as trusted entries in a JCSP CertStore
     * key store, and builds a JTLS client context for GostTLSv1.2. It returns null on failure with
     * errorCode set: 101 for the factory, 102 when none were parsed, 103 for a missing provider,
     * 104 for key store errors, 105 when none were added, 107/108 for context init, and 109 for
     * anything else.
     */
    SSLContext createSslContext(String rootCerts) {
        errorCode = 0;

        if (!initialized) {
            Logger.error("TLSGostNetworkProvider", "TlsGostNetworkProvider was not initialized, cannot continue");
            return null;
        }

        Logger.info("TLSGostNetworkProvider", "Loading root certificates");

        try {
            CertificateFactory cf;
            InputStream is;
            try {
                cf = CertificateFactory.getInstance("X.509");
                is = new ByteArrayInputStream(rootCerts.getBytes());
            } catch (CertificateException e) {
                Logger.error("TLSGostNetworkProvider", "Cannot instantiate certificate factory", e);
                errorCode = 101;
                return null;
            }

            List<Certificate> certs = new ArrayList<>();

            try {
                // Reads certificates back to back while bytes remain; a parse error stops the loop
                // but keeps those already parsed. Example: two good certificates followed by
                // unparsable text give a list of 2.
                while (is.available() > 0) {
                    Certificate cert = cf.generateCertificate(is);
                    boolean added = certs.add(cert);
                    Logger.verbose("TLSGostNetworkProvider", "Added " + cert + ": " + added);

                    Logger.verbose("TLSGostNetworkProvider", "Parsed certificate: " + ((X509Certificate) cert).getSubjectDN());
                }
            } catch (Exception e) {
                Logger.error("TLSGostNetworkProvider", "Got exception while parsing root certificates", e);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.info("TLSGostNetworkProvider", "Got exception when closing input stream", e);
                }
            }

            Logger.info("TLSGostNetworkProvider", "Got " + certs.size() + " root certificates");

            if (certs.size() == 0) {
                Logger.error("TLSGostNetworkProvider", "No root certificates available");

                errorCode = 102;

                return null;
            }

            // Load certificate into key store
            KeyStore keystore;
            // Records whether at least one setCertificateEntry call succeeded; failures of single
            // entries are only logged.
            boolean noCertsAdded = true;
            try {
                keystore = KeyStore.getInstance("CertStore", "JCSP");
                keystore.load(null, null);

                int counter = 0;
                for (Certificate cert : certs) {
                    try {
                        // The counter is pre-incremented, so aliases start at ca1, and an entry
                        // that fails still uses up its number.
                        keystore.setCertificateEntry("ca" + (++counter), cert);
                        noCertsAdded = false;
                    } catch (KeyStoreException e) {
                        Logger.info("TLSGostNetworkProvider", "Failed to add a certificate to key store", e);
                    }
                }
            } catch (CertificateException | NoSuchAlgorithmException | IOException e) {
                errorCode = 104;
                Logger.error("TLSGostNetworkProvider", "Caught exception trying to load key store", e);
                return null;
            } catch (KeyStoreException | NoSuchProviderException e) {
                Logger.error("TLSGostNetworkProvider", "Caught exception trying to create key store", e);
                // Provider lookup failure maps to 103; other key store creation errors map to 104.
                if (e instanceof NoSuchProviderException) {
                    errorCode = 103;
                } else {
                    errorCode = 104;
                }
                return null;
            }

            if (noCertsAdded) {
                errorCode = 105;
                Logger.error("TLSGostNetworkProvider", "No certificates were added to key store");
                return null;
            }

            Logger.debug("TLSGostNetworkProvider", "Created trusted key store");

            try {
                // Any IllegalArgumentException from context creation is reported as 107; any other
                // exception is reported as 108.
                return TLSContext.initClientSSL("JTLS", "GostTLSv1.2", keystore, null);
            } catch (IllegalArgumentException e) {
                Logger.error("TLSGostNetworkProvider", "TLSContext.initClientSSL() failed with IllegalArgumentException", e);
                errorCode = 107;
                return null;
            } catch (Exception e) {
                Logger.error("TLSGostNetworkProvider", "TLSContext.initClientSSL() failed with exception", e);
                errorCode = 108;
                return null;
            }
        } catch (Throwable e) {
            errorCode = 109;
            Logger.error("TLSGostNetworkProvider", "Got unexpected exception while initializing SSL context", e);
            return null;
        }
    }

    /**
     * Wraps the prepared context's socket factory in NoSSLv3SocketFactory on each call and sets it
     * on a new HttpsURLConnection without connecting. It returns null with 110 for a null or
     * malformed URL, 109 when no SSL context is set, and 111 for other failures; when not
     * initialised it returns null with errorCode at 0.
     */
    HttpsURLConnection openConnection(String url) {
        errorCode = 0;

        HttpsURLConnection httpsURLConnection = null;
        try {
            if (!initialized) {
                Logger.error("TLSGostNetworkProvider", "TlsGostNetworkProvider was not initialized, cannot continue");
                return null;
            }

            Logger.debug("TLSGostNetworkProvider", "Building connection with " + url);

            if (null == url) {
                Logger.error("TLSGostNetworkProvider", "URL is null");
                errorCode = 110;
                return null;
            }

            // Init SSLContext
            if (null == sslContext) {
                Logger.error("TLSGostNetworkProvider", "SSL context was not created");

                errorCode = 109;

                return null;
            }

            Logger.debug("TLSGostNetworkProvider", "Creating SSL socket factory");

            //Create Client Factory
            SSLSocketFactory clientFactory = sslContext.getSocketFactory();

            //Create factory, which removes SSLv3 protocol.
            clientFactory = new NoSSLv3SocketFactory(clientFactory);

            Logger.debug("TLSGostNetworkProvider", "Creating connection and setting socket factory");

            // The cast requires an https URL; an http URL produces a ClassCastException, which the
            // general catch reports as 111.
            httpsURLConnection = (HttpsURLConnection) new URL(url).openConnection();
            httpsURLConnection.setSSLSocketFactory(clientFactory);

            Logger.verbose("TLSGostNetworkProvider",
                    "Supported cipher suits: " + Arrays.toString(httpsURLConnection.getSSLSocketFactory().getSupportedCipherSuites()));

            Logger.debug("TLSGostNetworkProvider", "Done. Returning HttpsURLConnection");
        } catch (MalformedURLException e) {
            Logger.error("TLSGostNetworkProvider", "URL " + url + " is malformed", e);
            errorCode = 110;
            return null;
        } catch (Exception e) {
            Logger.error("TLSGostNetworkProvider", "Caught exception while initializing TLS GOST connection", e);
            errorCode = 111;
            return null;
        }

        return httpsURLConnection;
    }

    boolean setupSslContext(String rootCerts) {
        // Replaces any previous context; a failed rebuild leaves null, so openConnection fails
        // with 109 until a later call succeeds.
        sslContext = createSslContext(rootCerts);
        return sslContext != null;
    }

    boolean isSslReady() {
        return sslContext != null;
    }

    int getErrorCode() {
        return errorCode;
    }

    String getErrorMessage() {
        // After a successful CSP init, codes 101–110 have their own strings, and any other code,
        // including 111 and 0, gets the generic TLS message with the number. Before that, only the
        // CSP init codes 1–8 have their own strings.
        if (initialized) {
            switch (errorCode) {
                case 101:
                    return context.getString(R.string.ckey_error_tls_cannot_load_certificates);
                case 102:
                    return context.getString(R.string.ckey_error_tls_empty_list_of_certificates);
                case 103:
                    return context.getString(R.string.ckey_error_tls_provider_not_found);
                case 104:
                    return context.getString(R.string.ckey_error_tls_keystore_management);
                case 105:
                    return context.getString(R.string.ckey_error_tls_no_certificates_added_to_keystore);
                case 106:
                    return context.getString(R.string.ckey_error_tls_no_such_algorithm);
                case 107:
                    return context.getString(R.string.ckey_error_tls_ssl_context_not_initialized_due_to_csp_illegal_argument_exception);
                case 108:
                    return context.getString(R.string.ckey_error_tls_ssl_context_not_initialized_due_to_csp_exception);
                case 109:
                    return context.getString(R.string.ckey_error_tls_ssl_context_not_initialized);
                case 110:
                    return context.getString(R.string.ckey_error_tls_malformed_url);
                default:
                    return context.getString(R.string.ckey_error_tls, errorCode);
            }
        } else {
            switch (errorCode) {
                case 1:
                    return context.getString(R.string.ckey_error_csp_init_no_context);
                case 2:
                    return context.getString(R.string.ckey_error_csp_init_creating_infrastructure);
                case 3:
                    return context.getString(R.string.ckey_error_csp_init_copying_resources);
                case 4:
                    return context.getString(R.string.ckey_error_csp_init_cannot_create_work_directory);
                case 5:
                    return context.getString(R.string.ckey_error_csp_init_invalid_license);
                case 6:
                    return context.getString(R.string.ckey_error_csp_init_trust_store_failed);
                case 7:
                    return context.getString(R.string.ckey_error_csp_init_store_library_path);
                case 8:
                    return context.getString(R.string.ckey_error_csp_init_invalid_integrity);
                default:
                    return context.getString(R.string.ckey_error_csp_init, errorCode);
            }
        }
    }

    /**
     * initialize reports through success after the providers are registered, or through error with
     * code 25 and the message resolved by getErrorMessage.
     */
    protected interface TlsGostNetworkProviderCallback extends ErrorHandler {
        void success();

        @Override
        void error(@NonNull ru.altatro.ckey.sdk.v1.utils.Error error);
    }
}
