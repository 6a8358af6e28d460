/*
 * Starts the app as a user would through AppHost, with a paused looper, and checks which screen
 * ends up on top. The first launch goes through the feed picker. Later steps deliver deep links as
 * ACTION_VIEW intents and settle the looper. Tests that need a download poll with settleUntil
 * until the document's state is 5. Configuration changes made through AppHost.configure are undone
 * in finally blocks, and stored preferences are written directly to simulate an earlier run.
 */
package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.util.UserDefaults;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the manifest's Application and launcher (StartViewController) against the content
 * server stand-in, and the app's links, as the user meets them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartTest
{
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    // The first start asks for a feed; the chosen feed's issues make the library.
    private void launchToLibrary()
    {
        // With no endpoint stored, the launch opens the feed picker first.
        host.launch();
        assertEquals(FeedPickerViewController.class, host.top().getClass());
        assertTrue(host.texts().contains("Physics World Archive"));
        host.tap("Physics World");
        // Waits up to 20000 ms for the chosen feed to load and the library to replace the picker.
        assertTrue(host.settleUntil(() -> host.top() instanceof DocumentPickerViewController, 20000));
    }

    private void openLink(String link)
    {
        // Delivers the link as an ACTION_VIEW intent, as another app would. settle() then runs the
        // work queued on the paused looper.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        host.settle();
    }

    @Test
    public void launchShowsTheLibrary()
    {
        launchToLibrary();
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("March 2024", "February 2024")));
    }

    @Test
    public void withoutTheLibraryTheNewIssueOpensByItself()
    {
        // The arguments are key/value pairs whose values are plist fragments, here turning the
        // library off and automatic opening on.
        AppHost.configure("Enable Doc Picker", "<false/>", "Enable Auto Document Open", "<true/>");
        try
        {
            host.launch();
            host.tap("Physics World");
            assertTrue(host.settleUntil(() -> host.top() instanceof DocumentViewController, 20000));
            // The feed's newest issue, downloaded in the reader
            DocumentViewController reader = (DocumentViewController) host.top();
            // The reader must hold pw-2024-03, the issue expected to be the newest the feed lists.
            assertEquals("pw-2024-03", reader.currentDocument().uuid());
            assertEquals(5, reader.currentDocument().state());
        }
        finally
        {
            // The no-argument call sits in finally, so it runs even when an assert above fails.
            AppHost.configure();
        }
    }

    @Test
    public void contentLinkOpensTheIssueAtThePage()
    {
        launchToLibrary();
        // The link names both the edition and a page URL on the local server. The reader must open
        // that page once the issue has downloaded.
        openLink("pugpig://content?editionID=pw-2024-03&pageURL=http://localhost:8340/issues/pw-2024-03/feature.html");
        // The issue downloads first
        assertTrue(host.settleUntil(() -> host.top() instanceof DocumentViewController
                && ((DocumentViewController) host.top()).currentDocument().state() == 5, 30000));
        DocumentViewController reader = (DocumentViewController) host.top();
        assertEquals("pw-2024-03", reader.currentDocument().uuid());
        // The page control must report 2 for the feature page named in the link.
        assertEquals(2, reader.pageControl().pageNumber());
    }

    @Test
    public void previewLinkOnAClosedAppShowsThePreviewFeedWhoseIssueDownloads()
    {
        // A feed was chosen on an earlier run
        host.application().getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE).edit()
                .putString("KGActiveEndpoint", "http://localhost:8340/feeds/issues.xml").commit();
        // The preview code in the link selects a different endpoint, which replaces the one stored
        // earlier.
        openLink("pugpig://previewfeed?code=demo");
        assertTrue(host.settleUntil(() -> host.top() instanceof DocumentPickerViewController, 20000));
        assertEquals("http://localhost:8340/pugpig_previews/codes/demo/endpoint.xml", ((AppDelegate) com.altero.pugpig.app.Application.delegate()).activeEndpoint());
        assertTrue(host.texts().toString(), host.texts().contains("April 2024 (preview)"));
        // Only the preview feed's issues are listed, so the stored feed's March issue must be
        // gone.
        assertFalse(host.texts().contains("March 2024"));

        // A draft: its button downloads it
        host.tap("Draft");
        assertTrue(host.settleUntil(() -> host.top() instanceof DocumentViewController
                && ((DocumentViewController) host.top()).currentDocument().state() == 5, 30000));
        assertEquals("pw-2024-04", ((DocumentViewController) host.top()).currentDocument().uuid());
    }

    @Test
    public void settingsAndAccountLinksOpenTheirScreens()
    {
        launchToLibrary();
        openLink("pugpig://settings");
        assertEquals(SettingsViewController.class, host.top().getClass());
        host.tap("General");
        // The manifest's version, as the settings show it
        assertTrue(host.texts().toString(), host.texts().stream().anyMatch(t -> t.startsWith("Version 2.2.3 (546811f)")));
        openLink("pugpig://account");
        assertEquals(AccountViewController.class, host.top().getClass());
    }

    @Test
    public void resetReturnsToTheFeedPicker()
    {
        launchToLibrary();
        openLink("pugpig://settings");
        host.tap("General");
        host.tap("Reset");
        // Confirms the reset dialog through its positive button. settle() then lets the app return
        // to the picker.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(FeedPickerViewController.class, host.top().getClass());
        // Reset clears the active endpoint, so the app asks for a feed again.
        assertNull(((AppDelegate) com.altero.pugpig.app.Application.delegate()).activeEndpoint());
    }

    @Test
    public void aVersionBelowTheMinimumAsksForAnUpdateOnceADay()
    {
        // A browser on the device opens the store's page
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        // Adds an activity with an http VIEW filter, so the store link sent by the update prompt
        // can resolve to an activity.
        shadowOf(host.application().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.application().getPackageManager()).addIntentFilterForActivity(browser, web);
        launchToLibrary();
        // The stand-in's properties ask for 0.1 at least: no prompt
        UserDefaults defaults = new UserDefaults();
        // The minimum version was stored in defaults from the properties fetched during launch.
        assertEquals("0.1", defaults.stringForKey("PPMinSupportedVersion"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A later update of the properties asks for 2.3 (this is 2.2.3)
        AppDelegate app = (AppDelegate) com.altero.pugpig.app.Application.delegate();
        // Raises the stored minimum directly, as a later properties update would, and then asks
        // the delegate to check again.
        defaults.setObject("2.3", "PPMinSupportedVersion");
        app.showApplicationUpdateRequest();
        host.settle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(prompt).getTitle().toString());
        // Declines the update. Resetting Robolectric's record of the latest dialog means a null
        // below proves no new dialog was shown.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();
        // Not asked again the same day
        app.showApplicationUpdateRequest();
        host.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The next day: Update opens the app's page of the store
        defaults.setLong(System.currentTimeMillis() - 25 * 3600 * 1000L, "PPLastApplicationUpdateRequestTime");
        app.showApplicationUpdateRequest();
        host.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // otherApps records intents sent to other apps, and the last one must be the store page
        // link.
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=org.obmeno.publishing.physicsworldmagazine"),
                host.otherApps.get(host.otherApps.size() - 1).getData());
    }
}
