/*
 * Checks that a download whose feed the server answers with 404 fails after retries. The withdrawn
 * feed is added to DocumentManager, downloaded as a user request and settled. The test then reads
 * the document's failure flags and cause, the retry lines in the app's log, and the alert that
 * reports the failure.
 */
package com.altero.pugpig.net.newsstand;

import android.app.AlertDialog;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPDownloadDelegateTest
{
    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    @Test
    public void aFailingAssetIsRetriedThenFailsTheDownload() throws Exception
    {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        // An issue whose feed the server no longer has
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(new URL("http://localhost:8340/feeds/withdrawn.xml"), false, null);
        host.settle();
        Document document = DocumentManager.sharedManager().documentWithUuid("pw-withdrawn");

        PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
        host.settle();

        // A failed download leaves the document at state 0.
        assertEquals(0, document.state());
        assertTrue(PPDocumentUtils.downloadFailed(document));
        assertFalse(PPDocumentUtils.downloadCancelled(document));
        // The failure cause is the HTTP status, 404 Not Found.
        assertEquals(404, document.downloadFailureCause());
        String log = new String(Files.readAllBytes(new File(host.application().getFilesDir(), "Library/Logs/log.txt").toPath()), "UTF-8");
        // The asset is retried up to attempt 3, then failed at attempt 3.
        assertTrue(log.contains("Asset retrying (attempt 3): /issues/pw-withdrawn/feed.xml"));
        assertTrue(log.contains("Asset failing (attempt 3): /issues/pw-withdrawn/feed.xml"));
        // There is no fourth attempt.
        assertFalse(log.contains("Asset retrying (attempt 4)"));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Download failed", shadowOf(alert).getTitle().toString());
        // The message starts with the failed issue's title.
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Withdrawn issue"));
    }
}
