/*
 * Drives the reader for one document: it opens a document, builds a filtered data source once the
 * document is downloaded, and keeps the pager, table of contents, search, paywall and analytics in
 * step as pages and document state change. Key-value notifications from the page control and from
 * the current document arrive in observeValueForKeyPath, which saves the reading position, tracks
 * shuffle gaps and schedules paywall refreshes. Navigation by URL or unique token tries several
 * strategies in turn, and some of them replace the open data source with one rebuilt under a
 * predicate. Several private methods are reached only by name, through delayed selectors or
 * notifications, so those names must match the strings passed. The reading position is saved to a
 * plist in the document's configuration folder and restored when a data source opens without a
 * target page.
 */
package com.altero.pugpig.products;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPPredicate;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.OnlineSearch;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;

public class DocumentViewController extends ContentViewController {
    /**
     * Target page asked for while the document could not be opened yet; a later update with a null
     * target uses it, and it is cleared once a data source with pages opens.
     */
    private URL delayedTargetPage = null;
    /**
     * Subscription state cached when the controller is built; subscriptionStateChanged compares it
     * with the purchases manager and reacts only when the two differ.
     */
    private boolean isSubscriber = PPPurchasesManager.sharedManager().isSubscriber();
    /**
     * Page last counted as visible by the fractional pane tracking; openDataSource resets it to
     * -1, so the first pane change on page 0 gives a delta of 1.0 and is counted.
     */
    private int trackedVisiblePage;

    /**
     * Saved under the document's configuration path; saveState and restoreState must build the
     * same path.
     */
    private static final String kPageControlFileName = "pageControlState.plist";

    /**
     * The two keys of the saved state: the save time, used for the return-to-front-page timeout,
     * and the serialised unique page token.
     */
    private static final String kPageControlStateTimestampKey = "timestamp";
    private static final String kPageControlStateTokenKey = "token";

    public void init() {
        super.init();

        // Theme lookups for this controller use the "Document" prefix, and the orientation lock is
        // read from the "Document.LockOrientation" theme key.
        themePrefix = "Document";

        PPTheme.currentTheme().setOrientation(this, "Document.LockOrientation");
    }

    public void viewDidLoad() {
        super.viewDidLoad();
        PPTheme theme = PPTheme.currentTheme();
        theme.styleSearchControl(_searchControl, "Document");

        // -1 is the value the shuffle-gap tracking uses for no known gap; openDocument sets it
        // again for each new document.
        trackedPageShuffleGap = -1;
    }

    public void viewDidUnload() {
        // Save the page control state before we disappear
        saveState();

        super.viewDidUnload();
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        super.didRotateFromInterfaceOrientation(fromInterfaceOrientation);

        // Only spread documents have alternate pages per orientation, so other documents keep
        // their data source across a rotation.
        if (spreadMode && pageControl() != null) {
            // Posting to the view defers the check until after the rotation has been handled, when
            // the page control reports its new orientation.
            view().post(new Runnable() {
                @Override
                public void run() {
                    // The activeOrientation field holds the orientation the data source was last
                    // built for, so a mismatch means the open pages belong to the other
                    // orientation.
                    if (pageControl() != null && pageControl().activeOrientation() != activeOrientation) {
                        int pg = pageControl().pageNumber();
                        PPDataSource ds = (PPDataSource) pageControl().dataSource();

                        if (ds != null) {
                            // Finds the current page's link for the new orientation, "alternate/"
                            // followed by the orientation string, and reloads with state preserved
                            // so search and full page mode are left alone.
                            URL altLink = ds.linkForPageNumber(pg, PPStringUtils.machineFormat("alternate/%s", ContentViewController.stringFromOrientation(pageControl().activeOrientation())));
                            updateDocumentDataSourceWithTargetPage(altLink, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Back steps out one level at a time: from a zoomed or picker view to thumbnails, then from
     * any later page to page 0, and only from page 0 dismisses the controller.
     */
    public void closeViewController() {
        if (hasPicker || (canZoomPages && pageControl().isFullPageMode())) {
            returnToThumbnailView();
        } else if (pageControl() != null && pageControl().pageNumber() > 0) {
            pageControl().setPageNumber(0, true);
        } else {
            dismissViewController();
        }
    }

    protected void returnToDocumentPicker() {
        // If there is no picker, then we go to the beginning of the document
        if (hasPicker || pageControl() == null) {
            // With a picker, or with no page control to move, the superclass handles the return.
            super.returnToDocumentPicker();
        } else {
            pageControl().setPageNumber(0);
        }
    }

    protected void addObservers() {
        super.addObservers();

        // The "subscriptionStateChanged" selector name must match the private method of that name,
        // which is reached only through this notification.
        NotificationCenter.addObserver(this, "subscriptionStateChanged", "KGAuthChangeNotification", null);

        // Pane changes drive the visible-page and shuffle-gap tracking and the paywall refresh in
        // observeValueForKeyPath.
        pageControl().addObserver(this, "fractionalPaneNumber", 0, null);
        pageControl().addObserver(this, "fractionalPageNumber", 0, null);
    }

    protected void removeObservers() {
        super.removeObservers();

        // Clearing the current document also removes this controller's observers from that
        // document.
        setCurrentDocument(null);

        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);

        if (pageControl() != null) {
            pageControl().removeObserver(this, "fractionalPaneNumber");
            pageControl().removeObserver(this, "fractionalPageNumber");
        }
    }

    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
        // A newly opened data source starts with no tracked visible page and a shuffle gap of 0,
        // so tracking begins afresh.
        trackedVisiblePage = -1;
        trackedPageShuffleGap = 0;

        if (documentActionsView() != null) {
            // The actions view is given the data source before the superclass opens it.
            documentActionsView().setDataSource((DocumentExtendedDataSource) dataSource);
        }

        super.openDataSource(dataSource, imageStore, paneManager);

        // Pane state left from a previous data source is discarded after the superclass has opened
        // the new one.
        paneManager.resetAllPages();

        refreshToolbarIcons();

        if (dataSource != null) {
            // Make sure TOC is initially in sync with pager when dataSource is opened
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(pageControl().pageNumber(), dataSource));
        }
    }

    private void prioritisePageNumber(int pageNumber) {
    }

    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        super.observeValueForKeyPath(keyPath, object, change, context);

        if (object == pageControl()) {
            switch (keyPath) {
                case "thumbPageNumber":
                    if (documentActionsView() != null) {
                        // The actions view follows the thumbnail position, which can differ from
                        // the full page number.
                        documentActionsView().setCurrentPageNumber((int) pageControl().thumbPageNumber());
                    }
                    break;

                case "pageNumber":
                    // Every page change saves the position at once, so an unexpected exit resumes
                    // on the latest page.
                    saveState();

                    prioritisePageNumber(pageControl().pageNumber());

                    if (pageControl().isFullPageMode()) {
                        // Page views are reported only in full page mode; thumbnail browsing is
                        // not counted.
                        KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
                    }

                    updatePaywallAsync();

                    break;

                case "fractionalPageNumber":
                    break;

                case "fractionalPaneNumber":
                    // Math.round on a float gives an int, so pageNumber holds a whole page number
                    // even though it is declared as a float.
                    float pageNumber = Math.round(pageControl().fractionalPageNumber());
                    float trackingDelta = pageControl().fractionalPageNumber() - trackedVisiblePage;
                    // Counts a new visible page only once the pager has moved almost a whole page
                    // from the last counted one; for example, tracked page 3 and fractional 3.5
                    // gives 0.5 and nothing happens, while 4.0 gives 1.0 and page 4 becomes
                    // tracked.
                    if (trackingDelta < -0.95f || trackingDelta > 0.95f) {
                        trackedVisiblePage = (int) pageNumber;

                        if (pageControl().dataSource() instanceof PPDataSource) {
                            int pg = pageControl().pageNumber();
                           if (pg >= 0) {
                                int shuffleGap = ((PPDataSource) pageControl().dataSource()).shuffleGapForPageNumber(pg);

                                // A page with its own shuffle gap restarts the count from that gap
                                // and remembers its URL; pages without one (-1) count the gap down
                                // by one per counted page, stopping at 0.
                                if (shuffleGap != -1) {
                                    trackedPageShuffleGap = shuffleGap;
                                    trackedShuffleUrl = pageControl().dataSource().urlForPageNumber(pg);
                                } else {
                                    if (trackedPageShuffleGap > 0) {
                                        --trackedPageShuffleGap;
                                    }
                                }
                            }
                        }
                    }

                    // Pane moves can bring a locked page into or out of view, so the paywall is
                    // refreshed after every pane change.
                    updatePaywallAsync();

                    break;

                case "fullPageMode":
                    // Entering or leaving full page mode changes which screen is reported and
                    // whether the paywall may show.
                    becomeScreen();

                    updatePaywallAsync();

                    break;
            }
        } else if (object == currentDocument()) {
            switch (keyPath) {
                case "coverImage":
                    PPLog.Log("CVC: observeValueForKeyPath: document, coverImage");
                    Bitmap bmpCoverImage = currentDocument().coverImage();
                    if (bmpCoverImage != null && pageControl() != null && pageControl().coverView() != null) {
                        pageControl().coverView().setImageBitmap(bmpCoverImage);
                    }
                    break;

                case "state":
                    // State 6 drops the open pages and reports the synopsis screen; states 5 and 0
                    // rebuild the data source.
                    if (currentDocument().state() == 6) {
                        KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
                        clearDataSource();
                    } else if (currentDocument().state() == 5 || currentDocument().state() == 0) {
                        // Keeps the reader on the current thumbnail page when a data source is
                        // already open; with none the target is null, so any delayed target page
                        // is used instead.
                        updateDocumentDataSourceWithTargetPage((pageControl() == null || pageControl().dataSource() == null) ? null : pageControl().dataSource().urlForPageNumber((int) pageControl().thumbPageNumber()));

                        // A newly downloaded issue starts its snapshots once its pages are open
                        if (currentDocument().state() == 5) {
                            showNewlyOpenedDocumentAsync();
                        }
                    }

                    // State 5 outside full page mode is reported as the navigator screen.
                    if (currentDocument() != null && currentDocument().state() == 5 && pageControl() != null && !pageControl().isFullPageMode()) {
                        KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
                    }

                    // Any state other than 6 and 0, with a page control present, keeps the table
                    // of contents; passing false opens it only for states 5 and 1 when automatic
                    // opening is still set, and any other case hides it with true.
                    if (currentDocument() != null && pageControl() != null && currentDocument().state() != 6 && currentDocument().state() != 0) {
                        if (shouldAutomaticallyOpenTOC && (currentDocument().state() == 5 || currentDocument().state() == 1)) {
                            hideTableOfContents(false);
                        }
                    } else {
                        hideTableOfContents(true);
                    }

                    cancelCompletedNotifications();

                    break;

                case "downloadProgress":
                    break;
            }
        }
    }

    public boolean documentDidClickLink(PagedDocControl doc, URL url) {
        // Links that resolve to a page of this document are followed in place; anything else is
        // tracked and handed to the browser, and true is returned in both cases.
        if (!goToPageForUrl(url, true)) {
            KGAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
            PPBrowserHelper.openURL(url);
        }
        return true;
    }

    public void documentDidExecuteCommand(PagedDocControl doc, URL command) {
        // A "pugpigPredicate" command carries a "predicate" and a "url" query parameter; the pages
        // are refiltered with that predicate and the reader moves to the URL, and the command then
        // still goes to the superclass.
        if (command.getHost().equals("pugpigPredicate")) {
            Dictionary params = URLUtils.URLQueryParameters(command);
            Predicate<Dictionary> predicate = PPPredicate.predicateWithPugpigPredicateCommandString((String) params.objectForKey("predicate"));
            URL url = URLUtils.URLWithString((String) params.objectForKey("url"));
            goToPageForUrlWithPredicate(url, predicate, true);
        }

        super.documentDidExecuteCommand(doc, command);
    }

    private void updateDocumentDataSourceWithTargetPage(URL targetPage) {
        updateDocumentDataSourceWithTargetPage(targetPage, false);
    }

    /**
     * Rebuilds the pager's data source from the current document; preserveState, used for
     * rotation, leaves the search data source and full page mode unchanged.
     */
    private void updateDocumentDataSourceWithTargetPage(URL targetPage, boolean preserveState) {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        DocumentManager.sharedManager().setCurrentlyReadingDocument(currentDocument());

        // A null target picks up a target that was delayed earlier because the document was not
        // yet downloaded.
        if (targetPage == null && delayedTargetPage != null) {
            targetPage = delayedTargetPage;
        }

        PPDataSource dataSource = null;
        DocumentImageStore imageStore = null;
        if (currentDocumentIsDownloaded() && currentDocument().dataSource() != null) {
            // Documents with a custom data source are opened by the app delegate instead, and
            // nothing below runs for them.
            if (PPDataSourceUtils.isCustomDataSource(currentDocument().dataSource())) {
                appDelegate().openDocument(currentDocument(), targetPage);
                return;
            }

            Predicate<Dictionary> filter = PPPredicate.defaultPredicateForDocument(currentDocument());

            // Records the orientation the new data source is built for; the rotation handler
            // compares against it.
            activeOrientation = pageControl().activeOrientation();
            // The default predicate filters the pages, and the tracked shuffle gap and URL are
            // passed so shuffled pages continue from where the reader was.
            dataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), filter, spreadOrientation(), targetPage, trackedPageShuffleGap, trackedShuffleUrl);

            imageStore = dataSource.filteredImageStoreFromOriginal(currentDocument().imageStore());

            if (_searchControl != null && !preserveState) {
                _searchControl.setDataSource(dataSourceForSearchControl());
            }
        } else {
            // Not yet downloaded: the target is kept for the next update instead of being lost.
            delayedTargetPage = targetPage;

            // hard reset
            if (currentDocument().state() == 0) {
                clearDataSource();
            }
        }

        // An empty filtered data source is not opened, so the pager keeps what it had and
        // delayedTargetPage stays set.
        if (dataSource != null && dataSource.numberOfPages() > 0) {
            openDataSource(dataSource, imageStore, _paneManager);
            setTableOfContentsDataSource((DocumentExtendedDataSource) currentDocument().dataSource());

            // A target page that cannot be reached falls back to page 0; without one the saved
            // page is restored.
            if (targetPage != null) {
                if (!goToPageForUrl(targetPage, false)) {
                    pageControl().setPageNumber(0, false);
                }
            } else {
                restoreState();
            }

            delayedTargetPage = null;

            if (!hasPicker) {
                // Replays a fullPageMode notification straight to the superclass handler, which
                // skips this class's case for that key (becomeScreen and the paywall refresh).
                super.observeValueForKeyPath("fullPageMode", pageControl(), new Dictionary(), null);
            }
        }

        cancelCompletedNotifications();

        // full page mode only once the document is downloaded
        if (!preserveState) {
            pageControl().setFullPageMode(currentDocument().state() == 5);
        }
    }

    /**
     * Download notifications for the document are cancelled only while this controller is the top
     * activity and the document is in state 0, 1 or 5.
     */
    private void cancelCompletedNotifications() {
        if (Application.topActivity() instanceof DocumentViewController && (currentDocument().state() == 0 ||
                currentDocument().state() == 1 ||
                currentDocument().state() == 5)) {
            DocumentNotificationManager.sharedManager().cancel(currentDocument());
        }
    }

    public void openDocument(Document document, URL pageUrl) {
        if (pageControl() == null)
            return;

        if (tableOfContentsIsOpen()) {
            hideTableOfContents(true);
        }

        // The old document's pages are cleared before the new document becomes current, so no
        // stale pages show under the new document.
        clearDataSource();

        setCurrentDocument(document);
        if (documentActionsView() != null) {
            documentActionsView().setCurrentDocument(currentDocument());
        }

        setTableOfContentsForDocument(document);

        loadCoverImage();

        // Automatic opening of the table of contents stays set only when it was already set and no
        // page URL was given; opening at a specific page turns it off.
        shouldAutomaticallyOpenTOC = ((!shouldAutomaticallyOpenTOC) || (pageUrl != null)) ? false : true;

        // A new document starts with no known shuffle gap.
        trackedPageShuffleGap = -1;

        pageControl().setShowAllPanes(showAllPanesForDocument(document));

        // The pane manager is built per document from the configured class and is passed to every
        // later openDataSource call.
        _paneManager = document.paneManagerWithClass(PPConfig.sharedConfig().paneManagerClassForDocument(document));
        refreshProducts();

        // Brings the page control's orientation up to date before the data source is built from
        // it.
        pageControl().updateActiveOrientation();

        updateDocumentDataSourceWithTargetPage(pageUrl);

        // Unpurchased documents that have a preview are tracked as a preview open, and all others
        // as a document open.
        if (PPDocumentUtils.hasPreview(document) && !document.isPurchased()) {
            KGAnalyticsManager.sharedInstance().trackPreviewOpen(document);
        } else {
            KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);
        }
    }

    private void loadCoverImage() {
        if (pageControl() == null || pageControl().coverView() == null) {
            return;
        }

        // Decoding a large cover can run out of memory; the error is logged and the reader
        // continues without a cover.
        try {
            Bitmap bmpCoverImage = currentDocument().coverImage();
            if (bmpCoverImage != null) {
                pageControl().coverView().setImageBitmap(bmpCoverImage);
            }
        } catch (OutOfMemoryError oome) {
            PPLog.Log("Out of memory error, cover image for %s (%s)", currentDocument().uuid(), oome.getMessage());
        }
    }

    private void showNewlyOpenedDocumentAsync() {
        // Reached by the name "showNewlyOpenedDocument", and re-armed by that method until the
        // pager is ready.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "showNewlyOpenedDocument", null, 1.0);
    }

    private void showNewlyOpenedDocument() {
        // Retry later until both the page control and its inner doc control have a data source
        if (pageControl() != null && pageControl().dataSource() != null &&
                pageControl().innerPagedDocControlEx() != null && pageControl().innerPagedDocControlEx().dataSource() != null) {
            // Enters full page mode and starts snapshotting once both data sources exist;
            // otherwise it tries again after the same delay.
            pageControl().setFullPageMode(true, true);
            pageControl().startSnapshotting();
        } else {
            showNewlyOpenedDocumentAsync();
        }
    }

    private void setCurrentDocument(Document currentDocument) {
        // Setting the same document again does nothing; otherwise the observers move from the old
        // document to the new one, and null just removes them.
        if (currentDocument != _currentDocument) {
            if (_currentDocument != null) {
                _currentDocument.removeObserver(this, "state");
                _currentDocument.removeObserver(this, "coverImage");
                _currentDocument.removeObserver(this, "downloadProgress");
            }

            _currentDocument = currentDocument;

            if (_currentDocument != null) {
                _currentDocument.addObserver(this, "state", 0, null);
                _currentDocument.addObserver(this, "coverImage", 0, null);
                _currentDocument.addObserver(this, "downloadProgress", 0, null);

                setZoomable();

                // Spread mode comes from the document's "spread" attribute; it enables rotation
                // reloads and the alternate-orientation navigation fallback.
                spreadMode = PPDocumentUtils.hasAttribute(_currentDocument, "spread");
            }
        }
    }

    private void saveState() {
        // Nothing is saved unless a document, a page control with a data source, and a pane
        // manager all exist.
        if (currentDocument() == null || pageControl() == null || pageControl().dataSource() == null
                || _paneManager == null) {
            return;
        }

        String statePath = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName);

        Dictionary pageControlState = new Dictionary();
        pageControlState.setObject(new Date(), kPageControlStateTimestampKey);
        // The file is written only when the current page has a token; if serialising the token
        // gives null, only the timestamp is written, and restoreState then falls back to page 0.
        if (pageControl().uniqueTokenForCurrentPage() != null) {
            Dictionary token = pageControl().uniqueTokenForCurrentPage().serialisableDictionaryWithCache(currentDocument().cache());
            if (token != null) {
                pageControlState.setObject(token, kPageControlStateTokenKey);
            }
            pageControlState.writeToFile(statePath);
        }
    }

    private void restoreState() {
        if (pageControl() == null || currentDocument() == null) {
            return;
        }

        String statePath = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(), kPageControlFileName);
        // With no saved file the reader starts at page 0.
        Dictionary pageControlState = Dictionary.withContentsOfFile(statePath);
        if (pageControlState != null) {
            int timeout = PPConfig.sharedConfig().returnToFrontPageTimeoutInSeconds();
            Date timestamp = (Date) pageControlState.objectForKey(kPageControlStateTimestampKey);
            PPUniquePageToken token = PPUniquePageToken.uniqueTokenWithSerialisedDictionary((Dictionary) pageControlState.objectForKey(kPageControlStateTokenKey), currentDocument().cache());
            // Elapsed time is negative: save time minus now, in seconds; a missing timestamp
            // counts as 0, so it never times out.
            long elapsedSeconds = (timestamp == null ? 0 : (timestamp.getTime() - new Date().getTime()) / 1000);
            // Goes back to page 0 when the state is older than a positive timeout, has no token,
            // or the token's page cannot be reached; for example, a timeout of 300 and a save made
            // 600 seconds ago gives -600 < -300.
            if ((timeout > 0 && elapsedSeconds < -timeout) ||
                    token == null ||
                    !goToPageForUniqueToken(token, false)) {
                pageControl().setPageNumber(0, false);
            }
        } else {
            pageControl().setPageNumber(0, false);
        }
    }

    boolean pageNumberIsFree(int pageNumber) {
        // A page is free when the whole document is purchased, or when the data source marks that
        // page free.
        return ((_currentDocument != null && PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument))
                || (pageControl() != null && PPDataSourceUtils.isPageFree(pageControl().dataSource(), pageNumber)));
    }

    private boolean goToPageForUrl(URL url, boolean allowAnimated) {
        // The page is looked up in the document's own data source, not in the filtered one open in
        // the pager; -1 means the URL is not in the document.
        int pageNumber = currentDocument().dataSource().pageNumberForURL(url);
        // A URL with a fragment moves straight to that anchor within the page through the inner
        // doc control; without one it goes through the unique token path and its fallbacks.
        if (pageNumber != -1 && url != null && !TextUtils.isEmpty(url.getRef())) {
            return pageControl().innerPagedDocControlEx().moveToPageNumber(pageNumber, url.getRef(), allowAnimated);
        } else {
            return pageNumber != -1 && goToPageForUniqueToken(PPUniquePageToken.uniqueURLPageTokenForPageNumber(pageNumber, currentDocument().dataSource()), allowAnimated);
        }
    }

    /**
     * Tries in turn: the superclass on the open data source, then a data source refiltered with
     * the document's default categories for the token, then in spread mode the same page in the
     * other orientation.
     */
    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean allowAnimated) {
        boolean result = false;

        // Animation is turned off when the data source says the target page should not be animated
        // to.
        if (allowAnimated && PPDataSourceUtils.shouldNotAnimateToPageNumber(_currentDocument.dataSource(), PPUniquePageToken.pageNumberForUniquePageToken(token, _currentDocument.dataSource()))) {
            allowAnimated = false;
        }

        result = super.goToPageForUniqueToken(token, allowAnimated);

        // This fallback replaces the open data source when it succeeds.
        if (!result && goToPageForUniqueTokenWithPredicate(token, PPPredicate.predicateForPageWithDefaultCategoriesFromDocument(token, currentDocument()), allowAnimated)) {
            result = true;
        }

        // Last attempt in spread mode uses the page's link for the other orientation: landscape
        // goes to portrait, any other value goes to landscape.
        if (!result && spreadMode) {
            if (pageControl().goToPageForUniqueToken(token, PPStringUtils.machineFormat("alternate/%s", ContentViewController.stringFromOrientation((pageControl().activeOrientation() == PagedDocControl.OrientationLandscape ? PagedDocControl.OrientationPortrait : PagedDocControl.OrientationLandscape))), allowAnimated)) {
                result = true;
            }
        }

        return result;
    }

    private boolean goToPageForUniqueTokenWithPredicate(PPUniquePageToken token, Predicate<Dictionary> predicate, boolean animated) {
        boolean success = false;

        // The token is located in the full document first, because the page may be filtered out of
        // what is open now.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, currentDocument().dataSource());
        if (pageNumber != -1) {
            activeOrientation = pageControl().activeOrientation();

            // Builds a data source filtered by the predicate and targeted at the page's URL, then
            // checks the token again, since the predicate may still exclude the page.
            PPDataSource dataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), predicate, spreadOrientation(), currentDocument().dataSource().urlForPageNumber(pageNumber), trackedPageShuffleGap, trackedShuffleUrl);

            int destinationPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource);
            // Only a data source that contains the page is opened; otherwise the current pages
            // stay and false is returned.
            if (destinationPageNumber != -1) {
                DocumentImageStore imageStore = dataSource.filteredImageStoreFromOriginal(currentDocument().imageStore());
                openDataSource(dataSource, imageStore, _paneManager);
                pageControl().setPageNumber(destinationPageNumber, animated);
                success = true;
            }
        }

        return success;
    }

    private boolean goToPageForUrlWithPredicate(URL url, Predicate<Dictionary> predicate, boolean animated) {
        // Records the orientation the rebuilt data source is built for, as the data source update
        // does.
        activeOrientation = pageControl().activeOrientation();

        PPDataSource dataSource = PPDataSource.dataSourceWithPredicateAndTargetPage(currentDocument().dataSource(), predicate, spreadOrientation(), url, trackedPageShuffleGap, trackedShuffleUrl);

        // If the predicate excludes the URL the lookup gives -1, nothing is opened and false is
        // returned.
        int destinationPageNumber = dataSource.pageNumberForURL(url);
        if (destinationPageNumber != -1) {
            DocumentImageStore imageStore = dataSource.filteredImageStoreFromOriginal(currentDocument().imageStore());
            openDataSource(dataSource, imageStore, _paneManager);
            pageControl().setPageNumber(destinationPageNumber, animated);
            return true;
        } else {
            return false;
        }
    }

    protected void updatePaywallForCurrentPane() {
        if (pageControl() != null) {
            // The fractional pane is rounded to the nearest pane; for example, 2.6 checks pane 3.
            updatePaywall(Math.round(pageControl().fractionalPaneNumber()));
        }
    }

    private void updatePaywall(int paneNumber) {
        if (_paywall != null) {
            // A pending show from an earlier update is cancelled first, so a quick page change
            // cannot show an outdated paywall.
            Dispatch.cancelPreviousPerformRequestsWithSelector(this, "showPaywall", null);

            _paywall.setDocument(_currentDocument);

            refreshToolbarIconStates();

            if (pageControl().dataSource() instanceof DocumentExtendedDataSource && pageControl().isFullPageMode()) {
                DocumentExtendedDataSource ds = (DocumentExtendedDataSource) pageControl().dataSource();
                int pageNumber = pageControl().pageNumber();

                boolean free = pageNumberIsFree(pageNumber);
                // Hidden for free pages and for panes outside 0 to numberOfPanes - 1; for example,
                // with 4 panes, pane 4 hides it.
                Boolean hidePaywall = (free || paneNumber < 0 || paneNumber >= pageControl().numberOfPanes());

                if (hidePaywall) {
                    _paywall.setVisibility(View.GONE);
                } else {
                    if (pageNumber > -1) {
                        // Only if it isn't showing do we set it to invisible first
                        if (_paywall.getVisibility() != View.VISIBLE) {
                            _paywall.setVisibility(View.INVISIBLE);
                        }

                        _paywall.setTitle(ds.titleForPageNumber(pageNumber));

                        AtomEntry entry = PPDataSourceUtils.entryForPageNumber(ds, pageNumber);
                        // With an Atom entry the authors come from the entry and the section and
                        // title are set as intent info; otherwise the authors come from the data
                        // source.
                        if (entry != null) {
                            String section = ds.sectionForPageNumber(pageNumber);
                            String pageTitle = ds.titleForPageNumber(pageNumber);

                            _paywall.setFormattedIntentInfo(new String[]{section, pageTitle});
                            _paywall.setAuthors(entry.author());
                        } else {
                            _paywall.setAuthors(ds.authorForPageNumber(pageNumber));
                        }

                        _paywall.setSummary(ds.summaryForPageNumber(pageNumber));
                        _paywall.refreshButtons();

                        setPaywallSnapshot();
                    }

                    // The show is scheduled with no delay, and the next update cancels it if it
                    // has not run yet.
                    PPDispatchUtils.performNewSelectorAfterDelay(this, "showPaywall", null, 0.0);
                }
            } else {
                // Outside full page mode, or with another kind of data source, the paywall is
                // hidden.
                _paywall.setVisibility(View.GONE);
            }

            _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
        }
    }

    private void setPaywallSnapshot() {
        if (_paywall != null && pageControl() != null && pageControl().paneManager() != null) {
            Bitmap bmp = null;
            URL iconURL = ((DocumentExtendedDataSource) pageControl().dataSource()).linkForPageNumber(pageControl().pageNumber(), "icon");
            // Only a local file icon is decoded; any other icon, or none, leaves the snapshot
            // null.
            if (iconURL != null && iconURL.getProtocol().equals("file")) {
                bmp = BitmapUtils.decodeFile(iconURL.getPath());
            }

            _paywall.setSnapshot(bmp);
            _paywall.layoutSubviews();
        }
    }

    /**
     * Reached by the name "showPaywall"; the add-to layout and the toolbar are hidden before the
     * paywall is shown.
     */
    private void showPaywall() {
        if (_paywall != null) {
            if (_addToLayout != null) {
                _addToLayout.setVisibility(View.GONE);
            }
            hideToolbar(false, true);
            _paywall.setVisibility(View.VISIBLE);
            if (pageControl() != null) {
                _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
            }
        }
    }

    private void updatePaywallAsync() {
        if (_paywall != null) {
            // Refreshes after a delay of 0.5 through "updatePaywallForCurrentPane", and does
            // nothing when there is no paywall.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "updatePaywallForCurrentPane", null, 0.5);
        }
    }

    private void subscriptionStateChanged() {
        if (pageControl() == null) {
            return;
        }

        // Acts only on a real change, and flips the cached flag to match the purchases manager.
        if (isSubscriber != PPPurchasesManager.sharedManager().isSubscriber()) {
            isSubscriber = !isSubscriber;

            if (isSubscriber) {
                // The body class lets page content style itself for subscribers.
                pageControl().addBodyClass("pp-is-subscribed");
            } else {
                pageControl().removeBodyClass("pp-is-subscribed");
            }

            // Data sources with subscription attributes are rebuilt at the current page, because
            // the pages the default predicate lets through depend on subscription.
            if (currentDocument() != null && PPDataSourceUtils.dataSourceHasSubsAttributes(currentDocument().dataSource()) && (pageControl().dataSource()) != null) {
                updateDocumentDataSourceWithTargetPage(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            }

            Dictionary dict = pageControl().customDataDictionary();
            Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
            if (userInfo != null) {
                // Current user info is passed to the pages as "ppUserInfo", and the key is removed
                // when there is none.
                dict.setObject(userInfo.map(), "ppUserInfo");
            } else {
                dict.removeObjectForKey("ppUserInfo");
            }
            pageControl().setCustomDataDictionary(dict);

            // Subscription can unlock or lock the current page, so the paywall is updated at once
            // without the async delay.
            updatePaywall(pageControl().paneNumber());

            if (_audioControl != null) {
                _audioControl.refreshTracklist();
            }

            promoSlotsChanged();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A configuration change can change the layout, so the paywall is refreshed after it.
        updatePaywallAsync();
    }

    private void setZoomable() {
        if (currentDocument() != null && pageControl() != null) {
            pageControl().setZoomable(PPDocumentUtils.isZoomable(currentDocument()));
        }
    }

    protected void configureSearchMode() {
        // Online search needs both the config flag and an active endpoint; otherwise searchFactory
        // is not touched.
        if (PPConfig.sharedConfig().enableOnlineSearch() && appDelegate().activeEndpoint() != null) {
            URL opdsURL = URLUtils.URLWithString(appDelegate().activeEndpoint());
            if (opdsURL != null) {
                String endpointTemplate = null;
                // The first link whose rel is "search" gives the template; without one the method
                // returns with the factory unchanged.
                for (Dictionary link : currentDocument().links()) {
                    String rel = (String) link.objectForKey("rel");
                    if (rel != null && rel.equals("search")) {
                        endpointTemplate = (String) link.objectForKey("href");
                        break;
                    }
                }

                if (endpointTemplate != null) {
                    // "{query}" is swapped for a plain placeholder before resolving against the
                    // endpoint, then replaced by "%s"; for example, the href "search?q={query}"
                    // becomes a format string ending "search?q=%s" next to the endpoint.
                    URL endpointURL = URLUtils.URLWithString(endpointTemplate.replace("{query}", "PP______query______PP"), opdsURL);
                    if (endpointURL != null) {
                        endpointTemplate = endpointURL.toExternalForm().replace("PP______query______PP", "%s");
                    } else {
                        return;
                    }
                } else {
                    return;
                }

                final String finalEndpointTemplate = endpointTemplate;

                searchControl().searchFactory = new SearchControl.SearchFactory() {
                    @Override
                    public Search buildSearch(String searchTerm, DocumentDataSource dataSource) {
                        // Each search gets its own OnlineSearch built from the resolved template,
                        // the search term and the data source.
                        return (OnlineSearch) new OnlineSearch().initWithSearchTerm(searchTerm, dataSource, finalEndpointTemplate);
                    }
                };
            }
        }
    }

    protected DocumentExtendedDataSource dataSourceForSearchControl() {
        // In spread mode without online search, local search runs over a portrait-only data source
        // with no predicate; otherwise it uses the document's own data source.
        return spreadMode && !PPConfig.sharedConfig().enableOnlineSearch() ? PPDataSource.dataSourceWithPredicate(_currentDocument.dataSource(), null, "portrait") :
                (DocumentExtendedDataSource) _currentDocument.dataSource();
    }
}
