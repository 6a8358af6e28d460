/*
 * Robolectric tests of the library screen with a paused main looper: nothing queued runs until a
 * test calls settle or advances the clock. Helpers read the picker's scroll view. grid sorts the
 * visible children by top, then left, and renders each as "promo id" or "title|label". tiles drops
 * the promos, and tile finds one child by title or promo identifier. backToLibrary presses back
 * until the picker is on top again. searchPage and tapLink stand in for a web view, fetching the
 * search page over HTTP and handing a link to its client. Settings changed with configure or theme
 * are restored in finally.
 */
package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PromoCarousel;
import com.altero.pugpig.ui.ScrollView;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library (issue 7), driven as the app runs it: the feed picker, then the
 * DocumentPickerViewController of the content server stand-in's issues (March 2024 free,
 * February 2024 for subscribers, the pinned Quantum special). A tile reads "title|button".
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DocumentPickerViewControllerTest
{
    /**
     * JUnit builds a new instance of the class for each test method, so every test gets its own
     * host.
     */
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startServer()
    {
        // Started once for the class, before the first test launches the app.
        AppHost.startContentServer();
    }

    @Test
    public void thePickerShowsATilePerDocumentOfTheFilterWithItsStateLabel()
    {
        host.launch();
        // Tapping the feed opens its library on the All issues filter, which the first tiles check
        // reads.
        host.tap("Physics World");
        // The pinned issue is left out of All issues; the subscribers' issue cannot be bought here
        assertEquals(Arrays.asList("March 2024|Get", "February 2024|Get"), tiles());
        // Nothing has been downloaded yet, so the Downloaded filter has no tiles.
        host.tap("Downloaded");
        assertEquals(Arrays.asList(), tiles());

        host.tap("All issues");
        // openTile presses March's Get button, which fetches and opens the issue, and then
        // returns, so the tile's label becomes Read.
        openTile("March 2024");
        assertEquals(Arrays.asList("March 2024|Read", "February 2024|Get"), tiles());
        host.tap("Downloaded");
        assertEquals(Arrays.asList("March 2024|Read"), tiles());

        // The library comes back on the filter it was left on
        openTile("March 2024");
        assertEquals(Arrays.asList("March 2024|Read"), tiles());
        assertEquals("Downloaded", selectedFilter(R.id.filtersToolbar));

        // Long-press actions: archiving the issue takes it out of the downloaded list
        tile("March 2024").findViewWithTag(1).performLongClick();
        // For a downloaded issue the long-press offers only Archive. Choosing it brings up a
        // confirmation, and its positive button does the archiving.
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Archive"), Arrays.asList(shadowOf(actions).getItems()));
        shadowOf(actions).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Arrays.asList(), tiles());
        host.tap("All issues");
        // Once archived, the issue shows Get again under All issues.
        assertEquals(Arrays.asList("March 2024|Get", "February 2024|Get"), tiles());
    }

    @Test
    public void filterGroupsComeFromTheFeedsCategoriesAndSearchNarrowsByName()
    {
        host.launch();
        host.tap("Physics World");
        // The first two filters are always there; the last three match the feed's categories, in
        // the order shown.
        assertEquals(Arrays.asList("All issues", "Downloaded", "Astronomy", "Quantum", "Special"), filters(R.id.filtersToolbar));
        host.tap("Astronomy");
        assertEquals(Arrays.asList("March 2024|Get"), tiles());

        // A group of one pinned issue opens it, and the bar stays on the filter it was on
        host.tap("Special");
        assertTrue(host.top() instanceof DocumentViewController);
        assertEquals("pw-quantum-special", ((DocumentViewController) host.top()).currentDocument().uuid());
        // backToLibrary presses back until the picker is on top, so it also works if the reader
        // stacked more than one screen.
        backToLibrary();
        assertEquals("Astronomy", selectedFilter(R.id.filtersToolbar));
        assertEquals(Arrays.asList("March 2024|Get"), tiles());

        host.tap("All issues");
        // search below only sets the field's text, with no keyboard action, so the tiles are read
        // after the list has narrowed on the text change.
        host.tap("Search");
        // Uppercase still matches, so matching ignores case.
        search("FEBRUARY");
        assertEquals(Arrays.asList("February 2024|Get"), tiles());
        // "superconductors" is not in the tile's title, yet February matches, so the search
        // reaches beyond the title shown.
        search("superconductors");
        assertEquals(Arrays.asList("February 2024|Get"), tiles());
        search("neutrinos");
        assertEquals(Arrays.asList(), tiles());
        // Pressing back closes the search and brings the full list back.
        host.top().onBackPressed();
        host.settle();
        assertEquals(Arrays.asList("March 2024|Get", "February 2024|Get"), tiles());
    }

    @Test
    public void aGridPromoComesAfterEverySpacingDocuments()
    {
        host.launch();
        host.tap("Physics World");
        // grid-subscribe (spacing 1) follows the first issue; grid-search (spacing 2) would
        // need two more issues after it
        assertEquals(Arrays.asList("promo hero-welcome", "March 2024|Get", "promo grid-subscribe", "February 2024|Get"), grid());
        // tile finds promos by identifier as well as documents by title. The grid promo's image is
        // checked for a loaded bitmap 400 px high.
        ImageView promoImage = tile("grid-subscribe").findViewById(R.id.promoImage);
        assertEquals(400, ((BitmapDrawable) promoImage.getDrawable()).getBitmap().getHeight());

        // A promo's app link is carried out: the hero's pugpig://account
        tile("hero-welcome").performClick();
        host.settle();
        // The message prints the screen on top if the check fails.
        assertTrue(String.valueOf(host.top()), host.top() instanceof AccountViewController);
        backToLibrary();

        // Searching hides the hero and grid promos
        host.tap("Search");
        search("march");
        // grid is read here rather than tiles, so the hero and grid promos are shown to be gone
        // too.
        assertEquals(Arrays.asList("March 2024|Get"), grid());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEmptyFilterShowsItsMessageAndABusyIndicatorWhileTheFeedLoads()
    {
        // No promos: a hero takes the place of the message
        AppHost.configure("Promo Slots URL", "<string></string>");
        try
        {
            // Full text of the Downloaded filter's empty message.
            String noDownloads = "You have no downloaded issues. Issues you download appear here.";
            host.launch();
            host.tap("Physics World");
            // The feed counts as loading for 15 s after its answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            // With the paused looper, idleFor moves the main clock 16 s, one past the 15 s loading
            // window, and settle then runs what that released.
            host.settle();
            host.tap("Downloaded");
            assertTrue(host.texts().contains(noDownloads));
            // drawnPixels above 0 shows the message is actually painted. That check needs the
            // native graphics mode the test runs in.
            assertTrue(AppHost.drawnPixels(host.visibleView(noDownloads)) > 0);
            // Once loading is over, no busy indicator is in the layout at all.
            assertNull(host.top().findViewById(R.id.documentPickerNoDocsProgress));

            // While the feed is fetched again, the empty list waits behind a busy indicator
            ((AppDelegate) Application.delegate()).refreshDocumentsAndDownload(false);
            // A fresh feed fetch restarts the loading window, so the empty filter now shows the
            // indicator in place of the message.
            host.settle();
            assertNotNull(host.top().findViewById(R.id.documentPickerNoDocsProgress));
            assertFalse(host.texts().contains(noDownloads));
            // Another 16 s ends that window, and the message takes the indicator's place again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            host.settle();
            assertTrue(host.texts().contains(noDownloads));
            assertNull(host.top().findViewById(R.id.documentPickerNoDocsProgress));
        }
        finally
        {
            AppHost.configure();
        }
    }

    @Test
    public void aDownloadCancelsFromTheTileAndTheSubscribersIssueIsNotBought()
    {
        host.launch();
        host.tap("Physics World");
        // The document is looked up once; its state is then read directly while the tile is
        // driven.
        Document march = DocumentManager.sharedManager().documentWithUuid("pw-2024-03");
        // Get starts the download: its progress takes the button's place
        tile("March 2024").findViewWithTag(10).performClick();
        // After Get, the document's state is 3. The tag 10 button is gone and the tag 9 view is
        // shown, and grid then reads the label from the tag 9 view.
        assertEquals(3, march.state());
        assertEquals(View.GONE, tile("March 2024").findViewWithTag(10).getVisibility());
        assertEquals(View.VISIBLE, tile("March 2024").findViewWithTag(9).getVisibility());
        // and the tile's long-press cancels it before anything has arrived
        assertEquals(Arrays.asList("Cancel download"), longPressActions("March 2024"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        host.settle();
        backToLibrary();
        // Cancelling returns the state to 0 and marks the download as cancelled, and the tile
        // reads Get again.
        assertEquals(0, march.state());
        assertTrue(PPDocumentUtils.downloadCancelled(march));
        assertEquals(Arrays.asList("March 2024|Get", "February 2024|Get"), tiles());

        // The subscribers' issue: the stores answer unpaid, so nothing offers to buy it
        Document february = DocumentManager.sharedManager().documentWithUuid("pw-2024-02");
        // Long-pressing the subscribers' issue offers only a preview and a login; longPressActions
        // leaves the dialog open, so it is dismissed here.
        assertEquals(Arrays.asList("Read preview", "Log in"), longPressActions("February 2024"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Its Get button opens the reader, showing the preview and login choices and no buy
        // choice.
        tile("February 2024").findViewWithTag(10).performClick();
        host.settle();
        assertTrue(host.top() instanceof DocumentViewController);
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList("February 2024", "Read preview", "Log in")));
        assertFalse(host.texts().contains("Buy issue"));
        // State 0 and not purchased: the open fetched nothing and recorded no purchase.
        assertEquals(0, february.state());
        assertFalse(february.isPurchased());
    }

    @Test
    public void bannersAndGlobalSearchFollowTheSubscription() throws IOException
    {
        host.launch();
        host.tap("Physics World");
        // The banners are listed in the carousel's child order.
        assertEquals(Arrays.asList("banner-subscribe", "banner-archive"), banners());
        // Subscribing from the banner: the store answers unpaid
        banner("banner-subscribe").performClick();
        host.settle();
        assertEquals("In-App purchasing has been disabled.", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The feed's search page is for subscribers only
        searchAll();
        assertTrue(host.texts().contains("Search is available to subscribers. Please log in or subscribe."));
        // For a non-subscriber, the browser's web view is hidden and the message shows instead.
        assertEquals(View.GONE, webView().getVisibility());
        backToLibrary();

        // The account screen is opened through its app link, as an outside app would open it.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("pugpig://account")));
        host.settle();
        host.tap("Subscriber login");
        ((EditText) host.top().findViewById(R.id.userID)).setText("reader@example.com");
        ((EditText) host.top().findViewById(R.id.password)).setText("physics");
        // The ID and password are filled in first, so the login button submits them.
        host.top().findViewById(R.id.loginButton).performClick();
        host.settle();
        backToLibrary();

        // A subscriber gets no subscribe promos, and the search page
        assertEquals(Arrays.asList("banner-archive"), banners());
        assertFalse(grid().contains("promo grid-subscribe"));
        searchAll();
        // As a subscriber, the browser loads the feed's search page instead of showing the
        // message.
        assertEquals("http://localhost:8340/search.html", shadowOf(webView()).getLastLoadedUrl());
        // It searches the pages of every issue; a result opens the reader at its page
        Map<String, String> found = searchPage("features");
        // searchPage keeps the items in page order, so this checks both which pages match and
        // their order across the three issues.
        assertEquals(Arrays.asList("March 2024: Feature", "February 2024: Feature", "Quantum special: Feature"), new ArrayList<>(found.keySet()));
        // A page with no matches has one list item without a link; its text is the key and its
        // value is null.
        assertEquals(Arrays.asList("No pages match \"quasar\"."), new ArrayList<>(searchPage("quasar").keySet()));
        tapLink(found.get("March 2024: Feature"));
        // settleUntil waits, up to a limit of 30000, until the reader is on top and its document
        // is at state 5. The issue is not downloaded in this test, so it must arrive before these
        // checks.
        assertTrue(host.settleUntil(() -> host.top() instanceof DocumentViewController
                && ((DocumentViewController) host.top()).currentDocument().state() == 5, 30000));
        assertEquals("pw-2024-03", ((DocumentViewController) host.top()).currentDocument().uuid());
        // The result opens the reader at page 2, Feature.
        assertEquals(2, ((DocumentViewController) host.top()).pageControl().pageNumber());
        backToLibrary();

        // A web banner opens its page in the browser
        banner("banner-archive").performClick();
        host.settle();
        // The exact class is compared, so a subclass such as the global search screen fails this
        // check.
        assertEquals(BrowserViewController.class, host.top().getClass());
        assertEquals("http://localhost:8340/search.html", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void withoutTheFilterBarTheDrawerListsTheFiltersAndOpensPinnedIssues()
    {
        // The theme flag is set before launch so the picker is built without its filter bar.
        // theme() in finally restores the default.
        AppHost.theme("Picker.ShowFilterBar", "<false/>");
        try
        {
            host.launch();
            host.tap("Physics World");
            assertEquals(View.GONE, host.top().findViewById(R.id.filtersToolbar).getVisibility());
            PPToolbar toolbar = host.top().findViewById(R.id.documentPickerToolbar);
            // The filters button is found among the toolbar's children by content description, and
            // every child that matches is clicked.
            for (int i = 0; i < toolbar.getChildCount(); i++)
            {
                if ("Filters".contentEquals(String.valueOf(toolbar.getChildAt(i).getContentDescription())))
                {
                    toolbar.getChildAt(i).performClick();
                }
            }
            host.animate();
            // animate finishes the drawer's slide, so it reports open at the start edge.
            assertTrue(((DrawerLayout) host.top().findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
            // The drawer lists the same five filters as the bar, in a TabLayout that filters reads
            // by its id.
            assertEquals(Arrays.asList("All issues", "Downloaded", "Astronomy", "Quantum", "Special"), filters(R.id.filtersMenu));

            host.tap("Astronomy");
            assertEquals(Arrays.asList("March 2024|Get"), tiles());
            host.tap("Special");
            assertEquals("pw-quantum-special", ((DocumentViewController) host.top()).currentDocument().uuid());
            backToLibrary();
            // After returning from the pinned issue, the drawer's selection is still on the filter
            // it was on.
            assertEquals("Astronomy", selectedFilter(R.id.filtersMenu));
        }
        finally
        {
            AppHost.theme();
        }
    }

    /** The document tiles on show, in reading order. */
    private List<String> tiles()
    {
        // Keeps grid's order and drops each entry that starts with "promo ".
        List<String> tiles = new ArrayList<>();
        for (String item : grid())
        {
            if (!item.startsWith("promo "))
            {
                tiles.add(item);
            }
        }
        return tiles;
    }

    /** The tile of the document or the promo in the library's scroll view. */
    private View tile(String name)
    {
        ScrollView scroll = host.top().findViewById(R.id.documentPickerScrollView);
        // Only direct children of the scroll view are searched, and visibility is not checked,
        // unlike in grid. The tag 3 view holds the title. A miss throws an AssertionError that
        // lists the grid on show.
        for (int i = 0; i < scroll.getChildCount(); i++)
        {
            View view = scroll.getChildAt(i);
            View title = view.findViewWithTag(3);
            if ((title != null && name.contentEquals(((TextView) title).getText()))
                    || (view instanceof PromoSlot && name.equals(((PromoSlot) view).identifier())))
            {
                return view;
            }
        }
        throw new AssertionError("No tile " + name + " in " + grid());
    }

    /** The tiles and promos in the library's scroll view, in reading order. */
    private List<String> grid()
    {
        ScrollView scroll = host.top().findViewById(R.id.documentPickerScrollView);
        List<View> views = new ArrayList<>();
        for (int i = 0; i < scroll.getChildCount(); i++)
        {
            // Hidden children are skipped, so a filtered-out tile that still sits in the scroll
            // view is not listed.
            if (scroll.getChildAt(i).getVisibility() == View.VISIBLE)
            {
                views.add(scroll.getChildAt(i));
            }
        }
        // Sorting by top, then left, gives reading order row by row. For example, tiles at (0,0),
        // (0,300) and (400,0) are read in that order, whatever the child order.
        views.sort(Comparator.comparingInt(View::getTop).thenComparingInt(View::getLeft));
        List<String> items = new ArrayList<>();
        for (View view : views)
        {
            View title = view.findViewWithTag(3);
            // Promos are checked first, so a promo is never read as a document tile even if it
            // holds a tag 3 view.
            if (view instanceof PromoSlot)
            {
                items.add("promo " + ((PromoSlot) view).identifier());
            }
            else if (title != null)
            {
                TextView button = view.findViewWithTag(10);
                // The label is the button's text while the button shows; otherwise it is the tag 9
                // view's text.
                TextView status = button.getVisibility() == View.VISIBLE ? button : (TextView) view.findViewWithTag(9);
                items.add(((TextView) title).getText() + "|" + status.getText());
            }
        }
        return items;
    }

    /** The items of the tile's long-press actions. */
    private List<String> longPressActions(String title)
    {
        // Long-presses the tile's tag 1 view and reads the items of the newest dialog. The dialog
        // stays open for the caller to click or dismiss.
        tile(title).findViewWithTag(1).performLongClick();
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
        {
            items.add(item.toString());
        }
        return items;
    }

    private List<String> banners()
    {
        // Each carousel child is cast to PromoSlot, so a child of any other kind fails with a
        // ClassCastException.
        PromoCarousel carousel = host.top().findViewById(R.id.documentPickerPromoCarousel);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < carousel.getChildCount(); i++)
        {
            names.add(((PromoSlot) carousel.getChildAt(i)).identifier());
        }
        return names;
    }

    private View banner(String name)
    {
        PromoCarousel carousel = host.top().findViewById(R.id.documentPickerPromoCarousel);
        // The banner's index in banners() matches its child index. An unknown name gives -1, for
        // which getChildAt returns null.
        return carousel.getChildAt(banners().indexOf(name));
    }

    /** Taps the library's global search icon (in the toolbar's overflow). */
    private void searchAll()
    {
        PPToolbar toolbar = host.top().findViewById(R.id.documentPickerToolbar);
        for (int i = 0; i < toolbar.getMenu().size(); i++)
        {
            if ("Search all".contentEquals(toolbar.getMenu().getItem(i).getTitle()))
            {
                // The item's action view is clicked, not the menu item itself, and every item
                // titled "Search all" is clicked.
                toolbar.getMenu().getItem(i).getActionView().performClick();
            }
        }
        host.settle();
        assertEquals(GlobalSearchViewController.class, host.top().getClass());
    }

    private WebView webView()
    {
        // Takes the web view as the first child of the browser screen's view.
        ViewGroup page = ((BrowserViewController) host.top()).view();
        return (WebView) page.getChildAt(0);
    }

    // The results of the search page on show for the term, as a web view loads it: text to link
    private Map<String, String> searchPage(String term) throws IOException
    {
        String page;
        // Fetches the page last loaded in the web view, with ?q= and the raw term appended, so the
        // term is sent exactly as given.
        try (InputStream in = new URL(shadowOf(webView()).getLastLoadedUrl() + "?q=" + term).openStream())
        {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> results = new LinkedHashMap<>();
        // Each li may open with an a tag. Group 1 is the href and group 2 is the text up to the
        // next '<'. For example, li, then a with href "r?a=1&amp;b=2", then "March 2024: Feature"
        // maps that text to "r?a=1&b=2". Only &quot; in texts and &amp; in links are unescaped,
        // and the LinkedHashMap keeps the page order.
        Matcher result = Pattern.compile("<li>(?:<a href=\"([^\"]*)\">)?([^<]*)").matcher(page);
        while (result.find())
        {
            results.put(result.group(2).replace("&quot;", "\""), result.group(1) != null ? result.group(1).replace("&amp;", "&") : null);
        }
        return results;
    }

    // A tap on a link of the page on show, as the web view hands it to its client
    private void tapLink(final String link)
    {
        WebView page = webView();
        // The request describes a main-frame GET from a user gesture with no redirect, which is
        // how the web view reports a link tap to its client.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest()
        {
            @Override
            public Uri getUrl()
            {
                return Uri.parse(link);
            }

            @Override
            public boolean isForMainFrame()
            {
                return true;
            }

            @Override
            public boolean isRedirect()
            {
                return false;
            }

            @Override
            public boolean hasGesture()
            {
                return true;
            }

            @Override
            public String getMethod()
            {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders()
            {
                return new LinkedHashMap<>();
            }
        });
        // The client's handling may start screens or downloads, and settle lets them run before
        // the caller checks.
        host.settle();
    }

    private List<String> filters(int id)
    {
        TabLayout bar = host.top().findViewById(id);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++)
        {
            // String.valueOf keeps a tab with no text from failing; it reads as "null".
            names.add(String.valueOf(bar.getTabAt(i).getText()));
        }
        return names;
    }

    private String selectedFilter(int id)
    {
        TabLayout bar = host.top().findViewById(id);
        // Reads the text of the tab at the selected position.
        return String.valueOf(bar.getTabAt(bar.getSelectedTabPosition()).getText());
    }

    /** Types into the library's search field. */
    private void search(String phrase)
    {
        // Same field layout as the reader's search bar, but no keyboard action is fired; settle
        // runs the filtering that the text change starts.
        ViewGroup toolbar = host.top().findViewById(R.id.searchToolbar);
        EditText field = (EditText) ((ViewGroup) toolbar.getChildAt(2)).getChildAt(0);
        field.setText(phrase);
        host.settle();
    }

    /** Taps the tile's button (downloading the issue if need be), then goes back to the library. */
    private void openTile(String title)
    {
        // The tag 10 button opens the issue, fetching it first if needed. Either the reader or the
        // user details screen is accepted on top.
        tile(title).findViewWithTag(10).performClick();
        host.settle();
        assertTrue(String.valueOf(host.top()), host.top() instanceof DocumentViewController || host.top() instanceof UserDetailsViewController);
        backToLibrary();
    }

    private void backToLibrary()
    {
        // Presses back one screen at a time, settling after each, until the picker is on top. It
        // does nothing if the picker already is.
        while (!(host.top() instanceof DocumentPickerViewController))
        {
            host.top().onBackPressed();
            host.settle();
        }
    }
}
