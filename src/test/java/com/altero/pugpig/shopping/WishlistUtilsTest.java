/*
 * Drives the shopping flow inside Robolectric. It opens the free issue in the reader, follows a
 * page's shop link to the product list, shares a product and adds two items to the wishlist. It
 * then opens the wishlist popover from the reader's icon, emails the list and clears it. Each step
 * acts through AppHost (tap, settle, texts, top). Results are read back from the intents AppHost
 * records in otherApps and from the shared WishlistManager's list, so that manager's state carries
 * from step to step.
 */
package com.altero.pugpig.shopping;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.products.ContentViewControllerTest;
import com.altero.pugpig.products.DocumentViewController;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.ShoppingViewController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shop of the free issue (its products.json on the stand-in), sharing a product, and the
 * wishlist filled from it: its popover, email and clearing.
 */
@RunWith(RobolectricTestRunner.class)
public class WishlistUtilsTest
{
    /**
     * Runs once for the whole class, before any test fetches the issue or its products.
     */
    @BeforeClass
    public static void startServer()
    {
        AppHost.startContentServer();
    }

    // The page on show: the current page view of the reader's paged control
    private static WebView pageView(View view)
    {
        // Depth-first search that stops at the first paged control it meets, without looking
        // inside it.
        if (view instanceof PagedDocControlEx)
        {
            return ((PagedDocControlEx) view).currentPageView;
        }
        // The loop condition also checks for a ViewGroup, so a leaf view runs no iterations and
        // falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            WebView found = pageView(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        // Null when the tree has no paged control; shadowOf(page) in the test then fails.
        return null;
    }

    @Test
    public void theWishlistEmailListsEachItem()
    {
        AppHost host = new AppHost();
        DocumentViewController reader = ContentViewControllerTest.openFreeIssue(host);
        ContentViewControllerTest.installSharingApps(host);

        // A page's link to the shop
        WebView page = pageView(reader.getWindow().getDecorView());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "pugpig://browseproductlist");
        // Lets posted work run so the shopping screen is on top before the check.
        host.settle();
        assertTrue(host.top() instanceof ShoppingViewController);
        // A row for each variant of the issue's products (three fit the screen), and a product
        // shared with its link
        List<String> shop = host.texts();
        for (String row : new String[] {"Beginner's refracting telescope (70 mm)", "Beginner's refracting telescope (90 mm)",
                "Physics World mug (Blue)"})
        {
            // The message is the whole list, so a failure shows which rows were found.
            assertTrue(shop.toString(), shop.contains(row));
        }
        host.tap("Share");
        // Sharing goes through a chooser: the last recorded intent is the chooser, and the share
        // itself is inside its EXTRA_INTENT.
        Intent chooser = host.otherApps.get(host.otherApps.size() - 1);
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.notes", shared.getPackage());
        assertEquals("Beginner's refracting telescope", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Beginner's refracting telescope\nhttp://localhost:8340/issues/pw-2024-03/cover.html", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Two taps give a wishlist of two items; the email below lists both the 70 mm and the 90
        // mm variant.
        host.tap("Add to wishlist");
        host.tap("Add to wishlist");
        assertEquals(2, WishlistManager.sharedManager().wishlist().size());

        // Leaving the shop puts the reader back on top, and its toolbar icon opens the popover.
        host.top().onBackPressed();
        host.settle();
        reader.handleIconClick("wishlist");
        host.settle();
        // Each popover row joins the variant's title and its price with a newline.
        assertTrue(host.texts().toString(), host.texts().contains("Beginner's refracting telescope (70 mm)\n£129.00"));
        // The popover fits the 320 dp screen, narrower than its usual 360 dp
        int[] row = new int[2];
        host.visibleView("Beginner's refracting telescope (70 mm)\n£129.00").getLocationOnScreen(row);
        // A non-negative x means the row's left edge is on the screen, not pushed off to the left.
        assertTrue(row[0] >= 0);
        host.tap("Email wishlist");

        // Unlike the share, the email intent is addressed straight to the mail package rather than
        // wrapped in a chooser.
        Intent email = host.otherApps.get(host.otherApps.size() - 1);
        assertEquals("com.example.mail", email.getPackage());
        assertEquals("My Physics World wishlist", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Arrays.asList("shop@example.com"), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body carries each item's title, product code and price.
        assertTrue(body, body.contains("Beginner's refracting telescope (70 mm)"));
        assertTrue(body, body.contains("PW-TEL-70"));
        assertTrue(body, body.contains("£129.00"));
        assertTrue(body, body.contains("Beginner's refracting telescope (90 mm)"));
        assertTrue(body, body.contains("PW-TEL-90"));
        assertTrue(body, body.contains("£189.00"));

        // Clearing asks first, then the popover says the list is empty
        host.tap("Clear");
        // The list is cleared only by the dialog's positive button; settle then lets the popover
        // redraw.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(WishlistManager.sharedManager().wishlist().isEmpty());
        assertTrue(host.texts().contains("Your wishlist is empty."));
    }
}
