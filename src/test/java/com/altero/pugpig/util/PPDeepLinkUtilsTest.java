/*
 * Checks the two rewrites of push links. deepLinkReceivedUri, for a push that arrives, keeps only
 * download links and adds triggered_by_push=true. It returns null for any other link and for null.
 * deepLinkClickedUri, for a push the user opens, turns a download link into a content link for the
 * same edition without the flag, and passes other links through with their query.
 */
package com.altero.pugpig.util;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The forms the push links take (KGUASDKIntentReceiver): as AppDelegate routes them by host and
 * DownloadService reads their edition and push flag.
 */
@RunWith(RobolectricTestRunner.class)
public class PPDeepLinkUtilsTest
{
    @Test
    public void receivedPushesActOnlyOnDownloadLinksAndFlagThem()
    {
        Uri download = PPDeepLinkUtils.deepLinkReceivedUri("pugpig://download?editionID=pw-2024-03");
        assertEquals("download", download.getHost());
        assertEquals("pw-2024-03", download.getQueryParameter("editionID"));
        // The default is false when the parameter is absent, so true proves the flag was added.
        assertTrue(download.getBooleanQueryParameter("triggered_by_push", false));

        // A download link with no editionID is still kept, and the edition stays unset.
        Uri latest = PPDeepLinkUtils.deepLinkReceivedUri("pugpig://download");
        assertEquals("download", latest.getHost());
        assertNull(latest.getQueryParameter("editionID"));
        assertTrue(latest.getBooleanQueryParameter("triggered_by_push", false));

        // Other hosts, web links and null all give null.
        assertNull(PPDeepLinkUtils.deepLinkReceivedUri("pugpig://content?editionID=pw-2024-03"));
        assertNull(PPDeepLinkUtils.deepLinkReceivedUri("http://localhost:8340/issues/pw-2024-03/news.html"));
        assertNull(PPDeepLinkUtils.deepLinkReceivedUri(null));
    }

    @Test
    public void openedPushesOpenTheIssueInsteadOfDownloadingIt()
    {
        Uri opened = PPDeepLinkUtils.deepLinkClickedUri("pugpig://download?editionID=pw-2024-03");
        assertEquals("content", opened.getHost());
        assertEquals("pw-2024-03", opened.getQueryParameter("editionID"));
        assertFalse(opened.getBooleanQueryParameter("triggered_by_push", false));

        // Links other than download keep their host and query as they are.
        Uri settings = PPDeepLinkUtils.deepLinkClickedUri("pugpig://settings?index=1");
        assertEquals("settings", settings.getHost());
        assertEquals("1", settings.getQueryParameter("index"));

        assertNull(PPDeepLinkUtils.deepLinkClickedUri(null));
    }
}
