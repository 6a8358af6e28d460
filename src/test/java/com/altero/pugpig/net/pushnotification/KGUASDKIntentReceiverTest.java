/*
 * Checks that a push broadcast reaches KGUASDKIntentReceiver and ends up as analytics calls. A
 * Probe added to the shared KGAnalyticsManager records the background-push hook and each deep link
 * opened, in order. broadcast sends an explicit Intent to the app's package with an alert and
 * optional actions JSON, then settles the paused looper so the receiver's work runs. The tests
 * compare what the Probe heard for received pushes and for opened notifications.
 */
package com.altero.pugpig.net.pushnotification;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.push.PushMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * A push (the Urban Airship stand-in's broadcast) reaches KGUASDKIntentReceiver, which hands its
 * deep link to AppService; AppService passes it to the app, as the analytics hear.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class KGUASDKIntentReceiverTest
{
    /**
     * Records only these two hooks, as strings in call order.
     */
    private static class Probe extends KGAnalyticsContext
    {
        final List<String> heard = new ArrayList<>();

        @Override
        public void trackBackgroundPushReceived()
        {
            heard.add("push received");
        }

        @Override
        public void trackDeepLinkOpened(Uri uri)
        {
            heard.add(uri.toString());
        }
    }

    private AppHost host;
    private Probe probe;

    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    /**
     * A fresh host and probe for each test; the probe joins the analytics of the shared manager.
     */
    @Before
    public void listen()
    {
        host = new AppHost();
        probe = new Probe();
        KGAnalyticsManager.sharedInstance().addAnalytics(probe);
    }

    private void broadcast(String action, String actions)
    {
        // setPackage makes the broadcast explicit to the app; every push carries the same alert.
        Intent intent = new Intent(action).setPackage(host.application().getPackageName())
                .putExtra(PushMessage.EXTRA_ALERT, "The new issue is out");
        // With actions null the extra is left out entirely, not sent empty.
        if (actions != null)
        {
            intent.putExtra(PushMessage.EXTRA_ACTIONS, actions);
        }
        host.application().sendBroadcast(intent);
        // The receiver's work is queued, so settle runs it before the probe is read.
        host.settle();
    }

    @Test
    public void aPushWithADownloadLinkBecomesAppServiceWork()
    {
        // The actions JSON carries the deep link under the "^d" key.
        broadcast(AirshipReceiver.ACTION_PUSH_RECEIVED, "{\"^d\":\"pugpig://download?editionID=pw-2024-03\"}");

        // Two entries in order: the push hook first, then the opened link.
        assertEquals(2, probe.heard.size());
        assertEquals("push received", probe.heard.get(0));
        Uri link = Uri.parse(probe.heard.get(1));
        assertEquals("download", link.getHost());
        assertEquals("pw-2024-03", link.getQueryParameter("editionID"));
        // The link the app gets has triggered_by_push=true appended.
        assertTrue(link.getBooleanQueryParameter("triggered_by_push", false));
    }

    @Test
    public void otherPushesAndOpenedNotifications()
    {
        // Only a download link is acted on as the push arrives; "^u" stands in for a missing "^d"
        broadcast(AirshipReceiver.ACTION_PUSH_RECEIVED, "{\"^d\":\"pugpig://content?editionID=pw-2024-03\"}");
        // A push with no actions at all.
        broadcast(AirshipReceiver.ACTION_PUSH_RECEIVED, null);
        // Neither the content link nor the push without actions was acted on.
        assertEquals(Arrays.asList(), probe.heard);
        // A download link under "^u" is acted on as well.
        broadcast(AirshipReceiver.ACTION_PUSH_RECEIVED, "{\"^u\":\"pugpig://download?editionID=pw-2024-02\"}");
        assertEquals(2, probe.heard.size());
        assertEquals("pw-2024-02", Uri.parse(probe.heard.get(1)).getQueryParameter("editionID"));

        // A tapped notification opens the issue it would download
        probe.heard.clear();
        // Opening the notification turns the download link into a content link for the same
        // edition.
        broadcast(AirshipReceiver.ACTION_NOTIFICATION_OPENED, "{\"^d\":\"pugpig://download?editionID=pw-2024-03\"}");
        assertEquals(1, probe.heard.size());
        Uri link = Uri.parse(probe.heard.get(0));
        assertEquals("content", link.getHost());
        assertEquals("pw-2024-03", link.getQueryParameter("editionID"));
        // An opened notification does not add triggered_by_push.
        assertFalse(link.getBooleanQueryParameter("triggered_by_push", false));
        assertNotNull(host.top());
    }

    @Test
    public void aTappedNotificationWithoutALinkStartsTheApp()
    {
        // An opened notification without actions reaches no analytics hook.
        broadcast(AirshipReceiver.ACTION_NOTIFICATION_OPENED, null);

        assertEquals(Arrays.asList(), probe.heard);
        // The app starts: on its first run, at the feed picker
        assertTrue(host.top() instanceof FeedPickerViewController);
    }
}
