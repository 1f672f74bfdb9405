/*
 * Static checks of the device environment, each taking a Context and logging through Logger. A
 * root check is delegated to RootBeer. An antivirus check looks for two listed packages and falls
 * back to scanning this app's own resources and native libraries. A block-list search looks for
 * fixed package names. The methods share no mutable state and can be called in any order.
 * Exceptions from their main work are caught and logged, and each method returns its own fallback
 * value instead.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.altatro.ckey.sdk.v1.core.RootBeer;

abstract class SecurityChecks {

    /**
     * findBlackListedApps matches installed package names exactly against this list with contains,
     * which compares the String names by equals.
     */
    private static final List blackListPackages = new ArrayList() {
        {
            add("com.teamviewer.quicksupport.market");
            add("com.teamviewer.host.market");
            add("com.teamviewer.pilot");
        }
    };

    static boolean isRooted(Context context) {
        Logger.debug("SecurityManager", "Checking root access");
        RootBeer rootBeer = new RootBeer(context);
        // RootBeer logging only when all level bits are enabled
        rootBeer.setLogging((Logger.getLogLevel() & CKey.LOG_DEBUG) == CKey.LOG_DEBUG);
        // Any Throwable from the check is logged and reported as not rooted rather than
        // propagated.
        try {
            return rootBeer.isRootedWithoutBusyBoxCheck();
        } catch (Throwable e) {
            Logger.error("SecurityManager", "Cannot check root access", e);
            return false;
        }
    }

    static boolean hasAntivirus(Context ctx) {
        Logger.debug("SecurityManager", "Checking if an antivirus is installed");
        // With no context the query cannot run, so the method reports no antivirus.
        if (ctx == null) {
            Logger.error("SecurityManager", "App context is not passed or lost, cannot check for dangerous apps");
            return false;
        }

        List<String> antiviruses = new ArrayList<>(Arrays.asList("com.kaspersky.kes","com.kms.free"));

        try {
            // A package is considered only if it requests at least one permission. Entries whose
            // requestedPermissions is null are skipped even when the name matches.
            List<PackageInfo> packageInfos = ctx.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
            for (PackageInfo packageInfo : packageInfos) {
                if (packageInfo != null && packageInfo.requestedPermissions != null) {
                    String packageName = packageInfo.packageName;
                    if (antiviruses.contains(packageName)) {
                        return true;
                    }
                }
            }
            // When neither listed package is installed, the answer depends on whether this app
            // itself bundles an antivirus.
            return hasBuiltInAntivirus(ctx);
        } catch (Exception ex) {
            Logger.error("SecurityManager", "Virus installation checkup has failed");
        }

        // Reached only after an exception in the lookup, and in that case the method reports true.
        return true;
    }

    /**
     * Returns a map from package name to user-visible label for each installed block-listed
     * package. The map is empty when nothing matches or ctx is null.
     */
    static HashMap findBlackListedApps(Context ctx) {
        Logger.debug("SecurityManager", "Checking apps from black list");
        HashMap result = new HashMap();
        if (ctx == null) {
            Logger.error("SecurityManager", "App context is not passed or lost, cannot check for apps from the black list");
            return result;
        }
        // If the package query or a label lookup throws, the entries collected so far are still
        // returned.
        try {
            PackageManager packageManager = ctx.getPackageManager();
            List<PackageInfo> packageInfos = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
            for (PackageInfo packageInfo : packageInfos) {
                if (packageInfo == null) {
                    continue;
                }
                String packageName = packageInfo.packageName;
                if (blackListPackages.contains(packageName)) {
                    String applicationName = packageManager
                            .getApplicationLabel(packageInfo.applicationInfo)
                            .toString();
                    result.put(packageName, applicationName);
                    Logger.warning("SecurityManager", "App from black list found: package = "
                            + packageName + ", applicationName = " + applicationName);
                }
            }
            Logger.debug("SecurityManager", "Finished searching for apps from black list");
        } catch (Exception ex) {
            Logger.error("SecurityManager", "Failed to obtain apps from black list", ex);
        }
        return result;
    }

    /**
     * Detects an antivirus embedded in this app. A raw resource named bases or avbases must exist
     * in this package. Then a file named libapp_services.so, matched case-insensitively, must be
     * in the app's native library directory. Missing resources, a null directory path, an
     * unlistable directory or any exception all give false.
     */
    private static boolean hasBuiltInAntivirus(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            int basesId = ctx.getResources().getIdentifier("bases", "raw", ctx.getPackageName());
            int avbasesId = ctx.getResources().getIdentifier("avbases", "raw", ctx.getPackageName());

            Logger.debug("SecurityManager", "Built-in antivirus resources ids: " + basesId + ";" + avbasesId);
            // getIdentifier returns 0 for a resource that does not exist, so both being 0 means
            // neither resource is present.
            if (basesId == 0 && avbasesId == 0) {
                return false;
            }

            ApplicationInfo appInfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            String libDirPath = appInfo.nativeLibraryDir;
            Logger.debug("SecurityManager", "Antivirus native libs dir: " + libDirPath);

            if (libDirPath == null) {
                return false;
            }

            // listFiles returns null when the path is not a readable directory.
            File[] files = new File(libDirPath).listFiles();
            if (files == null) {
                return false;
            }
            for (File libFile : files) {
                String name = libFile.getName();
                Logger.debug("SecurityManager", "Antivirus lib detected " + name);
                if (name.equalsIgnoreCase("libapp_services.so")) {
                    Logger.debug("SecurityManager", "KFP lib found: " + name);
                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.error("SecurityManager", "Caught an exception while checking if the antivirus is built in the app", ex);
        }

        return false;
    }
}
