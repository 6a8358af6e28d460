/*
 * Launches the app, opens the issue by tapping its title and plants two cache files that the issue
 * does not list, one of them with a header file. It then downloads the issue and checks that the
 * planted files and that header file are gone. It also checks that every file the feed and its
 * manifests list is still there, including the header file of a kept page.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GarbageCollectorTest
{
    static final String ISSUE = "http://localhost:8340/issues/pw-2024-03/";

    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    @Test
    public void aDownloadLeavesOnlyWhatTheIssueAndItsManifestsList() throws Exception
    {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        Document document = DocumentManager.sharedManager().documentWithUuid("pw-2024-03");

        // Left in the cache by an earlier edition of the issue
        DocumentCache cache = document.cache();
        URL oldPage = new URL(ISSUE + "old-feature.html");
        URL oldImage = new URL(ISSUE + "images/old.png");
        cache.setData("old".getBytes(), oldPage);
        // Storing headers gives the old page a ".plist" file beside its data, so the test can
        // check that this file goes as well.
        cache.setHeaderFields(com.altero.pugpig.util.Dictionary.withObject("text/html", "Content-Type"), oldPage);
        cache.setData("old".getBytes(), oldImage);

        PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
        host.settle();
        assertEquals(5, document.state());

        assertFalse(new File(cache.filePathForURL(oldPage)).exists());
        assertFalse(new File(cache.filePathForURL(oldPage) + ".plist").exists());
        assertFalse(new File(cache.filePathForURL(oldImage)).exists());
        for (String kept : new String[] { "feed.xml", "cover.html", "feature.html", "feature.manifest", "images/feature.png",
                "style.css", "content.zip" })
        {
            assertTrue(kept, new File(cache.filePathForURL(new URL(ISSUE + kept))).isFile());
        }
        // The kept page's header file stays, unlike the old page's.
        assertTrue(new File(cache.filePathForURL(new URL(ISSUE + "feature.html")) + ".plist").isFile());
    }
}
