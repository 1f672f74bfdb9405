/*
 * Collects facts about the running device and the host app once, when a DeviceInfo is built: build
 * fields, OS release, default time-zone offset, primary locale, package name and version name. The
 * constructor stores the context first and then builds a Device and an App. Their constructors
 * pull each value through DeviceInfo's private read methods and keep it for the getters. Nothing
 * is re-read later, so a locale or time-zone change after construction is not reflected. Text
 * readers pass through trimOrEmpty, so an absent value comes back as an empty string.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

final class DeviceInfo {

    protected static class App {
        private final String appVersionName;
        private final String packageName;

        private App(DeviceInfo deviceInfo) {
            this.appVersionName = deviceInfo.readAppVersionName();
            this.packageName = deviceInfo.readPackageName();
        }

        protected String getAppVersionName() {
            return appVersionName;
        }

        protected String getPackageName() {
            return packageName;
        }
    }

    protected static class Device {
        private long timeZoneOffset;
        private String osVersion;
        private String manufacturer;
        private String model;
        private String fullLocale;

        /**
         * All reads share one try block. If one throws, the fields after it stay null (or 0 for
         * the offset), earlier fields keep their values, and only a warning is logged.
         */
        private Device(DeviceInfo deviceInfo) {
            try {
                this.manufacturer = deviceInfo.readManufacturer();
                this.model = deviceInfo.readModel();
                this.osVersion = deviceInfo.readOsVersion();
                this.timeZoneOffset = deviceInfo.readTimeZoneOffset();
                this.fullLocale = deviceInfo.readLocaleTag();

                deviceInfo.readCpuInfo();
            } catch (Exception e) {
                Logger.warning(LOG_TAG, "Caught exception when collecting device info");
            }
        }

        protected long getTimeZoneUTCOffset() {
            return timeZoneOffset;
        }

        protected String getOsVersion() {
            return osVersion;
        }

        protected String getManufacturer() {
            return manufacturer;
        }

        protected String getModel() {
            return model;
        }

        protected String getFullLocale() {
            return fullLocale;
        }
    }

    private static final String LOG_TAG = "DeviceInfo";
    private final Device device;
    private final App app;
    final Context context;

    DeviceInfo(Context context) {
        // Must be set before Device and App are built, because their reads go through this
        // context.
        this.context = context;
        this.device = new Device(this);
        this.app = new App(this);
    }

    /**
     * Null becomes an empty string, so readers built on this never return null.
     */
    private String trimOrEmpty(String value) {
        return value != null ?
                value.trim() : "";
    }

    private String readManufacturer() {
        return trimOrEmpty(android.os.Build.MANUFACTURER);
    }

    private String readModel() {
        return trimOrEmpty(android.os.Build.MODEL);
    }

    private String readPackageName() {
        return trimOrEmpty(this.context.getPackageName());
    }

    private HashMap readCpuInfo() {
        HashMap result = new HashMap();

        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);

            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) break;

                // Splits at a colon followed by whitespace, so "processor\t: 0" gives key
                // "processor" and value "0". "Hardware\t: " has only a trailing empty part, which
                // split drops, so its length is 1 and the line is skipped. A repeated key, such as
                // a per-core line, keeps the value from its last occurrence.
                String[] cpuInfo = line.split(":\\s+");
                if (cpuInfo.length > 1) {
                    result.put(cpuInfo[0].trim(), cpuInfo[1]);
                }
            }

            bufferedReader.close();
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Caught exception getting CPU info", e);
        }

        return result;
    }

    String readLanguage() {
        String result = null;

        if (this.context != null) {
            // Takes the first locale of the resource configuration. Without a context the result
            // is an empty string.
            Locale currentLocale = this.context.getResources().getConfiguration().getLocales().get(0);

            result = currentLocale.getLanguage();
        }

        return trimOrEmpty(result);
    }

    private String readLocaleTag() {
        String result = null;

        if (this.context != null) {
            Locale currentLocale = this.context.getResources().getConfiguration().getLocales().get(0);

            // Joins language and country with an underscore, for example "en_US". A locale with no
            // country gives "en_", because trim keeps the underscore.
            result = String.format("%1$s_%2$s", currentLocale.getLanguage(), currentLocale.getCountry());
        }

        return trimOrEmpty(result);
    }

    Device getDevice() {
        return this.device;
    }

    App getApp() {
        return this.app;
    }

    String readOsVersion() {
        return trimOrEmpty(android.os.Build.VERSION.RELEASE);
    }

    String readAppVersionName() {
        try {
            // A null versionName becomes an empty string. Any exception here, such as the package
            // not being found, makes the method return "1".
            return trimOrEmpty(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Got exception trying to get app version", e);
            return "1";
        }
    }

    long readTimeZoneOffset() {
        // Raw offset in milliseconds, without daylight saving; for example UTC+3 gives 10800000.
        return TimeZone.getDefault().getRawOffset();
    }
}
