package com.altero.pugpig.util;

import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PPDataSourceTest
{
    // Cover, News, Hidden (hidden), Advert (shuffle:3), Feature, Letters (shuffleslots:quiz),
    // Quiz (shuffleinto:quiz), Panorama (landscape), Reviews (portrait), Members (private), Offer (marketing)
    static final File FEED = new File("stubs/content/issues/pw-display-rules/feed.xml").getAbsoluteFile();

    static List<String> titles(DocumentExtendedDataSource pages)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pages.numberOfPages(); i++)
        {
            titles.add(pages.titleForPageNumber(i));
        }
        return titles;
    }

    @Test
    public void hidesPagesAndShufflesPagesIntoTheIssue() throws Exception
    {
        // Nobody is reading with access to private content
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        AtomFeedDataSource issue = (AtomFeedDataSource) new AtomFeedDataSource().initWithPath(FEED.getPath());
        assertEquals(11, issue.numberOfPages());

        // Hidden, shuffled, slot and private pages go, and pages of the other orientation
        assertEquals(Arrays.asList("Cover", "News", "Feature", "Letters", "Reviews", "Offer"),
                titles(PPDataSource.dataSourceWithPredicate(issue, null, "portrait")));
        assertEquals(Arrays.asList("Cover", "News", "Feature", "Letters", "Panorama", "Offer"),
                titles(PPDataSource.dataSourceWithPredicate(issue, null, "landscape")));

        // The predicate sees each page's properties with its token; pages without properties stay
        PPDataSource unoriented = PPDataSource.dataSourceWithPredicate(issue, new Predicate<Dictionary>()
        {
            @Override
            public boolean test(Dictionary properties)
            {
                return properties.objectForKey(PPDataSource.uniquePageTokenKey) != null
                        && properties.objectForKey("http://schema.pugpig.com/orientation") == null;
            }
        }, "portrait");
        assertEquals(Arrays.asList("Cover", "News", "Feature", "Letters", "Offer"), titles(unoriented));

        // The quiz fills the letters' slot; the advert comes every third page counted from the
        // page being opened, round the issue
        PPDataSource shuffled = PPDataSource.dataSourceWithPredicateAndTargetPage(issue, null, "portrait",
                new URL(FEED.toURI().toURL(), "feature.html"), -1, null);
        assertEquals(Arrays.asList("Advert", "Cover", "News", "Feature", "Letters", "Quiz", "Advert", "Reviews", "Offer"),
                titles(shuffled));
        assertEquals(3, shuffled.getOriginalPageNumber(6));
        assertEquals(3, shuffled.shuffleGapForPageNumber(6));
        assertEquals(3, shuffled.pageNumberForURL(new URL(FEED.toURI().toURL(), "feature.html")));
    }
}
