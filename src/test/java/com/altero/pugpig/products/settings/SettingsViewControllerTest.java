package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.Switch;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.SettingsGeneralFragment;
import com.altero.pugpig.products.settings.fragments.SettingsPrivacyFragment;
import com.altero.pugpig.products.settings.fragments.SettingsWebContentFragment;
import com.altero.pugpig.util.UserDefaults;
import com.urbanairship.UAirship;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened as the app opens it (a pugpig://settings link), with the library
 * of the stand-in's feed under it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsViewControllerTest
{
    @BeforeClass
    public static void startServer()
    {
        AppHost.startContentServer();
    }

    static void openLink(AppHost host, String link)
    {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        host.settle();
    }

    private static AppHost openSettings()
    {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        openLink(host, "pugpig://settings");
        return host;
    }

    static Fragment detail(AppHost host)
    {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.settings_detail_container);
    }

    @Test
    public void theMenuListsGeneralTheWebPageAndPrivacyAndARowOpensItsPage()
    {
        AppHost host = openSettings();
        assertTrue(host.top() instanceof SettingsViewController);
        assertEquals(Arrays.asList("Settings", "General", "About", "Privacy"), host.texts());

        host.tap("General");
        assertTrue(host.top() instanceof DetailViewController);
        assertTrue(detail(host) instanceof SettingsGeneralFragment);
        host.top().onBackPressed();
        host.settle();

        host.tap("About");
        assertTrue(detail(host) instanceof SettingsWebContentFragment);
        WebView page = host.top().findViewById(R.id.webView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data, shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Read each issue of the magazine"));
        host.top().onBackPressed();
        host.settle();

        host.tap("Privacy");
        assertTrue(detail(host) instanceof SettingsPrivacyFragment);
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void onATabletTheFirstPageShowsBesideTheMenu()
    {
        AppHost host = openSettings();
        assertTrue(host.top() instanceof SettingsViewController);
        assertTrue(detail(host) instanceof SettingsGeneralFragment);
        host.tap("Privacy");
        assertTrue(host.top() instanceof SettingsViewController);
        assertTrue(detail(host) instanceof SettingsPrivacyFragment);
    }

    @Test
    public void theNightModeSwitchChangesTheStoredPreference()
    {
        AppHost host = openSettings();
        host.tap("General");
        Switch nightMode = host.top().findViewById(R.id.nightmodeSwitch);
        assertFalse(nightMode.isChecked());

        nightMode.performClick();
        host.settle();
        assertTrue(new UserDefaults().boolForKey("KGNightMode"));
        nightMode.performClick();
        host.settle();
        assertFalse(new UserDefaults().boolForKey("KGNightMode"));
    }

    @Test
    public void theAnalyticsSwitchTurnsAnalyticsOnAtOnceAndOffFromTheNextStart()
    {
        // A reader who opted out before: the app starts with analytics off
        new UserDefaults().setBool(true, "KGAnalyticsManagerDisabled");
        AppHost host = openSettings();
        assertFalse(KGAnalyticsManager.sharedInstance().isEnabled());
        assertFalse(UAirship.shared().getAnalytics().isEnabled());

        host.tap("Privacy");
        Switch analytics = host.top().findViewById(R.id.analytics_toggle);
        assertFalse(analytics.isChecked());
        analytics.performClick();
        host.settle();
        assertTrue(KGAnalyticsManager.sharedInstance().isEnabled());
        assertTrue(UAirship.shared().getAnalytics().isEnabled());
        assertFalse(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));

        analytics.performClick();
        host.settle();
        assertTrue(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));
        // The next start reads the choice
        assertFalse(((KGAnalyticsManager) new KGAnalyticsManager().init()).isEnabled());
    }
}
