/*
 * Reads a three-page issue feed from disk and checks each per-page accessor of the Atom data
 * source. It covers titles, page URLs, ids, summary, author and date, categories grouped by
 * scheme, and links grouped by rel. It also checks the reverse lookup from a URL to its page
 * number and the null answers past the last page. Pages are numbered from zero in feed order.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AtomFeedDataSourceTest
{
    /**
     * Category scheme URIs, used as keys of the dictionaries that propertiesForPageNumber returns.
     */
    static final String SECTION = "http://schema.pugpig.com/section";
    static final String ACCESS = "http://schema.pugpig.com/access";

    // The issue feed as a download leaves it: a file whose relative links resolve beside it
    static File issue(String name)
    {
        // Absolute, so that its file URL is a full path that can serve as the base for relative
        // URLs.
        return new File("stubs/content/issues/" + name).getAbsoluteFile();
    }

    @Test
    public void readsPagesTitlesCategoriesAndLinksOfAnIssue() throws Exception
    {
        File folder = issue("pw-2024-03");
        AtomFeedDataSource pages = (AtomFeedDataSource) new AtomFeedDataSource().initWithPath(new File(folder, "feed.xml").getPath());

        assertEquals(3, pages.numberOfPages());
        assertEquals(Arrays.asList("Cover", "News", "Feature"),
                Arrays.asList(pages.titleForPageNumber(0), pages.titleForPageNumber(1), pages.titleForPageNumber(2)));
        assertEquals(new File(folder, "news.html").toURI().toURL(), pages.urlForPageNumber(1));
        assertEquals("pw-2024-03-feature", pages.uniqueIdForPageNumber(2));
        assertEquals("News from March 2024", pages.summaryForPageNumber(1));
        assertEquals("Physics World", pages.authorForPageNumber(0));
        assertEquals(1709283600000L, pages.dateForPageNumber(0).getTime());

        // Categories by scheme
        assertEquals("Features", pages.sectionForPageNumber(2));
        assertEquals("cover", pages.pageTypeForPageNumber(0));
        assertEquals(Collections.singletonList("protected"), pages.propertiesForPageNumber(2, ACCESS));
        // A scheme that none of the page's categories uses gives null, not an empty list.
        assertNull(pages.propertiesForPageNumber(2, "http://schema.pugpig.com/display"));
        Dictionary properties = pages.propertiesForPageNumber(1);
        assertEquals(Collections.singletonList("News"), properties.objectForKey(SECTION));
        // The whole term is one value: "url; screenshot" is not split at the semicolon.
        assertEquals(Collections.singletonList("url; screenshot"), properties.objectForKey("http://schema.pugpig.com/sharing_mode"));
        // The dictionary holds one key per scheme, each mapped to a list of terms; the News page
        // uses seven schemes.
        assertEquals(7, properties.count());

        // Links by rel: relative ones resolve against the feed, absolute ones stay
        URL base = folder.toURI().toURL();
        assertEquals(new URL("http://localhost:8340/issues/pw-2024-03/cover.html"), pages.externalURLForPageNumber(0));
        assertEquals(new URL(base, "images/news.png"), pages.linkForPageNumber(1, "icon"));
        assertEquals(Collections.singletonList(new URL("http://localhost:8340/issues/pw-2024-03/audio/news.wav")),
                pages.linksForPageNumber(1, "enclosure"));
        // A rel the page has no links for gives null rather than an empty list.
        assertNull(pages.linksForPageNumber(2, "enclosure"));
        Dictionary links = pages.relatedLinksForPageNumber(0);
        assertEquals(Collections.singletonList(new URL(base, "cover.manifest")), links.objectForKey("related"));
        assertEquals(Collections.singletonList(new URL(base, "content.zip")), links.objectForKey("enclosure"));
        assertEquals(Collections.singletonList(new URL(base, "cover.html")), links.objectForKey("alternate"));

        // A page URL matches on path and query; the fragment is ignored
        assertEquals(2, pages.pageNumberForURL(new URL(base, "feature.html#top")));
        // A different query makes it a different URL, so no page matches and the answer is -1.
        assertEquals(-1, pages.pageNumberForURL(new URL(base, "feature.html?x=1")));
        assertEquals(-1, pages.pageNumberForURL(new URL(base, "missing.html")));

        // Past the last page there is nothing
        assertNull(pages.urlForPageNumber(3));
        assertNull(pages.titleForPageNumber(3));
        // Page 3 equals numberOfPages, the first number past the end.
        assertNull(pages.relatedLinksForPageNumber(3));
    }
}
