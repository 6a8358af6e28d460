/*
 * Robolectric tests that open the free issue through AppHost and drive the reader's tools by
 * passing icon names to handleIconClick. They then check visible texts, page numbers, the
 * scrapbook's page count and the intents the host recorded for other apps. openFreeIssue gets each
 * test to the reader with the issue at state 5. visibleTexts turns a view tree into the list of
 * texts that most assertions compare. Tests that change a setting with AppHost.configure call it
 * again with no arguments in finally, so the next test starts from the defaults.
 */
package com.altero.pugpig.products;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.sharing.FileProvider;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPTiledTableOfContentsProvider;
import com.altero.pugpig.ui.StackedTableOfContentsProvider;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.util.OnlineSearch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's tools on the stand-in's free issue pw-2024-03 (pages Cover, News, Feature; Feature
 * is protected and not for the scrapbook): contents, search, audio, sharing and the scrapbook.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentViewControllerTest
{
    /**
     * Runs once before the first test of the class, so the content server is already answering
     * when openFreeIssue first taps Get.
     */
    @BeforeClass
    public static void startServer()
    {
        AppHost.startContentServer();
    }

    /** Starts the app, picks the feed and gets the free issue, which opens in the reader. */
    public static DocumentViewController openFreeIssue(AppHost host)
    {
        // The taps only work in this order: launch shows the feed list, the feed's name opens its
        // library, and Get fetches the issue and opens it. The reader is whatever screen is on top
        // afterwards, cast without a check. State 5 is the state every test here expects before it
        // drives the reader.
        host.launch();
        host.tap("Physics World");
        host.tap("Get");
        DocumentViewController reader = (DocumentViewController) host.top();
        assertEquals("pw-2024-03", reader.currentDocument().uuid());
        assertEquals(5, reader.currentDocument().state());
        return reader;
    }

    /**
     * Installs a mail app, an app that shares plain text and an image viewer, as a device has
     * them; and the app's file provider, which Android creates as the app starts.
     */
    public static void installSharingApps(AppHost host)
    {
        // The provider is built from the info the package manager resolves for the app's authority
        // (with its metadata) and then created, so content URIs under that authority point at a
        // live provider.
        Robolectric.buildContentProvider(FileProvider.class).create(host.application().getPackageManager()
                .resolveContentProvider("org.obmeno.publishing.physicsworldmagazine.fileprovider", PackageManager.GET_META_DATA));
        ShadowPackageManager packages = shadowOf(host.application().getPackageManager());
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Share");
        ComponentName images = new ComponentName("com.example.images", "com.example.images.View");
        // Each component is registered as an activity first, and the intent filters below are then
        // attached to these registered components.
        packages.addActivityIfNotPresent(mail);
        packages.addActivityIfNotPresent(notes);
        packages.addActivityIfNotPresent(images);
        // The mail app takes only SENDTO with a mailto scheme, the notes app only SEND of plain
        // text, and the image app only VIEW of PNG. This lets the sharing code find an email
        // target and a generic text target by action.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mail, mailto);
        packages.addIntentFilterForActivity(notes, IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
        packages.addIntentFilterForActivity(images, IntentFilter.create(Intent.ACTION_VIEW, "image/png"));
    }

    /**
     * Walks the tree depth-first, parent before children, in child index order. It collects each
     * non-empty text of a visible TextView. A view that is not VISIBLE cuts off its whole subtree,
     * so text under a hidden parent never counts. The order follows the hierarchy, not screen
     * position: a header TextView before its rows gives "Cover", "Cover" for a section and its
     * article of the same name.
     */
    static List<String> visibleTexts(View view)
    {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE)
        {
            // An EditText is a TextView too, so a visible field with typed text is collected as
            // well.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            {
                texts.add(((TextView) view).getText().toString());
            }
            // The instanceof test sits in the loop condition, so a plain view runs no iterations
            // and is never cast to ViewGroup.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void search(AppHost host, DocumentViewController reader, String term)
    {
        // The field is taken as the first child of the toolbar's third child; the casts only hold
        // for that layout. Firing IME_ACTION_SEARCH starts the search the way the keyboard's
        // search key does, and settle lets the results lay out before a test reads them.
        ViewGroup toolbar = (ViewGroup) reader.findViewById(R.id.searchToolbar);
        EditText field = (EditText) ((ViewGroup) toolbar.getChildAt(2)).getChildAt(0);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        host.settle();
    }

    // The promo slot shown inside the view, if any
    static PromoSlot promoIn(View view)
    {
        // Depth-first, returning the first PromoSlot in child order. The view passed in is not
        // tested itself, only its descendants, and null means none was found. Nested slots are not
        // searched, since a slot is returned as soon as it is met.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View child = ((ViewGroup) view).getChildAt(i);
            PromoSlot promo = (child instanceof PromoSlot) ? (PromoSlot) child : promoIn(child);
            if (promo != null)
            {
                return promo;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void contentsListShowsSectionsAndArticlesAndARowTapMovesTheReader()
    {
        // A fresh host is built in each test, so no reader state carries over between tests.
        AppHost host = new AppHost();
        DocumentViewController reader = openFreeIssue(host);

        // Pages are counted from 0 (Cover 0, News 1, Feature 2). Showing News before the contents
        // opens is why the selection check below expects 1.
        reader.pageControl().setPageNumber(1, false);
        host.settle();

        reader.handleIconClick("tableofcontents");
        // animate runs the opening animation to its end, so the open flag and the contents rows
        // are in place before they are read.
        host.animate();
        assertTrue(reader.tableOfContentsIsOpen());
        TableOfContentsControl contents = (TableOfContentsControl) reader.tableOfContentsProvider().tableOfContentsView();
        // Each section heading and each article row has its own text. Sections Cover and News hold
        // an article of the same name, hence the pairs, and the Features section holds the page
        // titled Feature.
        assertEquals(Arrays.asList("Cover", "Cover", "News", "News", "Features", "Feature"), visibleTexts(contents));
        // Above it, the contents hero of the issue's topic (Astronomy)
        assertEquals("toc-astronomy", promoIn(reader.findViewById(R.id.tableOfContentsContainer)).identifier());
        // The selection follows the page on show
        assertEquals(1, contents.selectedPageNumber());

        // Tapping the Feature row moves the reader to page 2 and, after the animation, closes the
        // contents.
        host.tap("Feature");
        host.animate();
        assertEquals(2, reader.pageControl().pageNumber());
        assertFalse(reader.tableOfContentsIsOpen());
    }

    @Test
    public void searchForAWordOfPageThreeFindsPageThree()
    {
        AppHost host = new AppHost();
        DocumentViewController reader = openFreeIssue(host);

        reader.handleIconClick("search");
        // The lowercase term still finds the page titled Feature. The single hit yields two texts:
        // the title, then a longer text starting with the title and followed by the page's
        // description.
        search(host, reader, "feature");
        List<String> results = visibleTexts(reader.searchControl());
        assertEquals(Arrays.asList("Feature", "Feature Features from March 2024. Telescopes, exoplanets and the dark sky."), results);

        // Tapping the hit's title moves the reader to the page it names.
        host.tap("Feature");
        assertEquals(2, reader.pageControl().pageNumber());

        // A word on no page: no rows, and the panel says so
        reader.handleIconClick("search");
        search(host, reader, "quasar");
        // visibleTexts shows no hit rows at all here, only the empty message.
        assertEquals(Arrays.asList("No results"), visibleTexts(reader.searchControl()));
    }

    @Test
    public void sharingAPageBuildsEmailAndGenericIntentsWithItsTitleAndText()
    {
        AppHost host = new AppHost();
        DocumentViewController reader = openFreeIssue(host);
        installSharingApps(host);
        reader.pageControl().setPageNumber(1, false);
        // finishPageLoads(3) lets three page loads complete before sharing. That way the News
        // page's title, text and snapshot exist when the share is built.
        host.finishPageLoads(3);

        reader.handleIconClick("share");
        host.settle();
        // The chooser is the last intent the host recorded as sent to other apps. Its EXTRA_INTENT
        // carries the mail target, and the first entry of EXTRA_INITIAL_INTENTS carries the
        // generic one.
        Intent chooser = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("com.example.mail", email.getPackage());
        // The subject only has to end with the page title, so a prefix is allowed. The subject is
        // also passed as the message, so a failure prints what was sent.
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT), email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("News"));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("News from March 2024"));
        assertTrue(body, body.contains("http://localhost:8340/issues/pw-2024-03/news.html"));
        // The page shares its snapshot too: the reader took it once the issue had downloaded
        assertEquals("content://org.obmeno.publishing.physicsworldmagazine.fileprovider/Sharing/shared_image.png",
                String.valueOf(email.getParcelableExtra(Intent.EXTRA_STREAM)));

        // Unlike the mail subject, the generic intent's subject is exactly the page title.
        Intent generic = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_SEND, generic.getAction());
        assertEquals("com.example.notes", generic.getPackage());
        assertEquals("News", generic.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(generic.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8340/issues/pw-2024-03/news.html"));
    }

    @Test
    public void addingAPageToTheScrapbookAndRemovingItChangesItsPageCount()
    {
        AppHost host = new AppHost();
        DocumentViewController reader = openFreeIssue(host);
        reader.pageControl().setPageNumber(1, false);
        host.settle();

        // The direct toggle puts the page on show into the scrapbook or takes it out. Here News
        // goes in, giving a count of 1.
        reader.handleIconClick("scrapbookdirecttoggle");
        host.settle();
        assertEquals(1, reader.appDelegate().scrapbook().dataSource().numberOfPages());

        // The Feature page is marked "scrapbook: no": the toggle leaves the scrapbook as it is
        reader.pageControl().setPageNumber(2, false);
        host.settle();
        reader.handleIconClick("scrapbookdirecttoggle");
        host.settle();
        assertEquals(1, reader.appDelegate().scrapbook().dataSource().numberOfPages());

        // Back on News, the same toggle now removes it, taking the count from 1 to 0.
        reader.pageControl().setPageNumber(1, false);
        host.settle();
        reader.handleIconClick("scrapbookdirecttoggle");
        host.settle();
        assertEquals(0, reader.appDelegate().scrapbook().dataSource().numberOfPages());

        // Added again with the cover, the pages show on the scrapbook screen, which the scrapbook
        // menu opens; they swipe, and the details follow the page on show
        reader.handleIconClick("scrapbookdirecttoggle");
        // The toggle just above re-adds News without a settle. The cover then goes in too, so the
        // scrapbook ends with two pages.
        reader.pageControl().setPageNumber(0, false);
        host.settle();
        reader.handleIconClick("scrapbookdirecttoggle");
        host.settle();
        // Unlike the direct toggle, this icon opens a menu dialog. On the cover, which is now in
        // the scrapbook, it offers removal and opening.
        reader.handleIconClick("scrapbooktoggle");
        host.settle();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(Arrays.asList("Remove from scrapbook", "Open scrapbook"), visibleTexts(menu));
        // Position 1 is "Open scrapbook"; the row's view, its position and its id are passed as a
        // real tap would pass them.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        host.settle();
        assertTrue(host.top() instanceof ScrapbookingViewController);
        PPPagedDocControl pages = ((ScrapbookingViewController) host.top()).pageControl();
        assertEquals(2, pages.numberOfPages());
        // The current page view has to be visible, not just loaded, for its text to count in
        // host.texts().
        assertEquals(View.VISIBLE, pages.innerPagedDocControlEx().currentPageView.getVisibility());
        assertTrue(host.texts().toString(), host.texts().contains("News from March 2024"));
        // News shows first; one swipe with -1 moves the scrapbook to page 1, the cover.
        DocumentViewControllerTest.swipe(host, pages, -1);
        assertEquals(1, pages.pageNumber());
        assertTrue(host.texts().toString(), host.texts().contains("Cover from March 2024"));
    }

    @Test
    public void theConfiguredTiledProviderShowsATileAPageAndATapMovesTheReader()
    {
        AppHost host = new AppHost();
        // The setting is read when the app launches, so it must be set before openFreeIssue. The
        // no-argument configure in finally restores the default provider for later tests.
        AppHost.configure("TableOfContentsProvider Class", "<string>PPTiledTableOfContentsProvider</string>");
        try
        {
            DocumentViewController reader = openFreeIssue(host);
            reader.handleIconClick("tableofcontents");
            host.animate();
            assertTrue(reader.tableOfContentsProvider() instanceof PPTiledTableOfContentsProvider);
            GridView tiles = (GridView) reader.tableOfContentsProvider().tableOfContentsView();
            // The grid has one tile per page carrying only the page title, so it shows three texts
            // where the list shows six.
            assertEquals(Arrays.asList("Cover", "News", "Feature"), visibleTexts(tiles));
            host.tap("Feature");
            host.animate();
            assertEquals(2, reader.pageControl().pageNumber());
            assertFalse(reader.tableOfContentsIsOpen());
        }
        finally
        {
            AppHost.configure();
        }
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void theConfiguredStackedProviderShowsTheSectionsAndArticles()
    {
        AppHost host = new AppHost();
        AppHost.configure("TableOfContentsProvider Class", "<string>StackedTableOfContentsProvider</string>");
        try
        {
            DocumentViewController reader = openFreeIssue(host);
            reader.handleIconClick("tableofcontents");
            host.animate();
            assertTrue(reader.tableOfContentsProvider() instanceof StackedTableOfContentsProvider);
            // These are the same six texts as the default list in the first test, run at the same
            // 800dp screen height.
            assertEquals(Arrays.asList("Cover", "Cover", "News", "News", "Features", "Feature"),
                    visibleTexts(reader.tableOfContentsProvider().tableOfContentsView()));
        }
        finally
        {
            AppHost.configure();
        }
    }

    @Test
    public void onlineSearchAsksTheIssuesSearchTemplate()
    {
        AppHost host = new AppHost();
        AppHost.configure("Enable Online Search", "<true/>");
        try
        {
            DocumentViewController reader = openFreeIssue(host);
            // The factory is asked directly, with a placeholder term and the reader's data source,
            // to show that the setting makes it build an OnlineSearch.
            assertTrue(reader.searchControl().searchFactory.buildSearch("x", reader.pageControl().dataSource()) instanceof OnlineSearch);
            reader.handleIconClick("search");
            search(host, reader, "features");
            List<String> results = visibleTexts(reader.searchControl());
            // The online query "features" yields the same two texts as the local search for
            // "feature", and the same tap target.
            assertEquals(Arrays.asList("Feature", "Feature Features from March 2024. Telescopes, exoplanets and the dark sky."), results);
            host.tap("Feature");
            assertEquals(2, reader.pageControl().pageNumber());
        }
        finally
        {
            AppHost.configure();
        }
    }

    @Test
    public void theAudioPanelListsTheIssuesTrackAndPlaysAndPausesIt()
    {
        AppHost host = new AppHost();
        DocumentViewController reader = openFreeIssue(host);
        // The device's player knows the News page's track (ten minutes long)
        Uri track = Uri.parse("http://localhost:8340/issues/pw-2024-03/audio/news.wav");
        // The shadow player only prepares a data source it has media info for. The info gives a
        // length of 600000 ms (the ten minutes) and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.application(), track), new ShadowMediaPlayer.MediaInfo(600000, 0));

        reader.handleIconClick("audio");
        host.settle();
        assertTrue(host.texts().toString(), host.texts().contains("1. News in brief"));
        // Tapping the numbered row starts that track, and its title becomes the current track
        // title.
        host.tap("1. News in brief");
        assertTrue(reader._audioControl.playing());
        assertEquals("News in brief", reader._audioControl.currentTrackTitle());

        // The panel's play icon shows the state and pauses the track
        Menu sounds = ((Toolbar) reader.findViewById(R.id.soundsToolbar)).getMenu();
        // The loop keeps the action view of the last menu item titled Play and stays null if there
        // is none. That view's selected state mirrors playback.
        View play = null;
        for (int i = 0; i < sounds.size(); i++)
        {
            play = "Play".contentEquals(sounds.getItem(i).getTitle()) ? sounds.getItem(i).getActionView() : play;
        }
        assertTrue(play.isSelected());
        // A click on the same view pauses the track and clears its selected state.
        play.performClick();
        host.settle();
        assertFalse(reader._audioControl.playing());
        assertFalse(play.isSelected());
    }

    @Test
    public void facebookAndTwitterAreOfferedWhenTheirAppsAreInstalled()
    {
        AppHost host = new AppHost();
        DocumentViewController reader = openFreeIssue(host);
        installSharingApps(host);
        ShadowPackageManager packages = shadowOf(host.application().getPackageManager());
        // Each of the two packages gets a Share activity that answers plain-text SEND, next to the
        // mail and notes apps.
        for (String app : new String[] {"com.facebook.katana", "com.twitter.android"})
        {
            ComponentName share = new ComponentName(app, app + ".Share");
            packages.addActivityIfNotPresent(share);
            packages.addIntentFilterForActivity(share, IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
        }
        reader.pageControl().setPageNumber(1, false);
        host.settle();

        reader.handleIconClick("share");
        host.settle();
        Intent chooser = host.otherApps.get(host.otherApps.size() - 1);
        // With these apps present, the chooser's main intent targets the first app rather than
        // mail, and its text is the page URL alone.
        Intent facebook = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("http://localhost:8340/issues/pw-2024-03/news.html", facebook.getStringExtra(Intent.EXTRA_TEXT));
        // The first extra intent targets the second app. Its text is the page title, a space, then
        // the URL.
        Intent twitter = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals("News http://localhost:8340/issues/pw-2024-03/news.html", twitter.getStringExtra(Intent.EXTRA_TEXT));
    }
}
