/*
 * Covers SDK start-up. init shows security warnings, which the test accepts one by one, records
 * what it detected, and stops asking once do-not-ask-again is ticked. initNonQual shows only the
 * development warning and corrects the stored clock offset. Other tests cover declining a warning,
 * bad arguments, a second init, the background expiry of handles and cache clearing. Packages are
 * installed through the Robolectric package manager shadow so the SDK detects an antivirus or a
 * spy app.
 */
package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.junit.Test;

import ru.altatro.ckey.sdk.v1.utils.Error;

public class InitTest extends SdkTest {
    /**
     * This package is the one reported as a spy app, in the tests that install it.
     */
    private static final String SPY_APP = "com.teamviewer.pilot";

    @Test
    public void initWarnsOfTheDeviceStateUntilToldNotToAsk() {
        install("com.kms.free", "Kaspersky Free");
        install(SPY_APP, "TeamViewer Pilot");
        AtomicReference<Object> result = new AtomicReference<>();
        CKey.init(app, CKey.RootCertificateType.Development, CKey.LOG_VERBOSE, initCallback(result));
        // acceptWarnings ticks do-not-ask-again wherever it is shown, and that decides what the
        // second init below shows.
        List<String> shown = acceptWarnings(result);

        CKey ckey = expect(CKey.class, result.get());
        assertSame(CKey.getInstance(), ckey);
        assertTrue(CKey.isAntivirusInstalled());
        // Only the spy package is reported, with its label; the other installed package is not.
        assertEquals(Map.of(SPY_APP, "TeamViewer Pilot"), CKey.obtainSpyAppsList());
        List<String> expected = new ArrayList<>(List.of(app.getString(R.string.ckey_dialog_development_mode)));
        // The root warning is expected only when the root check reports it, so the expected list
        // holds on rooted and unrooted runs. The order is development mode, then root, then spy
        // apps.
        if (CKey.checkRoot()) expected.add(app.getString(R.string.ckey_dialog_root_detected));
        expected.add(app.getString(R.string.ckey_dialog_spy_apps_detected));
        assertEquals(expected, shown);
        assertNotNull(CKey.getAppearance());
        assertTrue(ckey.initRNG());

        CKey.destroy();
        assertNull(CKey.getInstance());
        // Clearing result makes acceptWarnings wait for the new init's answer instead of stopping
        // at once on the old one.
        result.set(null);
        CKey.init(app, CKey.RootCertificateType.Development, CKey.LOG_VERBOSE, initCallback(result));
        // Only the development-mode warning returns; the later ones were told not to ask again.
        assertEquals(expected.subList(0, 1), acceptWarnings(result));
        assertSame(CKey.getInstance(), result.get());
    }

    @Test
    public void initNonQualShowsOnlyTheDevelopmentWarningAndSyncsTheClock() {
        install(SPY_APP, "TeamViewer Pilot");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Plants a one-hour offset so the test can see the clock sync replace it.
        prefs.edit().putInt("timeCorrectionSeconds", 3600).commit();
        AtomicReference<Object> result = new AtomicReference<>();
        CKey.initNonQual(app, CKey.RootCertificateType.Development, CKey.LOG_VERBOSE, initCallback(result));

        assertEquals(List.of(app.getString(R.string.ckey_dialog_development_mode)), acceptWarnings(result));
        assertSame(CKey.getInstance(), result.get());
        // Polls for up to 30 seconds while the stored offset is still 3600, because the sync can
        // finish after init has answered.
        for (long end = System.currentTimeMillis() + 30000; prefs.getInt("timeCorrectionSeconds", 0) == 3600
                && System.currentTimeMillis() < end; ) sleep();
        // The corrected offset must be within one second of zero.
        assertTrue(Math.abs(prefs.getInt("timeCorrectionSeconds", 0)) <= 1);
    }

    @Test
    public void decliningAWarningBlocksTheSdkUntilTheScreenIsLeft() {
        AtomicReference<Object> result = new AtomicReference<>();
        CKey.init(app, CKey.RootCertificateType.Development, CKey.LOG_VERBOSE, initCallback(result));
        Activity screen = startedActivity();
        // Accepts the first warning and declines the second; init then fails with type 27 and
        // leaves no instance.
        click(screen, R.id.ckey_button_yes);
        click(screen, R.id.ckey_button_no);

        assertEquals(27, expect(Error.class, result.get()).getType());
        assertNull(CKey.getInstance());
        // The blocking reason depends on whether the device is rooted; otherwise the missing
        // antivirus is given.
        int reason = SecurityChecks.isRooted(app) ? R.string.ckey_message_blocked_due_root_detected
                : R.string.ckey_message_blocked_due_no_antivirus;
        assertEquals(app.getString(reason), ((TextView) find(screen, R.id.ckey_label_blocking_reason)).getText().toString());
        // Back finishes the blocking screen, and the static instance stays null.
        click(screen, R.id.ckey_button_back);
        assertTrue(screen.isFinishing());
        assertNull(CKey.instance);

        install("com.kms.free", "Kaspersky Free");
        install(SPY_APP, "TeamViewer Pilot");
        result.set(null);
        CKey.init(app, CKey.RootCertificateType.Development, CKey.LOG_VERBOSE, initCallback(result));
        screen = startedActivity();
        String spyApps = app.getString(R.string.ckey_dialog_spy_apps_detected);
        while (!((TextView) find(screen, R.id.ckey_label_warning_title)).getText().toString().equals(spyApps)) click(screen, R.id.ckey_button_yes);
        click(screen, R.id.ckey_button_no);
        assertEquals(app.getString(R.string.ckey_message_blocked_due_spy_apps),
                ((TextView) find(screen, R.id.ckey_label_blocking_reason)).getText().toString());
    }

    @Test
    public void initReportsMissingContextRootCertificateAndSecondInit() {
        AtomicReference<Object> result = new AtomicReference<>();
        // The Production root certificate fails here with type 22 and no instance; a null context
        // fails with 24.
        CKey.init(app, CKey.RootCertificateType.Production, CKey.LOG_VERBOSE, initCallback(result));
        assertEquals(22, expect(Error.class, result.get()).getType());
        assertNull(CKey.getInstance());

        result.set(null);
        CKey.init(null, CKey.RootCertificateType.Development, CKey.LOG_VERBOSE, initCallback(result));
        assertEquals(24, expect(Error.class, result.get()).getType());

        // After a successful init, initNonQual reports 28 and leaves the existing instance in
        // place.
        CKey ckey = init();
        result.set(null);
        CKey.initNonQual(app, CKey.RootCertificateType.Development, CKey.LOG_VERBOSE, initCallback(result));
        assertEquals(28, expect(Error.class, result.get()).getType());
        assertSame(ckey, CKey.getInstance());
    }

    @Test
    public void handlesExpireWhenTheAppStaysInBackgroundLongerThanTheTimeout() {
        CKey ckey = init();
        // Registers a handle under id 1 so the test can see whether backgrounding removes it.
        HandleRegistry.addHandle(1L, new BasicHandle(1L));

        // With a timeout of 0, background(100) leaves the handle in place; with 20, the same
        // background period removes it.
        ckey.setHandlesBackgroundTimeout(0);
        background(100);
        assertTrue(HandleRegistry.containsHandle(1L));
        ckey.setHandlesBackgroundTimeout(20);
        background(100);
        assertFalse(HandleRegistry.containsHandle(1L));
    }

    @Test
    public void clearCacheDeletesExpiredAndSharedDocuments() throws IOException {
        CKey ckey = init();
        File docs = new File(app.getCacheDir(), "my-downloaded-docs");
        // later is one hour ahead; the names below embed a millisecond time after the underscore.
        long later = System.currentTimeMillis() + 3600000;
        List<File> files = Arrays.asList(file(docs, "d1_" + later + ".dbd"), file(docs, "d2_" + later + ".dbd.Part"),
                file(docs, "notes.txt"), file(docs, "d3_" + (later - 7200000) + ".dbd"), file(docs, "d4.dbd"),
                file(new File(app.getCacheDir(), "ckey_downloaded_docs"), "d1.pdf"));

        ckey.clearCache();
        // The two names stamped an hour ahead and notes.txt are kept. The name stamped an hour in
        // the past, d4.dbd with no time, and the file in ckey_downloaded_docs are deleted.
        assertEquals(List.of(true, true, true, false, false, false),
                files.stream().map(File::exists).collect(Collectors.toList()));
    }

    /** Accepts each security warning as a user would, ticking "do not ask again" where offered; returns their titles. */
    private List<String> acceptWarnings(AtomicReference<Object> result) {
        Activity screen = startedActivity();
        List<String> titles = new ArrayList<>();
        // Each pass reads the title on screen, ticks the checkbox if it is visible and accepts,
        // until the init callback stores a result.
        while (result.get() == null) {
            TextView title = (TextView) find(screen, R.id.ckey_label_warning_title);
            titles.add(title.getText().toString());
            CheckBox doNotAsk = title.getRootView().findViewById(R.id.ckey_checkbox_do_not_ask_again);
            if (doNotAsk.isShown()) doNotAsk.performClick();
            click(screen, R.id.ckey_button_yes);
        }
        return titles;
    }

    /**
     * Installs a package with the INTERNET permission and a non-localized label; that label is the
     * name obtainSpyAppsList reports.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static File file(File dir, String name) throws IOException {
        // mkdirs creates missing cache subfolders, and createNewFile must return true, so a file
        // left over from before fails the test.
        dir.mkdirs();
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }
}
