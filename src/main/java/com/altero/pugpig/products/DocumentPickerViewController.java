/*
 * Runs the storefront screen: a grid of documents filtered by the active filter manager, with a
 * toolbar, a filter bar or filter drawer, a search bar, promo slots and popovers. init registers
 * notification observers and viewDidLoad wires the views, restores the saved scroll position and
 * filter index, and schedules the first refresh. Every refresh goes through refreshDocumentPicker,
 * which fades the old grid out when the document set changed, and then refreshDocumentPickerImpl,
 * which sets the promos and documents. While _animateRefresh is true, rendered views are collected
 * in _documentViews and faded in one after another once the last document renders. The filter
 * index and picker position are kept in the AppDelegate across loads, and viewDidUnload saves
 * them, removes observers and destroys the picker.
 */
package com.altero.pugpig.products;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPAnimation;
import com.altero.pugpig.ui.PPDocumentPicker;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPPopoverWishlist;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPArrayUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Serves as the picker's delegate, the promo-slot delegate, the popover launcher and the
 * back-press handler, so callbacks from all four arrive on this one object.
 */
public class DocumentPickerViewController extends AppCompatViewController
        implements DocumentPickerDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler {

    /**
     * Root view, used for the window token when hiding the soft keyboard and resized for the
     * system bars on rotation.
     */
    private View _container;
    private PPPopoverManager popoverManager;

    private PPToolbar _toolbar;
    private ImageView _backgroundImage;
    private PPDocumentPicker _docPicker;
    /**
     * Either the filter bar or the drawer's filter menu, chosen in viewDidLoad from the theme;
     * null after viewDidLoad has not yet run or after unload, and most methods return early when
     * it is null.
     */
    private PPDocumentPickerFilterManager _activeFilterManager;
    private DocumentManager _documentManager;
    private AppDelegate _appDelegate;

    /**
     * Replaced with a new list at the start of each refreshDocumentPickerImpl; holds views
     * rendered during an animated refresh plus the current hero and grid promo views, and is faded
     * in once the last document renders.
     */
    private ArrayList<View> _documentViews;
    /**
     * Static, so its value is shared by every instance of this controller; true while a refresh is
     * collecting rendered views and set back to false after the last document renders.
     */
    private static boolean _animateRefresh;

    private PPSearchToolbar _searchToolbar;

    /**
     * Keeps the reachability observer from being added twice; set when an empty, offline picker
     * starts observing and cleared in updateConnectivity.
     */
    private boolean _observingNetwork;

    /**
     * The selection restored at load; animateViewsIn does not fade its view, and it is cleared
     * after the first animated render so later refreshes fade it like any other.
     */
    private Document _selectedDocument;

    /**
     * Index of the last filter that was not a pinned single-document group, so the filter can snap
     * back to it after a pinned document is opened.
     */
    private int previousFilterIndex = 0;
    private DrawerLayout _filtersDrawer;

    public DocumentPickerViewController() {
        // The layout supplies every view looked up by id in viewDidLoad.
        super(R.layout.documentpickerview);
    }

    @Override
    public void init() {
        // The base controller is set up before this class adds its own managers and observers.
        super.init();
        setup();

        // Orientation lock comes from the theme key, applied once at init.
        PPTheme.currentTheme().setOrientation(this, "Picker.LockOrientation");
    }

    private void setup() {
        // Both are shared singletons held for the controller's lifetime.
        setDocumentManager(DocumentManager.sharedManager());
        setAppDelegate(((AppDelegate)Application.delegate()));

        // The second argument names a method of this class that the notification is wired to,
        // refreshAuthStatus here and refreshDocumentPicker below.
        NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "refreshDocumentPicker", "PPDocumentSetChanged", null);

        // Back presses are routed to hasHandledBackPress below.
        setOnBackPressedHandler(this);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        PPTheme theme = PPTheme.currentTheme();

        _container = findViewById(R.id.container);

        // Popovers are hosted in their own container; presentPopover, hidePopover and
        // destroyPopover all forward to this manager, so they need viewDidLoad to have run.
        popoverManager = new PPPopoverManager(this, (ViewGroup) findViewById(R.id.popoversContainer));

        _filtersDrawer = ((DrawerLayout)findViewById(R.id.drawer_layout));

        setDocPicker((PPDocumentPicker) findViewById(R.id.documentPicker));
        // One delegate shared by the main toolbar and, in drawer mode, the filter menu's toolbar;
        // it returns true when the command was handled and false for any command it does not know.
        PPToolbarDelegate toolbarDelegate =
                new PPToolbarDelegate() {
                    @Override
                    public boolean handleIconClick(String cmd) {
                        switch (cmd) {
                            case "filtermenu":
                                // Opens the filter drawer from the start edge; the drawer is
                                // locked closed in filter-bar mode, so this only has effect in
                                // drawer mode.
                                if (_filtersDrawer != null) {
                                    _filtersDrawer.openDrawer(Gravity.START);
                                }
                                return true;
                            case "globalsearch":
                                ViewLauncher launcher = ViewLauncher.launcherForClass(GlobalSearchViewController.class);
                                // Global search is presented from the top view controller, not
                                // from this one.
                                Application.topViewController().presentViewController(launcher);
                                return true;
                            case "search":
                                return showSearch();
                            case "wishlist":
                                presentPopover(new PPPopoverWishlist(), null, "Wishlist");
                                return true;
                            default:
                                return false;
                        }
                    }
                };

        PPFilterBar filtersBar = (PPFilterBar) findViewById(R.id.filtersToolbar);
        // Filter-bar mode (the default when the key is absent) uses the bar as filter manager and
        // locks the drawer closed so it cannot be swiped open; otherwise the bar is hidden and the
        // drawer's menu becomes the filter manager.
        if( theme.booleanForKey("Picker.ShowFilterBar", true)) {
            setFilterManager(filtersBar);
            _filtersDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            filtersBar.setVisibility(View.GONE);
            setFilterManager( (PPDocumentPickerFilterManager)findViewById(R.id.filtersMenu));

            PPToolbar filtersMenuToolbar = (PPToolbar) findViewById(R.id.filtersMenuToolbar);
            filtersMenuToolbar.setDelegate(toolbarDelegate);
        }

        setToolbar((PPToolbar) findViewById(R.id.documentPickerToolbar));

        toolbar().setDelegate(toolbarDelegate);

        // A non-empty title string is shown as text; an empty one falls back to the logo drawable.
        String title = PPStringUtils.get(R.string.pugpig_title_docpicker_toolbar);
        if( !TextUtils.isEmpty(title) ) {
            toolbar().setTitle(title);
        } else {
            toolbar().setLogo(R.drawable.logo);
        }

        setBackgroundImage((ImageView) findViewById(R.id.documentPickerBackground));

        // Sets the global-search icon's validity before the icons are built.
        resetToolbarIcons();

        view().setBackgroundColor(theme.colorForKey("Picker.BackgroundColor"));
        // An image id of 0 means no background image is configured, so the view keeps only the
        // background colour.
        if (theme.imageForKey("Picker.BackgroundImage") != 0)
            backgroundImage().setImageResource(theme.imageForKey("Picker.BackgroundImage"));


        // Paired with popDelegate in viewDidUnload.
        PromoSlotsManager.sharedInstance().pushDelegate(this);

        docPicker().setDelegate(this);

        // grab the stored filters
        appDelegate().addFiltersToManager(filterManager());
        // The stored position is restored first; if it yields no selected document but holds a
        // "location", the saved scroll offset is used instead.
        docPicker().restorePosition(appDelegate().docPickerPosition());
        // Recorded so the restored document's view is not faded in by animateViewsIn.
        setSelectedDocument(docPicker().selectedDocument());
        if (docPicker().selectedDocument() == null && appDelegate().docPickerPosition() != null
                && appDelegate().docPickerPosition().objectForKey("location") != null) {
            docPicker().setContentOffset((Point) appDelegate().docPickerPosition().objectForKey("location"));
        }

        // check the filter index
        int idx = appDelegate().docPickerFilterIndex();
        // A stored filter index that no longer contains the restored selection falls back to index
        // 0; for example, stored index 3 without the selected document becomes 0.
        if (_selectedDocument != null
                && !filterManager().documentsForFilterIndex(idx).contains(_selectedDocument)) {
            idx = 0;
        }
        filterManager().setCurrentFilterIndex(idx);

        // hook up the filter
        docPicker().addActionForControlEvents(this, "documentSelectionChanged", 2);
        // Control events are attached by method name, including this private handler, so these
        // strings must match the method names below.
        docPicker().addActionForControlEvents(this, "documentPrimaryActionTriggered", PPDocumentPicker.UIControlEventPrimaryActionTriggered);
        filterManager().addActionForControlEvents(this, "filterClicked", 2);


        // The search bar stays hidden until showSearch makes it visible.
        _searchToolbar = (PPSearchToolbar) findViewById(R.id.searchToolbar);
        _searchToolbar.setSearchListener(
                new PPSearchToolbar.SearchToolbarTextListener() {
                    @Override
                    public void startSearch(final String phrase) {

                    }
                    @Override
                    public void searchTextChanged(String phrase) {
                        // Searching runs on every text change rather than on submit.
                        searchDocuments(phrase);
                    }
                });
        _searchToolbar.setDelegate(
                new PPToolbarDelegate() {
                    @Override
                    public boolean handleIconClick(String cmd) {

                        switch (cmd) {
                            case "back":
                                // The back icon closes search and restores the unfiltered grid.
                                return hideSearch();
                            default:
                                break;
                        }
                        return false;
                    }});
        // The search bar takes the main toolbar's colours so the two look the same when swapped.
        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());

        // The first refresh is posted to a Handler 200 ms later, so it runs on the main looper
        // after viewDidLoad has returned.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        refreshDocumentPicker();
                    }
                },
                200);
    }


    /**
     * Matches the phrase case-insensitively as a substring of each document's name or description,
     * only within the current filter's documents; for example "spring" matches a document named
     * "Spring Issue".
     */
    private void searchDocuments(final String phrase) {

        if (filterManager() == null)
            return;

        // A null or empty phrase restores the full current filter, which is how hideSearch clears
        // the results.
        if (phrase == null || phrase.isEmpty()) {
            refreshDocumentPickerImpl();
            return;
        }

        ArrayList<Document> docs = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());

        // Lower-casing both the phrase and each field is what makes the match case-insensitive.
        final String searchPhrase = phrase.toLowerCase();
        ArrayList<Document> foundDocs = new ArrayList<Document>();

        for (Document doc : docs) {
            if (doc.name().toLowerCase().contains(searchPhrase)
                    || doc.description().toLowerCase().contains(searchPhrase)) {
                foundDocs.add(doc);
            }
        }

        // If the matches equal what is already shown, nothing changes, so the scroll position is
        // kept while typing.
        if(PPArrayUtils.arraysAreEqual(foundDocs, docPicker().documents()))
            return;

        // With show false only banners remain; hero and grid promos are removed while results are
        // shown.
        updatePromoSlots(false);
        // Passing a null filter skips the blank-message and promo branches in
        // refreshDocumentPickerImpl.
        refreshDocumentPickerImpl(null, foundDocs);

        // Results always start scrolled to the top.
        docPicker().setContentOffset(new Point(0,0));
    }

    /**
     * Shows the search bar; focus is taken only when the text field is empty, so reopening with
     * earlier text keeps the results without raising the keyboard.
     */
    private boolean showSearch() {

        _searchToolbar.setVisibility(View.VISIBLE);

        // Relies on the bar's third child being a LinearLayout whose first child is the EditText;
        // a different layout would throw here.
        LinearLayout ll = (LinearLayout) _searchToolbar.getChildAt(2);
        EditText et= (EditText) ll.getChildAt(0);
        // Focus is taken when the field is missing or empty; otherwise focus is cleared.
        if (et == null || et.getText()==null || et.getText().length()==0) {
            _searchToolbar.takeFocus();
        }
        else {
            _searchToolbar.clearFocus();
        }
        return true;

    }

    /**
     * Clears the results first, then hides the keyboard, hides the bar and empties its text;
     * returns true so the back command counts as handled.
     */
    private boolean hideSearch() {

        // A null phrase makes searchDocuments rebuild the grid from the current filter.
        searchDocuments(null);

        // The keyboard is dismissed using the container's window token.
        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_container.getWindowToken(), 0);

        _searchToolbar.setVisibility(View.GONE);
        _searchToolbar.setSearchText("");

        return true;

    }

    /**
     * Global search is offered only when GlobalSearchViewController reports that it can perform
     * one; icons are rebuilt after the validity is set.
     */
    private void resetToolbarIcons() {
        if (toolbar() != null) {
            toolbar().setIconValidity("globalsearch", GlobalSearchViewController.canPerformGlobalSearch());
            toolbar().resetIcons();
        }
    }

    /**
     * Banners are always recomputed; hero and grid promos are cleared and, only when show is true,
     * set again and added back to documentViews so they fade in with the documents.
     */
    private void updatePromoSlots(boolean show) {
        if (docPicker() == null)
            return;

        PromoSlotsManager psm = PromoSlotsManager.sharedInstance();

        // banners
        ArrayList<PromoSlot> banners = psm.promosWithBlock(
                new Predicate<PromoSlot>() {
                    @Override
                    public boolean test(PromoSlot promoSlot) {
                        return "banner".equals(promoSlot.placement())
                                && shouldShowPromo(promoSlot);
                    }
                });
        // Banners must have the "banner" placement and pass shouldShowPromo.
        docPicker().setBannerPromos(banners);

        // use the docPicker promos to determine which are currently visible
        if (documentViews() != null) {
            // Old promo views are taken out of documentViews before the promos are replaced.
            if (docPicker().heroPromo() != null) {
                documentViews().remove(docPicker().heroPromo());
            }
            if (docPicker().promoSlots() != null) {
                documentViews().removeAll(docPicker().promoSlots());
            }
        }

        // hero and grid; a refresh under way keeps collecting its views afterwards
        boolean animateRefresh = _animateRefresh;
        // _animateRefresh is forced true while the hero and grid are replaced, then restored at
        // the end, so a caller's false stays false afterwards.
        _animateRefresh = true;
        docPicker().setHeroPromo(null);
        docPicker().setPromoSlots(null);

        if (show) {
            // show 1 hero
            PromoSlot hero = null;
            // Only the first hero that passes shouldShowPromo is used; later ones are ignored.
            ArrayList<PromoSlot> heroes = psm.promosWithPlacement("hero");
            if (heroes != null) {
                for (PromoSlot promo : heroes) {
                    if (shouldShowPromo(promo)) {
                        hero = promo;
                        break;
                    }
                }
            }

            docPicker().setHeroPromo(hero);

            // grid
            docPicker().setPromoSlots(
                    psm.promosWithBlock(new Predicate<PromoSlot>() {
                        @Override
                        public boolean test(PromoSlot promo) {
                            // Grid promos are those with no placement at all.
                            return promo.placement() == null
                                    && shouldShowPromo(promo);
                        }
                    }));

            // use the docPicker promos to determine which are currently visible
            if (documentViews() != null) {
                // The newly set promo views are added so they fade in together with the documents.
                if (docPicker().heroPromo() != null)
                    documentViews().add(docPicker().heroPromo());
                if (docPicker().promoSlots() != null)
                    documentViews().addAll(docPicker().promoSlots());
            }

        }

        _animateRefresh = animateRefresh;
    }

    /**
     * A promo with filter keys is hidden unless the current filter's internal name is among them;
     * for example keys holding only "x" while the filter's internal name is "y" give false.
     */
    private boolean shouldShowPromo(PromoSlot promo) {
        // With no current filter the key check is skipped and the shared manager decides alone.
        if (promo.filterKeys() != null) {
            PPDocumentFilter currentFilter = filterManager().currentFilter();
            if ( currentFilter != null )
            {
                if ( promo.filterKeys().contains(currentFilter.internalName()) == false )
                    return false;
            }
        }

        // The shared manager has the final say once the filter check passes.
        return PromoSlotsManager.sharedInstance().shouldShowPromo(promo);
    }


    /**
     * Reloads the stored filters into the manager and resets the icons; an empty picker is rebuilt
     * at once, otherwise the grid fades out over 100 ms and is rebuilt only when the filter's
     * documents differ from what is shown.
     */
    private void refreshDocumentPicker() {
        if (filterManager() != null)
            appDelegate().addFiltersToManager(filterManager());


        resetToolbarIcons();

        // Nothing happens before viewDidLoad or after unload, when the manager or picker is null.
        if (filterManager() == null || docPicker() == null) {
            return;
        } else if (docPicker().documents() == null || docPicker().documents().size() <= 0) {
            refreshDocumentPickerImpl();
            return; // nothing to animate, so just update the grid
        }

        // The selection is cleared before the comparison, even when the document set turns out
        // unchanged.
        docPicker().setSelectedDocument(null);

        // don't do anything if the document set hasn't changed
        if (PPArrayUtils.arraysAreEqual(docPicker().documents(), filterManager().
                documentsForFilterIndex(filterManager().currentFilterIndex())) == false) {
            PPAnimation.GenericAnimation ga = new PPAnimation.GenericAnimation(100,
                    new RunnableWith<Float>() {
                        @Override
                        public void run(Float param) {
                            for (View view : documentViews()) {
                                // Only views already fading, or frames before the end, are
                                // changed; at param 0.5 the alpha is 0.5, and at param 1 fully
                                // opaque views are left alone.
                                if (view.getAlpha() < 1 || param < 1) {
                                    view.setAlpha(1 - param);
                                }
                            }
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // Alpha is reset to 1 before the rebuild so no view stays invisible
                            // afterwards.
                            for (View view : documentViews()) {
                                view.setAlpha(1);
                            }
                            refreshDocumentPickerImpl();
                        }
                    });

            docPicker().startAnimation(ga);
        }
    }

    /**
     * Tracks the click, then either opens a pinned single-document group's document or saves the
     * new filter and position, refreshes and scrolls to the top.
     */
    public void filterClicked() {

        KGAnalyticsManager.sharedInstance().trackFilterClicked(filterManager().currentFilter().displayName());

        // Check if we have selected a group marked as 'pinned' (comprising of one pinned issue)
        ArrayList<Document> filteredDocuments = filterManager().documentsForFilterIndex(filterManager().currentFilterIndex());
        // A filter with exactly one document carrying the pinned filter-group category counts as a
        // pinned group.
        if (filteredDocuments != null && filteredDocuments.size() == 1) {
            Document doc = filteredDocuments.get(0);
            if (doc.categoriesWithScheme("http://schema.pugpig.com/filtergroup#~pinned") != null) {
                PPDocumentUtils.open(doc);
                // After opening the pinned document, the filter snaps back to the previous index
                // instead of staying on the group.
                filterManager().setCurrentFilterIndex(previousFilterIndex);
                return;
            }
        }

        // Only non-pinned selections become the index to return to.
        previousFilterIndex = filterManager().currentFilterIndex();

        setFilterPosition();
        setPickerPosition();
        refreshDocumentPicker();
        docPicker().setContentOffset(new Point(0, 0));
    }

    public void documentSelectionChanged() {
        Document doc = docPicker().selectedDocument();

        // reset the position even if we're not going to open
        setPickerPosition();
        // The position is saved even when the selection was cleared; only a non-null document is
        // opened.
        if (doc != null) {
            PPDocumentUtils.open(doc);
        }
    }

    private void documentPrimaryActionTriggered() {
        Document doc = docPicker().selectedDocument();
        // In state 3 the action cancels the download and is tracked, except after a failure with
        // DownloadCancelledCause, where it does nothing. An unpurchased document that needs
        // authorisation and can be bought singly starts a purchase. Anything else opens the
        // document.
        if (doc.state() == 3) {
            if( !(doc.downloadFailed() && doc.downloadFailureCause() == Document.DownloadCancelledCause) ) {
                KGAnalyticsManager.sharedInstance().trackDownloadCancelled(doc);
                doc.cancelDownload();
            }
        } else if( !doc.isDraft() && doc.requiresAuthorisation() && !doc.isPurchased() &&
                PPPurchasesManager.sharedManager().canBuySingleDocument(doc)) {
            PPDocumentUtils.purchase(doc, PPDocumentUtils.RequestedBy.User);
        } else {
            // Going through documentSelectionChanged saves the picker position before the document
            // opens.
            documentSelectionChanged();
        }
    }

    /**
     * Saves the current filter index and, when nothing is selected and the filter is not empty,
     * selects its first document so the saved position points into this filter.
     */
    private void setFilterPosition() {

        if (filterManager() == null) {
            return;
        }

        appDelegate().setDocPickerFilterIndex(filterManager().currentFilterIndex());
        // An empty filter leaves the selection unset.
        if (docPicker().selectedDocument() == null
                && filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()).size() > 0) {
            docPicker().setSelectedDocument(filterManager().
                    documentsForFilterIndex(filterManager().currentFilterIndex()).get(0));
        }
    }

    /**
     * Saves the picker's current position in the app delegate, first selecting the document
     * manager's first document when nothing is selected.
     */
    private void setPickerPosition() {
        if (docPicker() == null)
            return;

        // The fallback uses the manager's full document list, not the current filter's documents.
        if (docPicker().selectedDocument() == null && documentManager().documents().size() > 0)
            docPicker().setSelectedDocument(documentManager().documents().get(0));

        // Read back by restorePosition in viewDidLoad.
        appDelegate().setDocPickerPosition(docPicker().currentPosition());
    }

    /**
     * The position is saved first, while the picker still exists, then observers, the promo
     * delegate, the picker, filter manager and popovers are released before the base class
     * unloads.
     */
    @Override
    public void viewDidUnload() {
        setPickerPosition();

        if (_observingNetwork)
            NetworkReachability.removeObserver(this);
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);

        PromoSlotsManager.sharedInstance().popDelegate(this);

        // Passing null makes setDocPicker destroy the current picker.
        setDocPicker(null);
        setBackgroundImage(null);

        setFilterManager(null);

        // popoverManager is set only in viewDidLoad, so it can still be null here.
        if( popoverManager != null ) {
            popoverManager.destroyAll();
        }

        super.viewDidUnload();

    }

    @Override
    public void didReceiveMemoryWarning() {
        PPLog.Log("DPVC: didReceiveMemoryWarning");
        super.didReceiveMemoryWarning();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // force relayout to pick up any orientation changes
        if (docPicker() != null) {
            // A relayout is requested 0.1 s later by method name, picking up orientation changes
            // made while the screen was hidden.
            Dispatch.performSelectorAfterDelay(docPicker(), "requestLayout", null, 0.1f);
        }
        // Each appearance is reported as the storefront screen.
        KGAnalyticsManager.sharedInstance().setScreenStorefront();

    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
    }

    /**
     * Rebuilds from the current filter; skipped when there is no filter manager or no top
     * activity.
     */
    private void refreshDocumentPickerImpl() {
        if (filterManager() != null && Application.topActivity() != null) {
            refreshDocumentPickerImpl(filterManager().currentFilter(), filterManager().documentsForFilterIndex(filterManager().currentFilterIndex()));
        }
    }

    /**
     * Starts a new collecting pass, sets the empty-grid message and shows promos for the three
     * known filter types, then hands the documents to the picker; a null filter, as in search,
     * leaves the promos as they are.
     */
    private void refreshDocumentPickerImpl(PPDocumentFilter currentFilter, ArrayList docs) {
        _animateRefresh = true;

        setDocumentViews(new ArrayList<View>());

        // Filter types other than these three set no message and leave the promos unchanged.
        if (currentFilter != null) {
            if (currentFilter instanceof PPAllDocumentFilter)
            {
                docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_allissues));
                updatePromoSlots(true);
            }
            else if (currentFilter instanceof PPDownloadedDocumentFilter) {
                docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_downloaded));
                updatePromoSlots(true);
            }
            else if (currentFilter instanceof PPGroupedDocumentFilter)
            {
                docPicker().setBlankErrorMessage(PPStringUtils.get(R.string.pugpig_label_nodocument_filtered));
                updatePromoSlots(true);
            }
        }



        // Missing documents, or an empty list while the app is still loading, show nothing and
        // retry in 2 seconds; for example loading with 0 documents sets docs to null and schedules
        // another call.
        if (docs == null || (appDelegate().isLoading() && docs.size() == 0)) {
            docs = null;
            // The retry is scheduled by method name and calls the no-argument overload.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocumentPickerImpl", null, 2.0);
        }

        docPicker().setDocuments(docs);

        // An empty picker while offline starts observing reachability, once, so documents load
        // when the network comes back.
        if ((docPicker().documents() == null || docPicker().documents().size() == 0)
                && NetworkReachability.isNetworkReachable() == false
                && !_observingNetwork) {
            _observingNetwork = true;
            NetworkReachability.addObserver(this, "updateConnectivity");
        }

    }

    /**
     * Called by name from the reachability observer: it stops observing and asks the app delegate
     * to refresh documents without downloading.
     */
    private void updateConnectivity() {
        _observingNetwork = false;
        NetworkReachability.removeObserver(this);
        // Uses the field directly; it is set in setup, so init must have run.
        _appDelegate.refreshDocumentsAndDownload(false);
    }

    /**
     * Runs on auth changes: promos and grid are rebuilt, icons reset, then the normal refresh
     * compares document sets.
     */
    private void refreshAuthStatus() {

        // promoSlotsChanged also rebuilds the grid, before refreshDocumentPicker runs.
        promoSlotsChanged();

        resetToolbarIcons();

        refreshDocumentPicker();
    }


    private void setAlpha(float alpha, View view) {
        // Each tag lookup must find a view, since every result is used without a null check.
        View cover = view.findViewWithTag(1);
        cover.setAlpha(alpha);
        View label = view.findViewWithTag(3);
        label.setAlpha(alpha);
        View button = view.findViewWithTag(4);
        button.setAlpha(alpha);
        View progress = view.findViewWithTag(5);
        progress.setAlpha(alpha);
    }

    //MARK: DocumentPickerDelegate

    @Override
    public void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View view, float offset) {
        // While a refresh is collecting, each rendered view is added; when the last document in
        // the list renders, the collected views fade in and collecting stops.
        if (_animateRefresh && docPicker() != null) {
            documentViews().add(view);

            ArrayList documents = docPicker().documents();
            if (documents != null) {
                int idx = documents.indexOf(document);
                // For example with 5 documents, rendering the one at index 4 starts the fade-in of
                // every view collected so far; views rendered after that are not collected.
                if (idx == (documents.size() - 1)) {
                    animateViewsIn(orderedViews());
                    _animateRefresh = false;
                    // Clearing the selection lets later refreshes fade in the previously selected
                    // document too.
                    setSelectedDocument(null);
                }
            }
        }
    }

    @Override
    public void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View view) {

    }

    @Override
    public void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View view) {

    }

    @Override
    public boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View view) {
        // Returning true lets the picker carry out the removal itself.
        return true; // allow the picker to do its thing
    }

    //MARK:- PromoSlotsManagerDelegate

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url) {
        // Returns the app delegate's answer as to whether the link was handled.
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url) {
        // Execution is left to the app delegate; the URL is not used.
        appDelegate().promoSlotExecute(promoSlot);
    }

    @Override
    public void promoSlotsChanged() {
        // Promos are shown and the grid rebuilt with the current filter; for the known filter
        // types refreshDocumentPickerImpl shows promos again itself.
        updatePromoSlots(true);
        refreshDocumentPickerImpl();
    }

    /**
     * Fades in visible views that intersect the picker's bounds, staggered 0.15 s apart: the 1st
     * after 0.15 s, the 2nd after 0.30 s, the 3rd after 0.45 s, each over 0.4 s.
     */
    private void animateViewsIn(ArrayList views) {
        int idx = 1;
        for (int i = 0; i < views.size(); i++) {
            View view = (View) views.get(i);
            // Converts the view's bounds into a frame that is then tested against the picker's own
            // bounds.
            Rect frame = PPViewUtils.convertRect(docPicker(), new Rect(0, 0, view.getWidth(), view.getHeight()), view);
            boolean animate = (view.getVisibility() == View.VISIBLE) &&
                    PPViewUtils.rectIntersectsRect(new Rect(0, 0, docPicker().getWidth(), docPicker().getHeight()), frame);
            // The restored selection is not faded, so it stays visible as the grid appears.
            if (docPicker().documentForView(view) == _selectedDocument) {
                animate = false;
            }
            if (animate) {
                // The counter rises only for views that animate, so skipped views leave no gap in
                // the stagger.
                fadeInView(view, 0.4f, 0.15f * idx);
                idx++;
            }
        }
    }

    /**
     * Sets the view to transparent at once, then after the delay animates alpha from 0 to 1;
     * duration and delay are given in seconds and converted to milliseconds.
     */
    private void fadeInView(final View view, float duration, final float delay) {
        // Hidden immediately so the view does not show during the delay.
        view.setAlpha(0);
        final PPAnimation.GenericAnimation animation = new PPAnimation.GenericAnimation((long) (duration * 1000),
                new RunnableWith<Float>() {
                    @Override
                    public void run(Float param) {
                        view.setAlpha(1 * param);
                    }
                },
                null);

        Handler handler = new Handler();
        // The animation starts on the view only after the delay has passed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.startAnimation(animation);
            }
        }, (long) (delay * 1000));
    }

    /**
     * Orders views by left edge, then by top edge, so a view at left 0, top 200 sorts before one
     * at left 300, top 0.
     */
    private class ViewComparator implements Comparator<Object> {
        @Override
        public int compare(Object lhs, Object rhs) {
            int result;
            View leftView = (View) lhs;
            View rightView = (View) rhs;
            // Equal left and top positions compare as equal.
            if (leftView.getLeft() > rightView.getLeft()) {
                result = 1;
            } else if (leftView.getLeft() < rightView.getLeft()) {
                result = -1;
            } else if (leftView.getTop() > rightView.getTop()) {
                result = 1;
            } else if (leftView.getTop() < rightView.getTop()) {
                result = -1;
            } else {
                result = 0;
            }
            return result;
        }
    }

    /**
     * Sorts a shallow copy, so the order of the shared documentViews list stays unchanged.
     */
    private ArrayList orderedViews() {
        // The clone copies the list, not the views in it.
        ArrayList o_views = (ArrayList) documentViews().clone();
        Collections.sort(o_views, new ViewComparator());
        return o_views;
    }

    private PPDocumentPickerFilterManager filterManager() {
        return _activeFilterManager;
    }

    private void setFilterManager(PPDocumentPickerFilterManager filterManager) {
        _activeFilterManager = filterManager;
    }

    private PPDocumentPicker docPicker() {
        return _docPicker;
    }

    private void setDocPicker(PPDocumentPicker docPicker) {
        // Only acts when the picker changes: the old one is destroyed and a new one gets the
        // long-press actions dialog when the context-menu title is non-empty.
        if (_docPicker != docPicker) {
            if (_docPicker != null) {
                _docPicker.destroy();
            }
            _docPicker = docPicker;

            if (_docPicker != null) {
                String contextMenuTitle = PPStringUtils.get(R.string.pugpig_title_docpicker_contextmenu);
                // An empty or missing title leaves long-press without an action.
                if (contextMenuTitle != null &&contextMenuTitle.length() > 0) {
                    _docPicker.setCoverLongClick(new RunnableWith<Document>() {
                        @Override
                        public void run(Document document) {
                            PPDocumentUtils.actionsDialog(document, new RunnableWith<Document>() {
                                @Override
                                public void run(Document document) {
                                    // After an action in the downloaded filter, the grid is
                                    // rebuilt from the current filter.
                                    if (filterManager().currentFilter() instanceof PPDownloadedDocumentFilter) {
                                        // effectively invalidate the layout
                                        refreshDocumentPickerImpl();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    private AppDelegate appDelegate() {
        return _appDelegate;
    }

    private void setAppDelegate(AppDelegate appDelegate) {
        _appDelegate = appDelegate;
    }

    private DocumentManager documentManager() {
        return _documentManager;
    }

    private void setDocumentManager(DocumentManager documentManager) {
        _documentManager = documentManager;
    }

    private PPToolbar toolbar() {
        return _toolbar;
    }

    private void setToolbar(PPToolbar toolbar) {
        _toolbar = toolbar;
    }

    private ImageView backgroundImage() {
        return _backgroundImage;
    }

    private void setBackgroundImage(ImageView backgroundImage) {
        _backgroundImage = backgroundImage;
    }

    private void setSelectedDocument(Document selectedDocument) {
        _selectedDocument = selectedDocument;
    }

    private ArrayList<View> documentViews() {
        return _documentViews;
    }

    /**
     * Accepts a raw list; refreshDocumentPickerImpl always passes a new list of views.
     */
    private void setDocumentViews(ArrayList documentViews) {
        _documentViews = documentViews;
    }


    @Override
    public void willRotateToInterfaceOrientation(int orientation) {
        super.willRotateToInterfaceOrientation(orientation);
        // Resizes the container for the system bars of the new orientation.
        PPWindowUtils.resizeContainerForSystemBars(_container, orientation);
    }

    /**
     * Static handler that reads "Class.method" from the view's tag, creates the class with its
     * public no-argument constructor and calls the named no-argument method; reflection failures
     * are logged, not thrown.
     */
    public static void handleOnclick(View view) {

        // The tag must be non-null and contain a dot.
        String viewHandler = view.getTag().toString();
        // the tag holds Class . Method (i.e. My_Toolbar.back )

        String className = viewHandler.substring(0, viewHandler.indexOf("."));
        // The split is at the first dot: for "My_Toolbar.back" the class is "My_Toolbar" and the
        // method "back".
        String methodName = viewHandler.substring(viewHandler.indexOf(".")+1, viewHandler.length());

        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> constructor = clazz.getConstructor();

            // Only methods declared on that class itself are found, not inherited ones.
            Method m = clazz.getDeclaredMethod(methodName);
            m.setAccessible(true);


            // A new instance is made on every click, so no state carries over between clicks.
            Object obj = constructor.newInstance();
            m.invoke(obj);
        }
        catch (NoSuchMethodException e)
        {
            // Each failure is logged with its message and the click is otherwise ignored.
            PPLog.Log("NoSuchMethodException: %s", e.getMessage());
        }catch (IllegalAccessException e)
        {
            PPLog.Log("IllegalAccessException: %s", e.getMessage());
        }catch (InstantiationException e)
        {
            PPLog.Log("InstantiationException: %s", e.getMessage());
        } catch (InvocationTargetException e)
        {
            PPLog.Log("InvocationTargetException: %s", e.getMessage());
        }catch (ClassNotFoundException e)
        {
            PPLog.Log("ClassNotFoundException: %s", e.getMessage());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Prevent inherited implementation from running
    }

    @Override
    public boolean hasHandledBackPress() {
        // Pops a fragment first, then closes search, and only otherwise closes the app.
        int backStackCnt = this.getFragmentManager().getBackStackEntryCount();
        if (backStackCnt > 0) {
            this.getFragmentManager().popBackStack();
        }
        else if (_searchToolbar != null && _searchToolbar.getVisibility() == View.VISIBLE) {
            // we are in search mode
            hideSearch();
        }
        else
        {
            // Closing the app is left to the app delegate.
            appDelegate().closeApp();
        }
        // Always true, so the default back handling never runs.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to the shared permission utility.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    //MARK: - PPPopoverLauncher

    @Override
    public String presentPopover(@NonNull Fragment popoverFragment, FrameLayout.LayoutParams initialLayoutParams, String fragmentTag) {
        // Returns whatever the manager returns for the popover tag.
        return popoverManager.present(popoverFragment, initialLayoutParams, fragmentTag);
    }

    @Override
    public void hidePopover(String fragmentTag) {
        popoverManager.hide(fragmentTag);
    }

    @Override
    public void destroyPopover(String fragmentTag) {
        popoverManager.destroy(fragmentTag);
    }

}
