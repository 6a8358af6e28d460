/*
 * Drives a push message that carries a download link through the app's own receivers and services
 * under Robolectric. The looper is paused, so queued work runs only when AppHost settles it. Each
 * test first writes the stored endpoint and clears the shared notification list. It then
 * broadcasts RECEIVED or OPENED intents and polls with settleUntil until the named documents reach
 * state 5. NotificationHistory records every posted notification in order, so progress updates
 * that replace one another under a single id can still be read back. The content server is started
 * once per class, before any test runs.
 */
package com.altero.pugpig.products;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/**
 * A push with a download link, received while the app is not running (a feed was chosen on an
 * earlier run): the Urban Airship stand-in's broadcast, KGUASDKIntentReceiver, AppService and
 * DownloadService, as JobScheduler runs them.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = PushDownloadTest.NotificationHistory.class)
public class PushDownloadTest
{
    /** Every notification the app posts, in order (the system keeps only the latest of an id). */
    @Implements(android.app.NotificationManager.class)
    public static class NotificationHistory extends ShadowNotificationManager
    {
        /**
         * Static, so the shadow instance Robolectric creates and the test methods share one list.
         * It lives across tests, which is why feedChosenOnAnEarlierRun clears it before each test.
         */
        static final List<Notification> posted = new ArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification)
        {
            // Recorded before delegating, so the superclass still keeps its own latest-per-id view
            // for other shadow queries.
            posted.add(notification);
            super.notify(tag, id, notification);
        }
    }

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    private void feedChosenOnAnEarlierRun()
    {
        NotificationHistory.posted.clear();
        // Writes to the same private preferences file and key the app reads. commit() is
        // synchronous, so the value is stored before any broadcast is handled.
        host.application().getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE).edit()
                .putString("KGActiveEndpoint", "http://localhost:8340/feeds/issues.xml").commit();
    }

    private static boolean downloaded(String editionID)
    {
        Document document = DocumentManager.sharedManager().documentWithUuid(editionID);
        // A null document means the manager does not know the edition yet. Any state other than 5
        // counts as not downloaded.
        return document != null && document.state() == 5;
    }

    // Received one after the other, and let run until the issues are downloaded; the first issue
    private Document push(final String... editionIDs)
    {
        for (String editionID : editionIDs)
        {
            // The link goes into a hand-built JSON actions extra, so an edition ID is inserted
            // into the JSON string unescaped.
            String deepLink = "pugpig://download?editionID=" + editionID;
            host.application().sendBroadcast(new Intent("com.urbanairship.push.RECEIVED").setPackage(host.application().getPackageName())
                    .putExtra("com.urbanairship.push.ALERT", "A new issue is out")
                    .putExtra("com.urbanairship.actions", "{\"^d\":\"" + deepLink + "\"}"));
        }
        // Every broadcast is sent before any settling, so the pushes arrive back to back. The
        // boolean from settleUntil is dropped here, so a 30000 ms timeout only shows in the
        // caller's asserts.
        host.settleUntil(() -> Arrays.stream(editionIDs).allMatch(PushDownloadTest::downloaded), 30000);
        // Only the first edition's document is returned. With several IDs, the caller checks the
        // others through downloaded().
        return DocumentManager.sharedManager().documentWithUuid(editionIDs[0]);
    }

    @Test
    public void pushWithDownloadLinkDownloadsTheIssueWithProgress()
    {
        feedChosenOnAnEarlierRun();
        assertEquals(5, push("pw-2024-03").state());
        List<String> progress = new ArrayList<>();
        for (Notification n : NotificationHistory.posted)
        {
            // Keeps only notifications whose text is the issue's title, so other notifications
            // posted meanwhile are ignored.
            if ("March 2024".equals(n.extras.getString(Notification.EXTRA_TEXT)))
            {
                // Each entry is the title plus the progress maximum, for example "Downloading
                // 100". getInt returns 0 when no progress bar was set.
                progress.add(n.extras.getString(Notification.EXTRA_TITLE) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }
        assertTrue(progress.toString(), progress.contains("Downloading 100"));
        // The last notification for the issue must be the finished one with no progress bar, which
        // reads as "Downloaded 0".
        assertEquals("Downloaded 0", progress.get(progress.size() - 1));
    }

    @Test
    public void twoPushesCloseTogetherDownloadBothIssues()
    {
        feedChosenOnAnEarlierRun();
        push("pw-2024-03", "pw-quantum-special");
        assertTrue(downloaded("pw-2024-03"));
        assertTrue(downloaded("pw-quantum-special"));
    }

    @Test
    public void tappingTheNotificationWhileTheAppIsClosedOpensTheIssue()
    {
        feedChosenOnAnEarlierRun();
        push("pw-2024-03");
        // After the push alone no activity is on top, so the download ran without opening any
        // screen.
        assertNull(host.top());

        host.application().sendBroadcast(new Intent("com.urbanairship.push.OPENED").setPackage(host.application().getPackageName())
                .putExtra("com.urbanairship.push.ALERT", "A new issue is out")
                .putExtra("com.urbanairship.actions", "{\"^d\":\"pugpig://download?editionID=pw-2024-03\"}"));
        // The OPENED broadcast carries the same link as the push. Its handling must start the
        // reader for that edition even though no activity was running.
        assertTrue(host.settleUntil(() -> host.top() instanceof DocumentViewController, 30000));
        assertEquals("pw-2024-03", ((DocumentViewController) host.top()).currentDocument().uuid());
    }

    @Test
    public void subscribersPushDownloadsTheWholeIssueNotItsSample()
    {
        feedChosenOnAnEarlierRun();
        // Signed in on an earlier run: the publisher login keeps its token in the preferences
        Dictionary login = (Dictionary) ((ArrayList<?>) PPConfig.sharedConfig().dictionaryForKey("Authorisation").objectForKey("Pugpig Authorisations")).get(0);
        // Single-element arrays let the anonymous handler write results that the lambda and the
        // asserts read afterwards.
        final AuthError[] error = new AuthError[1];
        final boolean[] answered = new boolean[1];
        new PPPugpigAuthorisation().initWithDictionary(login).loginWithSubscriberData(Dictionary.withObjectsAndKeys("reader@example.com", "email", "physics", "password"),
                new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler()
                {
                    @Override
                    public void run(AuthError e)
                    {
                        error[0] = e;
                        answered[0] = true;
                    }
                });
        // The login answers asynchronously. Waiting on answered, not on error, tells a success
        // with a null error apart from no answer yet.
        assertTrue(host.settleUntil(() -> answered[0], 20000));
        assertNull(error[0]);

        Document issue = push("pw-2024-02");
        assertEquals(5, issue.state());
        // Three pages is the count expected for the whole issue after a subscriber login, rather
        // than for its sample.
        assertEquals(3, issue.dataSource().numberOfPages());
    }
}
