/*
 * Checks that a filtered data source over an issue feed keeps only the pages a predicate accepts,
 * numbers them again from zero, and translates page numbers between itself and the source beneath
 * in both directions. A first filter judges pages by number on the feed itself. A second filter,
 * built on the first with an entry predicate, shows that lookups pass through both layers down to
 * the feed's entries.
 */
package com.altero.pugpig.data_source_filter;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class KGFilteredDataSourceTest
{
    @Test
    public void renumbersTheAcceptedPagesAndMapsBothWays() throws Exception
    {
        File folder = new File("stubs/content/issues/pw-2024-03").getAbsoluteFile();
        AtomFeedDataSource issue = (AtomFeedDataSource) new AtomFeedDataSource().initWithPath(new File(folder, "feed.xml").getPath());
        // Expected URLs are built against the issue folder's file URL, since the feed's relative
        // links resolve beside feed.xml.
        URL base = folder.toURI().toURL();

        // Only the articles: News (1) and Feature (2)
        KGFilteredDataSource articles = new KGFilteredDataSource(issue, new KGFilteredDataSource.FilterPredicate()
        {
            @Override
            public boolean apply(DocumentExtendedDataSource source, int pageNumber)
            {
                // The predicate is handed the source beneath and that source's own page number, so
                // it judges by the original numbering; the cover's type is "cover", so only pages
                // 1 and 2 pass.
                return "article".equals(source.pageTypeForPageNumber(pageNumber));
            }
        });
        assertEquals(2, articles.numberOfPages());
        assertEquals("News", articles.titleForPageNumber(0));
        assertEquals("Features", articles.sectionForPageNumber(1));
        assertEquals(new URL(base, "images/feature.png"), articles.linkForPageNumber(1, "icon"));
        // Filtered page 1 is original page 2; filtered page 2 lies past the two accepted pages, so
        // the answer is -1. The reverse map gives 1 for original 2, and -1 for the cover at 0,
        // which was dropped.
        assertEquals(2, articles.getOriginalPageNumber(1));
        assertEquals(-1, articles.getOriginalPageNumber(2));
        assertEquals(1, articles.getFilteredPageNumber(2));
        assertEquals(-1, articles.getFilteredPageNumber(0));
        // The upper-case name is still expected to find filtered page 1, while cover.html, a page
        // of the feed but not of the filter, gives -1.
        assertEquals(1, articles.pageNumberForURL(new URL(base, "FEATURE.html")));
        assertEquals(-1, articles.pageNumberForURL(new URL(base, "cover.html")));
        assertEquals("pw-2024-03-feature", articles.entryForPageNumber(1).uniqueId());

        // A filter of a filter reaches the feed's entries through both
        KGFilteredDataSource feature = new KGFilteredDataSource(articles, new Predicate<AtomEntry>()
        {
            @Override
            public boolean test(AtomEntry entry)
            {
                // This constructor takes a predicate on feed entries rather than on a source and
                // page number.
                return entry.title().equals("Feature");
            }
        });
        assertEquals(1, feature.numberOfPages());
        assertEquals(new URL(base, "feature.html"), feature.urlForPageNumber(0));
        assertEquals("pw-2024-03-feature", feature.entryForPageNumber(0).uniqueId());
        // Here the original numbering is that of the articles filter, not the feed: its page 1 is
        // this filter's page 0.
        assertEquals(0, feature.getFilteredPageNumber(1));
    }
}
