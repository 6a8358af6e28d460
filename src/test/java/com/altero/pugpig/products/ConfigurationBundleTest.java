package com.altero.pugpig.products;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.*;

/**
 * The configuration bundle of the stand-in's https port (Publish_properties.json, config.zip,
 * whose strings name the table of contents "In this issue"), and the crash-loop guard that
 * reverts it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConfigurationBundleTest
{
    private static final String STRINGS = "res/values/strings.xml";

    private final AppHost host = new AppHost();

    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    private static String contentsHeader()
    {
        return PPStringUtils.get(R.string.pugpig_label_tableofcontents_header);
    }

    private SharedPreferences defaults()
    {
        return host.application().getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE);
    }

    // What an earlier run left: the bundle manager fetched and installed the current bundle.
    private void bundleInstalledOnAnEarlierRun()
    {
        PPDynamicBundleManager.loadDynamicBundle();
        PPDynamicBundleManager.updateBundle();
        assertTrue(host.settleUntil(() -> PPDynamicBundleManager.pathForResource(STRINGS) != null, 20000));
    }

    // The crash history the app keeps (the launch number counts init's launches); a crash of the
    // last run is one that its Crashlytics recorded.
    private void crashHistory(int lastLaunch, int lastCrashLaunch, int contiguousCrashes, boolean crashedOnLastRun)
    {
        if (crashedOnLastRun)
        {
            // The last run's handlers: the app's Crashlytics alone
            Thread.setDefaultUncaughtExceptionHandler(null);
            Fabric.with(host.application(), new Crashlytics.Builder().build());
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("The last run crashed"));
        }
        defaults().edit().putInt("PPLaunchNumber", lastLaunch).putInt("PPLastCrashLaunchNumber", lastCrashLaunch)
                .putInt("PPContiguousCrashesCount", contiguousCrashes).commit();
    }

    private void launchToLibrary()
    {
        host.launch();
        host.tap("Physics World");
        assertTrue(host.settleUntil(() -> host.top() instanceof DocumentPickerViewController, 20000));
    }

    @Test
    public void bundleFromTheHttpsPortIsAppliedWhenTheAppComesBack()
    {
        launchToLibrary();
        // Installed while the app runs, for the next start
        assertTrue(host.settleUntil(() -> PPDynamicBundleManager.pathForResource(STRINGS) != null, 20000));
        assertEquals("Contents", contentsHeader());

        host.background();
        host.foreground();
        assertEquals("In this issue", contentsHeader());
        assertEquals(DocumentPickerViewController.class, host.top().getClass());
    }

    @Test
    public void crashesPastTheLimitRevertTheBundle()
    {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try
        {
            bundleInstalledOnAnEarlierRun();
            // Runs 2 to 5 crashed one after another: this start hears of the fifth crash in a row
            crashHistory(5, 4, 3, true);

            launchToLibrary();
            assertEquals("Contents", contentsHeader());
            assertEquals(0, defaults().getInt("PPContiguousCrashesCount", -1));
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void crashesBelowTheLimitOrAfterAGapKeepTheBundle()
    {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try
        {
            bundleInstalledOnAnEarlierRun();
            // Each case is a start of the app (AppDelegate.init) after the given history
            crashHistory(5, 4, 2, true);
            new AppDelegate().init();
            assertEquals(3, defaults().getInt("PPContiguousCrashesCount", -1));
            assertEquals(5, defaults().getInt("PPLastCrashLaunchNumber", -1));
            assertEquals("In this issue", contentsHeader());

            // Run 4 did not crash: the count starts again
            crashHistory(5, 3, 3, true);
            new AppDelegate().init();
            assertEquals(0, defaults().getInt("PPContiguousCrashesCount", -1));
            assertEquals(5, defaults().getInt("PPLastCrashLaunchNumber", -1));
            assertNotNull(PPDynamicBundleManager.pathForResource(STRINGS));

            // No crash on the last run: the history stays as it was
            crashHistory(5, 4, 3, false);
            new AppDelegate().init();
            assertEquals(3, defaults().getInt("PPContiguousCrashesCount", -1));
            assertEquals(4, defaults().getInt("PPLastCrashLaunchNumber", -1));
            assertNotNull(PPDynamicBundleManager.pathForResource(STRINGS));
        }
        finally
        {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
