package com.altero.pugpig.products;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.ScrollView;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader (issue 8), driven as the app runs it: the free issue pw-2024-03 is downloaded from the
 * content server stand-in through the library and opened in DocumentViewController. Its pages are
 * cover.html, news.html and feature.html (protected); February 2024, for subscribers, has a preview.
 * Under Robolectric a web view draws nothing, so the tests read what the page control loads into
 * its web views and where links go.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DocumentViewControllerTest
{
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startServer()
    {
        AppHost.startContentServer();
    }

    @Test
    public void aDownloadedIssueOpensAtItsFirstPageWithTheReadersSettingsInjected()
    {
        DocumentViewController reader = openMarchIssue();
        PPPagedDocControl pages = reader.pageControl();
        assertEquals(0, pages.pageNumber());
        assertEquals(3, pages.numberOfPages());
        ShadowWebView.LoadDataWithBaseURL load = loaded(pages);
        assertEquals(pages.dataSource().urlForPageNumber(0).toExternalForm(), load.baseUrl);
        assertTrue(load.baseUrl, load.baseUrl.startsWith("file:") && load.baseUrl.endsWith("/pw-2024-03/cover.html"));
        assertTrue(load.data, load.data.contains("<h1>Cover</h1>") && load.data.contains("pp-is-android") && !load.data.contains("pp-is-nightmode"));

        // Text size cycles through the configured sizes (0.85, 1.0, 1.25) from the first, which
        // a fresh install shows
        assertEquals(85, pages.innerPagedDocControlEx().currentPageView.getSettings().getTextZoom());
        reader.handleIconClick("textresize");
        host.settle();
        assertEquals(100, pages.innerPagedDocControlEx().currentPageView.getSettings().getTextZoom());
        reader.handleIconClick("textresize");
        host.settle();
        assertEquals(125, pages.innerPagedDocControlEx().currentPageView.getSettings().getTextZoom());

        // Night mode reaches the page on show at once, and the pages loaded after it
        reader.handleIconClick("nightmodetoggle");
        host.settle();
        assertTrue(shadowOf(pages.innerPagedDocControlEx().currentPageView).getLastEvaluatedJavascript().contains("add(\"pp-is-nightmode\")"));
        swipeToNextPage(pages);
        assertEquals(1, pages.pageNumber());
        assertTrue(loaded(pages).data.contains("add(\"pp-is-nightmode\")"));
        assertEquals(125, pages.innerPagedDocControlEx().currentPageView.getSettings().getTextZoom());
    }

    @Test
    public void turningToPageTwoSavesThePositionAndReopeningRestoresIt()
    {
        DocumentViewController reader = openMarchIssue();
        swipeToNextPage(reader.pageControl());
        assertEquals(1, reader.pageControl().pageNumber());
        assertTrue(loaded(reader.pageControl()).baseUrl.endsWith("/news.html"));
        File state = new File(reader.currentDocument().configurationPath(), "pageControlState.plist");
        Dictionary saved = Dictionary.withContentsOfFile(state.getPath());
        assertEquals("pw-2024-03-news", ((Dictionary) saved.objectForKey("token")).objectForKey("uniqueId"));

        reader = reopenMarchIssue();
        assertEquals(1, reader.pageControl().pageNumber());
        assertTrue(loaded(reader.pageControl()).baseUrl.endsWith("/news.html"));

        // A position older than the configuration's return-to-front-page timeout (12 hours) is
        // not restored
        saved = Dictionary.withContentsOfFile(state.getPath());
        saved.setObject(new Date(System.currentTimeMillis() - 13 * 3600 * 1000L), "timestamp");
        host.top().onBackPressed();
        host.settle();
        saved.writeToFile(state.getPath());
        reader = reopenMarchIssue();
        assertEquals(0, reader.pageControl().pageNumber());
    }

    @Test
    public void linksMoveWithinTheIssueOrGoToTheBrowserAndProtectedPagesShowThePaywall()
    {
        DocumentViewController reader = openMarchIssue();
        PPPagedDocControl pages = reader.pageControl();
        String cover = loaded(pages).baseUrl;

        // A page link (as the web view resolves it against the page) moves to that page
        assertTrue(followLink(pages, cover.replace("cover.html", "news.html")));
        assertEquals(1, pages.pageNumber());
        assertTrue(loaded(pages).baseUrl.endsWith("/news.html"));
        assertEquals(View.GONE, reader._paywall.getVisibility());

        // The page's first image opens the image viewer on that image
        assertTrue(followLink(pages, "pugpig://onImageClick/0"));
        ImageViewController images = (ImageViewController) host.top();
        assertEquals(1, images.numberOfPages());
        assertTrue(images.urlForPageNumber(images.pageNumber()).toExternalForm().endsWith("/pw-2024-03/images/news.png"));
        host.top().onBackPressed();
        host.settle();

        // A link with an anchor moves to its page too; the feature page is protected, so an unpaid
        // reader gets the paywall over it
        assertTrue(followLink(pages, cover.replace("cover.html", "feature.html#telescopes")));
        assertEquals(2, pages.pageNumber());
        assertEquals(View.VISIBLE, reader._paywall.getVisibility());
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("Feature", "Features from March 2024", "Log in")));
        // The reader can still swipe away from it, and the paywall leaves with the page
        swipe(pages, 1);
        assertEquals(1, pages.pageNumber());
        assertEquals(View.GONE, reader._paywall.getVisibility());
        assertTrue(followLink(pages, cover));
        assertEquals(0, pages.pageNumber());

        // A link out of the issue opens the browser, and the reader stays on its page
        assertTrue(followLink(pages, "http://localhost:8340/search.html"));
        assertTrue(host.top() instanceof BrowserViewController);
        assertEquals("http://localhost:8340/search.html", shadowOf(findWebView(host.top().getWindow().getDecorView())).getLastLoadedUrl());
        assertEquals(0, pages.pageNumber());
    }

    @Test
    public void whereTheTestStoreSellsTheFreeIssuesPaywallOffersNoPurchase()
    {
        AppHost.configure("Development Mode", "<true/>");
        try
        {
            DocumentViewController reader = openMarchIssue();
            reader.pageControl().setPageNumber(2, false);
            host.settle();
            assertEquals(View.VISIBLE, reader._paywall.getVisibility());
            assertTrue(host.texts().toString(), host.texts().contains("Log in"));
            assertFalse(host.texts().contains("Buy issue"));
        }
        finally
        {
            AppHost.configure();
        }
    }

    @Test
    public void theCoverShowsWhileAnIssueDownloadsAndThePagesReplaceIt()
    {
        host.launch();
        host.tap("Physics World");
        DocumentViewController reader = openIssue("February 2024");
        PPPagedDocControl pages = reader.pageControl();
        // For subscribers: not downloaded, the reader shows its cover and what the reader can do
        assertEquals(View.GONE, ((View) pages).getVisibility());
        assertEquals(View.VISIBLE, pages.coverView().getVisibility());
        assertTrue(((BitmapDrawable) pages.coverView().getDrawable()).getBitmap().getWidth() > 0);
        assertEquals(Arrays.asList("February 2024", "Read preview", "Log in"), host.texts().subList(0, 3));

        // The preview downloading: still the cover, and the download can be cancelled
        host.visibleView("Read preview").performClick();
        assertEquals(3, reader.currentDocument().state());
        assertEquals(View.VISIBLE, pages.coverView().getVisibility());
        assertEquals(Arrays.asList("February 2024", "Cancel download"), host.texts().subList(0, 2));

        // Downloaded: its pages replace the cover
        host.settle();
        assertEquals(5, reader.currentDocument().state());
        assertEquals(View.VISIBLE, ((View) pages).getVisibility());
        assertEquals(View.GONE, pages.coverView().getVisibility());
        assertTrue(pages.isFullPageMode());
        assertTrue(loaded(pages).baseUrl.endsWith("/pw-2024-02-sample/cover.html"));
    }

    @Test
    public void withPageZoomingTheReaderZoomsOutToThumbnailsOverTheSynopsisAndIntoAPage()
    {
        AppHost.configure("Enable Can Zoom Pages", "<true/>");
        try
        {
            DocumentViewController reader = openMarchIssue();
            PPPagedDocControl pages = reader.pageControl();
            assertTrue(pages.isFullPageMode());
            swipeToNextPage(pages);
            toolbarIcon(reader, "Pages").performClick();
            host.settle();
            assertFalse(pages.isFullPageMode());
            PagedDocThumbnailControl thumbnails = null;
            for (int i = 0; i < ((ViewGroup) pages).getChildCount(); i++)
            {
                if (((ViewGroup) pages).getChildAt(i) instanceof PagedDocThumbnailControl)
                {
                    thumbnails = (PagedDocThumbnailControl) ((ViewGroup) pages).getChildAt(i);
                }
            }
            ViewGroup strip = (ViewGroup) thumbnails.getChildAt(0);
            assertEquals(View.VISIBLE, thumbnails.getVisibility());
            assertEquals(3, strip.getChildCount());
            // The thumbnail of the page left is in the middle, its synopsis beneath
            assertEquals(1, (int) pages.thumbPageNumber());
            assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("News", "News from March 2024", "Archive")));

            View third = strip.getChildAt(2);
            thumbnails.scrollTo(third.getLeft() + third.getWidth() / 2 - thumbnails.getWidth() / 2, 0);
            host.settle();
            assertEquals(2, (int) pages.thumbPageNumber());
            assertTrue(host.texts().toString(), host.texts().contains("Features from March 2024"));

            // A thumbnail zooms into its page; back zooms out again, and back once more leaves
            strip.getChildAt(0).performClick();
            host.settle();
            assertTrue(pages.isFullPageMode());
            assertEquals(0, pages.pageNumber());
            assertTrue(loaded(pages).baseUrl.endsWith("/cover.html"));
            host.top().onBackPressed();
            host.settle();
            assertFalse(pages.isFullPageMode());
            assertEquals(0, (int) pages.thumbPageNumber());
            host.top().onBackPressed();
            host.settle();
            assertTrue(host.top() instanceof DocumentPickerViewController);
        }
        finally
        {
            AppHost.configure();
        }
    }

    @Test
    public void withoutTheLibraryThePagesIconShowsAThumbnailStripThatMovesToTheTappedPage()
    {
        AppHost.configure("Enable Doc Picker", "<false/>", "Enable Auto Document Open", "<true/>");
        try
        {
            host.launch();
            host.tap("Physics World");
            assertTrue(host.settleUntil(() -> host.top() instanceof DocumentViewController
                    && ((DocumentViewController) host.top()).currentDocument().state() == 5, 20000));
            DocumentViewController reader = (DocumentViewController) host.top();
            PPPagedDocControl pages = reader.pageControl();
            swipeToNextPage(pages);
            PagedDocThumbnailControl thumbnails = reader.thumbnailControl();
            assertEquals(View.GONE, thumbnails.getVisibility());
            toolbarIcon(reader, "Pages").performClick();
            host.settle();
            assertEquals(View.VISIBLE, thumbnails.getVisibility());
            ViewGroup strip = (ViewGroup) thumbnails.getChildAt(0);
            assertEquals(3, strip.getChildCount());
            // The page on show is highlighted
            assertEquals(1f, strip.getChildAt(1).getAlpha(), 0f);
            assertTrue(strip.getChildAt(2).getAlpha() < 1f);

            strip.getChildAt(2).performClick();
            host.settle();
            assertEquals(2, pages.pageNumber());
            assertTrue(loaded(pages).baseUrl.endsWith("/feature.html"));
            assertEquals(1f, strip.getChildAt(2).getAlpha(), 0f);
            toolbarIcon(reader, "Pages").performClick();
            host.settle();
            assertEquals(View.GONE, thumbnails.getVisibility());
        }
        finally
        {
            AppHost.configure();
        }
    }

    @Test
    public void theToolbarFollowsEachPagesHeaderStyleAndHidesWithScrollAndDoubleTap()
    {
        DocumentViewController reader = openMarchIssue();
        PPPagedDocControl pages = reader.pageControl();
        PPToolbar toolbar = reader.findViewById(R.id.documentToolbar);
        // The cover's header style is "display: none; hide_toc"
        assertEquals(View.GONE, toolbar.getVisibility());
        swipeToNextPage(pages);
        // The news page's is "display: block": the toolbar, titled with the section
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("News", toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        // Without page zooming there is no thumbnail view to go to
        assertNull(toolbarIcon(reader, "Pages"));
        swipe(pages, 1);
        assertEquals(View.GONE, toolbar.getVisibility());
        assertNull(toolbar.getNavigationIcon());
        swipeToNextPage(pages);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // Below the top of the page, reading on hides the toolbar and going back up shows it
        pages.innerPagedDocControlEx().currentPageView.scrollTo(0, 400);
        drag(pages, -100);
        assertEquals(View.GONE, toolbar.getVisibility());
        drag(pages, 100);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        // A double tap hides it and shows it again
        doubleTap(pages);
        assertEquals(View.GONE, toolbar.getVisibility());
        doubleTap(pages);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
    }

    @Test
    public void pageCommandsReachTheAnalyticsThePredicateAndTheJavascriptBridge() throws Exception
    {
        DocumentViewController reader = openMarchIssue();
        PPPagedDocControl pages = reader.pageControl();
        String cover = loaded(pages).baseUrl;

        assertTrue(followLink(pages, "pugpig://trackAnalyticsEvent?quiz=answered"));
        assertTrue(log(), log().contains("Analytics: trackCustomHTMLInteraction(quiz=answered)"));

        // The predicate command narrows the pages to those it keeps, and moves to the page given
        String news = cover.replace("cover.html", "news.html");
        assertTrue(followLink(pages, "pugpig://pugpigPredicate?predicate=" + URLEncoder.encode("section=News,Features", "UTF-8")
                + "&url=" + URLEncoder.encode(news, "UTF-8")));
        assertEquals(2, pages.numberOfPages());
        assertEquals(0, pages.pageNumber());
        assertEquals(news, loaded(pages).baseUrl);
        assertTrue(pages.dataSource().urlForPageNumber(1).toExternalForm().endsWith("/feature.html"));

        // Other commands go to the JavaScript bridge, which answers the page's callback
        assertTrue(followLink(pages, "pugpig://log?message=Quiz+loaded&callback=quiz.done"));
        assertTrue(log().contains("Page: Quiz loaded"));
        ShadowWebView page = shadowOf(pages.innerPagedDocControlEx().currentPageView);
        assertEquals("if(typeof quiz.done==='function')quiz.done(true);", page.getLastEvaluatedJavascript());
        assertTrue(followLink(pages, "pugpig://vote?callback=quiz.done"));
        assertEquals("if(typeof quiz.done==='function')quiz.done(false);", page.getLastEvaluatedJavascript());
    }

    /** Hands a link tapped in the page on show to the page's web view client, as the web view does. */
    private boolean followLink(PPPagedDocControl pages, String url)
    {
        android.webkit.WebView view = pages.innerPagedDocControlEx().currentPageView;
        boolean handled = shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        host.settle();
        return handled;
    }

    private static android.webkit.WebView findWebView(View view)
    {
        if (view instanceof android.webkit.WebView)
        {
            return (android.webkit.WebView) view;
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                android.webkit.WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    private DocumentViewController openMarchIssue()
    {
        host.launch();
        host.tap("Physics World");
        return reopenMarchIssue();
    }

    /** Goes back to the library and taps the March issue's button (Get, then Read). */
    private DocumentViewController reopenMarchIssue()
    {
        return openIssue("March 2024");
    }

    /** Goes back to the library and taps the button of the issue of that title. */
    private DocumentViewController openIssue(String name)
    {
        while (!(host.top() instanceof DocumentPickerViewController))
        {
            host.top().onBackPressed();
            host.settle();
        }
        Activity library = host.top();
        ScrollView tiles = library.findViewById(R.id.documentPickerScrollView);
        for (int i = 0; i < tiles.getChildCount(); i++)
        {
            View title = tiles.getChildAt(i).findViewWithTag(3);
            if (title != null && name.contentEquals(((TextView) title).getText()))
            {
                tiles.getChildAt(i).findViewWithTag(10).performClick();
            }
        }
        host.settle();
        if (host.top() instanceof UserDetailsViewController)
        {
            // Asked on the third opening of an issue (the configuration's "User Details")
            host.top().onBackPressed();
            host.settle();
        }
        return (DocumentViewController) host.top();
    }

    private static ShadowWebView.LoadDataWithBaseURL loaded(PPPagedDocControl pages)
    {
        return shadowOf(pages.innerPagedDocControlEx().currentPageView).getLastLoadDataWithBaseURL();
    }

    private void swipeToNextPage(PPPagedDocControl pages)
    {
        swipe(pages, -1);
    }

    /**
     * A quick swipe across the middle of the pages, by the reader's finger on the screen (-1 from
     * right to left, to the next page; 1 back).
     */
    private void swipe(PPPagedDocControl pages, int direction)
    {
        swipe(host, pages, direction);
    }

    static void swipe(AppHost host, PPPagedDocControl pages, int direction)
    {
        View view = pages.innerPagedDocControlEx();
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        float y = origin[1] + view.getHeight() / 2f;
        float x = origin[0] + view.getWidth() * (direction < 0 ? 0.8f : 0.2f);
        float step = direction * view.getWidth() * 0.1f;
        long t = SystemClock.uptimeMillis();
        Activity screen = host.top();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 6; i++)
        {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * step, y, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, x + 6 * step, y, 0));
        host.settle();
    }

    private String log() throws Exception
    {
        File file = new File(host.application().getFilesDir(), "Library/Logs/log.txt");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The toolbar's icon of that label, or null when the toolbar does not carry it. */
    private static View toolbarIcon(DocumentViewController reader, String label)
    {
        Menu menu = ((PPToolbar) reader.findViewById(R.id.documentToolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
        {
            if (label.contentEquals(menu.getItem(i).getTitle()))
            {
                return menu.getItem(i).getActionView();
            }
        }
        return null;
    }

    /** Two quick taps in the middle of the pages. */
    private void doubleTap(PPPagedDocControl pages)
    {
        float[] centre = centre(pages);
        long t = SystemClock.uptimeMillis();
        Activity screen = host.top();
        for (long down : new long[] {t, t + 100})
        {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, centre[0], centre[1], 0));
        }
        host.settle();
    }

    /** A slow vertical drag of the reader's finger across the middle of the pages (negative: up). */
    private void drag(PPPagedDocControl pages, float dy)
    {
        float[] centre = centre(pages);
        long t = SystemClock.uptimeMillis();
        Activity screen = host.top();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        for (int i = 1; i <= 5; i++)
        {
            screen.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, centre[0], centre[1] + i * dy / 5, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, centre[0], centre[1] + dy, 0));
        host.settle();
    }

    private static float[] centre(PPPagedDocControl pages)
    {
        View view = pages.innerPagedDocControlEx();
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        return new float[] {origin[0] + view.getWidth() / 2f, origin[1] + view.getHeight() / 2f};
    }
}
