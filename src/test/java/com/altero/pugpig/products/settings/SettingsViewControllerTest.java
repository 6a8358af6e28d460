/*
 * Opens the settings through the settings deep link over a freshly launched app and drives the
 * rows, switches and dialogs. Each check covers both what is shown and what ends up in
 * UserDefaults, the analytics managers or the app delegate. openLink and detail are
 * package-visible and are reused by the account tests. The fragment in the detail container shows
 * which page is open, whether it sits in a separate DetailViewController on a phone or beside the
 * menu in the wide tablet layout. Some tests first add activities or system features to
 * Robolectric's PackageManager, so that intents the app sends can resolve.
 */
package com.altero.pugpig.products.settings;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.Switch;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.util.NotificationCenter;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        // Each call builds and launches a new host and taps the feed row, so the settings open
        // over a loaded library.
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        openLink(host, "pugpig://settings");
        return host;
    }

    static Fragment detail(AppHost host)
    {
        // On a phone the page sits in DetailViewController, and in the tablet layout in
        // SettingsViewController itself. Both use this container id, so the lookup works for
        // either.
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.settings_detail_container);
    }

    @Test
    public void theMenuListsGeneralTheWebPageAndPrivacyAndARowOpensItsPage()
    {
        AppHost host = openSettings();
        assertTrue(host.top() instanceof SettingsViewController);
        // texts() must match exactly: the title followed by the three rows, in order.
        assertEquals(Arrays.asList("Settings", "General", "About", "Privacy"), host.texts());

        host.tap("General");
        assertTrue(host.top() instanceof DetailViewController);
        assertTrue(detail(host) instanceof SettingsGeneralFragment);
        // Going back returns to the menu before the next row is tapped.
        host.top().onBackPressed();
        host.settle();

        host.tap("About");
        assertTrue(detail(host) instanceof SettingsWebContentFragment);
        WebView page = host.top().findViewById(R.id.webView);
        // The page data is passed as the failure message, so a failing run prints what was loaded.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data, shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Read each issue of the magazine"));
        host.top().onBackPressed();
        host.settle();

        host.tap("Privacy");
        assertTrue(detail(host) instanceof SettingsPrivacyFragment);
    }

    /**
     * The sw720dp-land qualifier selects the wide landscape layout, where the General page opens
     * beside the menu without any tap.
     */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void onATabletTheFirstPageShowsBesideTheMenu()
    {
        AppHost host = openSettings();
        assertTrue(host.top() instanceof SettingsViewController);
        assertTrue(detail(host) instanceof SettingsGeneralFragment);
        host.tap("Privacy");
        // Tapping a row swaps the detail fragment but keeps the same activity on top.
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
        // Each click toggles the stored boolean straight away. A new UserDefaults reads back the
        // stored value.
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
        // The disabled flag is written before the launch, so the app reads it when it starts.
        AppHost host = openSettings();
        assertFalse(KGAnalyticsManager.sharedInstance().isEnabled());
        // Both the app's analytics manager and the push library's analytics follow the stored flag
        // at start.
        assertFalse(UAirship.shared().getAnalytics().isEnabled());

        host.tap("Privacy");
        Switch analytics = host.top().findViewById(R.id.analytics_toggle);
        assertFalse(analytics.isChecked());
        analytics.performClick();
        host.settle();
        assertTrue(KGAnalyticsManager.sharedInstance().isEnabled());
        // Switching analytics on takes effect at once in both managers and clears the stored flag.
        assertTrue(UAirship.shared().getAnalytics().isEnabled());
        assertFalse(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));

        analytics.performClick();
        host.settle();
        // Switching off only stores the flag here. A newly initialised manager must read it as
        // disabled.
        assertTrue(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));
        // The next start reads the choice
        assertFalse(((KGAnalyticsManager) new KGAnalyticsManager().init()).isEnabled());
    }

    @Test
    public void theGeneralChoicesAreStoredAndApplied()
    {
        // A phone with mobile data: both download switches show
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The telephony feature is set before openSettings, since the General page is built only
        // after that.
        AppHost host = openSettings();
        host.tap("General");
        AppDelegate app = (AppDelegate) Application.delegate();

        // Text size: the largest of the three, stored; the open pages are told to apply it
        final List<Float> applied = new ArrayList<>();
        Object pages = new Object()
        {
            // NotificationCenter calls this method by the name passed to addObserver. It records
            // the size stored when the notification arrives.
            void updateFontSize()
            {
                applied.add(new UserDefaults().floatForKey("fontSize"));
            }
        };
        NotificationCenter.addObserver(pages, "updateFontSize", "PPTextSizeChangeNotification", null);
        PPSegmentedControl textSize = host.top().findViewById(R.id.text_resize);
        // The last segment of the control is the largest of the three sizes.
        textSize.getChildAt(textSize.getChildCount() - 1).performClick();
        host.settle();
        // Exactly one notification arrived and it already saw 1.25, so the size is stored before
        // observers are told.
        assertEquals(Arrays.asList(1.25f), applied);
        // The delegate must report 2 after the largest of the three choices is picked.
        assertEquals(2, app.contentFontSize());
        // Removes the observer, so the shared center does not keep calling it in later tests.
        NotificationCenter.removeObserver(pages, null, null);

        // Clean-up: never by default; 30 days chosen, stored in days, and shown
        Button cleanup = host.top().findViewById(R.id.autoArchiveDuration);
        assertEquals("Never", cleanup.getText().toString());
        cleanup.performClick();
        AlertDialog durations = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("7 days", "30 days", "3 months", "Never"), itemTexts(durations.getListView()));
        // Position 1 in the list is "30 days", so the delegate must then report 30.
        shadowOf(durations).clickOnItem(1);
        assertEquals(30, app.autoArchiveDuration());
        assertEquals("30 days", cleanup.getText().toString());

        // Automatic downloads: off over mobile data, so a push over mobile data downloads nothing
        Switch mobile = host.top().findViewById(R.id.allowMobileDownloadsSwitch);
        assertTrue(host.texts().containsAll(Arrays.asList("Download over mobile data", "Download over Wi-Fi")));
        // Mobile downloads start enabled, so one click turns them off.
        assertTrue(mobile.isChecked());
        mobile.performClick();
        // Only the mobile switch was toggled, so Wi-Fi downloads stay allowed.
        assertFalse(app.allowMobileAutomaticDownloads());
        assertTrue(app.allowWifiAutomaticDownloads());
        host.application().sendBroadcast(new Intent("com.urbanairship.push.RECEIVED").setPackage(host.application().getPackageName())
                .putExtra("com.urbanairship.push.ALERT", "A new issue is out")
                .putExtra("com.urbanairship.actions", "{\"^d\":\"pugpig://download?editionID=pw-2024-03\"}"));
        // A single settle, not settleUntil: the document must still be at state 0 afterwards.
        host.settle();
        assertEquals(0, DocumentManager.sharedManager().documentWithUuid("pw-2024-03").state());
    }

    private static List<String> itemTexts(ListView list)
    {
        List<String> texts = new ArrayList<>();
        // Reads each adapter item's toString, which is the text shown for the row.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            texts.add(list.getAdapter().getItem(i).toString());
        }
        return texts;
    }

    @Test
    public void moreHelpOpensTheHelpSlideshowWhichKeepsItsPlace()
    {
        AppHost host = openSettings();
        host.tap("General");
        // The Help row on the General page opens the slideshow activity.
        host.tap("Help");
        assertTrue(host.top() instanceof SlideshowActivity);
        ViewPager pager = host.top().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        host.settle();

        // recreate() rebuilds the activity as a configuration change would, and the pager must
        // restore page 2.
        host.recreate();
        assertTrue(host.top() instanceof SlideshowActivity);
        assertEquals(2, ((ViewPager) host.top().findViewById(R.id.pager)).getCurrentItem());
        // Closing the slideshow returns to the General page's detail activity.
        host.top().findViewById(R.id.slideshow_close).performClick();
        host.settle();
        assertTrue(host.top() instanceof DetailViewController);
    }

    @Test
    public void feedbackWritesAMailAndTheVersionRowHidesTheFeedCustomisation() throws Exception
    {
        // A mail app on the device
        ComponentName compose = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(compose);
        // Adds an activity with a SENDTO mailto filter, so the feedback intent resolves to this
        // component.
        packages.addIntentFilterForActivity(compose, mailto);
        AppHost host = openSettings();
        host.tap("General");

        host.tap("Send feedback");
        // The last intent sent to another app is the feedback mail.
        Intent email = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals("org.example.mail.Compose", email.getComponent().getClassName());
        assertEquals(Arrays.asList("feedback@localhost"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).contains("Pugpig Products 2.2.3 (546811f)"));
        // The subject is checked verbatim: the app name, version, build and a number in
        // parentheses.
        assertEquals("Physics World 2.2.3 (546811f) (1528303722)", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // A long press shows the version, and posts it as a notification that opens these settings
        TextView version = host.top().findViewById(R.id.version);
        version.performLongClick();
        host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version Information", shadowOf(dialog).getTitle().toString());
        // Dismisses the version dialog. Clearing Robolectric's record lets the null check below
        // prove that nine taps showed nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();

        // Ten taps in a row open the feed customisation; the country chosen is kept for the feeds' requests
        for (int i = 0; i < 9; i++)
        {
            version.performClick();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The tenth click in a row opens the customisation dialog.
        version.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Feed Customisation", shadowOf(dialog).getTitle().toString());
        ListView countries = dialog.findViewById(R.id.countryListView);
        int france = itemTexts(countries).indexOf("France (FR)");
        // The position and id are both the index of the France row found by its text.
        countries.performItemClick(null, france, france);
        // Picking a country closes the dialog and stores its code on the delegate.
        assertFalse(dialog.isShowing());
        assertEquals("FR", ((AppDelegate) Application.delegate()).activeForcedNetworkCountryCode());

        // The notification's tap (AppReceiver, then AppService) opens the settings' third page
        NotificationManager notifications = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);
        // The long press posted notification 1111. Sending its content intent does what a tap on
        // it would.
        shadowOf(notifications).getNotification(1111).contentIntent.send();
        host.settle();
        // The tap must land on the Privacy page, the third page of the settings menu.
        assertTrue(detail(host) instanceof SettingsPrivacyFragment);
    }
}
