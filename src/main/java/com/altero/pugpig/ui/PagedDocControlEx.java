/*
 * Shows a document as a horizontal strip of panes. The pane manager maps pages to pane numbers for
 * the current orientation, _fractionalPaneNumber is the scroll position counted in panes, and each
 * page near that position gets its own web view translated into place. Every position change goes
 * through setFractionalPaneNumber, which derives the page number and calls updatePageViews to
 * recycle, reuse or create views and load their pages through loadPage, where targets may edit the
 * HTML. Swipes and animations drive the position, and link taps reach handleLink through
 * PageClient. While snapshotting, page views and an off-screen background view feed bitmaps to the
 * image store one page at a time, nearest to the current page first.
 */
package com.altero.pugpig.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The paged document control. The pages of its data source are split into panes by its pane
 * manager and laid side by side; the reader swipes from pane to pane. Each page on screen has its
 * own web view, loaded from the page's HTML (the control's targets may change that HTML first,
 * through the control events below). Links in the pages go to the delegate: links to the app's
 * command scheme as commands. While snapshotting, every page is also drawn into the image store,
 * the pages off screen through a web view of their own in the background.
 * The page number, pane number and fractional page and pane numbers are key-value observable.
 */
public class PagedDocControlEx extends PagedDocControl implements Control, Observable
{
    // Control events. Before a page is loaded to be shown, or in the background to be
    // snapshotted, the targets get its HTML as a StringBuilder that they may change; when another
    // page comes to be shown they get its web view.
    public static final int ControlEventWillLoadPage = 1 << 22;
    /**
     * Separate bits of the control-event mask, so a target can register for several events at once
     * by combining them with OR.
     */
    public static final int ControlEventWillLoadPageInBackground = 1 << 23;
    public static final int ControlEventCurrentPageViewChanged = 1 << 25;

    /**
     * Links with this scheme, in any letter case, are treated as commands. The image-click script
     * uses the same scheme to report taps.
     */
    private static final String kCommandScheme = "pugpig";
    /**
     * Snapshots are drawn at half size, e.g. a 1080 x 1920 page view gives a 540 x 960 bitmap.
     */
    private static final float kSnapshotScale = 0.5f;
    /**
     * The wait between a page finishing its load and its snapshot being drawn. Each delayed task
     * checks again that its view still holds the same page.
     */
    private static final long kSnapshotDelayMillis = 300;
    private static final long kPageAnimationMillis = 250;

    // Makes the page's images (outside links) open the image viewer through the onImageClick
    // command, naming the image by its id or else its index in the page
    private static final String kImageClickScript =
            "document.addEventListener('DOMContentLoaded',function(){var imgs=document.images;"
            + "for(var i=0;i<imgs.length;i++){(function(img,index){if(img.closest('a'))return;"
            + "img.addEventListener('click',function(){location.href='" + kCommandScheme
            + "://onImageClick/'+encodeURIComponent(img.id||index);});})(imgs[i],i);}});";

    // The web view of the page on show
    public WebView currentPageView;
    // The web view the page being loaded goes into
    public WebView mainWebView;
    /**
     * One of the PagedDocControl orientation constants. Pane numbering and snapshot variants both
     * depend on it, and it is updated from the control's size at each layout.
     */
    protected int currentOrientation = OrientationPortrait;

    private DocumentDataSource _dataSource;
    /**
     * Never null, because setPaneManager replaces a null manager with a single-pane partitioning.
     */
    private DocumentPaneManagement _paneManager = new SinglePanePartitioning();
    private DocumentImageStore _imageStore;
    private PagedDocControlDelegate _delegate;
    private PagedDocThumbnailControl _navigator;
    private final Control.EventManager _events = new Control.EventManager(this);
    private final ArrayList<GestureDetector> _gestureDetectors = new ArrayList<>();

    /**
     * -1 until a page is chosen, and also when the source has no pages.
     */
    private int _pageNumber = -1;
    /**
     * The scroll position in panes: 2.5 is half way from pane 2 to pane 3.
     */
    private float _fractionalPaneNumber;
    private float _fontSize;
    private boolean _scrollEnabled = true;
    private boolean _userInteractionEnabled = true;
    private boolean _imageViewingEnabled;
    private boolean _monitorPageUpdates;
    private boolean _snapshotting;
    private boolean _pagesShown = true;
    private String _storagePath;
    private int _backgroundColor = 0xFFFFFFFF;

    // The web views of the pages on screen, by page number, and those put aside for reuse
    private final SparseArray<WebView> _pageViews = new SparseArray<>();
    /**
     * At most two spare views are kept hidden for reuse; recyclePageView destroys any beyond that.
     */
    private final ArrayList<WebView> _spareViews = new ArrayList<>();
    /**
     * Views whose current page has finished loading. An anchor can be scrolled to at once only in
     * one of these.
     */
    private final HashSet<WebView> _loadedViews = new HashSet<>();
    /**
     * An off-screen view used only to load pages for snapshots. _backgroundPage is the page it is
     * loading, or -1 when it is idle.
     */
    private WebView _backgroundView;
    private int _backgroundPage = -1;
    /**
     * The page, and the anchor in it, to scroll to once that page's view finishes loading.
     */
    private int _anchorPage = -1;
    private String _anchor;

    private ValueAnimator _animator;
    /**
     * True while animating to a chosen page, so that the page number is not recomputed from the
     * intermediate pane positions.
     */
    private boolean _movingToPage;
    private boolean _dragging;
    private float _downX;
    private float _downY;
    private float _dragStartX;
    /**
     * The pane position and touch x at the moment a drag started. Later moves are measured from
     * these.
     */
    private float _dragStartPane;
    private VelocityTracker _velocityTracker;
    private final int _touchSlop;
    private final int _minimumFlingVelocity;

    public PagedDocControlEx(Context context)
    {
        this(context, null);
    }

    public PagedDocControlEx(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PagedDocControlEx(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        _touchSlop = configuration.getScaledTouchSlop();
        _minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    // MARK: Control

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents)
    {
        _events.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents)
    {
        _events.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents)
    {
        // Targets get no payload here. The load events and the view-changed event pass their HTML
        // or web view from inside this class.
        _events.sendActionsForControlEvents(controlEvents, null);
    }

    // Key-value observing of any key, for subclasses that restrict addObserver
    protected void addObserverForKey(Object observer, String key, int options, Object context)
    {
        // Calls the interface's default implementation directly, bypassing any override of
        // addObserver in a subclass.
        Observable.super.addObserver(observer, key, options, context);
    }

    protected void removeObserverForKey(Object observer, String key)
    {
        Observable.super.removeObserver(observer, key);
    }

    public void addGestureListener(GestureDetector.SimpleOnGestureListener listener)
    {
        // Each listener gets its own detector. dispatchTouchEvent feeds every touch to all of them
        // before the children see it.
        _gestureDetectors.add(new GestureDetector(getContext(), listener));
    }

    public void setDelegate(PagedDocControlDelegate delegate)
    {
        _delegate = delegate;
    }

    public void setNavigator(PagedDocThumbnailControl navigator)
    {
        _navigator = navigator;
        if (_navigator != null)
        {
            // Links the navigator back to this control. The control then tells it of page changes,
            // reloads and new snapshots.
            _navigator.setPageControl(this);
        }
    }

    // A thumbnail of the navigator was tapped
    void thumbnailWasSelected(int pageNumber)
    {
        // Passed as animated, which setPageNumber carries out only when the target is at most one
        // pane away.
        setPageNumber(pageNumber, true);
    }

    // The navigator's thumbnails scrolled to the page whose thumbnail is in their middle
    void thumbnailsDidScroll(float pageNumber)
    {
    }

    // MARK: Data

    @Override
    public DocumentDataSource dataSource()
    {
        return _dataSource;
    }

    /**
     * Shows the pages of the data source, keeping the page number where the new source has it. A
     * control with no page yet (new, or cleared) waits for its caller to choose one, so that
     * observers do not take a first page that the caller is about to replace (e.g. the reader
     * saving page 0 over the position it is about to restore).
     */
    public void setDataSource(DocumentDataSource dataSource)
    {
        // Stops any animation or background load that is still working with the old source's page
        // numbers.
        cancelAnimation();
        stopBackgroundLoad();
        _dataSource = dataSource;
        _anchorPage = -1;
        // Every view is recycled because its page number belongs to the old source.
        // recyclePageView removes the key each time, so index 0 moves on to the next entry.
        while (_pageViews.size() > 0)
        {
            recyclePageView(_pageViews.keyAt(0));
        }

        int n = numberOfPages();
        // Keeps the page number if the new source has that page, and otherwise clamps it to the
        // last page, e.g. page 12 in a 10-page source becomes 9. A source with no pages, or a
        // control with no page yet, gives -1.
        int page = (n == 0 || _pageNumber < 0) ? -1 : Math.min(_pageNumber, n - 1);
        setPageNumberValue(page);
        // With no page (-1), the scroll goes to pane 0.
        setFractionalPaneNumber(page < 0 ? 0 : firstPaneOfPage(page));
        // setPageNumberValue and setFractionalPaneNumber skip updatePageViews when their value has
        // not changed, so it is called here to load the new source's pages in any case.
        updatePageViews();
        if (_navigator != null)
        {
            _navigator.reloadData();
        }
        // Starts snapshotting the new source's pages if snapshotting is on and the control has a
        // size.
        snapshotNextPage();
    }

    @Override
    public DocumentImageStore imageStore()
    {
        return _imageStore;
    }

    public void setImageStore(DocumentImageStore imageStore)
    {
        _imageStore = imageStore;
        if (_paneManager != null && imageStore != null)
        {
            _paneManager.setImageStore(imageStore);
        }
    }

    @Override
    public DocumentPaneManagement paneManager()
    {
        return _paneManager;
    }

    public void setPaneManager(DocumentPaneManagement paneManager)
    {
        _paneManager = (paneManager != null) ? paneManager : new SinglePanePartitioning();
        if (_imageStore != null)
        {
            _paneManager.setImageStore(_imageStore);
        }
        // The new manager may number panes differently, so the current page's first pane is looked
        // up again.
        if (_pageNumber >= 0)
        {
            setFractionalPaneNumber(firstPaneOfPage(_pageNumber));
        }
        requestLayout();
    }

    // MARK: Pages and panes

    public int numberOfPages()
    {
        return (_dataSource != null) ? _dataSource.numberOfPages() : 0;
    }

    public int numberOfPanes()
    {
        int n = numberOfPages();
        // Depends on orientation: the same pages can split into a different number of panes in
        // landscape and in portrait.
        return (n == 0) ? 0 : _paneManager.numberOfPanes(n, currentOrientation);
    }

    @Override
    public int pageNumber()
    {
        return _pageNumber;
    }

    public int paneNumber()
    {
        // The nearest whole pane, e.g. 2.6 gives 3.
        return Math.round(_fractionalPaneNumber);
    }

    public float fractionalPaneNumber()
    {
        return _fractionalPaneNumber;
    }

    // The page on show plus how far the reader is through its panes
    public float fractionalPageNumber()
    {
        // Example: a page whose first pane is 6 and which has 3 panes, at position 7.5, gives 4 +
        // 1.5 / 3 = 4.5 when floor(7.5) = 7 belongs to page 4. A pane with no page falls back to
        // the page number.
        int page = pageForPane((int)Math.floor(_fractionalPaneNumber));
        if (page < 0)
        {
            return _pageNumber;
        }
        return page + (_fractionalPaneNumber - firstPaneOfPage(page)) / panesOfPage(page);
    }

    public void setPageNumber(int pageNumber)
    {
        setPageNumber(pageNumber, false);
    }

    /**
     * Shows the first pane of the page. Only a move to the next or previous pane is animated.
     */
    public void setPageNumber(int pageNumber, boolean animated)
    {
        // Numbers out of range are ignored; when there are no pages, that means every number.
        if (pageNumber < 0 || pageNumber >= numberOfPages())
        {
            return;
        }
        cancelAnimation();
        float target = firstPaneOfPage(pageNumber);
        // The page number changes at once, before any animation, so observers see the target page
        // straight away.
        setPageNumberValue(pageNumber);
        // Animates only when the control has been laid out (a width of 0 means it has not) and the
        // target is within one pane. Longer jumps set the position directly.
        if (animated && getWidth() > 0 && Math.abs(target - _fractionalPaneNumber) <= 1)
        {
            animateToPane(target, true);
        }
        else
        {
            setFractionalPaneNumber(target);
        }
    }

    /**
     * Goes to the page and, once it has loaded, to the anchor (an element id or name) in it.
     */
    public boolean moveToPageNumber(int pageNumber, String anchor, boolean animated)
    {
        if (pageNumber < 0 || pageNumber >= numberOfPages())
        {
            return false;
        }
        setPageNumber(pageNumber, animated);
        // Scrolls now if the page's view has finished loading. Otherwise pageDidLoad scrolls once
        // it has. Only one pending anchor is kept, so a later call replaces it.
        if (anchor != null && anchor.length() > 0)
        {
            WebView view = _pageViews.get(pageNumber);
            if (view != null && _loadedViews.contains(view))
            {
                scrollToAnchor(view, anchor);
            }
            else
            {
                _anchorPage = pageNumber;
                _anchor = anchor;
            }
        }
        return true;
    }

    // The token of the page on show: it finds the page again in another data source too
    public Object savePosition()
    {
        return PPUniquePageToken.uniqueTokenForCurrentPage(_dataSource, _pageNumber);
    }

    public void restorePosition(Object savedPagePosition)
    {
        if (savedPagePosition instanceof PPUniquePageToken)
        {
            // A token that finds no page in the current source (-1) leaves the position unchanged.
            int page = PPUniquePageToken.pageNumberForUniquePageToken((PPUniquePageToken)savedPagePosition, _dataSource);
            if (page > -1)
            {
                setPageNumber(page, false);
            }
        }
    }

    private int firstPaneOfPage(int page)
    {
        return _paneManager.paneNumberForPageNumber(page, currentOrientation);
    }

    private int panesOfPage(int page)
    {
        return _paneManager.numberOfPanesForPageNumber(page, currentOrientation);
    }

    private int pageForPane(int pane)
    {
        return _paneManager.pageNumberForPaneNumber(pane, numberOfPages(), currentOrientation);
    }

    private void setPageNumberValue(int pageNumber)
    {
        // Acts only on a real change: it notifies observers, tells the navigator, and refreshes
        // the page views for the new page.
        if (pageNumber == _pageNumber)
        {
            return;
        }
        willChangeValueForKey("pageNumber");
        _pageNumber = pageNumber;
        didChangeValueForKey("pageNumber");
        if (_navigator != null)
        {
            _navigator.pageControlDidChangePage();
        }
        updatePageViews();
    }

    private void setFractionalPaneNumber(float fractionalPaneNumber)
    {
        if (fractionalPaneNumber == _fractionalPaneNumber)
        {
            return;
        }
        // Both fractional keys are notified together, because fractionalPageNumber is derived from
        // fractionalPaneNumber.
        willChangeValueForKey("fractionalPaneNumber");
        willChangeValueForKey("fractionalPageNumber");
        _fractionalPaneNumber = fractionalPaneNumber;
        didChangeValueForKey("fractionalPaneNumber");
        didChangeValueForKey("fractionalPageNumber");
        // During an animation to a chosen page, the page number stays fixed. Otherwise it follows
        // the nearest pane, e.g. dragging from pane 3 to 3.6 rounds to pane 4 and takes that
        // pane's page.
        if (!_movingToPage)
        {
            int page = pageForPane(Math.round(_fractionalPaneNumber));
            if (page >= 0)
            {
                setPageNumberValue(page);
            }
        }
        // Runs on every change, including each animation frame, to move the views and load pages
        // coming into view.
        updatePageViews();
    }

    // MARK: Appearance and settings

    // Hides the pages (but keeps them loaded), e.g. while thumbnails are shown instead
    protected void setPagesShown(boolean shown)
    {
        _pagesShown = shown;
        for (int i = 0; i < _pageViews.size(); i++)
        {
            // Only the views of pages on screen are changed. Spare views are already invisible,
            // and updatePageViews applies _pagesShown to every view it hands out.
            _pageViews.valueAt(i).setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void layoutSubviews()
    {
        // The orientation is updated first, so the page views placed here use the pane numbering
        // of the new size.
        updateOrientationFromSize();
        requestLayout();
        updatePageViews();
    }

    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
        _backgroundColor = color;
        // Spare and background views get the colour too, so pages loaded into them later share it.
        for (WebView view : allPageViews())
        {
            view.setBackgroundColor(color);
        }
    }

    public void initFontSizeFromUserDefaults()
    {
        // Whatever value is read, 0 included, goes through setFontSize. applyFontSize treats 0 or
        // less as the first configured size.
        setFontSize(new UserDefaults().floatForKey("fontSize"));
    }

    // A scale of the pages' text, 1 for its own size (0, not set, is taken as the first configured
    // size, as AppDelegate.contentFontSize reads it)
    public float fontSize()
    {
        return _fontSize;
    }

    public void setFontSize(float fontSize)
    {
        // Applied to every view at once, e.g. 1.25 becomes a text zoom of 125 percent.
        _fontSize = fontSize;
        for (WebView view : allPageViews())
        {
            applyFontSize(view);
        }
    }

    // Lets the pages keep local storage and databases in the folder
    public void enableStorage(String path)
    {
        _storagePath = path;
        // The folder is created before any view is pointed at it.
        FileManager.createDirectoryAtPath(path, true);
        for (WebView view : allPageViews())
        {
            applyStorage(view);
        }
    }

    // The pages' images open the image viewer when tapped (from the next page load on)
    public void setImageViewingEnabled(boolean enabled)
    {
        _imageViewingEnabled = enabled;
    }

    // Whether a page scrolls within its pane
    public void setScrollEnabled(boolean scrollEnabled)
    {
        _scrollEnabled = scrollEnabled;
        for (WebView view : allPageViews())
        {
            view.setScrollEnabled(scrollEnabled);
        }
    }

    // Without user interaction the pages take no touches (e.g. under the paywall); swipes still turn them
    public void setUserInteractionEnabled(boolean userInteractionEnabled)
    {
        // Read in dispatchTouchEvent. While it is false, touches go straight to this control's
        // onTouchEvent, skipping the gesture detectors and the page views.
        _userInteractionEnabled = userInteractionEnabled;
    }

    /**
     * While monitored, a page that the document updates on disk is loaded again and its snapshot
     * dropped.
     */
    public void setMonitorPageUpdates(boolean monitorPageUpdates)
    {
        // Returning early here means the observer is never registered twice.
        if (monitorPageUpdates == _monitorPageUpdates)
        {
            return;
        }
        _monitorPageUpdates = monitorPageUpdates;
        if (monitorPageUpdates)
        {
            // The observer's method is named by a string here, so the string must change if
            // pageUpdated is renamed.
            NotificationCenter.addObserver(this, "pageUpdated", Document.PageUpdatedNotification, null);
        }
        else
        {
            NotificationCenter.removeObserver(this, Document.PageUpdatedNotification, null);
        }
    }

    private void pageUpdated(Notification notification)
    {
        Dictionary userInfo = notification.userInfo();
        // The updated page is found from the URL in the notification's userInfo. A missing URL, or
        // one that is not in the source, is ignored.
        URL url = (userInfo != null) ? (URL)userInfo.objectForKey("url") : null;
        int page = (url != null && _dataSource != null) ? _dataSource.pageNumberForURL(url) : -1;
        if (page < 0)
        {
            return;
        }
        if (_imageStore != null)
        {
            // Clearing the stored image lets the snapshot loop take this page again. Only the
            // current orientation's variant is cleared.
            _imageStore.setImageForPageNumber(null, page, snapshotVariant());
        }
        WebView view = _pageViews.get(page);
        if (view != null)
        {
            // Only a page on screen is reloaded. Pages off screen load fresh when they next come
            // into view.
            loadPage(view, page, false);
        }
    }

    public void destroy()
    {
        // Detaches from notifications and stops the background load and any animation before the
        // views are destroyed.
        setMonitorPageUpdates(false);
        stopSnapshotting();
        cancelAnimation();
        for (WebView view : allPageViews())
        {
            removeView(view);
            view.destroy();
        }
        _pageViews.clear();
        _spareViews.clear();
        _loadedViews.clear();
        _backgroundView = null;
        currentPageView = null;
    }

    // MARK: Snapshots

    public void startSnapshotting()
    {
        // Starts the chain of snapshots: each finished background snapshot calls snapshotNextPage
        // for the next page.
        _snapshotting = true;
        snapshotNextPage();
    }

    public void stopSnapshotting()
    {
        _snapshotting = false;
        stopBackgroundLoad();
    }

    private String snapshotVariant()
    {
        // The orientation number as text, so landscape and portrait snapshots of a page are stored
        // separately.
        return String.format("%d", currentOrientation);
    }

    private boolean hasSnapshot(int page)
    {
        // With no image store, every page counts as done, so nothing is snapshotted.
        return _imageStore == null || _imageStore.hasImageForPageNumber(page, snapshotVariant());
    }

    private void snapshotPageView(WebView view, int page)
    {
        // A view that has not been laid out yet has nothing to draw.
        if (_imageStore == null || view.getWidth() == 0 || view.getHeight() == 0)
        {
            return;
        }
        // A page view can be several panes wide, but the bitmap keeps one control width. For
        // example, a 3000 px view in a 1000 px control gives a 500 px wide bitmap at scale 0.5.
        int width = Math.min(view.getWidth(), getWidth() > 0 ? getWidth() : view.getWidth());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(width * kSnapshotScale)),
                Math.max(1, Math.round(view.getHeight() * kSnapshotScale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(kSnapshotScale, kSnapshotScale);
        // Draws the part of the page that is scrolled into view rather than its top.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        _imageStore.setImageForPageNumber(bitmap, page, snapshotVariant());
        if (_navigator != null)
        {
            // Lets the navigator show the new thumbnail for this page.
            _navigator.reloadPage(page);
        }
    }

    // Loads the nearest page that has no snapshot yet into the background web view
    private void snapshotNextPage()
    {
        // Only one background page is handled at a time: _backgroundPage >= 0 means a load is in
        // progress, and the chain continues from pageDidLoad.
        if (!_snapshotting || _backgroundPage >= 0 || _imageStore == null || getWidth() == 0 || getHeight() == 0)
        {
            return;
        }
        int n = numberOfPages();
        int start = Math.max(0, _pageNumber);
        int page = -1;
        // The search alternates around the current page. With start 5, the candidates are 5, 4, 6,
        // 3, 7 and so on. Out-of-range candidates are skipped, and 2n steps reach every page from
        // any start.
        for (int i = 0; i < 2 * n && page < 0; i++)
        {
            int candidate = (i % 2 == 0) ? start + i / 2 : start - (i + 1) / 2;
            if (candidate >= 0 && candidate < n && !hasSnapshot(candidate))
            {
                page = candidate;
            }
        }
        if (page < 0)
        {
            return;
        }
        if (_backgroundView == null)
        {
            _backgroundView = newPageView();
            // Laid out like a page, but never on screen
            _backgroundView.setTranslationX(-10f * getWidth());
            // Index 0 places it below the page views.
            addView(_backgroundView, 0);
        }
        // Laid out again at one control width on each use, because the control's size may have
        // changed since the last one.
        layoutPageView(_backgroundView, getWidth());
        _backgroundPage = page;
        loadPage(_backgroundView, page, true);
    }

    private void stopBackgroundLoad()
    {
        if (_backgroundPage >= 0 && _backgroundView != null)
        {
            // Clearing _backgroundPage also makes a pending delayed snapshot in pageDidLoad skip
            // its work.
            _backgroundView.stopLoading();
        }
        _backgroundPage = -1;
    }

    // MARK: Page views

    private WebView newPageView()
    {
        WebView view = new WebView(getContext());
        view.setBackgroundColor(_backgroundColor);
        view.setScrollEnabled(_scrollEnabled);
        // Every page view, the background one included, routes its links and finished loads
        // through PageClient.
        view.setWebViewClient(new PageClient());
        applyFontSize(view);
        applyStorage(view);
        return view;
    }

    private void applyFontSize(WebView view)
    {
        // Text zoom is a percentage, so a fontSize of 1.5 gives 150. A fontSize of 0 or less uses
        // the first configured size.
        view.getSettings().setTextZoom(Math.round((_fontSize > 0 ? _fontSize : PPConfig.sharedConfig().fontSizes().get(0)) * 100));
    }

    private void applyStorage(WebView view)
    {
        if (_storagePath != null)
        {
            WebSettings settings = view.getSettings();
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            // Applied only once a folder has been set. newPageView applies it to views created
            // later as well.
            settings.setDatabasePath(_storagePath);
        }
    }

    /**
     * A fresh list of every view the control owns, for settings that must reach all of them.
     */
    private ArrayList<WebView> allPageViews()
    {
        ArrayList<WebView> views = new ArrayList<>();
        for (int i = 0; i < _pageViews.size(); i++)
        {
            views.add(_pageViews.valueAt(i));
        }
        views.addAll(_spareViews);
        if (_backgroundView != null)
        {
            views.add(_backgroundView);
        }
        return views;
    }

    private int pageOfView(WebView view)
    {
        // -1 for views not showing a page, such as spare views and the background view.
        int index = _pageViews.indexOfValue(view);
        return (index >= 0) ? _pageViews.keyAt(index) : -1;
    }

    /**
     * Gives each page on screen (the page on show and those of the panes in view) a web view
     * loaded with it, puts aside the others and places them all at the current scroll position.
     */
    private void updatePageViews()
    {
        HashSet<Integer> wanted = new HashSet<>();
        if (_dataSource != null && _pageNumber >= 0)
        {
            wanted.add(_pageNumber);
            // The two whole panes around the position, clamped to the panes that exist. At 3.4,
            // for example, both pane 3 and pane 4 keep their pages during the swipe.
            int lastPane = numberOfPanes() - 1;
            for (int pane : new int[] { (int)Math.floor(_fractionalPaneNumber), (int)Math.ceil(_fractionalPaneNumber) })
            {
                int page = pageForPane(Math.max(0, Math.min(pane, lastPane)));
                if (page >= 0)
                {
                    wanted.add(page);
                }
            }
        }

        // Iterates backwards because recycling removes entries from the array.
        for (int i = _pageViews.size() - 1; i >= 0; i--)
        {
            if (!wanted.contains(_pageViews.keyAt(i)))
            {
                recyclePageView(_pageViews.keyAt(i));
            }
        }
        for (int page : wanted)
        {
            if (_pageViews.get(page) == null)
            {
                WebView view;
                // Reuses a spare view if there is one. A spare is already a child, so only new
                // views are added.
                if (!_spareViews.isEmpty())
                {
                    view = _spareViews.remove(_spareViews.size() - 1);
                }
                else
                {
                    view = newPageView();
                    addView(view);
                }
                // Spare views are invisible, so visibility is set on every view handed out,
                // whether reused or new.
                view.setVisibility(_pagesShown ? View.VISIBLE : View.INVISIBLE);
                _pageViews.put(page, view);
                // Laid out before loading, so the page loads at its final width.
                layoutPageView(view, pageViewWidth(page));
                loadPage(view, page, false);
            }
        }
        positionPageViews();

        // The event fires only when the view of the page on show changes to a non-null view, and
        // that web view is its payload.
        WebView current = _pageViews.get(_pageNumber);
        if (current != currentPageView)
        {
            currentPageView = current;
            if (current != null)
            {
                _events.sendActionsForControlEvents(ControlEventCurrentPageViewChanged, current);
            }
        }
    }

    private void recyclePageView(int page)
    {
        WebView view = _pageViews.get(page);
        _pageViews.remove(page);
        if (view == null)
        {
            return;
        }
        // Stops the load and forgets that the view has loaded, because it may take another page
        // next.
        view.stopLoading();
        _loadedViews.remove(view);
        if (view == currentPageView)
        {
            currentPageView = null;
        }
        // Up to two spare views are kept hidden; any further view is removed and destroyed.
        if (_spareViews.size() < 2)
        {
            view.setVisibility(View.INVISIBLE);
            _spareViews.add(view);
        }
        else
        {
            removeView(view);
            view.destroy();
        }
    }

    /**
     * Loads the page's HTML into the view, letting the targets of the load event change it
     * first; a page that is not a local file is loaded from its URL as it is.
     */
    private void loadPage(WebView view, int page, boolean background)
    {
        // The view counts as not loaded until onPageFinished reaches pageDidLoad.
        _loadedViews.remove(view);
        URL url = (_dataSource != null) ? _dataSource.urlForPageNumber(page) : null;
        if (url == null)
        {
            // A page with no URL clears the view to a blank page.
            view.loadUrl("about:blank");
            return;
        }
        // Set on every load that has a URL, background loads included, so it names the view of the
        // latest load.
        mainWebView = view;
        // Only local files are read into a string that targets can change. Other URLs load
        // directly, with no load event.
        StringBuilder html = "file".equals(url.getProtocol()) ? StringUtils.mutableStringWithContentsOfURL(url) : null;
        if (html != null)
        {
            // The image-click script goes only into pages loaded for display, never into
            // background snapshot loads.
            if (_imageViewingEnabled && !background)
            {
                PPWebViewUtils.insertOnLoadScriptIntoHTML(html, kImageClickScript);
            }
            // Targets all get the same StringBuilder, so their edits are part of the HTML loaded
            // next. The page URL is kept as the base, so relative links and resources resolve
            // against it.
            _events.sendActionsForControlEvents(background ? ControlEventWillLoadPageInBackground : ControlEventWillLoadPage, html);
            view.loadDataWithBaseURL(url.toExternalForm(), html.toString(), "text/html", "UTF-8", url.toExternalForm());
        }
        else
        {
            view.loadUrl(url.toExternalForm());
        }
    }

    private void pageDidLoad(final WebView view)
    {
        // The background view's page is snapshotted after the delay, and then the next page is
        // loaded. The check skips this if the load was stopped or another page has started since.
        if (view == _backgroundView)
        {
            final int page = _backgroundPage;
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_backgroundPage == page && page >= 0)
                    {
                        snapshotPageView(view, page);
                        _backgroundPage = -1;
                        snapshotNextPage();
                    }
                }
            }, kSnapshotDelayMillis);
            return;
        }

        // A view recycled since its load began has no page, so it is ignored.
        final int page = pageOfView(view);
        if (page < 0)
        {
            return;
        }
        _loadedViews.add(view);
        // Carries out an anchor that moveToPageNumber left pending for this page.
        if (page == _anchorPage)
        {
            scrollToAnchor(view, _anchor);
            _anchorPage = -1;
        }
        measurePage(view, page);
        // A page on screen with no snapshot yet is snapshotted from its own view after the delay.
        // The delayed task first checks that the view still shows that page.
        if (_snapshotting && !hasSnapshot(page))
        {
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (pageOfView(view) == page)
                    {
                        snapshotPageView(view, page);
                    }
                }
            }, kSnapshotDelayMillis);
        }
    }

    private void scrollToAnchor(WebView view, String anchor)
    {
        // JSONObject.quote turns the anchor into a quoted JavaScript string literal, so quotes
        // inside it cannot break the script.
        String id = JSONObject.quote(anchor);
        view.stringByEvaluatingJavaScriptFromString("(function(){var e=document.getElementById(" + id
                + ")||document.getElementsByName(" + id + ")[0];if(e)e.scrollIntoView();})();");
    }

    // Tells the pane manager the size of the page's content, which sets its number of panes
    private void measurePage(final WebView view, final int page)
    {
        // The content size comes back in CSS pixels as a JSON array string such as [1024,3000].
        view.evaluateJavascript("[document.documentElement.scrollWidth,document.documentElement.scrollHeight]", new ValueCallback<String>()
        {
            @Override
            public void onReceiveValue(String value)
            {
                // The answer arrives later, and it is dropped if the view now holds another page
                // or the control has no size.
                if (pageOfView(view) != page || getWidth() == 0 || getHeight() == 0 || value == null)
                {
                    return;
                }
                try
                {
                    JSONArray size = new JSONArray(value);
                    float density = getResources().getDisplayMetrics().density;
                    int panesBefore = panesOfPage(page);
                    // How far into the current page's panes the reader is, e.g. 1.5. This offset
                    // is carried across to the new pane count.
                    float offset = _fractionalPaneNumber - firstPaneOfPage(_pageNumber);
                    // CSS pixels times the density give device pixels, e.g. 1024 x 2 = 2048.
                    _paneManager.setPageSize(new Size((float)size.getDouble(0) * density, (float)size.getDouble(1) * density),
                            new Size(getWidth(), getHeight()), page, currentOrientation);
                    if (panesOfPage(page) != panesBefore)
                    {
                        // The offset is clamped to the current page's new pane count, e.g. 2.5
                        // becomes 1 when the page now has 2 panes.
                        setFractionalPaneNumber(firstPaneOfPage(_pageNumber) + Math.max(0, Math.min(offset, panesOfPage(_pageNumber) - 1)));
                        requestLayout();
                    }
                }
                catch (JSONException e)
                {
                    PPLog.Log("PagedDocControlEx: no content size for page %d: %s", page, value);
                }
            }
        });
    }

    // MARK: Layout

    private boolean isVerticalPanes()
    {
        return _paneManager instanceof VerticalVariablePanePartitioning;
    }

    // A page's panes lie side by side, except vertical ones, which its web view scrolls through
    private int pageViewWidth(int page)
    {
        // For example, a page of 3 panes in a 1000 px control gets a 3000 px view.
        return isVerticalPanes() ? getWidth() : getWidth() * panesOfPage(page);
    }

    private void layoutPageView(WebView view, int width)
    {
        // Measured and laid out here directly rather than through the parent's layout pass, so
        // size changes take effect at once.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        view.layout(0, 0, width, getHeight());
    }

    private void positionPageViews()
    {
        int width = getWidth();
        for (int i = 0; i < _pageViews.size(); i++)
        {
            int page = _pageViews.keyAt(i);
            WebView view = _pageViews.valueAt(i);
            int first = firstPaneOfPage(page);
            int panes = panesOfPage(page);
            // While the position is inside a vertically paged page's panes, its view stays put
            // horizontally and scrolls down one control height per pane. Example: with first pane
            // 4, 3 panes and position 5.5, within is 5.5, the translation is 0 and scrollY is 1.5
            // times the height.
            if (isVerticalPanes() && panes > 1)
            {
                float within = Math.max(first, Math.min(first + panes - 1, _fractionalPaneNumber));
                view.setTranslationX((within - _fractionalPaneNumber) * width);
                view.scrollTo(0, Math.round((within - first) * getHeight()));
            }
            else
            {
                // The translation is the page's first pane minus the position, in control widths.
                // A page starting at pane 5 with the position at 4.25 sits 0.75 widths to the
                // right.
                view.setTranslationX((first - _fractionalPaneNumber) * width);
            }
        }
    }

    private void updateOrientationFromSize()
    {
        if (getWidth() > 0 && getHeight() > 0)
        {
            // A square size counts as portrait, as orientationForSize decides.
            currentOrientation = orientationForSize(new Size(getWidth(), getHeight()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the size the parent offers. The children are measured in layoutPageView instead.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        updateOrientationFromSize();
        for (int i = 0; i < _pageViews.size(); i++)
        {
            layoutPageView(_pageViews.valueAt(i), pageViewWidth(_pageViews.keyAt(i)));
        }
        for (WebView view : _spareViews)
        {
            layoutPageView(view, getWidth());
        }
        if (_backgroundView != null)
        {
            layoutPageView(_backgroundView, getWidth());
            // Kept ten control widths to the left as the width changes, so it stays off screen.
            _backgroundView.setTranslationX(-10f * getWidth());
        }
        positionPageViews();
        // The snapshot loop waits for a non-zero size, so it may resume after a size change. It is
        // posted so that it runs after this layout pass.
        if (changed)
        {
            post(new Runnable()
            {
                @Override
                public void run()
                {
                    snapshotNextPage();
                }
            });
        }
    }

    // MARK: Touches

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (!_userInteractionEnabled)
        {
            // With interaction off, the page views and gesture detectors get no touches, but
            // onTouchEvent still drives swipes.
            return onTouchEvent(event);
        }
        for (GestureDetector detector : _gestureDetectors)
        {
            // Every detector sees every event, but their results do not decide whether the event
            // is consumed.
            detector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        trackVelocity(event);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _downX = event.getX();
                _downY = event.getY();
                _dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                startDragIfSwiping(event);
                break;

            default:
                break;
        }
        // Once a horizontal swipe starts, the rest of the gesture comes to onTouchEvent and the
        // child page view receives a cancel.
        return _dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // A DOWN always passes through onInterceptTouchEvent first, which tracks it already, so
        // skipping it here avoids adding it twice.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
        {
            trackVelocity(event);
        }
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _downX = event.getX();
                _downY = event.getY();
                // Consuming the DOWN keeps the rest of the gesture coming here when no page view
                // takes it.
                return true;

            case MotionEvent.ACTION_MOVE:
                startDragIfSwiping(event);
                if (_dragging && getWidth() > 0)
                {
                    // Moving the finger one control width to the left advances one pane. From 2.0,
                    // for example, a 300 px drag left in a 600 px control gives 2.5.
                    float pane = _dragStartPane - (event.getX() - _dragStartX) / getWidth();
                    setFractionalPaneNumber(Math.max(0, Math.min(pane, numberOfPanes() - 1)));
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_dragging)
                {
                    _dragging = false;
                    // Velocity in pixels per second. The tracker exists here because every
                    // non-DOWN event passes through trackVelocity.
                    _velocityTracker.computeCurrentVelocity(1000);
                    settle(_velocityTracker.getXVelocity());
                }
                if (_velocityTracker != null)
                {
                    _velocityTracker.recycle();
                    _velocityTracker = null;
                }
                return true;

            default:
                return true;
        }
    }

    private void trackVelocity(MotionEvent event)
    {
        if (_velocityTracker == null)
        {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(event);
    }

    // A horizontal drag turns the panes, unless the page on show can pan that way itself
    private void startDragIfSwiping(MotionEvent event)
    {
        float dx = event.getX() - _downX;
        float dy = event.getY() - _downY;
        if (!_dragging && numberOfPanes() > 0 && Math.abs(dx) > _touchSlop && Math.abs(dx) > Math.abs(dy)
                && (currentPageView == null || !currentPageView.canScrollHorizontally(dx > 0 ? -1 : 1)))
        {
            cancelAnimation();
            _dragging = true;
            _dragStartX = event.getX();
            _dragStartPane = _fractionalPaneNumber;
            if (getParent() != null)
            {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void settle(float velocityX)
    {
        float target;
        if (velocityX < -_minimumFlingVelocity)
        {
            // A fast swipe to the left (negative velocity) goes to the next pane, and a fast swipe
            // to the right to the previous one. Slower ones snap to the nearest pane, e.g. 2.4
            // gives 2.
            target = (float)Math.ceil(_fractionalPaneNumber);
        }
        else if (velocityX > _minimumFlingVelocity)
        {
            target = (float)Math.floor(_fractionalPaneNumber);
        }
        else
        {
            target = Math.round(_fractionalPaneNumber);
        }
        animateToPane(Math.max(0, Math.min(target, numberOfPanes() - 1)), false);
    }

    /**
     * Scrolls to the pane. A move to a page keeps its page number throughout; a swipe changes the
     * page number as it passes half way.
     */
    private void animateToPane(final float target, boolean toPage)
    {
        cancelAnimation();
        _movingToPage = toPage;
        // Animates from the current position, and each frame goes through setFractionalPaneNumber
        // to move and load the views.
        _animator = ValueAnimator.ofFloat(_fractionalPaneNumber, target);
        _animator.setDuration(kPageAnimationMillis);
        _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                setFractionalPaneNumber((Float)animation.getAnimatedValue());
            }
        });
        _animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                _animator = null;
                _movingToPage = false;
                // Sets the target exactly, then the page of the landing pane, and then resumes the
                // snapshot loop, which an animation does not block.
                setFractionalPaneNumber(target);
                int page = pageForPane(Math.round(target));
                if (page >= 0)
                {
                    setPageNumberValue(page);
                }
                snapshotNextPage();
            }
        });
        _animator.start();
    }

    private void cancelAnimation()
    {
        if (_animator != null)
        {
            ValueAnimator animator = _animator;
            _animator = null;
            // Listeners are removed before cancel, because cancel would otherwise call
            // onAnimationEnd and set a page for the abandoned move.
            animator.removeAllListeners();
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
        _movingToPage = false;
    }

    // MARK: Links

    /**
     * A link to the command scheme is a command for the delegate. Any other link goes to the
     * delegate, and unless it takes it the control follows it: to a page of the document, or else
     * out of the app (external-http(s) links in the device's browser, internal-http(s) ones in the
     * app's).
     */
    private boolean handleLink(android.webkit.WebView view, String link)
    {
        if (view == _backgroundView)
        {
            // Links in the background view are blocked, so snapshot loads never navigate or run
            // commands.
            return true;
        }
        URL url = URLUtils.URLWithString(link);
        if (url == null)
        {
            PPLog.Log("PagedDocControlEx: link %s is no URL", link);
            // A link that cannot be parsed is dropped after logging.
            return true;
        }
        if (kCommandScheme.equalsIgnoreCase(url.getProtocol()))
        {
            if (_delegate != null)
            {
                _delegate.documentDidExecuteCommand(this, url);
            }
            return true;
        }
        if (_delegate != null && _delegate.documentDidClickLink(this, url))
        {
            return true;
        }

        int page = (_dataSource != null) ? _dataSource.pageNumberForURL(url) : -1;
        if (page >= 0)
        {
            // The URL's fragment becomes the anchor to scroll to within that page.
            moveToPageNumber(page, url.getRef(), true);
            return true;
        }
        String scheme = url.getProtocol().toLowerCase();
        if (scheme.startsWith("external-http") || scheme.startsWith("internal-http"))
        {
            // Drops everything up to the first hyphen, so an external-https link becomes an https
            // link with the same remainder.
            URL webURL = URLUtils.URLWithString(link.substring(link.indexOf('-') + 1));
            // The flag is true for external- links.
            PPBrowserHelper.openURL(webURL, scheme.startsWith("external-"));
        }
        else
        {
            PPBrowserHelper.openURL(url);
        }
        // Every path returns true, so the web view itself never follows a link.
        return true;
    }

    private class PageClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request)
        {
            // Both overloads, the newer callback and the older one, go through the same
            // handleLink.
            return handleLink(view, request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
        {
            return handleLink(view, url);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url)
        {
            // The cast relies on every PageClient being attached in newPageView, which creates
            // this package's WebView.
            pageDidLoad((WebView)view);
        }
    }
}
