/*
 * Checks PPDocumentUtils' download, cancel and archive calls end to end, with Robolectric and the
 * local content server. Each test launches an AppHost, taps the feed and looks a Document up by
 * uuid in the shared DocumentManager. It starts a user-requested download, then calls settle so
 * the queued work runs before the asserts. Those asserts read the document's state and progress,
 * the files in its cache, and the notification posted for it.
 */
package com.altero.pugpig.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPDocumentUtilsTest
{
    /**
     * The server is started once for the class, before any AppHost launches and asks it for feeds.
     */
    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    @Test
    public void theFreeSampleOfASubscriberIssueDownloadsAndItsPagesRead() throws Exception
    {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        Document document = DocumentManager.sharedManager().documentWithUuid("pw-2024-02");
        // The issue needs authorisation, yet the download below runs with no credentials and still
        // ends with the document needing it, so what arrives is the two-page sample checked
        // further down.
        assertTrue(document.requiresAuthorisation());

        PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
        // settle drains the queued download work; without it state and progress would still be
        // read mid-download.
        host.settle();

        assertEquals(5, document.state());
        assertEquals(1f, document.downloadProgress(), 0f);
        assertTrue(document.requiresAuthorisation());
        List<String> texts = host.texts();
        // The text that follows the issue's title in the host's list of texts is its button, which
        // must now read Read.
        assertEquals("Read", texts.get(texts.indexOf("February 2024") + 1));

        // The sample's pages, read from the cache with the assets their manifests list
        DocumentExtendedDataSource pages = (DocumentExtendedDataSource) document.dataSource();
        assertEquals(2, pages.numberOfPages());
        assertEquals("News", pages.titleForPageNumber(1));
        File page = new File(pages.urlForPageNumber(1).toURI());
        assertTrue(new String(Files.readAllBytes(page.toPath()), "UTF-8").contains("content=\"pw-2024-02\""));
        assertTrue(new File(page.getParentFile(), "images/news.png").isFile());
        // The page sits in the same directory as the cached feed, the path the cache derives from
        // sourceURL, so pages and their listed assets share that folder.
        assertEquals(page.getParentFile(), new File(document.cache().filePathForURL(document.sourceURL)).getParentFile());
        assertTrue(document.sourceURL.getPath().endsWith("/pw-2024-02-sample/feed.xml"));

        // The download's notification follows the document's state to the end
        NotificationManager notifications = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the uuid's String hashCode, the id the download's
        // notification must be posted with.
        Notification shown = shadowOf(notifications).getNotification("pw-2024-02".hashCode());
        assertEquals("Downloaded", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("February 2024", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aCancelledDownloadGoesBackAndAnArchivedIssueLosesItsContent() throws Exception
    {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        Document document = DocumentManager.sharedManager().documentWithUuid("pw-quantum-special");
        // Kept because a cancel must put the document back in whatever state it started in.
        int before = document.state();

        PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
        // Cancelled before settle, so none of the queued download work has run yet.
        PPDocumentUtils.cancelDownloading(document);
        host.settle();
        assertEquals(before, document.state());
        assertTrue(PPDocumentUtils.downloadCancelled(document));
        // Progress goes back to 0, not to wherever the cancelled download stopped.
        assertEquals(0f, document.downloadProgress(), 0f);

        PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
        host.settle();
        assertEquals(5, document.state());
        assertFalse(PPDocumentUtils.downloadFailed(document));
        File feed = new File(document.cache().filePathForURL(document.sourceURL));
        assertTrue(feed.isFile());

        // Archiving removes the cached feed file and drops the data source, and state returns to
        // 0.
        PPDocumentUtils.archive(document);
        host.settle();
        assertEquals(0, document.state());
        assertFalse(feed.exists());
        assertNull(document.dataSource());
    }
}
