/*
 * Holds the process-wide SDK core. initialize builds a new CKey instance and its device, storage,
 * network, clock and certificate-coordinator helpers, and loads the chosen root certificate. After
 * the TLS provider reports success, it loads the native libraries, then starts time sync, the
 * PC/SC bridge, the appearance, lifecycle observation and the security checks. Initialization ends
 * either by handing the callback to ExternalCertificatesCoordinator, when a warning or development
 * mode must be shown, or through applyDeveloperSettings, which marks the instance initialized and
 * calls success. Security state and the user's do-not-ask choices persist in one private
 * SharedPreferences file shared by saveSecurityState, showSecurityWarnings and saveDoNotAskFlags.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Set;

import ru.CryptoPro.JCP.tools.pref_store.AndroidPrefStore;
import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.ErrorHandler;

final class CKeyCore extends CallbackInvoker implements LifecycleObserver {
    /**
     * Shared across instances; destroy resets it to 15000, and initialize calls destroy, so each
     * new initialization starts from this default.
     */
    static int sessionTimeout = 15000;

    final Context context;
    TotpClock totpClock;

    GostNetworkProvider tlsProvider;
    ExternalCertificatesCoordinator coordinator;
    DeviceInfo deviceInfo;
    StorageManager storageManager;
    NetworkManager networkManager;

    private static final String LOG_TAG = "CKeyCore";
    /**
     * Text of the root certificate raw resource; null until loadRootCertificate succeeds.
     */
    private String certificateData;
    /**
     * True only when the Development root certificate was loaded. It alone can trigger the
     * coordinator screen, and it turns off the revocation default and TLS validation enforcement
     * in applyDeveloperSettings.
     */
    private boolean developmentMode;
    /**
     * Filled lazily by getDeviceFingerprint and then reused for the life of this core.
     */
    private String deviceFingerprint;
    private boolean isRooted;
    private boolean antivirusInstalled;
    /**
     * Only the key set, the names of black-listed apps, is compared and stored. It starts empty,
     * so size() is 0 when the security checks are skipped in non-qualified mode.
     */
    private HashMap spyApps = new HashMap();
    private Appearance appearance;
    private final LayoutMapper layoutMapper;

    CKeyCore(Context context) {
        this.context = context;
        this.layoutMapper = new LayoutMapper();
    }

    static void initialize(final boolean isNonQual, final Context context,
                           final CKey.RootCertificateType certType, final int logLevel,
                           final InitializationCallback callback)
    {
        Logger.setLogLevel(logLevel);
        Logger.info(LOG_TAG, "Initialization started in " + (isNonQual ? "non-qualified" : "qualified") + " mode");
        Logger.info(LOG_TAG, "SDK version: 1.0.0.65-nfc");
        Logger.info(LOG_TAG, "Android SDK Version: " + android.os.Build.VERSION.SDK_INT);
        Logger.info(LOG_TAG, "Device name: " + android.os.Build.MANUFACTURER + " " + android.os.Build.BRAND + " " + android.os.Build.MODEL);

        try {
            // Need some valid Context
            if (context == null) {
                // No instance exists yet on this path, so there is nothing to clear.
                callback.error(new ru.altatro.ckey.sdk.v1.utils.Error(24));
                return;
            }

            // Check if instance is already initialized
            if (CKey.getInstance() != null) {
                // An existing instance is left as it is; this call only reports error 28.
                callback.error(new ru.altatro.ckey.sdk.v1.utils.Error(context, 28));
                return;
            }

            // If Activity context is passed, use application context
            final Context appContext = context instanceof Activity ?
                    context.getApplicationContext() : context;

            // Resets sessionTimeout and clears HandleRegistry before the new instance is created.
            destroy();
            CKey.instance = new CKey(new CKeyCore(appContext));
            // Stays false until applyDeveloperSettings runs with a non-null callback.
            CKey.instance.initialized = false;

            CKey.instance.core.deviceInfo = new DeviceInfo(appContext);

            CKey.instance.core.storageManager = new StorageManager(appContext);

            CKey.instance.core.networkManager = new NetworkManager(appContext);

            CKey.instance.core.totpClock = new TotpClock(appContext);

            CKey.instance.core.coordinator = new ExternalCertificatesCoordinator(appContext);

            // Extract root certificates from raw resources
            Logger.info(LOG_TAG, "Extracting root certificates from raw resources");
            // Error 22 covers a null certType, a type whose raw resource name resolves to
            // identifier 0, and a read failure; the new instance is dropped.
            if (!CKey.instance.core.loadRootCertificate(certType)) {
                CKey.instance = null;
                callback.error(new ru.altatro.ckey.sdk.v1.utils.Error(context, 22));
                return;
            }

            Logger.info(LOG_TAG, "Initializing CSP providers");
            CKey.instance.core.tlsProvider = new GostNetworkProvider();
            // All remaining setup runs from success; the error branch ends initialization with
            // code 25.
            CKey.instance.core.tlsProvider.initialize(appContext, new GostNetworkProvider.TlsGostNetworkProviderCallback() {
                @Override
                public void success()
                {
                    Logger.info(LOG_TAG, "Initializing CSP providers ok");

                    try {
                        // Error 39 when the native libraries cannot be loaded; the instance is
                        // dropped before reporting.
                        if (!NativeLibraryWrapper.loadLibraries()) {
                            Logger.error(LOG_TAG, "Failed to load native libraries");
                            CKey.instance = null;
                            callback.error(new ru.altatro.ckey.sdk.v1.utils.Error(context, 39));
                            return;
                        }
                        try {
                            // A missing native log-level entry point is only logged and does not
                            // stop initialization.
                            NativeLibraryWrapper.setLogLevel(logLevel);
                        } catch (UnsatisfiedLinkError e) {
                            Logger.info(LOG_TAG, "Failed to set log level for native code", e);
                        }

                        // Start time sync
                        TimeSynchronizer timeSynchronizer = new TimeSynchronizer(CKey.instance.core.totpClock);
                        // The sync result is only logged. The listener first checks that
                        // CKey.instance, its core and totpClock still exist and logs an error
                        // otherwise; later reads of the corrected time go through getCurrentTime.
                        timeSynchronizer.start(new TimeSynchronizer.TimeSyncListener() {
                            @Override
                            public void onStarted() {
                                Logger.debug(LOG_TAG, "Time synchronization manager started");
                            }

                            @Override
                            public void onResult(TimeSynchronizer.SyncResult result) {
                                Logger.debug(LOG_TAG, "Time synchronization manager got result " + result);
                                if ((CKey.instance != null && CKey.instance.core != null) && CKey.instance.core.totpClock != null) {

                                    switch (result) {
                                        case TIME_CORRECTED:
                                            Logger.info(LOG_TAG, "Time corrected from " + System.currentTimeMillis() + " to " + CKey.instance.core.totpClock.getCorrectedTimeMillis());
                                            break;
                                        case ERROR_CONNECTIVITY_ISSUE:
                                            Logger.warning(LOG_TAG, "Time is not corrected due to connectivity issue, current values: " + CKey.instance.core.totpClock.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                                            break;
                                        case TIME_ALREADY_CORRECT:
                                            Logger.debug(LOG_TAG, "Time is correct" + CKey.instance.core.totpClock.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                                            break;
                                        case CANCELLED_BY_USER:
                                            Logger.debug(LOG_TAG, "Time correction has been cancelled by user");
                                            break;
                                        default:
                                            Logger.warning(LOG_TAG, "Unknown time correction result " + result);
                                            break;
                                    }
                                } else {
                                    Logger.error(LOG_TAG, "Lost TOTPClock instance");
                                }
                            }
                        });

                        // Initialize PC/SC bridge
                        RtPcscBridgeWrapper.initRtpcscbridge(context);

                        Logger.debug(LOG_TAG, "Initializing default appearance");
                        CKey.instance.core.appearance = Appearance.create(appContext);

                        // Called once the appearance exists and before the security steps, so an
                        // error can still follow it if a later step throws.
                        callback.onCustomizationReady();

                        // Register app lifecycle observer
                        Logger.debug(LOG_TAG, "Registering app lifecycle observer");
                        // From here on, process ON_START and ON_STOP events call startApp and
                        // stopApp on this core.
                        ProcessLifecycleOwner.get().getLifecycle().addObserver(CKey.instance.core);

                        // Check security state (skip in non-qual mode)
                        if (!isNonQual) {
                            Logger.debug(LOG_TAG, "Checking for root access, antivirus and apps from black list");
                            CKey.instance.core.saveSecurityState(appContext);
                        }

                        // Determine if security warnings will be shown to user, also in non-qual mode
                        Logger.debug(LOG_TAG, "Checking if security warnings will be shown");
                        // The original context is passed when it is an Activity, because
                        // appContext no longer is one; otherwise the coordinator gets null.
                        CKey.instance.core.showSecurityWarnings(context instanceof Activity ? (Activity) context : null, isNonQual, callback);

                    } catch (Exception e) {
                        Logger.error(LOG_TAG, "Caught exception while initializing CKey SDK: ", e);
                        // Error 53 for any exception thrown in the steps above, with core and
                        // instance both cleared.
                        CKey.instance.core = null;
                        CKey.instance = null;
                        callback.error(new ru.altatro.ckey.sdk.v1.utils.Error(context, 53));
                    }

                }
                @Override
                public void error(ru.altatro.ckey.sdk.v1.utils.Error error) {
                    // Error initializing SSL
                    String errMsg = context.getString(R.string.ckey_internal_error_initializing_csp) +
                            ":\n" + CKey.instance.core.tlsProvider.getErrorMessage();
                    CKey.instance = null;
                    callback.error(new ru.altatro.ckey.sdk.v1.utils.Error(25, errMsg));
                }
            });
        // Error initializing CKeyCore
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Caught exception while initializing CKey SDK: ", e);
            CKey.instance = null;
            callback.error(new ru.altatro.ckey.sdk.v1.utils.Error(context, 53));
        }
    }

    /**
     * Looks up the raw resource by getRawResourceName, decodes its bytes with the platform default
     * charset into certificateData and sets developmentMode. It returns false for a null type, an
     * unknown resource or a read exception.
     */
    private boolean loadRootCertificate(CKey.RootCertificateType rootCertificateType) {
        // Cleared first so that a failed load leaves no earlier certificate behind.
        certificateData = null;
        if (rootCertificateType == null) {
            return false;
        }

        final int resourceId = this.context.getResources().getIdentifier(
                rootCertificateType.getRawResourceName(), "raw",
                this.context.getPackageName());
        if (resourceId == 0) {
            Logger.warning(LOG_TAG,
                    "No resource ID extracted for root certificate of type "
                            + rootCertificateType);
            return false;
        }

        try {
            final InputStream resourceStream = this.context.getResources()
                    .openRawResource(resourceId);
            byte[] array = new byte[resourceStream.available()];
            resourceStream.read(array);
            this.certificateData = new String(array);
            // Set only on a successful read, so a failed load leaves the previous mode as it was.
            this.developmentMode = rootCertificateType == CKey.RootCertificateType.Development;
            return true;
        } catch (final Exception e) {
            Logger.error(LOG_TAG,
                    "Cannot read content of raw resource for certificate of type "
                            + rootCertificateType, e);
            return false;
        }
    }

    // Checks device state for root access, antivirus and apps from black list
    // and resets the "do not ask" flags of the states that have changed
    private void saveSecurityState(Context context) {
        // Collect app statuses
        this.isRooted = SecurityChecks.isRooted(context);
        this.spyApps = SecurityChecks.findBlackListedApps(context);
        this.antivirusInstalled = SecurityChecks.hasAntivirus(context);

        // Read current shared preferences, save new ones
        final SharedPreferences sp = context.getSharedPreferences(
                "p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();

        // Stored values default to the current ones, so on the first run nothing counts as
        // changed. Example: stored is_rooted false and now rooted gives false != true, so
        // root_do_not_ask is reset and the root warning can show again.
        final boolean wasRooted = sp.getBoolean("is_rooted", this.isRooted);
        final boolean wasAntivirusInstalled = sp.getBoolean("antivirus_is_installed",
                this.antivirusInstalled);
        Set spiesAppNames;
        spiesAppNames = sp.getStringSet("spy_apps", spyApps.keySet());
        if (wasRooted != isRooted) {
            editor.putBoolean("root_do_not_ask", false);
        }
        if (wasAntivirusInstalled != antivirusInstalled) {
            editor.putBoolean("antivirus_do_not_ask", false);
        }
        // Compared as sets: a change in which app names are found resets the flag, a change in
        // order does not.
        if (!spiesAppNames.equals(spyApps.keySet())) {
            editor.putBoolean("spy_apps_do_not_ask", false);
        }

        // Current state is saved as the baseline for the next comparison.
        editor.putBoolean("is_rooted", this.isRooted);
        editor.putBoolean("antivirus_is_installed", this.antivirusInstalled);
        editor.putStringSet("spy_apps", spyApps.keySet());
        editor.apply();
    }

    // Shows security warnings if any are needed, otherwise applies developer settings at once
    private void showSecurityWarnings(Activity activity, boolean isNonQual, InitializationCallback callback) {
        final SharedPreferences sp = context.getSharedPreferences("p1c2o3n4t5r6o7l8",
                Context.MODE_PRIVATE);
        // Each warning needs qualified mode, its trigger and no do-not-ask choice. The antivirus
        // warning fires when no antivirus is found. Example: qualified, rooted, root_do_not_ask
        // false gives rootWarning true.
        final boolean rootWarning = !isNonQual && isRooted &&
                !sp.getBoolean("root_do_not_ask", false);
        final boolean antivirusWarning = !isNonQual && !antivirusInstalled &&
                !sp.getBoolean("antivirus_do_not_ask", false);
        final boolean spyAppsWarning = !isNonQual && spyApps.size() > 0 &&
                !sp.getBoolean("spy_apps_do_not_ask", false);
        // Development mode alone also routes to the coordinator, even in non-qualified mode. The
        // callback is then saved there and not answered in this method.
        if (developmentMode || rootWarning || antivirusWarning || spyAppsWarning) {
            this.coordinator.saveCallback(callback);
            this.coordinator.show(activity,
                    developmentMode, rootWarning, antivirusWarning, spyAppsWarning);
        } else {
            // When nothing needs showing, initialization completes here at once.
            this.applyDeveloperSettings(callback);
        }
    }

    // SHA hash of the first signing certificate of the app, as hex string
    private String computeSignatureHash() {
        // Stays empty when there is no signer or any step throws, and getDeviceFingerprint then
        // hashes the ANDROID_ID part alone.
        String hash = "";
        try {
            PackageManager pm = this.context.getPackageManager();
            String packageName = this.context.getPackageName();
            int flags;
            boolean isAndroid9OrGreater = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;

            // From API level P the signers come from signingInfo.getApkContentsSigners(); older
            // releases read the signatures array.
            if (isAndroid9OrGreater) {
                flags = PackageManager.GET_SIGNING_CERTIFICATES;
            } else {
                flags = PackageManager.GET_SIGNATURES;
            }
            PackageInfo packageInfo = pm.getPackageInfo(packageName, flags);
            Signature[] signatures =
                    isAndroid9OrGreater ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;

            if (signatures.length > 0) {
                // Only the first signer is hashed, and its digest bytes become a hex string.
                byte[] signature = signatures[0].toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature);
                hash = BytesUtils.toHexString(md.digest());
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Cannot generate device fingerprint", e);
        }

        return hash;
    }

    /**
     * Resets only sessionTimeout and the handle registry; CKey.instance is not touched.
     */
    static void destroy() {
        sessionTimeout = 15000;

        // Clear handle registry
        HandleRegistry.clearHandles();
    }

    HashMap getSpyApps() {
        return this.spyApps;
    }

    /**
     * Sets the revocation default to the inverse of developmentMode and prohibits disabled TLS
     * validation unless in development mode. These settings are written even with a null callback,
     * but the initialized flag and success need a non-null callback.
     */
    void applyDeveloperSettings(InitializationCallback callback) {
        final AndroidPrefStore prefStore = new AndroidPrefStore(this.context);
        if (this.developmentMode) {
            Logger.warning(LOG_TAG, "Developer mode is ON");
            prefStore.putBoolean("Enable_revocation_default", false);
        } else {
            Logger.info(LOG_TAG, "Developer mode is OFF");
            prefStore.putBoolean("Enable_revocation_default", true);
        }
        ru.CryptoPro.ssl.util.TLSSettings.setTlsProhibitDisabledValidation(!this.developmentMode);

        // Mark SDK as initialized
        if (callback != null) {
            CKey.instance.initialized = true;
            callback.success();
        }
    }

    /**
     * Needs at least four entries. Index 0 is not read, and indices 1 to 3 stand for root,
     * antivirus and black-listed apps. Only true values are written, so false never clears an
     * earlier choice; saveSecurityState resets a flag when its state changes. Example: {x, true,
     * false, true} sets the root and spy-app flags.
     */
    void saveDoNotAskFlags(boolean[] flags) {
        if (flags == null || flags.length < 4) {
            return;
        }
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE).edit();
        if (flags[1]) {
            editor.putBoolean("root_do_not_ask", true);
        }
        if (flags[2]) {
            editor.putBoolean("antivirus_do_not_ask", true);
        }
        if (flags[3]) {
            editor.putBoolean("spy_apps_do_not_ask", true);
        }
        editor.apply();
    }

    Appearance getAppearance() {
        return this.appearance;
    }

    LayoutMapper getLayoutMapper() {
        return this.layoutMapper;
    }

    String getCertificateData() {
        return this.certificateData;
    }

    TotpClock getTimeClock() {
        return this.totpClock;
    }

    /**
     * Hashes the signature hash joined with ANDROID_ID through CryptoHelper.sha256OfPassword,
     * hex-encodes the result and caches it, so later calls only log the cached value.
     */
    String getDeviceFingerprint() {

        // Calculate device fingerprint once and keep it
        if (this.deviceFingerprint == null) {
            byte[] hash = CryptoHelper
                    .sha256OfPassword(computeSignatureHash()
                            + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

            // Convert to hex-string
            this.deviceFingerprint = BytesUtils.toHexString(hash);
            Logger.info(LOG_TAG, "Newly generated device fingerprint: " + this.deviceFingerprint);
        }
        Logger.debug(LOG_TAG, "Device fingerprint: " + this.deviceFingerprint);
        return this.deviceFingerprint;
    }

    /**
     * Before the clock exists, for example before initialization, the device time is used;
     * afterwards the sync-corrected time is used.
     */
    long getCurrentTime() {
        if (this.totpClock == null) {
            final long millis = System.currentTimeMillis();
            Logger.info(LOG_TAG, "Time by device: " + millis);
            return millis;
        }
        final long totpTime = this.totpClock.getCorrectedTimeMillis();
        Logger.info(LOG_TAG, "Time by SDK: " + totpTime);
        return totpTime;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void startApp() {
        Logger.info(LOG_TAG, "In FG");
        // On foreground, expired handles are removed, measured against the device clock rather
        // than the corrected clock.
        HandleRegistry.removeExpired(System.currentTimeMillis());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void stopApp() {
        Logger.info(LOG_TAG, "In BG");
        // On background, handles are refreshed with the device time at which the app left the
        // foreground.
        HandleRegistry.refreshHandles(System.currentTimeMillis());
    }

    // Callback for SDK initialization
    protected interface InitializationCallback extends ErrorHandler {
        void onCustomizationReady();
        void success();
        @Override
        void error(@NonNull ru.altatro.ckey.sdk.v1.utils.Error error);
    }
}
