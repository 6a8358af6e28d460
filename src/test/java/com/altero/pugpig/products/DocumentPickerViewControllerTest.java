package com.altero.pugpig.products;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.ui.ScrollView;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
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
    private final AppHost host = new AppHost();

    @BeforeClass
    public static void startServer()
    {
        AppHost.startContentServer();
    }

    @Test
    public void thePickerShowsATilePerDocumentOfTheFilterWithItsStateLabel()
    {
        host.launch();
        host.tap("Physics World");
        // The pinned issue is left out of All issues; the subscribers' issue cannot be bought here
        assertEquals(Arrays.asList("March 2024|Get", "February 2024|Get"), tiles());
        host.tap("Downloaded");
        assertEquals(Arrays.asList(), tiles());

        host.tap("All issues");
        openTile("March 2024");
        assertEquals(Arrays.asList("March 2024|Read", "February 2024|Get"), tiles());
        host.tap("Downloaded");
        assertEquals(Arrays.asList("March 2024|Read"), tiles());

        // The library comes back on the filter it was left on
        openTile("March 2024");
        assertEquals(Arrays.asList("March 2024|Read"), tiles());
        assertEquals("Downloaded", selectedFilter());

        // Long-press actions: archiving the issue takes it out of the downloaded list
        tile("March 2024").findViewWithTag(1).performLongClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Archive"), Arrays.asList(shadowOf(actions).getItems()));
        shadowOf(actions).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(Arrays.asList(), tiles());
        host.tap("All issues");
        assertEquals(Arrays.asList("March 2024|Get", "February 2024|Get"), tiles());
    }

    @Test
    public void filterGroupsComeFromTheFeedsCategoriesAndSearchNarrowsByName()
    {
        host.launch();
        host.tap("Physics World");
        assertEquals(Arrays.asList("All issues", "Downloaded", "Astronomy", "Quantum", "Special"), filters());
        host.tap("Astronomy");
        assertEquals(Arrays.asList("March 2024|Get"), tiles());

        // A group of one pinned issue opens it, and the bar stays on the filter it was on
        host.tap("Special");
        assertTrue(host.top() instanceof DocumentViewController);
        assertEquals("pw-quantum-special", ((DocumentViewController) host.top()).currentDocument().uuid());
        backToLibrary();
        assertEquals("Astronomy", selectedFilter());
        assertEquals(Arrays.asList("March 2024|Get"), tiles());

        host.tap("All issues");
        host.tap("Search");
        search("FEBRUARY");
        assertEquals(Arrays.asList("February 2024|Get"), tiles());
        search("superconductors");
        assertEquals(Arrays.asList("February 2024|Get"), tiles());
        search("neutrinos");
        assertEquals(Arrays.asList(), tiles());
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
        ImageView promoImage = tile("grid-subscribe").findViewById(R.id.promoImage);
        assertEquals(400, ((BitmapDrawable) promoImage.getDrawable()).getBitmap().getHeight());

        // A promo's app link is carried out: the hero's pugpig://account
        tile("hero-welcome").performClick();
        host.settle();
        assertTrue(String.valueOf(host.top()), host.top() instanceof AccountViewController);
        backToLibrary();

        // Searching hides the hero and grid promos
        host.tap("Search");
        search("march");
        assertEquals(Arrays.asList("March 2024|Get"), grid());
    }

    /** The document tiles on show, in reading order. */
    private List<String> tiles()
    {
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
            if (scroll.getChildAt(i).getVisibility() == View.VISIBLE)
            {
                views.add(scroll.getChildAt(i));
            }
        }
        views.sort(Comparator.comparingInt(View::getTop).thenComparingInt(View::getLeft));
        List<String> items = new ArrayList<>();
        for (View view : views)
        {
            View title = view.findViewWithTag(3);
            if (view instanceof PromoSlot)
            {
                items.add("promo " + ((PromoSlot) view).identifier());
            }
            else if (title != null)
            {
                TextView button = view.findViewWithTag(10);
                TextView status = button.getVisibility() == View.VISIBLE ? button : (TextView) view.findViewWithTag(9);
                items.add(((TextView) title).getText() + "|" + status.getText());
            }
        }
        return items;
    }

    private List<String> filters()
    {
        TabLayout bar = host.top().findViewById(R.id.filtersToolbar);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getTabCount(); i++)
        {
            names.add(String.valueOf(bar.getTabAt(i).getText()));
        }
        return names;
    }

    private String selectedFilter()
    {
        TabLayout bar = host.top().findViewById(R.id.filtersToolbar);
        return String.valueOf(bar.getTabAt(bar.getSelectedTabPosition()).getText());
    }

    /** Types into the library's search field. */
    private void search(String phrase)
    {
        ViewGroup toolbar = host.top().findViewById(R.id.searchToolbar);
        EditText field = (EditText) ((ViewGroup) toolbar.getChildAt(2)).getChildAt(0);
        field.setText(phrase);
        host.settle();
    }

    /** Taps the tile's button (downloading the issue if need be), then goes back to the library. */
    private void openTile(String title)
    {
        tile(title).findViewWithTag(10).performClick();
        host.settle();
        assertTrue(String.valueOf(host.top()), host.top() instanceof DocumentViewController || host.top() instanceof UserDetailsViewController);
        backToLibrary();
    }

    private void backToLibrary()
    {
        while (!(host.top() instanceof DocumentPickerViewController))
        {
            host.top().onBackPressed();
            host.settle();
        }
    }
}
