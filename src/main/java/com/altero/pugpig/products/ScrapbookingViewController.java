/*
 * Shows a scrapbook of saved pages inside the content viewer. On load it themes the screen, lays a
 * details view over the container, sets the page control's thumbnail band and opens the current
 * scrapbook. Opening a scrapbook filters its data source down to pages for the page control's
 * active orientation, picks a pane partitioning from each page's pane_model property, and returns
 * to a page URL stored earlier. Page-control notifications drive analytics and description
 * refreshes, and removing a page re-opens the scrapbook after dropping the cached search source.
 * The shared spreadMode flag is cleared when a filter is built, set by the filter's predicate, and
 * read on rotation and when the search source is built.
 */
package com.altero.pugpig.products;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPPaneModel;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ScrapbookingViewController extends ContentViewController {

    public ScrapbookingViewController() {
        super(R.layout.scrapbook);
    }

    public ScrapbookingViewController(int layoutResID) {
        super(layoutResID);
    }

    @Override
    public void init() {
        super.init();

        //  Reset theme prefix
        themePrefix = "Scrapbook";
        // The orientation lock comes from the theme key under the Scrapbook prefix set just above.
        PPTheme.currentTheme().setOrientation(this, "Scrapbook.LockOrientation");
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // The document actions bar is hidden whenever the layout provides one.
        if (documentActionsView() != null) {
            documentActionsView().setVisibility(View.GONE);
        }

        // The delegate is stored here because closeViewController and page removal reach the
        // running activity and the scrapbook through appDelegate().
        setAppDelegate((AppDelegate)Application.delegate());

        PPTheme theme = PPTheme.currentTheme();
        containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));

        int backgroundImage = theme.imageForKey("Scrapbook.BackgroundImage");
        // A resource id of 0 means the theme gives no image, so the layout's own background image
        // is kept.
        if (backgroundImage!=0) {
            backgroundImage().setImageResource(backgroundImage);
        }

        // The details view is built with the parent's frame, then added over the container's full
        // current size.
        Rect frame =  PPViewUtils.getViewFrame((View)containerView().getParent());
        _scrapbookDetailsView = new PPScrapbookDetailsView(getContext());
        _scrapbookDetailsView.initWithFrame(frame);

        PPViewUtils.addSubview(containerView(), scrapbookDetailsView(), new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18 /* width and height */, 0 );

        //---------------------------------------------------------------------------------
        //  Fine-tune UI
        float top = (float) 0.275, bottom = (float) 0.725;

        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        // The thumbnail band runs from 27.5% to 72.5% of the height.
        pageControl().setThumbnailPositionWithTop(top, bottom);
        // The details view gets 0.725, the band's lower edge from the line above, so both views
        // share one boundary.
        scrapbookDetailsView().setReservedThumbnailAreaWithTop(bottom);

        //---------------------------------------------------------------------------------

        if (_searchControl != null) {
            theme.styleSearchControl(_searchControl, "Scrapbook");
        }
        if (_audioControl != null) {
            theme.styleSoundPlayer(_audioControl, "Scrapbook");
        }
        // Updating the active orientation must come before opening the scrapbook, because
        // openScrapbook reads it to choose which pages to show.
        pageControl().updateActiveOrientation();

        //---------------------------------------------------------------------------------
        openScrapbook(currentScrapbook());
        //---------------------------------------------------------------------------------
    }

    //---------------------------------------------------------------------------------
    @Override
    protected void becomeScreen()
    {
        // Reports the scrapbook navigator as the current screen.
        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);

        // Only notifications from the page control are handled here; any others go only to the
        // superclass.
        if (object == pageControl()) {
            switch (keyPath) {
                default:
                    break;

                case "thumbPageNumber":
                    // A new highlighted thumbnail needs fresh descriptions in the details view.
                    scrapbookDetailsView().updateDescriptionsAsync();
                    break;

                case "pageNumber":
                    // Page views are counted only in full page mode, so moving through thumbnails
                    // records nothing.
                    if (pageControl().isFullPageMode()) {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(),
                                currentScrapbook());
                    }
                    break;

                case "fullPageMode":
                    // Entering full page mode records the page now shown; leaving it records the
                    // navigator screen again.
                    if (pageControl().isFullPageMode()) {
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(),
                                currentScrapbook());
                    } else {
                        KGAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
                    }
                    break;
            }
        }
    }

    //---------------------------------------------------------------------------------

    private boolean showAllPanesForScrapbook(Scrapbook scrapbook)
    {
        // All panes are shown only when the scrapbook's overall model comes out as Horizontal.
        PPPaneModel model = paneModelForDataSource(scrapbook.dataSource());
        return (model == PPPaneModel.Horizontal);
    }

    //---------------------------------------------------------------------------------
    private Class paneManagerForScrapbook(Scrapbook scrapbook)
    {
        PPPaneModel model = paneModelForDataSource(scrapbook.dataSource());

        // Horizontal maps to variable panes, Vertical to vertical variable panes, and Scrolling to
        // a single pane.
        return (model == PPPaneModel.Horizontal
                ? VariablePanePartitioning.class
                : model==PPPaneModel.Vertical
                    ? VerticalVariablePanePartitioning.class
                    : SinglePanePartitioning.class);
    }

    /**
     * Takes a vote over every page; the source must be a DocumentExtendedDataSource, since each
     * page is read through that cast.
     */
    private PPPaneModel paneModelForDataSource(DocumentDataSource ds)
    {
        int horizontalPageCnt = 0, verticalPageCnt = 0;

        for (int i = 0; i < ds.numberOfPages(); i++) {
            PPPaneModel pageModel = paneModelForPage(i, (DocumentExtendedDataSource) ds);

            if (pageModel == PPPaneModel.Horizontal)
                horizontalPageCnt++;
            else if (pageModel == PPPaneModel.Vertical)
                verticalPageCnt++;
        }

        // Vertical wins only with strictly more pages than Horizontal, so ties go to Horizontal.
        // Example: 1 horizontal and 1 vertical page give Horizontal, 2 vertical and 1 horizontal
        // give Vertical, and no tagged pages (or an empty source) give Scrolling.
        return (verticalPageCnt > horizontalPageCnt ? PPPaneModel.Vertical : (horizontalPageCnt > 0 ? PPPaneModel.Horizontal : PPPaneModel.Scrolling));
    }

    private PPPaneModel paneModelForPage(int pageNumber, DocumentExtendedDataSource ds)
    {
        ArrayList elems = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/pane_model");

        // Only the first value of the pane_model property is used.
        String paneModelStr = (elems != null && elems.size() != 0) ? (String) elems.get(0) : null;
        PPPaneModel paneModel = PPPaneModel.Scrolling;

        if (paneModelStr != null) {
            // Upper-casing with Locale.ROOT keeps the match independent of the device locale;
            // values other than horizontal or vertical in any case leave Scrolling.
            if (paneModelStr.toUpperCase(Locale.ROOT).equals("HORIZONTAL"))
                paneModel = PPPaneModel.Horizontal;
            else if (paneModelStr.toUpperCase(Locale.ROOT).equals("VERTICAL"))
                paneModel = PPPaneModel.Vertical;
        }
        return paneModel;
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl doc, URL url) {
        //  Register a click on an external url link
        KGAnalyticsManager.sharedInstance(). trackExternalLinkOpened(url.toString());
        return false;
    }

    /// -- ContentViewController --
    @Override
    public void documentDidExecuteCommand(PagedDocControl doc, URL command) {
        // browseProductList commands are swallowed here; every other command goes to the
        // superclass.
        if (!command.getHost().equals("browseProductList")) {
            super.documentDidExecuteCommand(doc, command);
        }
    }

    // -- ContentViewController --

    @Override
    void closeViewController()
    {
        // Back steps, tried in order: unzoomable pages go back to page 0 if not there yet,
        // zoomable pages leave full page mode, then this screen finishes if a document viewer
        // activity is running, else the default close runs.
        if ( ! canZoomPages && pageControl() != null && pageControl().pageNumber() > 0)
            pageControl().setPageNumber(0, true);
        else if (canZoomPages && pageControl()!=null && pageControl().isFullPageMode())
            returnToThumbnailView();
        else if (appDelegate().runningActivityOfType(DocumentViewController.class) != null)
            finish();
        else
            super.closeViewController();
    }

    //---------------------------------------------------------
    @Override
    boolean scrapbookPage(boolean allowOpen)
    {
        // With allowOpen, the user picks from a one-item sheet whose choice comes back as index 0;
        // otherwise removal runs at once through the same handler with null items, which that
        // handler never reads.
        if (allowOpen) {
            createActionSheet( new CharSequence[] { PPStringUtils.get(R.string.pugpig_scrapbooking_remove) }).show();
        } else {
            actionSheetClickedButtonAtIndex(null, 0);
        }
        return true;
    }

    @Override
    public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems, int buttonIndex) {
        // Index 0 is the remove action; any other index does nothing.
        if (buttonIndex == 0) {
            pageControl().setFullPageMode(false, true);

            //  Find the pages of every orientation that belong to the current page
            URL url = pageControl().dataSource().urlForPageNumber(pageControl().pageNumber());
            // The URL comes from the filtered source the page control shows, but indexes are
            // looked up in the scrapbook's unfiltered source, so every orientation copy of the
            // page is found.
            ArrayList<Integer> removePageNumbers = orientationRelatedPageNumbersForURL(url, (DocumentExtendedDataSource)_currentScrapbook.dataSource());

            for(Integer removePageIndex : removePageNumbers)
                appDelegate().scrapbook().removePageAtIndex(removePageIndex);

            // After removal, zoomable pages leave full page mode again; otherwise the thumbnail
            // control is hidden.
            if (canZoomPages)
                pageControl().setFullPageMode(false, true); else
            {
                if (thumbnailControl() != null)
                    thumbnailControl().setHidden(true);
            }
            // The cached search source still holds the removed pages, so it is cleared before the
            // re-open rebuilds it.
            cachedSearchDataSource = null;
            // Re-opening rebuilds the filtered source and pane manager from the changed scrapbook.
            openScrapbook(currentScrapbook());
            KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
        }
    }

    //---------------------------------------------------------
    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation)
    {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);

        // Only in spread mode, where some page carries an orientation property, must the pages be
        // filtered again after a rotation.
        if (spreadMode && pageControl()!=null)
            view().post(new Runnable() {
                @Override
                public void run()
                {
                    // Runs from the view's message queue, after this callback returns, and acts
                    // only when the page control's orientation differs from the one the current
                    // filter used.
                    if (pageControl() != null && pageControl().activeOrientation() != activeOrientation) {
                        int pg = pageControl().pageNumber();
                        DocumentExtendedDataSource ds = (DocumentExtendedDataSource) pageControl().dataSource();
                        if (ds != null) {
                            // The current page's link of type alternate/ followed by the new
                            // orientation's name becomes the stored page URL, which openScrapbook
                            // then finds in the newly filtered source.
                            URL altLink = ds.linkForPageNumber(pg, PPStringUtils.machineFormat("alternate/%s", ContentViewController.stringFromOrientation(pageControl().activeOrientation())));
                            setCurrentPageURL(altLink);
                            openScrapbook(_currentScrapbook);
                        }
                    }
                }
            });
    }

    //---------------------------------------------------------
    public void openScrapbook(Scrapbook scrapbook)
    {
        // The scrapbook is stored even before the details view exists, so the open in viewDidLoad
        // picks it up.
        _currentScrapbook = scrapbook;

        if (scrapbookDetailsView() == null)
            return;

        scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());
        _scrapbookDetailsView.currentPageControl = pageControl();

        if (pageControl() != null) {
            // The default scrapbook cover is set only when the cover view has no image yet.
            if (pageControl().coverView() != null && pageControl().coverView().getDrawable() == null)
                pageControl().coverView().setImageResource(R.drawable.scrapbookcover);

            //---------------------------------------------------------------------------------
            if (scrapbook != null) {
                scrapbookDetailsView().setCurrentScrapbook(scrapbook);
                //-----------------------------------------------------------
                setTableOfContentsForDocument(null);

                //  Use the page control's active orientation for the scrapbook
                activeOrientation = pageControl().activeOrientation();
                pageControl().setShowAllPanes(showAllPanesForScrapbook(scrapbook));

                Class paneManager = paneManagerForScrapbook(scrapbook);
                // Building the filter resets spreadMode; its predicate sets it again when a page
                // has an orientation property.
                KGFilteredDataSource filteredDS = filteredDataSource((DocumentExtendedDataSource) scrapbook.dataSource(), activeOrientation);
                KGFilteredImageStore imgStore = new KGFilteredImageStore(scrapbook.imageStore(), filteredDS);

                pageControl().setPageNumber(0);
                // Pages that can't zoom are shown whole, so full page mode is turned on after the
                // open.
                openDataSource(filteredDS, imgStore, scrapbook.paneManagerWithClass(paneManager));
                // Pages that can't zoom are shown whole: full page mode is the only one they have
                if (!canZoomPages)
                    pageControl().setFullPageMode(true);

                // The search source is cached and is cleared only on page removal, so a re-open
                // after rotation keeps the earlier one.
                searchControl().setDataSource(dataSourceForSearchControl());

                int pageNumber = 0;
                if (currentPageURL() != null && filteredDS!=null) {
                    // A stored URL absent from the filtered source gives -1 and falls back to page
                    // 0. Example: a URL found at index 3 of 5 pages opens page 3.
                    pageNumber = filteredDS.pageNumberForURL(currentPageURL());
                    if (pageNumber==-1)
                        pageNumber = 0;
                }

                // The bounds check skips setting the page when the filtered source is empty.
                if (filteredDS!=null && (pageNumber >= 0) && (filteredDS.numberOfPages() > pageNumber))
                    pageControl().setPageNumber(pageNumber);

                //---------------------------------------------------------------------------------
                setCurrentPageURL(null);
            }
        }

        // The toolbar and descriptions are refreshed even when no scrapbook was given.
        refreshToolbarIcons();
        scrapbookDetailsView().updateDescriptionsAsync();
    }

    private Scrapbook currentScrapbook() { return _currentScrapbook; }
    /**
     * Set only by openScrapbook; may be null.
     */
    private Scrapbook _currentScrapbook;

    private PPScrapbookDetailsView scrapbookDetailsView() { return _scrapbookDetailsView; }

    /**
     * Created in viewDidLoad and destroyed in viewDidUnload; while null, openScrapbook only stores
     * the scrapbook.
     */
    private PPScrapbookDetailsView _scrapbookDetailsView;

    @Override
    public void viewDidUnload()
    {
        if (_scrapbookDetailsView != null) {
            _scrapbookDetailsView.destroy();
            _scrapbookDetailsView = null;
        }
        super.viewDidUnload();
    }

    //---------------------------------------------------------
    public boolean showScrapbookIcon() {
        // The icon shows only for a scrapbook whose data source has at least one page.
        return (currentScrapbook() != null) && (currentScrapbook().dataSource() != null) && (currentScrapbook().dataSource().numberOfPages() > 0);
    }

    //---------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Permission results go to the utility only; the superclass is not called.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    //-----------------------------------------------------------------------------------------
    //  Filter out pages in current data source so only pages that match current orientation can be displayed
    //-----------------------------------------------------------------------------------------
    protected KGFilteredDataSource filteredDataSource(final DocumentExtendedDataSource ds, final int orientation)
    {
        // The orientation name is worked out once and captured by the predicate.
        final String orientationString = stringFromOrientation(orientation);
        spreadMode = false;

        return new KGFilteredDataSource(ds, new KGFilteredDataSource.FilterPredicate() {
            @Override
            public boolean apply(DocumentExtendedDataSource baseDS, int pageNumber)
            {
                String pageOrientation = null;
                ArrayList arr = baseDS.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/orientation");
                if (arr!=null && arr.size()>0)
                    pageOrientation = (String)arr.get(0);

                // Any page with an orientation property turns spread mode on, whether or not it
                // passes.
                if (pageOrientation!=null)
                    spreadMode = true;
                // Untagged pages pass in every orientation; tagged pages pass only on an exact,
                // case-sensitive match, so a page tagged for the other orientation is dropped.
                return (pageOrientation == null || pageOrientation.equals(orientationString));
            }
        });
    }

    //---------------------------------------------------------------------------------
    protected DocumentExtendedDataSource dataSourceForSearchControl()
    {
        if (cachedSearchDataSource == null) {
            // In spread mode search uses a portrait filter, seeing portrait-tagged and untagged
            // pages; building it resets and then sets spreadMode again.
            cachedSearchDataSource = (spreadMode
                    ? filteredDataSource((DocumentExtendedDataSource) _currentScrapbook.dataSource(), PagedDocControl.OrientationPortrait)
                    : (DocumentExtendedDataSource) _currentScrapbook.dataSource());
        }
        return cachedSearchDataSource;
    }
    /**
     * Null until first needed; rebuilt after it is cleared on page removal.
     */
    private DocumentExtendedDataSource cachedSearchDataSource;
}
