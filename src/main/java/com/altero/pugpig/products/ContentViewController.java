/*
 * Runs the reading screen for one document. It builds the paged content view, the main toolbar, a
 * table of contents held in a drawer, search and audio popovers, a paywall overlay, sharing,
 * scrapbooking and promo slots, and keeps them all in step with the page being read. viewDidLoad
 * assembles the views and ends by registering observers. After that, changes to the page number,
 * full-page mode, document state and audio playback arrive in observeValueForKeyPath, which
 * updates the toolbar, the table of contents selection and analytics. Toolbar taps come in through
 * handleIconClick and fan out to the feature methods. Many callbacks are reached through
 * method-name strings passed to NotificationCenter, Dispatch and observer registration, and
 * cleanUpAllReferences removes the same observers before it destroys the views.
 */
package com.altero.pugpig.products;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.sharing.EmailSharing;
import com.altero.pugpig.sharing.FacebookSharing;
import com.altero.pugpig.sharing.GenericSharing;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.TwitterSharing;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocControlWithCover;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPPopoverWishlist;
import com.altero.pugpig.ui.PPStandardTableOfContentsProvider;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPTiledTableOfContentsProvider;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlDelegate;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.StackedTableOfContentsProvider;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Implements several delegate interfaces so that the page control, the table of contents provider,
 * the sound player, the toolbars, the promo slot manager and the popover manager can all call back
 * into this one screen. Back presses also arrive here, because setup registers this instance as
 * its own OnBackPressedHandler.
 */
@SuppressLint("Registered")
public class ContentViewController extends AppCompatViewController implements PagedDocControlDelegate, PPContentViewTableOfContentsInterface, SoundPlayerControl.TrackPermissionsProvider, PPToolbarDelegate, PromoSlotsManagerDelegate, PPPopoverLauncher, AppCompatViewController.OnBackPressedHandler {

    /**
     * Prefix for the theme key that updatePageControlColour reads. For a prefix P, the page
     * background comes from P.Page.BackgroundColor, or from P.Page.DarkBackgroundColor when night
     * mode is on.
     */
    protected String themePrefix;
    private PPToolbar _toolbar;
    private Label _tableOfContentsRefresh;
    private RelativeLayout _tableOfContentsContainer;
    private RelativeLayout _searchPopoverView;
    private RelativeLayout _audioPopoverView;
    private LinearLayout _tableOfContentsPromoSlotContainer;
    private PromoSlot _promoSlot;
    private URL _currentPageURL;
    private WebView _currentWebView;
    private AppDelegate _appDelegate;
    private FrameLayout _containerView;
    private ImageView _backgroundImage;
    private PPPagedDocControl _pageControl;
    private PPAbstractTableOfContentsProvider _tocProvider;
    private PPToolbar _soundsToolbar;
    private PagedDocThumbnailControl _thumbnailControl = null;
    private PPToolbar _tableOfContentsToolbar;
    private PPDocumentActionsView _documentActionsView;
    private DrawerLayout _drawerContainer;
    private int _defaultToolbarColor;
    PaywallView _paywall;
    Document _currentDocument;
    DocumentPaneManagement _paneManager;
    SearchControl _searchControl;
    SoundPlayerControl _audioControl;
    View _addToLayout;
    private boolean _nightModeEnabled;
    /**
     * Static, so every instance shares it. setup resets it from config on each init, and
     * tableOfContentsProviderClassForDocument sets it to true when a document's ToC style carries
     * an autoopen key.
     */
    static boolean shouldAutomaticallyOpenTOC;
    static boolean hasPicker;
    /**
     * True only when the document picker is enabled and config allows zooming. It decides whether
     * the thumbnails icon toggles full-page mode or shows and hides the thumbnail strip.
     */
    static boolean canZoomPages;
    protected boolean spreadMode;
    protected int activeOrientation;
    /**
     * Static cache of the themed toolbar logo resource. -1 means it has not been looked up yet and
     * 0 means the theme has none, so viewDidLoad resolves it once per process.
     */
    private static int defaultToolbarLogoResource = -1;
    private boolean wasFullMode = true;
    int trackedPageShuffleGap;
    URL trackedShuffleUrl;

    /**
     * Created in viewDidLoad. presentPopover, hidePopover and destroyPopover use it without a null
     * check, so they need the view to have loaded first.
     */
    private PPPopoverManager popoverManager;


    /**
     * Uses the default document layout. The layout must contain every view id that viewDidLoad
     * looks up.
     */
    public ContentViewController() {
        super(R.layout.documentview);
    }

    public ContentViewController(int layoutResID) {
        super(layoutResID);
    }

    /**
     * super.init runs before setup, so the base controller is ready before the app delegate and
     * the back handler are attached.
     */
    @Override
    public void init() {
        super.init();
        setup();
    }

    private void setup() {
        // Local defaults
        shouldAutomaticallyOpenTOC = PPConfig.sharedConfig().enableAutoOpenToC();
        hasPicker = PPConfig.sharedConfig().enableDocPicker();
        canZoomPages = hasPicker && PPConfig.sharedConfig().enableCanZoomPages();
        // The application delegate must be this package's AppDelegate, or the cast throws.
        setAppDelegate((AppDelegate) Application.delegate());

        setOnBackPressedHandler(this);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        PPTheme theme = PPTheme.currentTheme();

        // The popover manager hosts its fragments inside popoversContainer, which is separate from
        // the search and audio popovers that are added to containerView.
        popoverManager = new PPPopoverManager(this, (ViewGroup) findViewById(R.id.popoversContainer));

        // Default toolbar logo
        if (defaultToolbarLogoResource == -1) {
            defaultToolbarLogoResource = theme.imageForResourceName("toolbarlogo");
        }

        // PromoSlots
        _addToLayout = findViewById(R.id.addtolayout);
        // The ToC container has to be stored before its promo slot container is looked up inside
        // it. This screen is then pushed as the promo slot delegate, and cleanUpAllReferences pops
        // it again.
        setTableOfContentsContainer((RelativeLayout) findViewById(R.id.tableOfContentsContainer));
        setTableOfContentsPromoSlotContainer((LinearLayout) tableOfContentsContainer().findViewById(R.id.promoSlotContainer));
        PromoSlotsManager.sharedInstance().pushDelegate(this);

        // DrawerLayout
        _drawerContainer = (DrawerLayout) tableOfContentsContainer().getParent();
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x20000000, 0x06000000});
        gd.setSize(20,1);
        _drawerContainer.setDrawerShadow(gd, Gravity.START);
        _drawerContainer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            // Drawer callbacks report visibility to analytics: opening sends hidden=false and
            // closing sends hidden=true. Slide and state changes are ignored.
            @Override
            public void onDrawerOpened(View drawerView) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Views
        setContainerView((FrameLayout) findViewById(R.id.containerView));
        setBackgroundImage((ImageView) findViewById(R.id.backgroundImage));

		/*
         * Table Of Contents init
		 */
        _tableOfContentsToolbar = (PPToolbar) findViewById(R.id.tableOfContentsToolbar);
        _tableOfContentsToolbar.setDelegate(this);

        // Document actions view
        if (hasPicker) {
            setDocumentActionsView(new PPDocumentActionsView(getContext()));
            PPViewUtils.addSubview(containerView(), documentActionsView(),
                    new Rect(0,0,containerView().getWidth(), containerView().getHeight()), 18);
            // Uses the same Runnable that promptToArchiveCurrentDocument passes to the
            // confirmation, so both routes end in archiveCurrentDocument.
            documentActionsView().setArchiveDocumentAction(_archiveAction);

            PPPagedDocControlWithSynopsis pagedDocView = new PPPagedDocControlWithSynopsis(getContext());
            setPageControl(pagedDocView);
            // The synopsis is shown only when page zooming is allowed, which also makes the
            // thumbnails icon toggle full-page mode.
            pagedDocView.setShowSynopsis(canZoomPages);
            PPViewUtils.addSubview(containerView(), pagedDocView,
                    new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);
        } else {
            PPPagedDocControlWithCover pagedDocView = new PPPagedDocControlWithCover(getContext());
            setPageControl(pagedDocView);
            PPViewUtils.addSubview(containerView(), pagedDocView,
                    new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), 18);

            /*
             * Thumbnail control
    		 */
            _thumbnailControl = new PagedDocThumbnailControl(getContext());
            _thumbnailControl.setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
            _thumbnailControl.setVisibility(View.GONE);
            PPViewUtils.addSubview(containerView(), _thumbnailControl,
                    new Rect(0, 0, containerView().getWidth(), theme.scaleToDisplayDensity(150)), 10);
            _thumbnailControl.setPageSeparation(10f);
            // computeThumbSize always returns the landscape shape (width at least height), so the
            // portrait size is made by swapping the two values.
            Size thumbSize = computeThumbSize();
            _thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
            _thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));

            AppDelegate delegate = (AppDelegate) Application.delegate();
            // The label is handed to the app delegate, which writes the "refreshed ago" text into
            // it. Only the non-picker layout shows it.
            setTableOfContentsRefresh((Label) tableOfContentsContainer().findViewById(R.id.tableOfContentsRefresh));
            theme.styleTableOfContentsRefresh(tableOfContentsRefresh());
            tableOfContentsRefresh().setVisibility(View.VISIBLE);
            delegate.refreshedAgoLabel = tableOfContentsRefresh();
            delegate.updateRefreshedAgoLabel();
        }

        // A themed ToC logo takes precedence; without one, the ToC toolbar shows the localised
        // header text instead.
        int tocLogoResource = theme.imageForResourceName("tableofcontentslogo");
        if (tocLogoResource != 0) {
            _tableOfContentsToolbar.setLogo(tocLogoResource);
        } else {
            _tableOfContentsToolbar.setTitle(PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
        }

        /*
         * Document setup
		 */
        setToolbar((PPToolbar) findViewById(R.id.documentToolbar));

        // Paywall
        _paywall = new PaywallView(getContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            _paywall.setMarginTop(toolbar().getHeight());
        }
        PPViewUtils.addSubview(containerView(), _paywall,
                new Rect(0, toolbar().getHeight(), containerView().getWidth(), containerView().getHeight() - toolbar().getHeight()), 10);

        // The page control receives the paywall only after it has been created and added, so
        // setPageControl must already have run in the branch above.
        pageControl().setPaywall(_paywall);

        if (defaultToolbarLogoResource != 0) {
            toolbar().setLogo(defaultToolbarLogoResource);
        }

        // Captured before any per-page header style recolours the toolbar.
        // updateToolbarForPageNumber falls back to this colour on pages that have no
        // backgroundcolor.
        _defaultToolbarColor = toolbar().backgroundColor();

        tableOfContentsContainer().setBackgroundColor(theme.colorForKey("TableOfContents.BackgroundColor"));
        containerView().setBackgroundColor(theme.colorForKey("Document.BackgroundColor"));
        int backgroundImage = theme.imageForKey("Document.BackgroundImage");
        if (backgroundImage != 0) {
            backgroundImage().setImageResource(backgroundImage);
        }

        pageControl().setShowAllPanes(pageControl().paneManager() instanceof VariablePanePartitioning);

        pageControl().setShowReflection(false);

        // The thumbnail band is positioned by fractions of the height: 0.275 from the top to
        // 0.725. The actions view reserves the area from the 0.725 line down.
        float top = 0.275f;
        float bottom = 0.725f;
        // Negative horizontal separation makes neighbouring pages overlap by 10 on each side
        // instead of leaving a gap.
        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));

        // Thumbnail related constants
        if (documentActionsView() != null) {
            documentActionsView().setReservedThumbnailAreaWithTop(bottom);
        }

        pageControl().setThumbnailPositionWithTop(top, bottom);
        pageControl().layoutSubviews();
        pageControl().setDelegate(this);
        pageControl().setImageViewingEnabled(true);
        // Page updates are monitored only if a data source is already attached at load time.
        pageControl().setMonitorPageUpdates(pageControl().dataSource() != null);
        pageControl().setScrollEnabled(pageControl().paneManager() instanceof SinglePanePartitioning);
        pageControl().initFontSizeFromUserDefaults();

        // Night mode
        _nightModeEnabled = new UserDefaults().boolForKey("KGNightMode");
        updatePageControlColour();
        if (_nightModeEnabled) {
            pageControl().addBodyClass("pp-is-nightmode");
        }

        // A configured "Body Class" replaces the default pp-is-android class. The phone or tablet
        // class and the subscriber class are added in either case.
        String bodyClass = PPConfig.sharedConfig().stringForKey("Body Class");
        if (bodyClass != null && bodyClass.length() > 0) {
            pageControl().addBodyClass(bodyClass);
        } else {
            pageControl().addBodyClass("pp-is-android");
        }
        pageControl().addBodyClass(PPTheme.isPhone() ? "pp-is-phone" : "pp-is-tablet");

        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            pageControl().addBodyClass("pp-is-subscribed");
        }

        // The purchase manager's user info is placed under ppUserInfo only when it is non-null.
        // The dictionary is set back onto the page control afterwards.
        Dictionary customDataDictionary = pageControl().customDataDictionary();
        Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
        if (userInfo !=null) {
            customDataDictionary.setObject(userInfo.map(), "ppUserInfo");
        }
        pageControl().setCustomDataDictionary(customDataDictionary);

        // Only the non-picker layout has a thumbnail control, so only there does the strip become
        // the inner control's navigator.
        if (_thumbnailControl != null) {
            pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);
        }

        /*
         * Search setup
         */
        _searchControl = new SearchControl(getContext());
        // The search control shows one result per page and only its result list. Text entry comes
        // from the separate PPSearchToolbar, whose listener below forwards the typed text.
        _searchControl.maxResultsPerPage = 1;
        _searchControl.setBackgroundColor(Color.WHITE);
        _searchControl.setPlaceholder(PPStringUtils.get(R.string.pugpig_search_placeholder));
        _searchControl.setShowSearchBar(false);
        _searchControl.setShowNavigationButtons(false);
        _searchControl.setShowResultList(true);
        // The popover's background click calls closeSearch by name, so that method name must not
        // change.
        _searchPopoverView = createPopover(_searchControl, "closeSearch");
        containerView().addView(_searchPopoverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
        _searchPopoverView.setVisibility(View.GONE);

        _searchToolbar = (PPSearchToolbar)findViewById(R.id.searchToolbar);
        // Submitting runs a full search. Each edit only updates the stored term; the
        // PPSearchQueryChanged notification is what makes searchQueryChange show the results.
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void startSearch(String text) {
                searchControl().searchText(text);
            }

            @Override
            public void searchTextChanged(String newText) {
                searchControl().setSearchTerm(newText);
            }
        });
        // Only the back icon is handled, and it closes search. Any other icon name returns false
        // so the caller can handle it.
        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                boolean handled = false;
                switch (iconName) {
                    case "back":
                        closeSearch();
                        handled = true;
                        break;
                }
                return handled;
            }
        });

        /*
         * Sounds setup
         */
        _soundsToolbar = (PPToolbar) findViewById(R.id.soundsToolbar);
        // Sets handled to true by default and clears it only for unknown icons. The media icons
        // forward to the audio control, which must exist when they are tapped.
        _soundsToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                boolean handled = true;
                switch (iconName) {
                    case "back":
                        closeAudioPlayer();
                        break;
                    case "mediaprevious":
                        _audioControl.prevButtonClick();
                        break;
                    case "mediaplay":
                        _audioControl.playButtonClick();
                        break;
                    case "medianext":
                        _audioControl.nextButtonClick();
                        break;
                    default:
                        handled = false;
                }
                return handled;
            }
        });
        initSoundPlayerControl();

        // Read once at load, so a later change to the toolbar visibility setting does not reach
        // these gesture callbacks.
        final boolean alwaysVisible = PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always;

        // Both callbacks return false, so the page control still receives every double tap and
        // scroll for its own handling.
        pageControl().innerPagedDocControlEx().addGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double taps are ignored while the paywall is showing, so the toolbar cannot be
                // toggled over it.
                if (!alwaysVisible && _paywall.getVisibility() == View.GONE) {
                    handleDoubleTap();
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Scroll-driven hiding is skipped while a page header has forced the toolbar
                // hidden. The method name string must match updateToolbarForScrollChange, and
                // distanceY is passed as its Float argument.
                if (!alwaysVisible && !hiddenToolbarForPage) {
                    PPDispatchUtils.performNewSelectorAfterDelay(ContentViewController.this,
                            "updateToolbarForScrollChange", distanceY, 0);
                }
                return false;
            }
        });

        // addObservers registers against pageControl() and _searchControl, so it must run after
        // both have been created above.
        addObservers();
        toolbar().setDelegate(this);


        // Bring search to front on top of other popovers
        _searchPopoverView.bringToFront();
    }

    /**
     * Waits 500 ms and then opens the drawer, because hideTableOfContents(false) means open. It
     * still stays closed if the document is not downloaded by then.
     */
    private void autoOpenTableOfContents() {
        // Open the table of contents after a short delay when configured to do so
        if (shouldAutomaticallyOpenTOC) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTableOfContents(false);
                }
            }, 500);
        }
    }

    /**
     * The null guard makes repeated calls, such as the one on document state 5, do nothing until
     * destroySoundPlayerControl clears the field.
     */
    private void initSoundPlayerControl() {
        if (_audioControl == null) {
            _audioControl = new SoundPlayerControl(getContext());
            _audioControl.initWithPageControl(pageControl().innerPagedDocControlEx());
            _audioControl.setPermissionsProvider(this);
            _audioControl.setMinRowHeight(PPTheme.currentTheme().scaleToDisplayDensity(50));
            _audioControl.setShowMediaButtons(false);
            // Observes "playing" with both old and new values, so observeValueForKeyPath can
            // compare them and ignore notifications where nothing changed.
            _audioControl.addObserver(this, "playing", Observable.OptionOld | Observable.OptionNew, null);
            PPTheme.currentTheme().styleSoundPlayer(_audioControl, "Document");
            _audioPopoverView = createPopover(_audioControl, "closeAudioPlayer");
            containerView().addView(_audioPopoverView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
            _audioPopoverView.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters. The popover is hidden first, playback is stopped before the observer is
     * removed, and the control is released before the field is set to null, which lets
     * initSoundPlayerControl build a fresh one later.
     */
    private void destroySoundPlayerControl() {
        closeAudioPlayer();

        if (_audioControl != null) {
            _audioControl.setPlaying(false);
            _audioControl.removeObserver(this, "playing");
            _audioControl.release();
            _audioControl = null;
        }
    }

    /**
     * Wraps a view in a full-screen clickable layer with a right-aligned panel. Clicking outside
     * the panel calls the method named by closeSelector on this screen.
     */
    private RelativeLayout createPopover(View contained, String closeSelector) {
        final PPTheme theme = PPTheme.currentTheme();
        RelativeLayout popoverView = new RelativeLayout(getContext());
        popoverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs through Dispatch by name with no argument, so closeSelector must name a
                // no-argument method of this class, such as closeSearch or closeAudioPlayer.
                Dispatch.performSelectorAfterDelay(ContentViewController.this, closeSelector, null, 0);
            }
        });

        // The panel width comes from the popover_width dimension. When it is not positive, no side
        // shadow is drawn.
        final int width = Application.context().getResources().getDimensionPixelSize(R.dimen.popover_width);

        FrameLayout paddedContainer = new FrameLayout(getContext());
        // The wrapped view's background must be a ColorDrawable, or this cast throws. The search
        // control gets one from setBackgroundColor just before createPopover is called.
        paddedContainer.setBackgroundColor(((ColorDrawable)contained.getBackground()).getColor());
        paddedContainer.setId(R.id.documentPaddedContainer);

        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        clp.setMargins(0,0,0,0);
        contained.setLayoutParams(clp);
        paddedContainer.addView(contained);

        // The panel fills the height and its top margin equals the toolbar height, so it sits
        // below the toolbar. On Lollipop and later, with a positive width, a 30-pixel left margin
        // is also added.
        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
        plp.setMargins(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && width > 0 ? 30 : 0, theme.toolbarHeight(), 0, 0);
        plp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paddedContainer.setLayoutParams(plp);

        if (width > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                paddedContainer.setClipToPadding(false);
                DeprecatedUtils.setOutlineProviderBounds(paddedContainer);
                paddedContainer.setElevation(theme.scaleToDisplayDensity(50));
            } else {
                RelativeLayout shadow = new RelativeLayout(getContext());
                shadow.setBackgroundColor(0);
                DeprecatedUtils.setBackground(shadow, new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000, 0x33000000}));
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(60, RelativeLayout.LayoutParams.MATCH_PARENT);
                llp.addRule(RelativeLayout.LEFT_OF, paddedContainer.getId());
                shadow.setLayoutParams(llp);
                popoverView.addView(shadow);
            }
        }

        popoverView.addView(paddedContainer);
        return popoverView;
    }

    /**
     * Decides which toolbar icons exist for the current document and then applies their states.
     * This runs on each viewWillAppear and after archiving.
     */
    void refreshToolbarIcons() {
        if (toolbar() != null) {
            // A downloaded document gets the table of contents icon. Otherwise a scrapbooking
            // screen opened on top of a running DocumentViewController gets back, and every other
            // case gets home.
            toolbar().setNavigationIcon(currentDocumentIsDownloaded() ? "tableofcontents" :
                    (this instanceof ScrapbookingViewController && appDelegate().runningActivityOfType(DocumentViewController.class) != null ? "back" : "home"));

            // A scrapbooking screen asks itself whether to show the scrapbook icon. Any other
            // screen shows it when the data source can map entries to page numbers, and that flag
            // also enables search, thumbnails, text resize and night mode.
            boolean showScrapbookToggle = this instanceof ScrapbookingViewController ?
                    ((ScrapbookingViewController) this).showScrapbookIcon() :
                    PPDataSourceUtils.implementsEntryForPageNumber(pageControl().dataSource());
            toolbar().setIconValidity("share", PPDataSourceUtils.hasShareableContent(pageControl().dataSource()));
            toolbar().setIconValidity("scrapbooktoggle", showScrapbookToggle);
            toolbar().setIconValidity("scrapbookdirecttoggle", showScrapbookToggle);
            toolbar().setIconValidity("audio", currentDocumentIsDownloaded() && _audioControl != null && _audioControl.hasTracks());
            toolbar().setIconValidity("search", showScrapbookToggle || currentDocumentIsDownloaded());
            toolbar().setIconValidity("thumbnails", showScrapbookToggle || currentDocumentIsDownloaded());
            toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());
            // The update icon appears only for a downloaded document whose state is 1.
            toolbar().setIconValidity("update", currentDocumentIsDownloaded() && _currentDocument.state() == 1);
            toolbar().setIconValidity("archive", currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresize", showScrapbookToggle || currentDocumentIsDownloaded());
            toolbar().setIconValidity("nightmodetoggle", showScrapbookToggle || currentDocumentIsDownloaded());

            // Enabled and selected states are refreshed before resetIcons rebuilds the toolbar
            // from the validity flags set above.
            refreshToolbarIconStates();
            toolbar().resetIcons();
        }
    }
    /**
     * Returns true for every page here. Sharing, scrapbooking and track playback all pass through
     * this gate, and it is package-private so other code in the package can override it.
     */
    boolean pageNumberIsFree(int pageNumber) {
        return true;
    }

    /**
     * Sets the enabled and selected states of icons that depend on the current page, then passes
     * the page control and the reading document to the toolbar as context.
     */
    void refreshToolbarIconStates() {
        if (toolbar() != null) {
            // Sharing needs a page number of 0 or more, a free page, and a data source that allows
            // sharing that page.
            boolean sharingEnabled = pageControl() != null &&
                    pageControl().pageNumber() > -1 && pageNumberIsFree(pageControl().pageNumber()) &&
                    PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber());
            toolbar().setIconEnabledState("share", sharingEnabled);
            toolbar().setIconEnabledState("scrapbookdirecttoggle", canScrapbookPage(pageControl().pageNumber()));

            // A scrapbooking screen always offers removal.
            if (this instanceof ScrapbookingViewController) {
                scrapbookToggleShowRemove();
            } else {
                // The page control's data source and the document's data source are indexed
                // separately, so the current page is converted through its URL before the
                // scrapbook lookup. Any missing piece, or a page outside 0 to numberOfPages-1,
                // counts as not scrapbooked.
                boolean hasPage = appDelegate().scrapbook() == null || pageControl() == null || pageControl().dataSource() == null ||
                        pageControl().pageNumber() < 0 || pageControl().pageNumber() >= pageControl().numberOfPages() || _currentDocument == null ||
                        _currentDocument.dataSource() == null ? false :
                        appDelegate().scrapbook().indexForPageNumber(_currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber())), _currentDocument) != -1;
                if (hasPage) {
                    scrapbookToggleShowRemove();
                } else {
                    scrapbookToggleShowAdd();
                }
            }

            toolbar().setIconSelectedState("nightmodetoggle", _nightModeEnabled);

            updateAudioIcon();

            // Each key goes into the context only when its value exists, so the toolbar may
            // receive an empty map.
            HashMap<String, Object> contextForToolbar = new HashMap<>();
            if (_pageControl != null && _pageControl.innerPagedDocControlEx() != null) {
                contextForToolbar.put("KGPagedDocControl", _pageControl.innerPagedDocControlEx());
            }
            Document currentDoc = DocumentManager.sharedManager().currentlyReadingDocument();
            if (currentDoc != null) {
                contextForToolbar.put("KGDocument", currentDoc);
            }
            _toolbar.updateToolbarIconsWithContext(contextForToolbar);
        }
    }

    /**
     * References are cleaned up before super.viewDidUnload runs, so the views still exist while
     * observers are removed and controls are destroyed.
     */
    @Override
    public void viewDidUnload() {
        cleanUpAllReferences();
        super.viewDidUnload();
    }

    /**
     * Promo slots, icons and page-specific toolbar styling are refreshed before the analytics
     * screen is set. Snapshotting starts only when a data source is attached, and
     * viewWillDisappear stops it again.
     */
    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        promoSlotsChanged();
        refreshToolbarIcons();
        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }
        becomeScreen();
        if (pageControl() != null && pageControl().dataSource() != null) {
            pageControl().startSnapshotting();
        }

        // Keeps the soft keyboard closed when the screen appears. showSearch opens it on purpose
        // through takeFocus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Chooses the analytics screen. With a data source attached it is a page view in full-page
     * mode or the navigator otherwise; with no data source it is the synopsis.
     */
    protected void becomeScreen() {
        if (pageControl() != null && pageControl().dataSource() != null) {
            if (pageControl().isFullPageMode()) {
                KGAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
            } else {
                KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
            }
        } else {
            KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
        }
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        if (pageControl() != null) {
            pageControl().stopSnapshotting();
        }
    }

    /**
     * Passes the memory warning on to the page control so it can free what it holds.
     */
    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
        if (pageControl() != null) {
            pageControl().releaseMemory();
        }
    }

	
	/*
	 * Event handling
	 */

    void addObservers() {
        // Observe font size changes and night mode changes
        NotificationCenter.addObserver(this, "updateFontSize", "PPTextSizeChangeNotification", null);
        // Each observer names a method of this class by string (updateFontSize, nightModeChange,
        // searchQueryChange, refreshProducts), so renaming any of them stops delivery.
        // removeObservers unregisters the same notification names.
        NotificationCenter.addObserver(this, "nightModeChange", "PPNightModeChangeNotification", null);

        // Observe searches
        NotificationCenter.addObserver(this, "searchQueryChange", "PPSearchQueryChanged", null);

        // Handle when the app becomes active again
        NotificationCenter.addObserver(this, "refreshProducts", Application.DidBecomeActiveNotification, null);

        // setObserversOnWebview receives the new web view whenever the current page view changes.
        // That web view is what scroll-based toolbar hiding, double tap and isPageAtTop read.
        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "setObserversOnWebview", PagedDocControlEx.ControlEventCurrentPageViewChanged);
        // Changes to these three keys are delivered to observeValueForKeyPath. Only fullPageMode
        // asks for the new value.
        pageControl().addObserver(this, "fullPageMode", Observable.OptionNew, null);
        pageControl().addObserver(this, "thumbPageNumber", 0, null);
        pageControl().addObserver(this, "pageNumber", 0, null);
        _searchControl.addActionForControlEvents(this, "searchSelectionChanged", SearchControl.ControlEventSelectionChanged);
    }

    /**
     * Null checks let this run during teardown even when controls were never created. It also
     * removes the document's state and coverImage observations when a document is set.
     */
    void removeObservers() {
        NotificationCenter.removeObserver(this, "PPTextSizeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPNightModeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPSearchQueryChanged", null);
        NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);

        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
        }
        if (pageControl() != null) {
            if (pageControl().innerPagedDocControlEx() != null) {
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "setObserversOnWebview", PagedDocControlEx.ControlEventCurrentPageViewChanged);
            }

            pageControl().removeObserver(this, "fullPageMode");
            pageControl().removeObserver(this, "thumbPageNumber");
            pageControl().removeObserver(this, "pageNumber");

            // Runs after the key observers are removed and before cleanUpAllReferences destroys
            // the page control.
            pageControl().unregisterLoadEvent();
        }
        if (_searchControl != null) {
            _searchControl.removeActionForControlEvents(this, "searchSelectionChanged", SearchControl.ControlEventSelectionChanged);
        }
    }


    /**
     * Tracks the web view of the current page. Its scrollY drives toolbar auto-hide, and
     * cleanUpAllReferences destroys it.
     */
    private void setObserversOnWebview(WebView webview)
    {
        setCurrentWebview(webview);
    }

    /**
     * Moves the ToC highlight to the page being shown. Nothing happens without a page control, a
     * data source and a ToC provider.
     */
    private void updateTableOfContentsSelection(int pageNumber) {
        if (pageControl() != null && pageControl().dataSource() != null && tableOfContentsProvider() != null) {
            // Update table of contents selection
            PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber, pageControl().dataSource());

            // Special case for spread mode
            if (spreadMode) {
                DocumentExtendedDataSource tocDataSource = tableOfContentsProvider().dataSource();
                // In spread mode the ToC may list only the other orientation's version of a page.
                // If the token is not found there, it is resolved through the alternate link for
                // the active orientation, for example "alternate/landscape".
                if (PPUniquePageToken.pageNumberForUniquePageToken(token, tocDataSource) == -1) {
                    String rel = PPStringUtils.machineFormat("alternate/%s", ContentViewController.stringFromOrientation(_pageControl.activeOrientation()));
                    token = PPUniquePageToken.uniquePageTokenForPageNumber(
                            PPUniquePageToken.pageNumberForUniquePageToken(token, rel, tocDataSource),
                            tocDataSource);
                }
            }
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(token);
        }
    }

    /**
     * A ToC tap with a valid token is logged, goes to that page with animation, and then closes
     * the drawer.
     */
    @Override
    public void selectPageWithToken(PPUniquePageToken token) {
        if (token != null && pageControl() != null && pageControl().dataSource() != null) {
            KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
            goToPageForUniqueToken(token, true);
            hideTableOfContents(true);
        }
    }

    /**
     * Every observation registered in this class arrives here and is routed by the observed object
     * and the key path.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        PPToolbarVisibility visibility = PPConfig.sharedConfig().toolbarVisibility();

        if (object == pageControl()) {
            if (keyPath.equals("pageNumber")) {
                // When toolbar visibility is not Auto, each page change in full-page mode brings
                // the toolbar back, because hideToolbar(false, ...) shows it.
                if (visibility != PPToolbarVisibility.Auto && pageControl().isFullPageMode()) {
                    hideToolbar(false, true);
                }
                int pageNumber = pageControl().pageNumber();
                updateTableOfContentsSelection(pageNumber);
                updateToolbar();
            } else if (keyPath.equals("fullPageMode")) {
                // Example: with Always, the toolbar stays shown in full-page mode. With AutoTop,
                // it is shown only while the page is scrolled to the top. With Auto in full-page
                // mode, it is hidden. A page whose header forces it hidden wins in every case.
                boolean hidden = hiddenToolbarForPage || (pageControl().isFullPageMode() &&
                        !((visibility == PPToolbarVisibility.AutoTop && isPageAtTop()) ||
                        visibility == PPToolbarVisibility.Always));
                showToolbar(!hidden, true);
            }
        } else if (object == currentDocument() && keyPath.equals("state")) {
            // State 5 sets the drawer lock, may auto-open the ToC, and creates the audio control
            // if it is missing. State 6 only sets the drawer lock.
            if (currentDocument().state() == 5) {
                setTableOfContentsLockMode();
                autoOpenTableOfContents();
                initSoundPlayerControl();
            } else if (currentDocument().state() == 6) {
                setTableOfContentsLockMode();
            }
        } else if (keyPath.equals("playing")) {
            // The toolbar and analytics are updated only when the old and new playing values
            // differ. The track name joins the track number and title, for example "3 - Intro".
            if (change.objectForKey("old") != change.objectForKey("new")) {
                updateToolbar();
                String trackName = PPStringUtils.machineFormat("%d - %s", _audioControl.trackNumber(), _audioControl.currentTrackTitle());
                if (_audioControl.playing()) {
                    KGAnalyticsManager.sharedInstance().trackSoundStarted(trackName);
                } else {
                    KGAnalyticsManager.sharedInstance().trackSoundStopped(trackName);
                }
            }
        }
    }

    /**
     * Page-specific styling runs first and then icon states. updateAudioIcon runs again here after
     * refreshToolbarIconStates has already called it.
     */
    private void updateToolbar() {
        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }
        refreshToolbarIconStates();
        updateAudioIcon();
    }

    /**
     * Styles the toolbar from the page's header_style property. It can hide the toolbar or the ToC
     * icon, choose a logo or a title, and recolour the background.
     */
    private void updateToolbarForPageNumber(int pageNumber) {
        boolean isCompactInterface = false;

        Dictionary headerStyleDict = null;

        DocumentExtendedDataSource ds = (DocumentExtendedDataSource) pageControl().dataSource();
        if (ds != null) {
            // Only the first header_style value is used, and only for a page number inside the
            // data source's range. headerStyleDict can be non-null only when ds is non-null, which
            // the title branch below relies on.
            ArrayList<String> headerProperties = (pageNumber > -1 && pageNumber < ds.numberOfPages()) ?
                    ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/header_style") : null;
            if (headerProperties != null && headerProperties.size() > 0) {
                String headerStyle = headerProperties.get(0);
                headerStyleDict = PPStringUtils.dictionaryFromPugpigPropertyString(headerStyle);
            }
            // Any hide_toc key hides the navigation icon, whatever its value. The icon is restored
            // to tableofcontents on the first later page without the key.
            boolean hideTocButton = headerStyleDict != null && headerStyleDict.objectForKey("hide_toc") != null;
            if (toolbar() != null) {
                if (headerStyleDict != null && "none".equalsIgnoreCase((String)headerStyleDict.objectForKey("display"))) {
                    // Records the hide only if the toolbar was visible beforehand, and keeps it
                    // through a repeated update of the same page. When a later page has no "none"
                    // display, the toolbar comes back. If the user had already hidden it, it stays
                    // hidden.
                    hiddenToolbarForPage = hiddenToolbarForPage || !toolbarIsHidden;
                    hideToolbar(true, true);
                } else if (hiddenToolbarForPage) {
                    hiddenToolbarForPage = false;
                    showToolbar(true, true);
                }

                if (hideTocButton && toolbar().getNavigationIcon() != null) {
                    toolbar().setNavigationIcon((String)null);
                } else if (!hideTocButton && toolbar().getNavigationIcon() == null) {
                    toolbar().setNavigationIcon("tableofcontents");
                }
            }
        }

        // Starts from the colour captured at load, so a page without backgroundcolor undoes the
        // previous page's colour.
        int backgroundColor = _defaultToolbarColor;
        if (!isCompactInterface) {
            int image = defaultToolbarLogoResource;
            // An empty localised title is turned into null, so the section name fallback below can
            // apply.
            String title = PPStringUtils.get(R.string.pugpig_title_toolbar);
            if (TextUtils.isEmpty(title)) {
                title = null;
            }
            String propDisplay = headerStyleDict !=null ? (String) headerStyleDict.objectForKey("display") : null;
            String display = propDisplay;
            if (display != null) {
                display = display.toLowerCase(Locale.getDefault());
                // Checks are made on the lower-cased value, but the name is cut from the original
                // string. For example "image(Logo-Big.png)" gives "Logo-Big.png", then
                // "Logo_Big.png" after replacing characters that are not letters, digits,
                // underscores or dots, then "Logo_Big" as the resource name.
                if (display.startsWith("image(") && display.endsWith(")")) {
                    String imageName = propDisplay.substring(6, display.length() - 1);
                    imageName = imageName.replaceAll("[^a-zA-Z0-9_\\.]", "_");
                    image = PPTheme.currentTheme().imageForResourceName(PPStringUtils.stringByRemovingFileExtension(imageName));
                } else if (display.equals("image")) {
                    if (image == 0) {
                        image = R.drawable.logo;
                    }
                } else if (display.equals("section")) {
                    title = null;
                } else if (display.equals("title")) {
                    title = ds.titleForPageNumber(pageNumber);
                } else if (display.startsWith("text(") && display.endsWith(")")) {
                    title = propDisplay.substring(5, display.length() - 1);
                }
            }

            // Any page in range that still has no title falls back to its section name.
            if (title == null && ds != null && pageNumber > -1 && pageNumber < ds.numberOfPages()) {
                title = ds.sectionForPageNumber(pageNumber);
            }
            // A positive logo resource wins and the title is cleared. Otherwise the logo is
            // removed and the title, which may be null, is shown.
            if (image > 0) {
                toolbar().setLogo(image);
                toolbar().setTitle(null);
            } else {
                toolbar().setLogo(0);
                toolbar().setTitle(title);
            }
        }

        // A page's backgroundcolor overrides the default. The toolbar is repainted only when the
        // final colour differs from its current one.
        String backgroundColorString = headerStyleDict !=null ? (String) headerStyleDict.objectForKey("backgroundcolor") : null;
        if (backgroundColorString != null) {
            int color = PPColorUtils.colorFromString(backgroundColorString);
            if (color != 0x00010101) {
                backgroundColor = color;
            }
        }
        if (toolbar().backgroundColor() != backgroundColor) {
            toolbar().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Receives the scroll gesture's distanceY, where a positive value means the content moved up.
     * A visible paywall always brings the toolbar back.
     */
    private void updateToolbarForScrollChange(Float deltaY) {
        // Auto hide/display of the toolbar at certain points on scroll
        WebView scrollview = currentWebview();
        if (_paywall != null && _paywall.getVisibility() == View.VISIBLE) {
            hideToolbar(false, true);
        } else if (scrollview != null) {
            // With AutoTop, being at or above the top shows the toolbar. Scrolling above the top
            // by more than a theme-scaled 36 hides it.
            if (PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.AutoTop && scrollview.getScrollY() <= 0) {
                hideToolbar(false, true);
            } else if (scrollview.getScrollY()  < PPTheme.currentTheme().scaleToDisplayDensity(-36)) {
                hideToolbar(true, true);
            } else if (scrollview.getScrollY() > 0) {
                if (deltaY > 1) {
                    hideToolbar(true, true);
                } else if (deltaY < PPTheme.currentTheme().scaleToDisplayDensity(-10)) {
                    hideToolbar(false, true);
                }
            }
        }
    }

    /*
     * Logic
     */

    void clearDataSource() {
        // Detaches every consumer of the data source. The ToC selection is cleared before the
        // ToC's data source, so no highlight is left pointing into removed data. openDataSource
        // reattaches them.
        if (tableOfContentsProvider() != null) {
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(null);
            tableOfContentsProvider().setDataSource(null);
        }
        pageControl().setDataSource(null);
        pageControl().setImageStore(null);

        if (searchControl() != null) {
            searchControl().setDataSource(null);
        }
    }

    /**
     * The pane manager and image store are set before the data source, so the page control already
     * has both when the data source arrives.
     */
    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
        pageControl().setPaneManager(paneManager);
        pageControl().setImageStore(imageStore);
        pageControl().setDataSource(dataSource);

        // configureSearchMode is a hook for subclasses and runs only once both search views exist.
        if (_searchControl != null && _searchPopoverView != null) {
            configureSearchMode();
        }

        if (_audioControl != null) {
            _audioControl.refreshTracklist();
            if (_soundsToolbar != null) {
                // Previous and next are enabled only with more than one track. A single track
                // disables both.
                _soundsToolbar.setIconEnabledState("medianext", _audioControl.numberOfTracks() > 1);
                _soundsToolbar.setIconEnabledState("mediaprevious", _audioControl.numberOfTracks() > 1);
            }
        }
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl doc, URL url) {
        return false;
    }

    /**
     * The command is the URL's host. For example, host onImageClick with path /img12 opens the
     * image with id img12 full screen.
     */
    @Override
    public void documentDidExecuteCommand(final PagedDocControl doc, final URL url) {
        String command = url.getHost();
        if (command.equals("onImageClick")) {
            Class<ImageViewController> imageViewClass = ImageViewController.class;
            String imageID = url.getPath().substring(1);
            ViewLauncher launcher = ViewLauncher.launcherForClass(imageViewClass, doc, imageID);
            launcher.onInit(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController vc) {
                    ImageViewController iv = (ImageViewController) vc;
                    PPTheme.currentTheme().styleFullscreenImageView(iv);
                    iv.init();
                    // Analytics records "?" when the image viewer's page is out of range or has no
                    // URL. Otherwise it records the URL's last path component.
                    String imagefile = "?";
                    if (iv.pageNumber() < iv.numberOfPages()) {
                        URL url = iv.urlForPageNumber(iv.pageNumber());
                        if (url != null) {
                            imagefile = URLUtils.URLLastPathComponent(url);
                        }
                    }
                    KGAnalyticsManager.sharedInstance().trackFullScreenImage(imagefile);
                }
            });
            presentViewController(launcher);

        } else if (command.equals("trackAnalyticsEvent")) {
            KGAnalyticsManager.sharedInstance().trackCustomHTMLInteraction(url.getQuery());
        } else if (command.equalsIgnoreCase("browseproductlist")) {
            if (currentDocument().state() == 5) {
                // Refresh IAP products
                refreshProducts();

                // Extract relevant product url
                URL productsURL = ShoppingViewController.productURLFromDocument(currentDocument());
                if(productsURL!=null){
                    ViewLauncher launcher = ViewLauncher.launcherForClass(ShoppingViewController.class, currentDocument(), productsURL, url);
                    presentViewController(launcher);
                }
            }
        } else if (!appDelegate().routeInternalAppURL(url)) {
            JavascriptBridge.sharedBridge().didExecuteCommand(doc, url);
        }
    }

    /**
     * Also called on the DidBecomeActive notification. It refreshes products only for a current
     * document in state 5.
     */
    void refreshProducts() {
        if (_currentDocument != null && _currentDocument.state() == 5)
            ShoppingViewController.refreshProductsForDocument(_currentDocument);
    }

    /**
     * Toggles the toolbar in full-page mode. With AutoTop this happens only once the page is
     * scrolled below the top; nearer the top, the scroll handler controls it.
     */
    private void handleDoubleTap() {
        if (pageControl() != null && toolbar() != null && pageControl().isFullPageMode() &&
                (PPConfig.sharedConfig().toolbarVisibility() != PPToolbarVisibility.AutoTop ||
                        (currentWebview() != null && currentWebview().getScrollY() > 0))) {
            // A visible toolbar is hidden and a gone one is shown. While a page header forces it
            // hidden, it stays hidden.
            hideToolbar(hiddenToolbarForPage || (pageControl().isFullPageMode() && toolbar().getVisibility() != View.GONE), true);
        }
    }


    /*
     * Table of contents
     */

    public boolean tableOfContentsIsOpen() {
        // The drawer must already be set up by viewDidLoad, or this throws.
        return _drawerContainer.isDrawerOpen(tableOfContentsContainer());
    }

    /**
     * The parameter means close when true and open when false. Nothing happens if the drawer is
     * already in the requested state.
     */
    public void hideTableOfContents(boolean hide) {

        final View drawer = tableOfContentsContainer();
        boolean isHidden = !tableOfContentsIsOpen();

        // A document that is not downloaded always has its ToC closed, whatever the caller asked
        // for.
        if (!currentDocumentIsDownloaded())
            hide = true;

        if (hide != isHidden) {
            if (hide) {
                _drawerContainer.closeDrawer(drawer);
            } else {
                // The highlight is moved to the current page before opening, so the drawer opens
                // on the right entry.
                tableOfContentsProvider().updateContentsSelectionForPageWithToken(_pageControl.uniqueTokenForCurrentPage());
                _drawerContainer.openDrawer(drawer);
            }
        }
    }

    /**
     * Wraps the data source in a filter that drops pages marked to be hidden from the ToC, then
     * highlights the current page. A null data source or a missing provider leaves the ToC
     * unchanged.
     */
    void setTableOfContentsDataSource(DocumentExtendedDataSource dataSource) {
        if (tableOfContentsProvider() != null && dataSource != null) {
            KGFilteredDataSource _filteredDataSource = new KGFilteredDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
                @Override
                public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
                    return !PPDataSourceUtils.shouldHidePageNumberInToC(dataSource, pageNumber);
                }
            });
            tableOfContentsProvider().setDataSource(_filteredDataSource);
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(pageControl().uniqueTokenForCurrentPage());
        }
    }

    /**
     * hiddenToolbarForPage records that a page header forced the toolbar hidden. toolbarIsHidden
     * is the requested state, set before any animation finishes.
     */
    private boolean hiddenToolbarForPage = false;
    private boolean toolbarIsHidden = false;

    private void showToolbar(boolean show, boolean animated) {
        hideToolbar(!show, animated);
    }

    /**
     * Does nothing when the requested state is already in place. This keeps repeated calls from
     * scroll events from restarting the animation.
     */
    void hideToolbar(boolean hide, boolean animated) {
        if (toolbar() != null && hide != toolbarIsHidden) {
            // The flag is set before animating. The listener reads it at start and end, so if a
            // later call reverses the request mid-animation, the visibility still ends up correct.
            toolbarIsHidden = hide;
            if (animated) {
                // Slides up by the toolbar height to hide it and back to 0 to show it. It becomes
                // visible at the start of a show and gone at the end of a hide.
                toolbar().animate().translationY(hide ? -toolbar().getHeight() : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (!toolbarIsHidden && toolbar() != null) {
                            toolbar().setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (toolbarIsHidden && toolbar() != null) {
                            toolbar().setVisibility(View.GONE);
                        }
                    }
                });
                // System bars stay visible unless the page is in full-page mode and the toolbar is
                // being hidden.
                PPWindowUtils.showSystemBars(!pageControl().isFullPageMode() || !hide);
            } else {
                if (toolbar() != null) {
                    if (!toolbarIsHidden) {
                        toolbar().setTranslationY(0);
                        toolbar().setVisibility(View.VISIBLE);
                    } else {
                        toolbar().setTranslationY(-toolbar().getHeight());
                        toolbar().setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    void returnToDocumentPicker() {
        appDelegate().returnToDocumentPicker();
    }

    /**
     * Acts only when the page control rests on a whole pane. It always reports the icon as
     * handled, even when it does nothing.
     */
    private boolean toggleTableOfContents() {
        if (isPageControlNotScrolling()) {
            hideTableOfContents((containerView().getTranslationX() != 0));
        }
        return true;
    }

    /**
     * With zooming, it flips full-page mode with animation. Without it, a visible thumbnail strip
     * is faded out and a hidden one faded in.
     */
    private boolean toggleThumbnailView() {
        if (isPageControlNotScrolling()) {
            if (canZoomPages) {
                pageControl().setFullPageMode(!pageControl().isFullPageMode(), true);
            } else {
                boolean isHidden = _thumbnailControl.getVisibility() == View.VISIBLE;
                Animation.setHidden(_thumbnailControl, isHidden, 24, 0.5f);
                _thumbnailControl.setHidden(isHidden);
            }
            wasFullMode = !wasFullMode;
        }

        return true;
    }

    /**
     * In zoomed full-page mode, and only when not mid-scroll, it closes the ToC and zooms out. In
     * any other case it leaves for the document picker.
     */
    void returnToThumbnailView() {
        if (canZoomPages && pageControl().isFullPageMode()) {
            if (isPageControlNotScrolling()) {
                hideTableOfContents(true);
                pageControl().setFullPageMode(false, true);
            }
        } else {
            returnToDocumentPicker();
        }
    }

    /**
     * Flips the provider's edit mode and mirrors it on the reorder icon. It does nothing when no
     * provider is set.
     */
    private boolean toggleTableOfContentsEdit() {
        if (tableOfContentsProvider() != null) {
            boolean editing = !tableOfContentsProvider().editMode();
            tableOfContentsProvider().setEditMode(editing);
            if (_tableOfContentsToolbar != null) {
                _tableOfContentsToolbar.setIconSelectedState("reorder", editing);
            }
        }
        return true;
    }


    /*
     * Search
     */

    private PPSearchToolbar _searchToolbar;

    /**
     * Visibility of the results popover decides the action. If search is open but its results are
     * hidden, another tap reopens it rather than closing it.
     */
    private boolean toggleSearch() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            showSearch();
        } else {
            closeSearch();
        }
        return true;
    }

    /**
     * The ToC is closed, and the search toolbar copies the main toolbar's colours.
     */
    private void showSearch() {
        hideTableOfContents(true);
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }
        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());
        _searchToolbar.setVisibility(View.VISIBLE);

        // The text field is found by position, at child 0 of the toolbar's child 2, so the
        // PPSearchToolbar layout must keep that order.
        EditText searchText = (EditText) ((LinearLayout)_searchToolbar.getChildAt(2)).getChildAt(0);
        // Text left over from earlier shows the results straight away. With no text, the field
        // takes focus and the results stay hidden until the query changes.
        if (searchText != null && searchText.getText() != null && searchText.getText().length() != 0) {
            _searchToolbar.clearFocus();
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        } else {
            _searchToolbar.takeFocus();
            _searchPopoverView.setVisibility(View.GONE);
        }
        KGAnalyticsManager.sharedInstance().trackSearchOpened();
    }

    /**
     * Reached through the PPSearchQueryChanged notification, and shows the results as soon as a
     * query exists.
     */
    private void searchQueryChange() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }
    }

    /**
     * The keyboard is hidden using the search control's window token before both search views are
     * hidden.
     */
    private void closeSearch() {
        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchControl.getWindowToken(), 0);
        _searchPopoverView.setVisibility(View.GONE);
        _searchToolbar.setVisibility(View.GONE);

    }

    RelativeLayout searchPopoverView() {
        return _searchPopoverView;
    }


    /*
     * Audio
     */

    private boolean toggleAudioPlayer() {
        if (_audioPopoverView.getVisibility() != View.VISIBLE) {
            showAudioPlayer();
        } else {
            closeAudioPlayer();
        }
        return true;
    }

    /**
     * The sounds toolbar copies the main toolbar's colours and rebuilds its icons each time,
     * before the popover is raised above the other views.
     */
    private void showAudioPlayer() {
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }
        _soundsToolbar.setBackgroundColor(toolbar().backgroundColor());
        _soundsToolbar.setTintColor(toolbar().tintColor());
        _soundsToolbar.resetIcons();
        _soundsToolbar.setVisibility(View.VISIBLE);
        _audioPopoverView.setVisibility(View.VISIBLE);
        _audioPopoverView.bringToFront();
        KGAnalyticsManager.sharedInstance().trackSoundPlayerOpened();
    }

    /**
     * Null-safe, because destroySoundPlayerControl calls it even when the audio views were never
     * built.
     */
    private void closeAudioPlayer() {
        if (_audioPopoverView != null) {
            _audioPopoverView.setVisibility(View.GONE);
        }
        if (_soundsToolbar != null) {
            _soundsToolbar.setVisibility(View.GONE);
        }
    }


    /*
     * Sharing
     */

    private boolean showSharingActionSheet() {
        // Hides the add-to layout and shares the current page through Facebook, Twitter, email and
        // a generic share, in that order.
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        int pageNumber = pageControl().pageNumber();
        // An image relation on the page takes priority. A screenshot is attached only when there
        // is none and the page asks for one.
        String shareImageRel = PPDataSourceUtils.shareImageRelationForPageNumber(_pageControl.dataSource(), pageNumber);
        boolean shareScreenshot = shareImageRel == null && PPDataSourceUtils.shareScreenshotForPageNumber(pageControl().dataSource(), pageNumber);
        boolean shareURL = PPDataSourceUtils.shareURLForPageNumber(pageControl().dataSource(), pageNumber);

        // The email body uses the with-URL format only when the page allows sharing its URL.
        String emailFormat = shareURL ? PPStringUtils.get(R.string.pugpig_sharing_email_bodyformat_with_shareurl) :
                PPStringUtils.get(R.string.pugpig_sharing_email_bodyformat);

        // Services sharing
        EmailSharing email = new EmailSharing(pageControl().innerPagedDocControlEx());
        FacebookSharing facebook = new FacebookSharing(pageControl().innerPagedDocControlEx());
        TwitterSharing twitter = new TwitterSharing(pageControl().innerPagedDocControlEx());
        GenericSharing generic = new GenericSharing(pageControl().innerPagedDocControlEx());
        ShareManager sharing = new ShareManager("Share via");

        email.setSubjectFormat(PPStringUtils.get(R.string.pugpig_sharing_email_subjectformat));
        email.setBodyFormat(emailFormat);
        twitter.setTweetFormat(PPStringUtils.get(R.string.pugpig_sharing_twitter_tweetformat));
        generic.setSubjectFormat(PPStringUtils.get(R.string.pugpig_sharing_generic_subjectformat));
        generic.setTextFormat(PPStringUtils.get(R.string.pugpig_sharing_generic_textformat));

        if (shareImageRel != null) {
            sharing.attachImageLinkWithRelation(shareImageRel);
        } else {
            sharing.setAttachSnapshot(shareScreenshot);
        }

        sharing.addSharingService(facebook);
        sharing.addSharingService(twitter);
        sharing.addSharingService(email);
        sharing.addSharingService(generic);
        sharing.share();

        KGAnalyticsManager.sharedInstance().trackShareOpened();

        return true;
    }


    /*
     * Scrapbooks
     */

    AlertDialog createActionSheet(final CharSequence[] items) {
        // Each button passes the full list of items, because actionSheetClickedButtonAtIndex
        // matches the chosen label text rather than its position.
        AlertDialog.Builder actionSheet = new AlertDialog.Builder(this);
        actionSheet.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                actionSheetClickedButtonAtIndex(items, which);
            }
        });
        return actionSheet.create();
    }

    /**
     * With allowOpen, it shows a dialog of add or remove plus Scrapbook. Without it, it runs the
     * first item at once, which is add or remove. Always returns true.
     */
    boolean scrapbookPage(boolean allowOpen) {
        int pageNumber = -1;
        int scrapbookNumber = -1;
        if (pageControl() != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber() < pageControl().numberOfPages()) {
            // The page control's page is converted to the document's numbering through its URL
            // before the scrapbook lookup.
            pageNumber = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            scrapbookNumber = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);
        }

        CharSequence[] items;
        String scrapbookButtonTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);

        if (pageNumber != -1 && pageNumberIsFree(pageControl().pageNumber()) && canScrapbookPage(pageControl().pageNumber())) {
            if (scrapbookNumber == -1) { // Page is not in scrapbook
                items = new CharSequence[]{PPStringUtils.get(R.string.pugpig_scrapbooking_add), scrapbookButtonTitle};
                if (!allowOpen) {
                    actionSheetClickedButtonAtIndex(items, 0);
                }
            } else {
                items = new CharSequence[]{PPStringUtils.get(R.string.pugpig_scrapbooking_remove), scrapbookButtonTitle};
                if (!allowOpen) {
                    actionSheetClickedButtonAtIndex(items, 0);
                }
            }
        } else {
            // A page that cannot be scrapbooked only offers the Scrapbook item, so a direct toggle
            // (allowOpen false) does nothing.
            items = new CharSequence[]{scrapbookButtonTitle};
        }

        if (allowOpen) {
            createActionSheet(items).show();
        }

        return true;
    }

    /**
     * Acts only on a page in range. It picks the action by comparing label text, so the localised
     * add, remove and scrapbook strings must differ from each other.
     */
    void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems, int buttonIndex) {
        if (pageControl() != null && pageControl().pageNumber() >= 0 && pageControl().pageNumber() < pageControl().numberOfPages()) {
            // Includes the pages of the other orientation in spread mode, so they are added or
            // removed together.
            ArrayList<Integer> pageNumbers = orientationRelatedPageNumbersForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()), (DocumentExtendedDataSource) _currentDocument.dataSource());
            String scrapbookButtonTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
            String removeText = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
            String addText = PPStringUtils.get(R.string.pugpig_scrapbooking_add);
            String chosenAction = actionSheetItems[buttonIndex].toString();
            if (chosenAction.equals(removeText)) {
                // Only related pages that are actually in the scrapbook are removed. The call is
                // skipped when none are.
                ArrayList<Integer> scrapbookPageNumbers = new ArrayList<>();
                for (Integer pageNumber: pageNumbers) {
                    int scrapbookNumber = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);
                    if (scrapbookNumber != -1) {
                        scrapbookPageNumbers.add(scrapbookNumber);
                    }
                }
                if (scrapbookPageNumbers.size() > 0)
                    scrapbookRemoveItem(scrapbookPageNumbers);
            } else if (chosenAction.equals(scrapbookButtonTitle) && !pageNumberIsFree(pageControl().pageNumber())) {
                appDelegate().openScrapbook();
            } else if (chosenAction.equals(addText)) {
                if (pageNumbers.size() > 0) {
                    scrapbookAddItem(pageNumbers);
                }
            } else {
                appDelegate().openScrapbook();
            }
        }
    }

    /**
     * Shows the removing notice for half a second only when its text is not empty. The removal
     * runs through a dispatch 0.01 later, after the overlay has been added.
     */
    private void scrapbookRemoveItem(final ArrayList<Integer> scrapbookPageNumbers) {
        String removeMessage = PPStringUtils.get(R.string.pugpig_label_scrapbook_removing);
        if (!PPStringUtils.isNullOrEmpty(removeMessage)) {
            showNoticeOverlay(removeMessage, 0.5f);
        }
        // Calls unsaveScrapbookPages by name with the list as its argument.
        Dispatch.performSelectorAfterDelay(this, "unsaveScrapbookPages", scrapbookPageNumbers, 0.01f);
    }

    /**
     * The saving notice is always shown. saveScrapbookPages runs by name 0.01 later with the page
     * list.
     */
    private void scrapbookAddItem(final ArrayList<Integer> pageNumbers) {
        showNoticeOverlay(PPStringUtils.get(R.string.pugpig_label_scrapbook_saving), 0.5f);
        Dispatch.performSelectorAfterDelay(this, "saveScrapbookPages", pageNumbers, 0.01f);
    }

    /**
     * A null text leaves the icon's current label in place, which is how scrapbooktoggle keeps its
     * label.
     */
    private void setScrapbookToggleState(boolean hasPage, String iconScrapbookToggle, String text) {
        toolbar().setIconSelectedState(iconScrapbookToggle, hasPage);
        if (text != null) {
            toolbar().setIconText(iconScrapbookToggle, text);
        }
    }

    private void scrapbookToggleShowRemove() {
        if (toolbar() != null) {
            setScrapbookToggleState(true, "scrapbooktoggle", null);
            setScrapbookToggleState(true, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_remove));
        }
    }

    private void scrapbookToggleShowAdd() {
        if (toolbar() != null) {
            setScrapbookToggleState(false, "scrapbooktoggle", null);
            setScrapbookToggleState(false, "scrapbookdirecttoggle", PPStringUtils.get(R.string.pugpig_scrapbooking_add));
        }
    }


    /**
     * Built once and reused. hideNoticeOverlay only detaches it.
     */
    private View noticeOverlay = null;

    /**
     * Creates a dark translucent layer with a centred white label on first use. On every call it
     * replaces the label text and requests layout.
     */
    private View buildNoticeOverlay(String message) {

        Rect frame = new Rect(0, 0, view().getWidth(), view().getHeight());

        if (noticeOverlay == null) {
            noticeOverlay = new RelativeLayout(getContext());
            PPViewUtils.setViewFrame(noticeOverlay, frame);
            noticeOverlay.setBackgroundColor(Color.argb(153, 0, 0, 0));

            Label label = PPTheme.currentTheme().labelWithName("Document.ScrapbookOverlay", 22, Color.BLACK);
            label.setGravity(Gravity.CENTER);
            PPViewUtils.setViewFrame(label, frame);
            label.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            label.setLayoutParams(layoutParams);
            ((RelativeLayout)noticeOverlay).addView(label, layoutParams);
        }


        // The label is expected at child 0, which holds because only the label is added to the
        // overlay.
        Label label = (Label) ((ViewGroup)noticeOverlay).getChildAt(0);
        label.setText(message);

        noticeOverlay.requestLayout();

        return noticeOverlay;
    }

    // Show a text overlay over a document
    private void showNoticeOverlay(String message, float duration) {

        // The overlay is detached first if it is still attached, then re-added at z-order 45 and
        // removed after the given duration.
        final PPTheme theme = PPTheme.currentTheme();

        View overlay = buildNoticeOverlay(message);
        if (overlay.getParent() != null)
            PPViewUtils.removeFromSuperView(overlay);

        float w = theme.scaleToDisplayDensity(300);
        float h = theme.scaleToDisplayDensity(60);

        // The overlay is centred from theme-scaled sizes of 300 by 60. For example, a 1000-wide
        // view with w = 600 puts x at 200.
        Rect frame = new Rect((view().getWidth() - w) * 0.5f,
                (view().getHeight() - h) * 0.5f, w, h);

        PPViewUtils.addSubview(view(), overlay, frame, 45);

        // hideNoticeOverlay is called by name with no argument.
        Dispatch.performSelectorAfterDelay(this, "hideNoticeOverlay", null, duration);
    }

    private void hideNoticeOverlay() {
        if (noticeOverlay != null) {
            ViewGroup parent = (ViewGroup) noticeOverlay.getParent();
            if (parent != null) {
                parent.removeView(noticeOverlay);
            }
        }
    }

    /**
     * Adds each page to the scrapbook in list order, logs the result, and switches the toggle to
     * remove.
     */
    private void saveScrapbookPages(ArrayList<Integer> pageNumbers) {
        try {
            for (Integer pageNumber : pageNumbers) {
                appDelegate().scrapbook().addPageNumber(pageNumber, currentDocument());
            }
            KGAnalyticsManager.sharedInstance().trackAddToScrapbook(appDelegate().scrapbook());
            scrapbookToggleShowRemove();
        } catch (Exception e) {
            scrapbookToggleShowAdd();
            PPLog.Log("Failed to add page to scrapbook! (%s)", e.getMessage());
        }
    }

    /**
     * Removes by scrapbook index in the order given, then switches the toggle to add.
     */
    private void unsaveScrapbookPages(ArrayList<Integer> scrapbookPageNumbers) {
        for (Integer scrapbookPageNumber : scrapbookPageNumbers) {
            appDelegate().scrapbook().removePageAtIndex(scrapbookPageNumber);
        }
        KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(appDelegate().scrapbook());
        scrapbookToggleShowAdd();
    }


    /*
     * Shared actions
     */

    private boolean isPageControlNotScrolling() {
        // Treats the control as still when the fractional pane number is within 1e-5 of an
        // integer. For example, 2.0 is still and 2.4 is between panes.
        float fpn = pageControl().fractionalPaneNumber();
        return Math.abs(fpn - Math.round(fpn)) <= 1e-5f;
    }


    /*
     * Misc
     */

    // Orientation changed, lay out again
    @Override
    public void didRotateFromInterfaceOrientation(int fromOrientation) {
        // Lays out again after rotation. A full-width ToC (width -1) is resized to the container's
        // new width, and the promo slot is placed again.
        if (pageControl() != null) {
            pageControl().layoutSubviews();
        }
        if (tableOfContentsProvider() != null && tableOfContentsProvider().tableOfContentsWidth() == -1) {
            // Support changes to screen width
            ViewGroup.LayoutParams toclp = tableOfContentsContainer().getLayoutParams();
            toclp.width = _containerView.getWidth();
            tableOfContentsContainer().setLayoutParams(toclp);
            tableOfContentsContainer().invalidate();
        }
        positionPromoSlot();
    }

    /**
     * A missing web view counts as being at the top.
     */
    private boolean isPageAtTop() {
        return currentWebview() == null || currentWebview().getScrollY() <= 0;
    }


    /*
     * Self
     */

    // Table of contents
    PPAbstractTableOfContentsProvider tableOfContentsProvider() {
        return _tocProvider;
    }
    /**
     * Positioning has to come first, because styling also applies the drawer lock mode, which
     * reads the new provider.
     */
    private void setTableOfContentsProvider(PPAbstractTableOfContentsProvider tocProvider) {
        _tocProvider = tocProvider;
        positionTocProvider();
        styleTableOfContents();
    }
    /**
     * Moves the provider's view into the placeholder, sizes the drawer, may auto-open it and
     * places the promo slot. If the view does not exist yet, it tries again on the next dispatch.
     */
    private void positionTocProvider() {
        View tableOfContentsView = tableOfContentsProvider().tableOfContentsView();
        if (tableOfContentsView != null) {
            // The view is detached from any earlier parent before it replaces the placeholder.
            if (tableOfContentsView.getParent() != null) {
                ((ViewGroup)tableOfContentsView.getParent()).removeView(tableOfContentsView);
            }
            PPViewUtils.replaceViewWithParams(tableOfContentsContainer().findViewById(R.id.tableOfContentsPlaceHolder), tableOfContentsView);

            float w_toc = tableOfContentsProvider().tableOfContentsWidth();
            ViewGroup.LayoutParams toclp = tableOfContentsContainer().getLayoutParams();
            // A width of -1 means full screen width
            if ( w_toc == -1 )
            {
                w_toc = getContext().getResources().getDisplayMetrics().widthPixels;
            }
            toclp.width = (int) w_toc;
            tableOfContentsContainer().setLayoutParams(toclp);

            // Auto-open only happens here for a DocumentViewController whose document is in state
            // 5.
            if (shouldAutomaticallyOpenTOC && this instanceof DocumentViewController &&
                    currentDocument() != null && currentDocument().state() == 5) {
                autoOpenTableOfContents();
            }

            positionPromoSlot();

        } else {
            // Calls positionTocProvider again by name with no delay, and keeps doing so until the
            // provider returns a view.
            Dispatch.performSelectorAfterDelay(this, "positionTocProvider", null, 0);
        }
    }

    /**
     * Creates the provider by reflection, so the class needs an accessible no-argument
     * constructor. On failure, the error is logged and the current provider is kept.
     */
    private void setTableOfContentsProvider(Class tocProviderClass, PPContentViewTableOfContentsInterface contentView) {
        PPAbstractTableOfContentsProvider abstractTableOfContentsProvider = null;
        try {
            abstractTableOfContentsProvider = (PPAbstractTableOfContentsProvider) tocProviderClass.newInstance();
        } catch (IllegalAccessException iae) {
            PPLog.Log("IllegalAccessException: %s", iae.getMessage());
        } catch (InstantiationException ie) {
            PPLog.Log("InstantiationException: %s", ie.getMessage());
        }
        if (abstractTableOfContentsProvider != null) {
            setTableOfContentsProvider(abstractTableOfContentsProvider.initWithContentView(contentView));
            if (_tableOfContentsToolbar != null) {
                // The reorder icon is offered only by providers that support edit mode.
                _tableOfContentsToolbar.setIconValidity("reorder", abstractTableOfContentsProvider.hasEditMode());
                _tableOfContentsToolbar.resetIcons();
            }
        }
    }
    private Label tableOfContentsRefresh() {
        return _tableOfContentsRefresh;
    }
    private void setTableOfContentsRefresh(Label textView) {
        _tableOfContentsRefresh = textView;
    }
    FrameLayout containerView() {
        return _containerView;
    }
    private void setContainerView(FrameLayout containerView) {
        this._containerView = containerView;
    }
    ImageView backgroundImage() {
        return _backgroundImage;
    }
    private void setBackgroundImage(ImageView backgroundImage) {
        this._backgroundImage = backgroundImage;
    }
    PPPagedDocControl pageControl() {
        return _pageControl;
    }
    /**
     * Releases the old control's memory before replacing it. cleanUpAllReferences passes null
     * after destroying it.
     */
    private void setPageControl(PPPagedDocControl pageControl) {
        if (_pageControl != null) {
            _pageControl.releaseMemory();
        }
        _pageControl = pageControl;
    }
    private RelativeLayout tableOfContentsContainer() {
        return _tableOfContentsContainer;
    }
    /**
     * The touch listener returns true, so touches that reach the container itself are consumed
     * there.
     */
    private void setTableOfContentsContainer(RelativeLayout container) {
        _tableOfContentsContainer = container;
        _tableOfContentsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == event.getAction() + 1) {
                    v.performClick();
                }
                return true;
            }
        });
    }
    private PPToolbar toolbar() {
        return _toolbar;
    }
    private void setToolbar(PPToolbar toolbar) {
        this._toolbar = toolbar;

    }
    PPDocumentActionsView documentActionsView() {
        return _documentActionsView;
    }
    private void setDocumentActionsView(PPDocumentActionsView documentActionsView) {
        this._documentActionsView = documentActionsView;
    }
    Document currentDocument() {
        return _currentDocument;
    }
    /**
     * Every check on whether the document is downloaded goes through here, including toolbar
     * validity, ToC locking and forced closing.
     */
    boolean currentDocumentIsDownloaded() {
        return PPDocumentUtils.isDownloaded(currentDocument());
    }
    URL currentPageURL() {
        return _currentPageURL;
    }
    void setCurrentPageURL(URL currentPageURL) {
        this._currentPageURL = currentPageURL;

    }
    private void setCurrentWebview(WebView webView) {
        _currentWebView = webView;
    }
    private WebView currentWebview() {
        return _currentWebView;
    }
    AppDelegate appDelegate() {
        return _appDelegate;
    }
    void setAppDelegate(AppDelegate appDelegate) {
        this._appDelegate = appDelegate;
    }

    /**
     * Checks each case in order: fragment back stack, audio popover, search popover, scrapbooking
     * screen, auto-open ToC in full-page mode, picker, and finally closing the app. Only the first
     * match acts, and it always reports the press as handled.
     */
    @Override
    public boolean hasHandledBackPress() {
        int count = getFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            getFragmentManager().popBackStack();
        } else if (_audioPopoverView != null && _audioPopoverView.getVisibility() == View.VISIBLE) {
           closeAudioPlayer();
        } else if (_searchPopoverView != null && _searchPopoverView.getVisibility() == View.VISIBLE) {
           closeSearch();
        } else if (this instanceof ScrapbookingViewController) {
            closeViewController();
        } else if (shouldAutomaticallyOpenTOC && !tableOfContentsIsOpen() && pageControl() != null && pageControl().isFullPageMode()) {
            hideTableOfContents(false);
        } else if (hasPicker) {
            closeViewController();
        } else {
            appDelegate().closeApp();
        }
        return true;
    }

    void closeViewController() {
        returnToDocumentPicker();
    }

    /**
     * Chooses among three icons: playing, tracks available on this page, or plain. With no audio
     * control, the audio icon is removed.
     */
    private void updateAudioIcon() {
        if (toolbar() != null) {
            if (_audioControl == null) {
                toolbar().setIconValidity("audio", false);
                toolbar().resetIcons();
            } else {
                if (_soundsToolbar != null) {
                    _soundsToolbar.setIconSelectedState("mediaplay", _audioControl.playing());
                }

                int iconImageResource;
                if (_audioControl.playing()) {
                    iconImageResource = R.drawable.audioplaying;
                } else if (_audioControl.pageNumberHasTracks(pageControl().pageNumber())) {
                    iconImageResource = R.drawable.audioavailable;
                } else {
                    iconImageResource = R.drawable.audio;
                }

                final PPTheme theme = PPTheme.currentTheme();
                toolbar().setIconDrawable("audio", new PPStateDrawable(iconImageResource, theme.colorForKey("Document.Toolbar.TintColor"), 0));
            }
        }
    }
    /**
     * True only for a pane_model category of HORIZONTAL in any case. A missing category gives
     * false.
     */
    boolean showAllPanesForDocument(Document document) {
        String model = document.categoryWithScheme("http://schema.pugpig.com/pane_model");
        return model != null && model.toUpperCase(Locale.ROOT).equals("HORIZONTAL");
    }
    /**
     * Swaps dimensions so dw is the longer side, then scales both sides by the smaller of 0.2 and
     * density/7. For example, 1080x1920 at density 2 gives scale 0.2 and a size of 384 by 216.
     */
    private Size computeThumbSize() {
        float d = getResources().getDisplayMetrics().density;
        float dw = getResources().getDisplayMetrics().widthPixels;
        float dh = getResources().getDisplayMetrics().heightPixels;
        if (dh > dw) {
            float temp = dh;
            dh = dw;
            dw = temp;
        }

        float scale = Math.min(0.2f, d / 7);

        int thumbWidth = (int) (scale * dw);
        int thumbHeight = (int) (scale * dh);

        return new Size(thumbWidth, thumbHeight);

    }

    /**
     * A scrapbooking screen can always scrapbook. Any other screen asks the data source about the
     * page.
     */
    private boolean canScrapbookPage(int pageNumber) {
        return this instanceof ScrapbookingViewController ||
                (_pageControl != null && PPDataSourceUtils.canScrapbookPageNumber(_pageControl.dataSource(), pageNumber));
    }

    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean allowAnimated) {
        return pageControl().goToPageForUniqueToken(token, allowAnimated);
    }

    /**
     * Reached through PPTextSizeChangeNotification. The size is read from the fontSize user
     * default and applied only when it differs.
     */
    private void updateFontSize() {
        float newFontSize = new UserDefaults().floatForKey("fontSize");
        if (newFontSize != pageControl().fontSize()) {
            pageControl().setFontSize(newFontSize);
        }
    }

    /**
     * Reached through PPNightModeChangeNotification. The body class and page colour change only
     * when the stored value differs from the current one.
     */
    private void nightModeChange() {
        boolean nightMode = new UserDefaults().boolForKey("KGNightMode");
        if (nightMode != _nightModeEnabled) {
            _nightModeEnabled = nightMode;
            if (_nightModeEnabled) {
                pageControl().addBodyClass("pp-is-nightmode");
            } else {
                pageControl().removeBodyClass("pp-is-nightmode");
            }
            updatePageControlColour();
        }
    }

    /**
     * For example, a themePrefix of Document in night mode reads
     * Document.Page.DarkBackgroundColor, and white is used when the key has no colour.
     */
    protected void updatePageControlColour() {
        String pageColorKey = PPStringUtils.machineFormat("%s.Page.%sBackgroundColor", themePrefix, _nightModeEnabled ? "Dark" : "");
        _pageControl.setBackgroundColor(PPTheme.currentTheme().colorForKey(pageColorKey, Color.WHITE));
    }


    /**
     * A new provider is built only when none exists or its class differs from the one the document
     * requires.
     */
    void setTableOfContentsForDocument(Document document) {
        Class tocProviderClass = tableOfContentsProviderClassForDocument(document);
        if (tableOfContentsProvider() == null || !tableOfContentsProvider().getClass().equals(tocProviderClass)) {
            setTableOfContentsProvider(tocProviderClass, this);
        }
    }

    /**
     * Resolution order: a type named in the document's toc_style, first through the configured
     * tocProviders map and then through the built-in names; then the configured
     * "TableOfContentsProvider Class"; and finally the standard provider.
     */
    private static Class tableOfContentsProviderClassForDocument(Document document) {
        Class tocProviderClass = null;
        if (document != null) {
            String tocStyle = document.categoryWithScheme("http://schema.pugpig.com/toc_style");
            if (tocStyle != null) {
                Dictionary tocStyles = PPStringUtils.dictionaryFromPugpigPropertyString(tocStyle);
                if (tocStyles != null && tocStyles.objectForKey("type") != null) {
                    String tocType = (String) tocStyles.objectForKey("type");
                    if (tocType != null) {
                        Dictionary tocProviders = PPConfig.sharedConfig().tocProviders();
                        if (tocProviders != null && tocProviders.objectForKey(tocType) != null) {
                            // Resolves the configured class name, possibly relative to
                            // com.altero.pugpig.ui. It must be a
                            // PPAbstractTableOfContentsProvider, and a failed lookup falls through
                            // to the built-in names.
                            Class candidateTocProviderClass = PPCustomClassHelper.classFromName((String) tocProviders.objectForKey(tocType), "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
                            if (candidateTocProviderClass != null) {
                                tocProviderClass = candidateTocProviderClass;
                            }
                        }

                        // Standard toc type
                        if (tocProviderClass == null) {
                            // "standard" and "sections" both give the standard provider. An
                            // unknown type falls through to the config and default steps.
                            if (tocType.equals("standard") || tocType.equals("sections")) {
                                tocProviderClass = PPStandardTableOfContentsProvider.class;
                            } else if (tocType.equals("tiled")) {
                                tocProviderClass = PPTiledTableOfContentsProvider.class;
                            } else if (tocType.equals("stacked")) {
                                tocProviderClass = StackedTableOfContentsProvider.class;
                            }
                        }
                    }
                }
                // Any autoopen key turns on auto-open for all instances. Only setup clears it
                // again.
                if (tocStyles != null && tocStyles.objectForKey("autoopen") != null) {
                    shouldAutomaticallyOpenTOC = true;
                }
            }
        }

        // Fall back to the configured provider class
        if (tocProviderClass == null) {
            String overrideClassName = PPConfig.sharedConfig().stringForKey("TableOfContentsProvider Class");
            tocProviderClass = PPCustomClassHelper.classFromName(overrideClassName, "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
        }
        if (tocProviderClass == null) {
            tocProviderClass = PPStandardTableOfContentsProvider.class;
        }
        return tocProviderClass;
    }


    /**
     * Only the standard provider gets document styling. The drawer lock mode is applied for every
     * provider.
     */
    private void styleTableOfContents() {
        if (tableOfContentsProvider() instanceof PPStandardTableOfContentsProvider) {
            ((PPStandardTableOfContentsProvider) tableOfContentsProvider()).styleToc(currentDocument());
        }
        setTableOfContentsLockMode();
    }

    /**
     * Locked closed until the document is downloaded. After that, the provider's lock mode
     * applies, or unlocked when there is no provider.
     */
    void setTableOfContentsLockMode() {
        _drawerContainer.setDrawerLockMode(currentDocumentIsDownloaded() ?
                tableOfContentsDrawerLockMode() :
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    }

    /**
     * For a result flagged as empty, it logs the search and highlights it in place. Otherwise it
     * goes to the result's page, highlights it only if the move succeeded, and on phones closes
     * search.
     */
    void searchSelectionChanged() {
        if (_searchControl.currentResult() != null) {
            if (_searchControl.currentResult().isEmptyResult()) {
                KGAnalyticsManager.sharedInstance().trackSearchPerformed(_searchControl);
                _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());
            } else {
                boolean wentToPage = goToPageForUniqueToken(PPUniquePageToken.uniquePageTokenForPageNumber(_searchControl.currentResult().pageNumber(), _searchControl.dataSource()), true);
                if (wentToPage) {
                    _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());
                    if (PPTheme.isPhone()) {
                        closeSearch();
                    }
                }
            }
        }
    }

    /**
     * The sound player asks here before playing, using the same free-page rule as sharing and
     * scrapbooking.
     */
    @Override
    public boolean canPlayTrackForPageNumber(int pageNumber) {
        return pageNumberIsFree(pageNumber);
    }

    /**
     * Order matters. The promo delegate is popped first, observers are removed while the page
     * control still exists, then views are destroyed, references cleared, and audio torn down
     * last.
     */
    private void cleanUpAllReferences() {
        PromoSlotsManager.sharedInstance().popDelegate(this);

        removeObservers();
        if (currentWebview() != null) {
            currentWebview().destroy();
        }
        if (documentActionsView() != null) {
            documentActionsView().destroy();
        }
        if (pageControl() != null) {
            pageControl().destroy();
        }
        if (popoverManager != null) {
            popoverManager.destroyAll();
        }
        setPageControl(null);
        setToolbar(null);
        destroySoundPlayerControl();
    }

    /**
     * Empty hook for subclasses. openDataSource calls it after a data source is attached.
     */
    protected void configureSearchMode() {}

    SearchControl searchControl() {
        return _searchControl;
    }
    PagedDocThumbnailControl thumbnailControl() {
        return _thumbnailControl;
    }

    /**
     * Resizes the ToC container for the system bars before rotation.
     */
    @Override
    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
        PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), toInterfaceOrientation);
    }


    /*
     * Archives
     */

    private final Runnable _archiveAction = new Runnable() {
        // Shared by the document actions view and the archive confirmation, so both paths archive
        // through the same method.
        @Override
        public void run() {
            archiveCurrentDocument();
        }
    };

    /**
     * The icon counts as handled only when confirmArchive returns a non-null result.
     */
    private boolean promptToArchiveCurrentDocument() {
        return PPDocumentUtils.confirmArchive(_currentDocument, _archiveAction) != null;
    }

    /**
     * Clears the reading document and tears down audio and search before archiving. The icons are
     * refreshed afterwards, so features tied to being downloaded update.
     */
    private void archiveCurrentDocument() {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        destroySoundPlayerControl();
        closeSearch();
        PPDocumentUtils.archive(currentDocument());
        refreshToolbarIcons();
    }


    /*
     * Updates
     */

    private boolean updateCurrentDocument() {
        // Starts a purchase marked as requested by the user, and always reports the icon as
        // handled.
        PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);
        return true;
    }


    /*
     * PPToolbarDelegate
     */

    @Override
    public boolean handleIconClick(String iconName) {
        // Icon names are routed to the feature methods. An unknown name returns false so the
        // toolbar can handle it elsewhere.
        boolean handled = true;
        switch (iconName) {
            case "back":
                // Goes through the activity's back handling, which ends in hasHandledBackPress.
                onBackPressed();
                break;
            case "tableofcontents":
                handled = toggleTableOfContents();
                break;
            case "scrapbooktoggle":
                handled = scrapbookPage(true);
                break;
            case "scrapbookdirecttoggle":
                handled = scrapbookPage(false);
                break;
            case "search":
                handled = toggleSearch();
                break;
            case "audio":
                handled = toggleAudioPlayer();
                break;
            case "share":
                handled = showSharingActionSheet();
                break;
            case "thumbnails":
                handled = toggleThumbnailView();
                break;
            case "update":
                handled = updateCurrentDocument();
                break;
            case "archive":
                handled = promptToArchiveCurrentDocument();
                break;
            case "reorder":
                handled = toggleTableOfContentsEdit();
                break;
            case "nightmodetoggle": {
                // Snapshotting stops and cached pane images are dropped, so no image rendered in
                // the old mode is reused. The icon state and snapshotting are restored only if the
                // new mode is saved.
                pageControl().stopSnapshotting();
                pageControl().paneManager().imageStore().removeAllImages();
                boolean nightMode = PugpigProducts.contentNightMode();
                nightMode = !nightMode;
                handled = PugpigProducts.setContentNightMode(nightMode);
                if (handled) {
                    toolbar().setIconSelectedState(iconName, nightMode);
                    pageControl().startSnapshotting();
                }
                break;
            }
            case "textresize": {
                int oldSize = PugpigProducts.contentFontSize();
                // Cycles through the configured sizes. For example, with 4 sizes, index 3 wraps to
                // 0.
                handled = PugpigProducts.setContentFontSize((oldSize+1) % PPConfig.sharedConfig().fontSizes().size());
                break;
            }
            case "wishlist": {
                // The wishlist opens as a popover fragment tagged Wishlist with no initial layout
                // parameters.
                presentPopover(new PPPopoverWishlist(), null, "Wishlist");
                break;
            }
            default:
                handled = false;
                break;
        }

        return  handled;
    }

    /**
     * Unlocked when there is no provider. setTableOfContentsLockMode uses this only for downloaded
     * documents.
     */
    private int tableOfContentsDrawerLockMode() {
        return tableOfContentsProvider() != null ? tableOfContentsProvider().drawerLayoutLockMode() : DrawerLayout.LOCK_MODE_UNLOCKED;
    }


    /*
     * PromoSlotsManagerDelegate
     */

    private LinearLayout tableOfContentsPromoSlotContainer() {
        return _tableOfContentsPromoSlotContainer;
    }
    private void setTableOfContentsPromoSlotContainer(LinearLayout container) {
        _tableOfContentsPromoSlotContainer = container;
    }

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url) {
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url) {
        appDelegate().promoSlotExecute(promoSlot);
    }

    @Override
    public void promoSlotsChanged() {
        // Cycle the promo slot
        ArrayList<PromoSlot> slots = PromoSlotsManager.sharedInstance().promosWithPlacement("tocHero");
        PromoSlot bestMatchingPromo = null;
        Document doc = DocumentManager.sharedManager().currentlyReadingDocument();
        if (slots != null && doc != null) {
            // A filtered match ends the loop, while unfiltered promos keep overwriting the choice.
            // So a filtered match anywhere beats any unfiltered promo.
            for (PromoSlot promo : slots) {
                if (PromoSlotsManager.sharedInstance().shouldShowPromo(promo)) {
                    if (promo.filterKeys() != null) {
                        if (PromoSlotsManager.sharedInstance().shouldShowFilteredPromoForDocument(promo, doc)) {
                            bestMatchingPromo = promo;
                            break;
                        }
                    } else {
                        bestMatchingPromo = promo;
                    }
                }

            }
        }
        setPromoSlot(bestMatchingPromo);
    }

    /**
     * Does nothing when the slot is unchanged. Otherwise the old slot is detached before the new
     * one is placed.
     */
    private void setPromoSlot(PromoSlot promoSlot) {
        if (_promoSlot != promoSlot) {
            if (_promoSlot != null) {
                PPViewUtils.removeFromSuperView(_promoSlot);
            }

            _promoSlot = promoSlot;
            positionPromoSlot();
        }
    }

    /**
     * Places the slot only once the ToC view is attached, which is why positionTocProvider and
     * rotation call this again.
     */
    private void positionPromoSlot() {
        if (_tocProvider != null) {
            View tableOfContentsView = _tocProvider.tableOfContentsView();
            if (tableOfContentsView != null && tableOfContentsView.getParent() != null) {
                if (_promoSlot != null) {
                    PPViewUtils.removeFromSuperView(_promoSlot);
                    // The height is computed from the ToC container's width, and the slot is
                    // re-added to its container each time.
                    float height = _promoSlot.promoHeightForWidth(tableOfContentsContainer().getLayoutParams().width);
                    tableOfContentsPromoSlotContainer().addView(_promoSlot);
                    PPViewUtils.setViewFrame(_promoSlot, -1, height, 0);
                    showPromoSlot();
                }

            }
        }

    }

    void showPromoSlot() {
        if (_promoSlot != null) {
            _promoSlot.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Activity API
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Return to the splash screen
        appDelegate().showSplashScreen();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Permission results are forwarded unchanged, which is how the permission helper learns
        // the outcome.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    /*
     * PopoverLauncher
     */
    @Override
    public String presentPopover(@NonNull Fragment popoverFragment, FrameLayout.LayoutParams initialLayoutParams, String fragmentTag) {
        // Delegates to the popover manager and returns the tag string it gives back.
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

    /**
     * Any value other than landscape gives "portrait".
     */
    public static String stringFromOrientation(int orientation) {
        return orientation == PagedDocControl.OrientationLandscape ? "landscape" : "portrait";
    }


    /**
     * Null outside spread mode.
     */
    protected String spreadOrientation() {
        return spreadMode ? stringFromOrientation(activeOrientation) : null;
    }

    /**
     * Collects the page for url and, in spread mode, recurses through its landscape and portrait
     * alternates. doneUrls stops cycles. For example, page 3 linking to page 7, which links back
     * to 3, gives 3 and 7 once each.
     */
    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource dataSource, Set<URL> doneUrls) {
        ArrayList<Integer> pageNumbers = new ArrayList<>();
        // The URL is marked done before its links are followed, so an alternate that points back
        // to it is skipped.
        doneUrls.add(url);

        int pageNumber = dataSource.pageNumberForURL(url);
        if (pageNumber != -1) {
            pageNumbers.add(pageNumber);
            if (spreadMode) {

               // Collect all page numbers
                ArrayList<URL> altLinks = new ArrayList<>();

                // Both orientations' links are marked done before any recursion, so the same
                // alternate found through two pages is collected only once.
                ArrayList<URL> lLinks = dataSource.linksForPageNumber(pageNumber, "alternate/landscape");
                if (lLinks != null) {
                    for (URL lUrl : lLinks) {
                        if (!doneUrls.contains(lUrl)) {
                            altLinks.add(lUrl);
                        }
                    }
                    doneUrls.addAll(lLinks);
                }

                ArrayList<URL> pLinks = dataSource.linksForPageNumber(pageNumber, "alternate/portrait");
                if (pLinks != null) {
                    for (URL pUrl : pLinks) {
                        if (!doneUrls.contains(pUrl)) {
                            altLinks.add(pUrl);
                        }
                    }
                    doneUrls.addAll(pLinks);
                }
                for (URL altUrl : altLinks) {
                    pageNumbers.addAll(orientationRelatedPageNumbersForURL(altUrl, dataSource, doneUrls));
                }
            }
        }
        return pageNumbers;
    }

    /**
     * Starts with an empty done set and returns the pages largest first. For example, 3 and 7 come
     * back as 7, 3.
     */
    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource dataSource) {
        ArrayList<Integer> relatedPageNumbers = orientationRelatedPageNumbersForURL(url, dataSource, new HashSet<URL>());
        Collections.sort(relatedPageNumbers, Collections.reverseOrder());
        return relatedPageNumbers;
    }
}
