/*
 * Checks that KGAnalyticsManager passes events to the Urban Airship analytics and the app's log,
 * and holds them back while disabled. The looper is paused, so queued work runs only when the host
 * settles. Each test counts the events already recorded and then reads only the newer ones, so
 * events from launch are ignored. The opt-out test also rebuilds the shared instance, to show that
 * the disabled flag is read back from UserDefaults.
 */
package com.altero.pugpig.net.analytics;

import android.content.Context;
import android.content.res.Configuration;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/**
 * KGAnalyticsManager hands each event to the analytics that Config.plist names (Urban Airship)
 * and to its log, and nothing while the reader has opted out.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class KGAnalyticsManagerTest
{
    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    /**
     * Re-enables Urban Airship analytics after each test so an opt-out does not carry into the
     * next; the isFlying check skips this when takeOff never happened.
     */
    @After
    public void optedIn()
    {
        if (UAirship.isFlying())
        {
            UAirship.shared().getAnalytics().setEnabled(true);
        }
    }

    // The names of the events that reached Urban Airship since the given count.
    private static List<String> airshipEventsSince(int count)
    {
        List<String> names = new ArrayList<>();
        List<CustomEvent> events = UAirship.shared().getAnalytics().getEvents();
        // subList(count, size) drops the events recorded before the count was taken; a count
        // larger than the list would throw IndexOutOfBoundsException.
        for (CustomEvent event : events.subList(count, events.size()))
        {
            names.add(event.getEventName());
        }
        return names;
    }

    private static int airshipEventCount()
    {
        return UAirship.shared().getAnalytics().getEvents().size();
    }

    private static String log() throws Exception
    {
        // The app's log file under the files directory.
        File file = new File(Application.context().getFilesDir(), "Library/Logs/log.txt");
        // A missing log reads as an empty string, so contains checks fail instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void aDownloadReachesTheConfiguredAnalytics() throws Exception
    {
        // The preference below is written before launch so that the push manager finds the earlier
        // tag when it starts.
        AppHost host = new AppHost();
        // Signed in on an earlier run, which tagged the device
        host.application().getSharedPreferences("com.urbanairship.standin", Context.MODE_PRIVATE).edit()
                .putStringSet("tags", Collections.singleton("LoggedIn")).commit();
        host.launch();
        host.tap("Physics World");
        // Counted after launch and the feed tap, so only events caused by the Get tap are
        // compared.
        int sent = airshipEventCount();

        host.tap("Get");

        Document issue = DocumentManager.sharedManager().documentWithUuid("pw-2024-03");
        assertEquals(5, issue.state());
        // The issue opens as it arrives
        assertTrue(airshipEventsSince(sent).containsAll(Arrays.asList("EditionOpened:pw-2024-03", "DownloadCompleted:pw-2024-03")));
        // The download adds its own tag and keeps the tag written before launch.
        assertTrue(UAirship.shared().getPushManager().getTags().containsAll(Arrays.asList("LoggedIn", "DownloadCompleted:pw-2024-03")));
        assertTrue(log().contains("Analytics: trackDownloadStart(pw-2024-03)"));
        assertTrue(log().contains("Analytics: trackDownloadEnd(pw-2024-03)"));

        // A rotation reaches every analytics, the configured ones included
        KGAnalyticsManager.sharedInstance().onConfigurationChanged(new Configuration());
    }

    @Test
    public void nothingIsSentWhileTheReaderHasOptedOut() throws Exception
    {
        new AppHost().launch();
        KGAnalyticsManager analytics = KGAnalyticsManager.sharedInstance();
        // Disabling is stored in UserDefaults as well as applied to the current analytics.
        analytics.setEnabled(false);
        int sent = airshipEventCount();

        analytics.trackLogin();
        analytics.trackSubscriptionPurchase("annual", "GBP", 10.0, null, "T1");

        // An empty list from Arrays.asList equals an empty ArrayList, so this asserts nothing
        // reached Urban Airship since the count.
        assertEquals(Arrays.asList(), airshipEventsSince(sent));
        assertFalse(log().contains("Analytics: trackLogin()"));

        // The next start keeps the choice, for the analytics it adds too
        KGAnalyticsManager.sharedInstance = null;
        // With the field nulled, sharedInstance builds a new manager, which must take the disabled
        // flag from UserDefaults.
        analytics = KGAnalyticsManager.sharedInstance();
        assertTrue(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));
        // An analytics added after the manager was built is silenced too.
        analytics.addAnalytics(KGAnalyticsHelper.customAnalyticsClass("KGUASDKAnalytics", new Dictionary()));
        analytics.trackLogin();
        assertEquals(Arrays.asList(), airshipEventsSince(sent));

        // Opting in again
        analytics.setEnabled(true);
        analytics.trackLogin();
        // Exactly one event, Login: the calls made while disabled left nothing behind to arrive
        // late.
        assertEquals(Arrays.asList("Login"), airshipEventsSince(sent));
        assertTrue(log().contains("Analytics: trackLogin()"));
        // Enabling clears the stored flag again.
        assertFalse(new UserDefaults().boolForKey("KGAnalyticsManagerDisabled"));
    }
}
