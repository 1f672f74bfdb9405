package ru.altatro.ckey.sdk.v1;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

import ru.CryptoPro.JCP.spec.NameAlgIdSpec;
import ru.CryptoPro.JCSP.params.PasswordParamsSpec;
import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.APIVersionsCallback;
import ru.altatro.ckey.sdk.v1.utils.AlternativeLogger;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.InitCallback;
import ru.altatro.ckey.sdk.v1.utils.QRCodeCallback;

/**
 * <p>
 * Public class which allows user to access SDK functionality
 * </p>
 */
public final class CKey extends CallbackInvoker {
	/**
	 * Set by CKeyCore.initialize. It stays with initialized false until applyDeveloperSettings
	 * runs, and until then getInstance returns null.
	 */
	static CKey instance;

    /**
     * Logging is disabled. Logger doesn't output anything
     */
    public static final int NO_LOGGING = 0x0;
    /**
     * Only Logger.error messages are displayed
     */
    public static final int LOG_ERROR = 0x1;
    /**
     * Logger.error and Logger.warning are displayed
     */
    public static final int LOG_WARNING = 0x1 | 0x2;
    /**
     * Logger.error, Logger.warning and Logger.info are displayed
     */
    public static final int LOG_INFO = 0x1 | 0x2 | 0x4;
    /**
     * Logger.error, Logger.warning, Logger.info and Logger.debug are displayed
     */
    public static final int LOG_DEBUG =  0x1 | 0x2 | 0x4 | 0x8;
    /**
     * All messages are displayed
     */
    public static final int LOG_VERBOSE = 0x1 | 0x2 | 0x4 | 0x8 | 0x10;

    /**
     * Passed to getApiVersions to choose which server endpoint reports its API versions.
     */
    public enum Endpoint { certificates, data, devices, history, operations, policy }

    /**
     * The resource name is looked up in the raw resources of the app. Development also turns on
     * development mode, which switches off default revocation checking.
     */
    public enum RootCertificateType {
        /**
         * Development environment
         */
        Development("development_root_cert"),

        /**
         * Production environment
         */
        Production("production_root_cert");

        private final String rawResourceName;

        RootCertificateType(String rawResourceName) {
            this.rawResourceName = rawResourceName;
        }

        public String getRawResourceName() {
            return rawResourceName;
        }
    }

    CKeyCore core;
    boolean initialized = false;

    /**
     * @param core CKeyCore instance which handles most of behavior
     */
    CKey(@NonNull CKeyCore core) {
        this.core = core;
    }

    /**
     * <p>To use user's CKey cards with the application user need to initialize CKey</p>
     *
     * @param context application context
     * @param callback callback which receives result and used to await for results. May be null
     */
    public static void init(@NonNull Context context, @NonNull RootCertificateType rootCertificate,
                            int logLevel, @Nullable InitCallback callback) {
        // Returns without calling the callback while a previous initialization is still running.
        // An already finished one is rejected with an error inside CKeyCore.initialize.
        if (instance != null && !instance.initialized) return;

        // false selects qualified mode, where root, antivirus and blacklisted-app state is checked
        // and may be shown to the user.
        CKeyCore.initialize(false, context, rootCertificate, logLevel, new CKeyCore.InitializationCallback() {
            @Override
            public void success() {
                if (callback != null) callback.success(instance);
            }

            @Override
            public void error(Error error) {
                // Resets the session timeout and the handle registry. The instance was already
                // cleared by CKeyCore before this callback runs.
                CKeyCore.destroy();

                if (callback != null) callback.error(error);
            }

			@Override
			public void onCustomizationReady() {
				if (callback != null) callback.onCustomizationReady();
			}
		});
    }

    /**
     * <p>To use user's CKey cards with the application user need to initialize CKey</p>
     *
     * @param context application context
     * @param rootCertificate server's root certificate
     * @param logLevel debugging log level, one of the LOG_* constants or {@link #NO_LOGGING}
     * @param callback callback which receives result and used to await for results. May be null
     */
    public static void initNonQual(@NonNull Context context, @NonNull RootCertificateType rootCertificate,
                                   int logLevel, @Nullable InitCallback callback) {
        if (instance != null && !instance.initialized) return;

        // true selects non-qualified mode, which skips the security state checks and their
        // warnings. A development certificate still triggers the coordinator.
        CKeyCore.initialize(true, context, rootCertificate, logLevel, new CKeyCore.InitializationCallback() {
            @Override
            public void success() {
                if (callback != null) callback.success(instance);
            }

            @Override
            public void error(Error error) {
                CKeyCore.destroy();

                if (callback != null) callback.error(error);
            }

			@Override
			public void onCustomizationReady() {
				if (callback != null) callback.onCustomizationReady();
			}
		});
    }

    /**
     * Drops the instance whatever its state, so getInstance returns null afterwards and init can
     * run again.
     */
    public static void destroy() {
	    Logger.info("CKey", "destroy");
        CKeyCore.destroy();
        instance = null;
        Logger.error("CKey", "destroyed");
    }

    /**
     * Check device for root privileges.
     *
     * @return "true" if device has root
     */
    public static boolean checkRoot() {
        // Before initialization this gives false, the same answer as on a device without root.
        if (getInstance() == null) {
            Logger.warning("CKey", "CKey not initialize");
            return false;
        }

        return SecurityChecks.isRooted(getInstance().getContext());
    }

    /**
     * Check if device has any antivirus app.
     *
     * @return "true" if at least one antivirus app was found
     */
    public static boolean isAntivirusInstalled() {
        if (getInstance() == null) {
            Logger.warning("CKey", "CKey not initialize");
            return false;
        }

        return SecurityChecks.hasAntivirus(getInstance().getContext());
    }

    /**
     * Obtain list of all suspicious application.
     *
     * @return map of found suspicious applications
     */
    public static @NonNull HashMap<String, String> obtainSpyAppsList() {
        // Before initialization this gives an empty map, never null.
        if (getInstance() == null) {
            Logger.warning("CKey", "CKey not initialize");
            return new HashMap<>();
        }

        return SecurityChecks.findBlackListedApps(getInstance().getContext());
    }

    /**
     * Check if the SDK has been already initialized. If an instance of {@link CKey} is initialized this
     * method always return something
     *
     * @return an instance of {@link CKey}
     */
    public static @Nullable CKey getInstance() {
        // Hides an instance whose initialization has not finished, including one that is waiting
        // on security warning dialogs.
        if (instance != null && !instance.initialized) {
            return null;
        }

        return instance;
    }

    /**
     * Get current version of CKey SDK
     *
     * @return SDK version string
     */
    public static @NonNull String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Simple getter which helps to get an instance of {@link Appearance} to customize UI
     *
     * @return customization object or null if SDK is not initialized
     */
    public static @Nullable Appearance getAppearance() {
        // Reads the instance field directly, so it works during initialization once
        // onCustomizationReady has fired, even while getInstance still returns null.
        return instance != null ? instance.core.getAppearance() : null;
    }

	public static @Nullable LayoutMapper getLayoutsMapper() {
		return instance != null ? instance.core.getLayoutMapper() : null;
	}

    /**
     * By default all the SDK messages go to console but with this method you can change this behavior.
     * Passing null restores the default logger.
     *
     * @param altLogger instance of {@link ru.altatro.ckey.sdk.v1.utils.AlternativeLogger}
     */
    public static void setAlternativeLogger(@Nullable AlternativeLogger altLogger) {
        // Passing null puts back the default logger.
        Logger.logger = altLogger != null ? altLogger : Logger.defaultLogger;
    }

    /**
     * Reads QR code contents ant detects its type. Returned object contains content's data
     *
     * @param qrCode QR code contents
     *
     * @return object corresponding to recognised QR code type (like {@link QRCodeVerification},
     *         {@link QRCodeNewDevice}) or null if an error occurred
     */
    public static @Nullable QRCode analyzeQR(@NonNull final String qrCode) {
		try {
		    JSONObject json = new JSONObject(qrCode);

		    // A missing "type" gives null without a log entry. An unknown type falls through to
		    // null as well. Type matching ignores case.
		    if (!json.has("type")) {
                return null;
            }

            final String type = JsonUtils.getString(json, "type");
		    if (type == null) {
				Logger.warning("CKey", "Type of QR-code is not specified");
				return null;
            }

			if (type.equalsIgnoreCase("verification")) {
                return new QRCodeVerification(qrCode);
            } else if (type.equalsIgnoreCase("newDev")) {
                return new QRCodeNewDevice(qrCode);
            } else if (type.equalsIgnoreCase("Kinit")) {
                return new QRCodeKinit(qrCode);
            }
		} catch (Exception ex) {
			Logger.warning("CKey", "Cannot parse QR code", ex);
		}

		return null;
	}

    /**
     * Activates KInit.
     *
     * @param qrCode scanned QR-code
     * @param password password setup by user for the account linked to the client
     * @param callback a callback to get results
     */
    public static void activate(@NonNull QRCodeKinit qrCode, @NonNull String password, @Nullable QRCodeCallback callback) {
        QRCodeKinit.QRContentState activatedState = QRCodeKinit.QRContentState.activated;

        // An already activated code succeeds at once with the same object, and the password is not
        // checked.
        if (qrCode.content == activatedState) {
            finishWithSuccess(callback, qrCode);
            return;
        }

        if (!qrCode.isCorrect()) {
            finishWithError(callback, new Error(18));
            return;
        }

        // An empty password is rejected before any key import is attempted.
        if (password.isEmpty()) {
            finishWithError(callback, new Error(2));
            return;
        }

        AuthProtocol authProtocol = AuthProtocol.create(qrCode.authKeyType, UUID.randomUUID().toString(), true);
        Error error = authProtocol.importEncryptedKInit(qrCode.content.data, password, qrCode.getKid());
        if (error.getType() != 0) {
            // error type 5 is reported to the caller as type 10
            finishWithError(callback, new Error(error.getType() == 5 ? 10 : error.getType()));
            return;
        }

        // The protocol is stored on the activated state value that the returned QRCodeKinit
        // carries.
        activatedState.protocol = authProtocol;

        // Success returns a new QRCodeKinit that keeps the same identifiers and is in the
        // activated state.
        finishWithSuccess(callback, new QRCodeKinit(qrCode.kid, qrCode.uid, qrCode.serviceURL, qrCode.weakness, activatedState, qrCode.authKeyType));
    }

    /**
     * Provides SDK context
     */
    public @Nullable Context getContext() {
        return core.context;
    }

    /**
     * Timeout when SDK session expired on moving the app to "background" state.
     * Non-positive values are ignored
     *
     * @param sessionTimeout new timeout
     */
    public void setHandlesBackgroundTimeout(int sessionTimeout) {
        // The value is static, so it is shared across instances and reset to 15000 by
        // CKeyCore.destroy.
        if (sessionTimeout > 0) {
            CKeyCore.sessionTimeout = sessionTimeout;
        }
    }

    /**
     * Allows to choose log level of both Java and native code
     *
     * @param lvl log level
     */
    public void setLogLevel(int lvl) {
	    Logger.setLogLevel(lvl);
	    // The Java level is set first, so it still takes effect when the native libraries are not
	    // loaded.
	    try {
		    NativeLibraryWrapper.setLogLevel(lvl);
	    } catch (UnsatisfiedLinkError ule) {
		    Logger.error("CKey", "Failed to set log level for native code", ule);
	    }
    }

    /**
     * Sets interval in milliseconds that allows to wait a response from
     * the server during any network operations. Non-positive values reset it to 15000
     *
     * @param interval interval in milliseconds
     */
    public void setRequestsTimeoutInterval(int interval) {
        if (interval <= 0) {
            Logger.warning("CKey", "Interval must positive (received " + interval + ")");
            // The timeout is a static field of NetworkManager, so this changes it for every
            // network request.
            NetworkManager.timeoutMillis = 15 * 1000;
            return;
        }
        NetworkManager.timeoutMillis = interval;
    }

    /**
     * Initializes CryptoPro CSP random number generator by generating a throwaway key pair
     *
     * @return whether initialization succeeded
     */
    public boolean initRNG() {
        // The generated key pair is thrown away, because only the side effect on the generator
        // matters. Any Throwable, including Errors, gives false.
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("GOST3410_2012_256", "JCSP");
            g.initialize(new NameAlgIdSpec("AlgIdSpec"));
            g.initialize(new PasswordParamsSpec("unguessable password".toCharArray()));
            g.generateKeyPair();
			return true;
        } catch (Throwable t) {
            Logger.warning("CKey", "Initializing CryptoPro CSP RNG failed", t);
        }

		return false;
    }

    /**
     * Allows to download from server an array of API versions supported by the server
     *
     * @param serviceDomain main domain of server
     * @param endpoint endpoint to get API versions
     * @param callback callback which receives result and used to await for results. May be null
     */
    public void getAvailableAPIVersions(@NonNull String serviceDomain, @NonNull Endpoint endpoint, @Nullable APIVersionsCallback callback) {
        core.networkManager.getApiVersions(serviceDomain, endpoint, callback);
    }

    /**
     * Deletes previously saved caches of downloaded documents
     */
    public void clearCache() {
        Context ctx = core.context;
        if (ctx == null) {
            Logger.warning("CKey", "Context is null, caches are not cleared");
            return;
        }

        File folder = new File(ctx.getCacheDir(), "my-downloaded-docs");
        if (folder.exists()) {
            String[] list = folder.list();
            if (list == null || list.length == 0) {
                Logger.verbose("CKey", "No caches to be cleared");
                return;
            }
            for (String filename : list) {
                File file = new File(folder, filename);

                // Only .dbd and .Part files are considered, and any other file in the folder is
                // kept.
                if (filename.endsWith(".dbd") || filename.endsWith(".Part")) {
                    Long expiredOn = OperationsManagerNonQual.parseDocumentFileName(file).second;

                    // Expiry is compared with the corrected clock, not the device clock.
                    if (expiredOn == null || expiredOn <= core.totpClock.getCorrectedTimeMillis()) {
                        // no expiry means 'no need to keep'
                        Logger.verbose("CKey", (expiredOn != null ? "Deleted expires " : "Deleted ") + filename + ": " + file.delete());
                    }
                }
            }
        }

	    // delete original shared doc copies
	    File share = new File(ctx.getCacheDir(), "ckey_downloaded_docs");
        // Shared copies are deleted regardless of expiry. Only SecurityException is caught, and
        // only here.
        try {
	        if (share.exists()) {
	            File[] deleteIt = share.listFiles();
	            if (deleteIt != null) {
	                for (File file : deleteIt) {
	                    Logger.verbose("CKey", "Deleted original shared " + file.getName() + ": " + file.delete());
                    }
                }
	        }
        } catch (SecurityException se) {
	        Logger.warning("CKey", "Failed got list of original docs", se);
        }
    }
}
