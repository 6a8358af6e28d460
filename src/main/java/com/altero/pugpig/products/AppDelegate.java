/*
 * Coordinates an app that lists, downloads and opens documents taken from OPDS feeds. Launch work
 * runs once in init: crash tracking, protocol handlers, configuration, push and analytics
 * providers, and the first feed refresh. Lifecycle callbacks and the observers registered in
 * didFinishLaunching keep the foreground flag, credentials and feed state current. The active
 * endpoint, its cached copy and the loading flag gate every feed refresh, and each feed response
 * decides which document is new and whether it opens automatically. Navigation works through a
 * weak list of registered activities, pruned to an allowed set of classes before each screen is
 * shown, and deep links are routed onto those same navigation methods.
 */
package com.altero.pugpig.products;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.core.CrashlyticsListener;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.documentfilters.PPAllDocumentFilter;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.documentfilters.PPDownloadedDocumentFilter;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.GarbageCollector;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.PPFileURLCache;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.documenttype.SingleFileDocumentType;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.FeedPickerViewController;
import com.altero.pugpig.ui.GlobalSearchViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.userdetailscapture.UserCaptureRulesManager;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPDummyStreamHandler;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppDelegate implements
    ApplicationDelegate
{
    static public boolean isAutomatedTesting = false;
    static public final String activeEndpointChangedNotification = "activeEndpointChangedNotification";

    /**
     * Key holding the epoch-millisecond time of the last refresh; setLastUpdated writes it and
     * updateRefreshedAgoLabel turns it into relative text.
     */
    private static final String kLastUpdatedAtKey = "lastUpdatedAt";
    /**
     * Key holding the uuid of the primary document found at the last feed response; newDocument
     * reads it and openDocument removes it once that document is opened.
     */
    private static final String newDocumentKey = "PPNewDocumentUUID";

    /**
     * Set only at the end of init, so a second init call does nothing and willEnterForeground
     * skips its feed refresh until launch setup has finished.
     */
    private boolean initialised = false;
    /**
     * Lazily loaded map from document uuid to a list whose first entry is the last-opened time as
     * a millisecond string; it stays null until lastOpenedDateForDocument first runs.
     */
    private Dictionary documentLastOpenedDates;
    private int _docPickerFilterIndex = 0;
    private boolean resetting = false;
    private boolean isAppInForeground = false;

    public WeakReference<Document> documentBeingCancelled = new WeakReference<>(null);

    /**
     * Credentials copied from the purchases manager by applyConfiguration and
     * authChangeNotification; authorisedURLfromURL uses them only when they split into exactly one
     * name and one password around a colon.
     */
    private String activeGlobalAuthCredentials;
    /**
     * An empty string means the stored value was read and none was found, while null means it has
     * not been read yet or the setter just reset it.
     */
    private String cachedActiveForcedNetworkCountryCode;
    /**
     * Null makes activeEndpoint reread and revalidate the stored endpoint on its next call.
     */
    private String cachedActiveEndpoint = null;
    /**
     * Starts empty so the first name resolved by setActiveEndpointName always differs from it and
     * is reported to analytics.
     */
    private String activeEndpointName = "";
    private Dictionary _docPickerPosition;
    private Scrapbook _scrapbook;
    /**
     * True from a feed request made while reachable until finishedLoadingOPDS runs 15 seconds
     * after the response; refresh requests in that span are dropped.
     */
    private boolean loading;
    private boolean opdsUpdated;
    /**
     * Keyed by task name, so a second font size or night mode request replaces a queued one of the
     * same kind instead of waiting behind it.
     */
    private ConcurrentHashMap<String, PagedDocTask> pagedDocTaskQueue = new ConcurrentHashMap<>();
    private boolean pagedDocTaskQueueRunning = false;
    /**
     * The default handler that was in place before, kept so the internal handler can pass each
     * crash on after recording it; it is set only when Crashlytics is not used.
     */
    private Thread.UncaughtExceptionHandler ppOldExceptionHandler;
    /**
     * Allows one automatic opening of the new document per launch or reset; the feed response
     * clears it once it schedules an open, and finishReset restores it from config.
     */
    private boolean shouldAutomaticallyOpenDocument;
    /**
     * Holds a link only while the start screen is being launched to receive it; the start callback
     * moves it over and clears this field.
     */
    private Uri deepLink = null;
    private boolean isClosingApp = false;

    /**
     * Weak references so finished activities can be collected; registerActivity and
     * unregisterActivity maintain the queue and resetActivityStack prunes it.
     */
    public final ConcurrentLinkedQueue<WeakReference<Activity>> activityStack = new ConcurrentLinkedQueue<>();
    /**
     * Updated every 10 seconds by updateRefreshedAgoLabel; updateCurrentDocument drops this
     * reference before showing the splash screen.
     */
    public TextView refreshedAgoLabel;
    public KGPushProvider pushProvider;
    /**
     * Read from config at the end of init; when false, navigation returns to the reader and the
     * first document instead of a picker.
     */
    public boolean hasDocumentPicker;

    /**
     * Registers handlers by method name: credential changes trigger a refetch, feed changes
     * reconfigure search, and the app-wide active and resign-active notifications drive the
     * foreground flag that appIsInForeground reports.
     */
    @Override
    public void didFinishLaunching()
    {
        PPAppUtils.handleRestartingFromCrash();

        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
        NotificationCenter.addObserver(this, "feedChangedNotification", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "onResume", Application.DidBecomeActiveNotification, null);
        NotificationCenter.addObserver(this, "onPause", Application.WillResignActiveNotification, null);
    }

    /**
     * Read by the delayed auto-open in the feed response, so a document is not opened while the
     * app is in the background.
     */
    public boolean appIsInForeground()
    {
        return isAppInForeground;
    }

    /**
     * Invoked by name through the observer registered in didFinishLaunching; onPause clears the
     * same flag.
     */
    protected void onResume()
    {
        isAppInForeground = true;
    }

    protected void onPause()
    {
        isAppInForeground = false;
    }

    /**
     * Counts crashes in consecutive runs and reverts to the default dynamic bundle after a long
     * run of them. initCrashHandler has already stored the current launch number, so launchNumber
     * - 1 is the run that crashed and launchNumber - 2 the run before it. Example: runs 3 to 7
     * crash, each noticed on the next launch. At launch 4 the count resets to 0 unless run 2 also
     * crashed. Launches 5, 6 and 7 each find the previous crash two behind and raise it to 1, 2,
     * 3. At launch 8 it becomes 4, passes 3, and the bundle is reverted with the count reset.
     */
    private void didCrashOnLastRun()
    {
        UserDefaults d = new UserDefaults();
        int launchNumber = d.integerForKey("PPLaunchNumber");
        int lastCrashLaunchNumber = d.integerForKey("PPLastCrashLaunchNumber");
        int contiguousCrashes = d.integerForKey("PPContiguousCrashesCount");
        String lastCrashStackTrace = d.stringForKey("PPLastCrashStackTrace");

        // Only ppCustomExceptionHandler writes a trace; the Crashlytics path reports the crash
        // without one.
        if (!TextUtils.isEmpty(lastCrashStackTrace))
        {
            PPLog.Log("LAST CRASH: %s", lastCrashStackTrace);
        }
        else
        {
            PPLog.Log("CRASH happened on last run");
        }

        if (lastCrashLaunchNumber == launchNumber - 2)
        {
            if (++contiguousCrashes > 3)
            {
                PPLog.Log("WARNING: %s contiguous crashes detected.", 3);
                PPDynamicBundleManager.revertToDefaultBundle(); contiguousCrashes = 0;
            }
        }
        else
        {
            contiguousCrashes = 0;
        }

        // Records the run that crashed so the next detection can compare against it.
        lastCrashLaunchNumber = launchNumber - 1;

        d.setInteger(lastCrashLaunchNumber, "PPLastCrashLaunchNumber");
        d.setInteger(contiguousCrashes, "PPContiguousCrashesCount");
        // Removed so the same trace is logged for one launch only.
        d.remove("PPLastCrashStackTrace");
        d.synchronize();
    }

    /**
     * Runs on the crashing thread. The flag and trace are written and synchronised before
     * chaining, because the previous handler may end the process.
     */
    private void ppCustomExceptionHandler(Thread t, Throwable e)
    {
        UserDefaults d = new UserDefaults();

        d.setBool(true, "PPDidCrashOnLastRun");
        d.setObject(Log.getStackTraceString(e), "PPLastCrashStackTrace");
        d.synchronize();

        if (ppOldExceptionHandler != null)
        {
            ppOldExceptionHandler.uncaughtException(t, e);
        }
    }

    /**
     * Increments the persisted launch number before any crash detection, since didCrashOnLastRun
     * measures against it. When the manifest gives an API key other than the value compared here,
     * Crashlytics is installed and its listener reports a crash in the previous execution.
     * Otherwise an internal handler records a flag and stack trace in defaults, and this method
     * checks and clears that flag at the next launch.
     */
    private void initCrashHandler()
    {
        UserDefaults defaults = new UserDefaults();
        int launchNumber = defaults.integerForKey("PPLaunchNumber") + 1;

        defaults.setInteger(launchNumber, "PPLaunchNumber");
        defaults.synchronize();

        String fabricKey = PPAppUtils.getApplicationMetaData("io.fabric.ApiKey");

        if (fabricKey != null && !fabricKey.equals("0000000000000000000000000000000000000000"))
        {
            // If Crashlytics is present
            CrashlyticsListener listener = new CrashlyticsListener()
            {
                @Override
                public void crashlyticsDidDetectCrashDuringPreviousExecution()
                {
                    didCrashOnLastRun();
                }
            };

            CrashlyticsCore core = new CrashlyticsCore.Builder().listener(listener).build();
            Fabric.with(Application.context(), new Crashlytics.Builder().core(core).build());
            Crashlytics.setString("PPVersion", PPConfig.versionName());

            PPLog.Log("Initialised Crashlytics %s", Crashlytics.getInstance().getVersion());
        }
        else
        {
            PPLog.Log("Will not initialise Crashlytics, chaining internal exception handler");
            // We chain our own exception handler so we can detect a crash
            ppOldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread t, Throwable e)
                {
                    ppCustomExceptionHandler(t, e);
                }
            });

            // The flag was set by ppCustomExceptionHandler during an earlier run; it is removed
            // first so the crash is reported for one launch only.
            if (defaults.boolForKey("PPDidCrashOnLastRun"))
            {
                defaults.remove("PPDidCrashOnLastRun");
                defaults.synchronize();
                didCrashOnLastRun();
            }
        }
    }

    /**
     * Runs launch setup once; the guard flag is set only at the end. Crash handling comes first so
     * failures in the rest are recorded. The preferences field is reset before applyConfiguration
     * reads any settings, and the document manager is configured before downloads resume and
     * before the first feed refresh. The picker and auto-open choices are read last, after
     * configuration has been applied.
     */
    public void init()
    {
        if (!initialised)
        {
            initCrashHandler();

            // All four link prefixes are mapped to the same stream handler class.
            Application.registerProtocolHandler("internal-http", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("internal-https", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("external-http", PPDummyStreamHandler.class);
            Application.registerProtocolHandler("external-https", PPDummyStreamHandler.class);

            PPAppUtils.registerProtocolHandler("tel");

            DocumentManager.setCacheClass(PPFileURLCache.class);

            SingleFileDocumentType.register();

            // Load (but don't apply) the dynamic bundle
            PPDynamicBundleManager.loadDynamicBundle();

            PPLog.Log("Init: Pugpig: %s", PPConfig.versionName());
            PPLog.Log("Init: App: %s", PPConfig.appVersionExpanded(true));
            PPLog.Log("Init: App Meta: %s", PPConfig.appMetaData());
            PPLog.Log("Init: Android: %s", PPConfig.androidVersion());
            PPLog.Log("Init: Device: %s", PPConfig.deviceInfo());
            PPLog.Log("Init: WebView: %s", PPConfig.webViewVersion());

            GarbageCollector.sharedGarbageCollector();

            resetUserPreferencesToGlobalName();

            applyConfiguration();

            DocumentManager.setUseCacheAge(true);
            // Allows eight connections at once; the setter is reached through reflection because
            // the library does not expose it publicly.
            setSimultaneousConnectionLimit(8);

            DocumentManager.sharedManager().setDownloadDelegate(new PPDownloadDelegate());
            // Appends phone or tablet to the default user agent, so feed requests carry the device
            // class.
            DocumentManager.sharedManager().setUserAgent(String.format("%s on %s", DocumentManager.sharedManager().userAgent(), PPTheme.isPhone() ? "phone" : "tablet"));
            DocumentManager.sharedManager().resumeDownloads();

            UserDefaults defaults = new UserDefaults();
            // The flag is written at once, so trackFirstRun fires only on the first launch that
            // reaches this point.
            boolean isNewUser = !defaults.boolForKey("PPHasRunOnce");

            defaults.setBool(true, "PPHasRunOnce");
            defaults.synchronize();

            if (isNewUser)
            {
                KGAnalyticsManager.sharedInstance().trackFirstRun();
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Application.context());
            boolean notificationsAreEnabled = notificationManager.areNotificationsEnabled();

            PPLog.Log("Notifications are %s", notificationsAreEnabled ? "Enabled" : "Disabled");

            // A missing key counts as enabled, so on first launch the event fires only if
            // notifications are off. After that it fires whenever the system setting differs from
            // the stored one, and the new value is stored.
            if (notificationsAreEnabled != (!defaults.keyExists("PPNotificationsEnabled") || defaults.boolForKey("PPNotificationsEnabled")))
            {
                defaults.setBool(notificationsAreEnabled, "PPNotificationsEnabled"); defaults.synchronize();
                KGAnalyticsManager.sharedInstance().trackNotificationsChanged(notificationsAreEnabled);
            }

            // prime the promo slots singleton
            PromoSlotsManager.sharedInstance();

            refreshDocuments();

            // Web content debugging is enabled only in development mode on API 19 or later, where
            // this static setter exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PPConfig.isDevelopmentMode())
            {
                WebView.setWebContentsDebuggingEnabled(true);
            }

            PPDynamicBundleManager.updateBundle();

            hasDocumentPicker = PPConfig.sharedConfig().enableDocPicker();
            shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();
            initialised = true;
        }
    }

    /**
     * Builds at most one push provider from the config dictionary. The Class entry names the
     * provider and is removed before init, so the provider receives only its other settings. A
     * missing or empty Class entry leaves pushProvider unchanged; a name that gives no instance
     * sets it to null, and nothing is registered.
     */
    private void configurePushProvider()
    {
        PPConfig config = PPConfig.sharedConfig();
        KGPushProviderManager pushManager = KGPushProviderManager.sharedInstance();
        Dictionary pushClasses = config.pushProviderDictionary();

        if (pushClasses != null && !pushClasses.map().isEmpty())
        {
            String className = (String)pushClasses.objectForKey("Class");

            if (className != null && !className.equals(""))
            {
                // Whitespace around the class name in the config is trimmed before the lookup.
                String cleanClassName = StringUtils.stringByTrimmingWhitespaceCharacters(className);
                pushClasses.removeObjectForKey("Class");
                pushProvider = PPCustomClassHelper.instanceFromName(cleanClassName, "com.altero.pugpig.net.pushnotification", KGPushProvider.class);

                if (pushProvider != null)
                {
                    pushProvider.init(pushClasses);
                    pushManager.addPushProvider(pushProvider);
                }
            }
        }
    }

    /**
     * Enables analytics unless the config allows users to opt out, then adds one analytics object
     * per key of the analytics dictionary, where each key is a class name and its value the
     * parameters for that class. A user-capture rules object is added only if the push provider
     * also implements PPUserData, so applyConfiguration must run configurePushProvider first. The
     * app name and a version string made of the app version, library version and build finish the
     * setup.
     */
    private void configureAnalyticsProviders()
    {
        PPConfig config = PPConfig.sharedConfig();
        KGAnalyticsManager am = KGAnalyticsManager.sharedInstance();

        // With opt-out allowed, the enabled state is not changed here.
        if (!config.enableAnalyticsOptOut())
            am.setEnabled(true);

        KGAnalyticsHelper.createSharedInstanceWithAnalytics(KGAnalyticsManager.sharedInstance());

        Dictionary analyticsClasses = config.analyticsDictionary();

        if (!analyticsClasses.map().isEmpty())
        {
            for (Object className : analyticsClasses.allKeys())
            {
                String cleanClassName = StringUtils.stringByTrimmingWhitespaceCharacters((String)className);
                // The parameters are looked up under the trimmed name.
                KGAnalytics analytics = KGAnalyticsHelper.customAnalyticsClass(cleanClassName, (Dictionary)analyticsClasses.objectForKey(cleanClassName));

                if (analytics != null)
                {
                    am.addAnalytics(analytics);
                }
            }
        }

        if (config.userDetails().count() > 0)
        {
            if (pushProvider instanceof PPUserData)
            {
                // The rules come from the Rules entry of the user details config.
                am.addAnalytics(new UserCaptureRulesManager().initWithParameters((Dictionary)config.userDetails().objectForKey("Rules")));
            }
        }

        KGAnalyticsManager.sharedInstance().setAppName(Application.context().getString(R.string.app_name));

        KGAnalyticsManager.sharedInstance().setVersion(PPStringUtils.machineFormat("%s (Android PP %s rev %s)",
            PPAppUtils.versionName(),
            PPConfig.versionString(),
            PPConfig.versionBuild()));
    }

    // this sets the preference name back to Pugpig.Application
    // because the name is a static value we can't rely on initialisation order
    private void resetUserPreferencesToGlobalName()
    {
        try
        {
            // IMPORTANT: If the field name in the Application class changes, you MUST update it here
            Field preferencesField = Application.class.getDeclaredField("preferences");
            preferencesField.setAccessible(true);
            // Passing null as the target sets the static field, and the named preferences are
            // opened in private mode. If the field cannot be found or set, the exception is
            // swallowed and preferences stay as the class set them.
            preferencesField.set(null, Application.context().getSharedPreferences("Pugpig.Application", Context.MODE_PRIVATE));
        }
        catch (NoSuchFieldException | IllegalAccessException e)
        {
            // deliberately empty
        }
    }

    @Override
    public void didBecomeActive()
    {
    }

    @Override
    public void willResignActive()
    {
    }

    @Override
    public void didEnterBackground()
    {
        KGAnalyticsManager.sharedInstance().trackApplicationDidEnterBackground();
    }

    /**
     * Configuration is reapplied on return to the foreground only when every document is in state
     * 0 or 5 and the active bundle was applied. The splash screen then restarts the UI so the new
     * theme and config take effect. A feed refresh follows only once launch setup has finished and
     * no refresh is loading.
     */
    @Override
    public void willEnterForeground()
    {
        KGAnalyticsManager.sharedInstance().trackApplicationWillEnterForeground();

        // canReapplyConfiguration is checked first, so the bundle is not applied when any document
        // is in another state.
        if (canReapplyConfiguration() && PPDynamicBundleManager.applyActiveBundle(false))
        {
            applyConfiguration();

            // WARNING: This will refresh the UI no matter what's happening
            showSplashScreen();
        }

        PPDynamicBundleManager.updateBundle();

        if (initialised && !isLoading())
        {
            PPLog.Log("AppDelegate: Foreground: OPDS refresh");
            refreshDocuments();
        }
    }

    /**
     * Returns false as soon as one document is in a state other than 0 or 5; an empty document
     * list gives true.
     */
    private boolean canReapplyConfiguration()
    {
        boolean downloadInProgress = false;

        for (Document doc : DocumentManager.sharedManager().documents())
        {
            if (doc.state() != 0 && doc.state() != 5)
            {
                downloadInProgress = true;
                break;
            }
        }

        return !downloadInProgress;
    }

    /**
     * Theme and config are reloaded first because every later step reads the shared config. The
     * global credentials are captured after the purchases manager is set up, and they become the
     * baseline that authChangeNotification compares against. An existing scrapbook is kept across
     * reapplies and created only when missing; disabling scrapbooking drops it.
     */
    private void applyConfiguration()
    {
        PPTheme.reloadTheme();
        PPConfig.reloadConfig();

        configurePushProvider();
        configureAnalyticsProviders();

        PPPurchasesManager.sharedManager().setup();
        activeGlobalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();

        if (PPConfig.sharedConfig().enableScrapbooking())
        {
            if (_scrapbook == null)
                _scrapbook = (Scrapbook)new Scrapbook().initWithPath("scrapbook");
        }
        else
        {
            _scrapbook = null;
        }

        PPTheme.currentTheme().registerContentFonts();

        PPBrowserHelper.linksOpenInExternalBrowser = PPConfig.sharedConfig().openLinksInExternalBrowser();
    }

    /**
     * Returns the document whose uuid setOPDSUpdated stored as primary. It returns null when no
     * uuid is stored or the manager no longer has that document.
     */
    public Document newDocument()
    {
        Document doc = null;
        UserDefaults defs = new UserDefaults();
        String newDocumentUUID = defs.stringForKey(newDocumentKey);

        if (newDocumentUUID != null)
            doc = DocumentManager.sharedManager().documentWithUuid(newDocumentUUID);

        return doc;
    }

    public void refreshDocuments()
    {
        refreshDocumentsAndDownload(false);
    }

    /**
     * Requests the active feed unless a request is already loading. The alert appears only when
     * the config lists no endpoints and no host is active; with endpoints configured but none
     * active, nothing is requested. The uuids and update dates of downloaded documents are
     * captured before the request, so the response can compare each document's date against its
     * earlier value. With download true, the newest document is downloaded after the response.
     */
    public void refreshDocumentsAndDownload(final boolean download)
    {
        URL url = URLUtils.URLWithString(activeEndpoint());

        if ((PPConfig.sharedConfig().endpoints() == null || PPConfig.sharedConfig().endpoints().size() == 0) && (url == null || url.getHost().length() == 0))
        {
            AlertView alert = new AlertView("No OPDS Feed", "The config seems to be missing an OPDS endpoint.", null, PPStringUtils.get(R.string.pugpig_button_ok), (String)null);

            alert.show();
        }
        else if (url != null && !loading)
        {
            // A request made while offline leaves loading false, so the next call can try again at
            // once; a request made while online blocks further requests until finishedLoadingOPDS.
            loading = NetworkReachability.isNetworkReachable();
            opdsUpdated = false;
            PPLog.Log("AppDelegate: Requesting OPDS");

            // Dates are captured now because the feed update can change each document's date
            // before the response handler runs.
            final ArrayList<HashMap<String, Object>> downloadedDocumentProperties = new ArrayList<>();

            for (Document downloadedDoc : DocumentManager.sharedManager().documents())
            {
                if (PPDocumentUtils.isDownloaded(downloadedDoc))
                {
                    HashMap<String, Object> properties = new HashMap<>();

                    properties.put("uuid", downloadedDoc.uuid());

                    if (downloadedDoc.updatedDate() != null)
                        properties.put("updatedDate", downloadedDoc.updatedDate());

                    downloadedDocumentProperties.add(properties);
                }
            }

            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(url, true, new DocumentManager.OPDSResponseHandler()
            {
                @Override
                public void apply(int newAdditions, final Exception error)
                {
                    PPLog.Log("AppDelegate: OPDS response: %s %s", newAdditions, error != null ? error.getLocalizedMessage() : "");
                    // setOPDSUpdated runs before newDocument, so the primary uuid from this
                    // response is already stored.
                    setOPDSUpdated(url, error);

                    // The loading window ends 15 seconds after the response rather than at once,
                    // so repeated triggers within that time do not refetch.
                    PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "finishedLoadingOPDS", null, 15.0);

                    final Document doc = newDocument();

                    boolean openDocumentImmediately = false;

                    // Auto-open needs the one-shot flag, a reachable network and a known primary
                    // document.
                    if (shouldAutomaticallyOpenDocument && NetworkReachability.isNetworkReachable() && doc != null)
                    {
                        openDocumentImmediately = true;
                    }

                    if (openDocumentImmediately == true)
                    {
                        // Reset flag so that if we get another opds refresh we don't re-open this doc
                        shouldAutomaticallyOpenDocument = false;
                        PPLog.Log("AppDelegate: openDocumentImmediately %s", doc.uniqueName());

                        // The open waits 100 ms and is skipped if the app is in the background by
                        // then; the flag has already been cleared, so it is not retried.
                        Dispatch.mainQueue().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                if (appIsInForeground())
                                {
                                    PPDocumentUtils.preview(doc, PPDocumentUtils.RequestedBy.System);
                                    openDocument(doc);
                                }
                            }
                        },
                            100);
                    }

                    if (download)
                        DocumentManager.sharedManager().downloadMostRecentDocument();

                    for (HashMap<String, Object> docProperties : downloadedDocumentProperties)
                    {
                        Document downloadedDoc = DocumentManager.sharedManager().documentWithUuid((String)docProperties.get("uuid"));

                        // The checks are repeated inside the runnable, as state could change before it gets executed
                        if (downloadedDoc != null && downloadedDoc.state() == 0)
                        {
                            Dispatch.mainQueue().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Only documents still in state 0 with a data source are
                                    // touched. State 5 is set when the feed's date is missing or
                                    // not newer than the one captured before the request. State 1
                                    // is set when it is newer or when no earlier date was recorded.
                                    if (downloadedDoc.state() == 0 && PPDocumentUtils.dataSource(downloadedDoc) != null)
                                    {
                                        Date newUpdatedDate = downloadedDoc.updatedDate();
                                        Date updatedDate = (Date)docProperties.get("updatedDate");

                                        // Worked case: a captured day 10 and a feed date of day 10
                                        // give state 5, because compareTo returns 0, while a feed
                                        // date of day 11 gives state 1.
                                        if (updatedDate != null && (newUpdatedDate == null || newUpdatedDate.compareTo(updatedDate) <= 0))
                                        {
                                            PPDocumentUtils.setState(downloadedDoc, 5);
                                        }
                                        else
                                        {
                                            PPDocumentUtils.setState(downloadedDoc, 1);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Updates the cache and the stored value together. Null removes the stored key and resets the
     * cache, so the getter reads defaults again and finds nothing.
     */
    public void setActiveForcedNetworkCountryCode(String countryCode)
    {
        cachedActiveForcedNetworkCountryCode = countryCode;

        UserDefaults userDefaults = new UserDefaults();

        if (countryCode != null)
        {
            userDefaults.setObject(countryCode, "KGPPForcedNetworkCountryCode");
        }
        else
        {
            userDefaults.remove("KGPPForcedNetworkCountryCode");
        }

        userDefaults.synchronize();
    }

    /**
     * Reads defaults only while the cache is unset, caching an empty string when nothing is
     * stored. An empty cache is returned as null, so a stored empty code behaves like no code.
     */
    public String activeForcedNetworkCountryCode()
    {
        if (cachedActiveForcedNetworkCountryCode == null)
        {
            String countryCode = null;
            UserDefaults userDefaults = new UserDefaults();

            countryCode = userDefaults.stringForKey("KGPPForcedNetworkCountryCode");
            cachedActiveForcedNetworkCountryCode = countryCode != null ? countryCode : "";
        }

        return cachedActiveForcedNetworkCountryCode.length() > 0 ? cachedActiveForcedNetworkCountryCode : null;
    }

    /**
     * Called by name 15 seconds after each feed response to end the loading window.
     */
    private void finishedLoadingOPDS()
    {
        loading = false;
    }

    /**
     * Runs for every feed response, failed ones included. It stores the primary document's uuid
     * for newDocument, reports the check and any error, and posts PPDocumentSetChanged. It then
     * resolves the endpoint name from the fetched URL and asks each authorisation provider to
     * update its subscription state.
     */
    public void setOPDSUpdated(URL url, final Exception error)
    {
        opdsUpdated = true;
        final Document primaryDocument = primaryDocument();

        if (primaryDocument != null)
        {
            UserDefaults userDefaults = new UserDefaults();
            // When no primary document is found, the uuid stored earlier is left in place.
            userDefaults.setObject(primaryDocument.uuid(), newDocumentKey);
            userDefaults.synchronize();
        }

        KGAnalyticsManager.sharedInstance().trackOPDSFeedChecked(url.toString());

        if (error != null)
        {
            KGAnalyticsManager.sharedInstance().trackOPDSFeedError(error.getLocalizedMessage());
        }

        DocumentNotificationManager.sharedManager().notifyAllDownloading();

        NotificationCenter.postNotification("PPDocumentSetChanged", null);

        setActiveEndpointName(url.toString());

        for (PPPugpigAuthorisation pugpigAuth : PPPurchasesManager.sharedManager().pugpigAuths)
        {
            pugpigAuth.updateSubscriptionStateIfPossible();
        }
    }

    /**
     * Picks the first document whose attributes category, parsed as a property string, has a
     * primary entry. If none has one, the first document is used only when the doc picker is
     * disabled, so with a picker the result can be null. A null or empty list gives null.
     */
    private Document primaryDocument()
    {
        Document primaryDocument = null;
        ArrayList<Document> documents = DocumentManager.sharedManager().documents();

        if (documents != null && documents.size() > 0)
        {
            for (Document doc : documents)
            {
                // Attributes come from the category with this scheme; documents without it are
                // skipped.
                String attr = doc.categoryWithScheme("http://schema.pugpig.com/attributes");

                if (attr != null && !attr.isEmpty())
                {
                    Dictionary attrDict = PPStringUtils.dictionaryFromPugpigPropertyString(attr);

                    if (attrDict.objectForKey("primary") != null)
                    {
                        primaryDocument = doc;
                        break;
                    }
                }
            }

            if (!PPConfig.sharedConfig().enableDocPicker() && primaryDocument == null)
            {
                primaryDocument = documents.get(0);
            }
        }

        return primaryDocument;
    }

    public void openDocument(Document document)
    {
        openDocument(document, null);
    }

    /**
     * Prunes the activity stack before opening. When the requested document is already being read,
     * its reader activity is kept and reused; otherwise any reader is finished. The open time is
     * recorded for auto-archiving, and the new-document marker is cleared once its document is
     * opened. Documents with a custom data source go back to the picker and open their first page
     * through the browser helper; others go to the reader at the optional page.
     */
    public void openDocument(final Document document, final URL pageURL)
    {
        if (document != null && document.equals(DocumentManager.sharedManager().currentlyReadingDocument()))
        {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class);
        }
        else
        {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class);
        }

        updateLastOpenedDateForDocument(document);

        UserDefaults userDefaults = new UserDefaults();
        String newDocumentUUID = userDefaults.stringForKey(newDocumentKey);

        if (document.uuid().equals(newDocumentUUID))
        {
            userDefaults.remove(newDocumentKey);
            userDefaults.synchronize();
        }

        if (PPDocumentUtils.hasCustomDataSource(document))
        {
            final DocumentDataSource ds = document.dataSource();

            returnToDocumentPicker(new RunnableWith<ViewController>()
            {
                @Override
                public void run(ViewController vc)
                {
                    // Page 0 is the data source's first page.
                    PPBrowserHelper.openURL(ds.urlForPageNumber(0));
                }
            });
        }
        else
        {
            PPAppUtils.startViewController(DocumentViewController.class, new RunnableWith<DocumentViewController>()
            {
                @Override
                public void run(DocumentViewController vc)
                {
                    vc.openDocument(document, pageURL);

                    // In single-document mode, an open while online counts as a refresh, so the
                    // refreshed-ago label starts from now.
                    if (!hasDocumentPicker && NetworkReachability.isNetworkReachable())
                    {
                        setLastUpdated();
                        updateRefreshedAgoLabel();
                    }
                }
            });
        }
    }

    /**
     * True during the loading window described at the loading field.
     */
    public boolean isLoading()
    {
        return loading;
    }

    public boolean hasUpdatedOPDS()
    {
        return opdsUpdated;
    }

    /**
     * Rebuilds the picker filters while keeping the selected index. With no filter providers in
     * config, the defaults are all documents, downloaded documents and the dynamic group filters.
     * Otherwise each provider's Class entry is instantiated. A grouped filter configured with a
     * single entry expands into the dynamic group filters, while any other filter is initialised
     * with its whole dictionary. An all-documents filter is added whenever nothing else was, so
     * the manager always holds at least one filter.
     */
    public void addFiltersToManager(PPDocumentPickerFilterManager filterManager)
    {
        // Read before reset so the previous selection can be restored at the end.
        int lastSelectedFilterIdx = filterManager.currentFilterIndex();

        filterManager.reset();

        boolean didAddFilter = false;
        ArrayList<Dictionary> filterProviders = PPConfig.sharedConfig().filterProviders();

        if (filterProviders == null)
        {
            filterManager.addFilter(new PPAllDocumentFilter());
            filterManager.addFilter(new PPDownloadedDocumentFilter());
            PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);
            didAddFilter = true;
        }
        else
        {
            for (Dictionary filter : filterProviders)
            {
                String filterClassName = (String)filter.objectForKey("Class");

                if (filterClassName != null)
                    filterClassName = filterClassName.trim();

                PPDocumentFilter newFilter = PPCustomClassHelper.instanceFromName(filterClassName, PPDocumentFilter.class);

                if (newFilter != null)
                {
                    // A single-entry dictionary holds only the Class name that produced this
                    // filter, so there are no parameters to apply.
                    if (newFilter instanceof PPGroupedDocumentFilter && filter.count() == 1)
                    {
                        boolean didAddDyanamicFilter = PPGroupedDocumentFilter.addDynamicFiltersToManager(filterManager);

                        // A dynamic expansion that added nothing does not undo an earlier success.
                        if (!didAddFilter)
                            didAddFilter = didAddDyanamicFilter;
                    }
                    else
                    {
                        newFilter.initWithParameters(filter);
                        filterManager.addFilter(newFilter);
                        didAddFilter = true;
                    }
                }
            }
        }

        if (!didAddFilter)
        {
            filterManager.addFilter(new PPAllDocumentFilter());
        }

        filterManager.setCurrentFilterIndex(lastSelectedFilterIdx);
    }

    public String activeGlobalAuthCredentials()
    {
        return activeGlobalAuthCredentials;
    }

    public int docPickerFilterIndex()
    {
        return _docPickerFilterIndex;
    }

    public Dictionary docPickerPosition()
    {
        return _docPickerPosition;
    }

    /**
     * Embeds the global credentials as user info into a URL on the active endpoint's host. Nothing
     * changes when there are no credentials, when the endpoint URL already carries user info, or
     * when the hosts differ. It also leaves the URL alone when splitting on colons does not give
     * exactly two parts: a value with two colons gives three, and one ending in a colon gives one,
     * because String.split drops trailing empty strings.
     */
    public URL authorisedURLfromURL(URL url)
    {
        if (activeGlobalAuthCredentials != null)
        {
            URL activeEndpointURL = URLUtils.URLWithString(activeEndpoint());

            if (activeEndpointURL != null && activeEndpointURL.getUserInfo() == null && url.getHost().equals(activeEndpointURL.getHost()))
            {
                String[] creds = activeGlobalAuthCredentials.split(":");

                if (creds.length == 2)
                {
                    // Rebuilt as protocol, credentials, @ and host, then the port only when one is
                    // set, then getFile for the path plus query, then the fragment when present.
                    String newUrl = url.getProtocol() + "://" + activeGlobalAuthCredentials + "@" + url.getHost();

                    if (url.getPort() != -1)
                        newUrl += ":" + url.getPort();

                    newUrl += url.getFile();

                    if (url.getRef() != null)
                        newUrl += "#" + url.getRef();

                    url = URLUtils.URLWithString(newUrl);
                }
            }
        }

        return url;
    }

    public boolean showSettings()
    {
        return showSettings(-1);
    }

    /**
     * Opens settings at a menu position; the no-argument form passes -1.
     */
    public boolean showSettings(int menuOptionIndex)
    {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));

        intent.putExtra(SettingsViewController.MENU_OPTION_INDEX, menuOptionIndex);
        return showSettings(intent);
    }

    /**
     * Same as showSettings(int), but selects the menu entry by title.
     */
    private boolean showSettingsTitle(String title)
    {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(SettingsViewController.class));

        intent.putExtra(SettingsViewController.MENU_OPTION_TITLE, title);
        return showSettings(intent);
    }

    private boolean showSettings(Intent intent)
    {
        showSettingsActivity(SettingsViewController.class, intent);
        return true;
    }

    /**
     * A running instance of the exact requested class only receives the new intent. Otherwise the
     * stack is pruned to the start, picker, reader and scrapbook screens, and a new instance is
     * added on top.
     */
    private void showSettingsActivity(Class<? extends SettingsViewController> cls, Intent intent)
    {
        Activity activity = runningActivityOfType(DetailViewController.class);

        if (activity != null)
        {
            activity.finish(); // We always want this gone so that when we switch between, it resets the page to show the settings one.
        }

        activity = runningActivityOfType(cls);

        if (activity != null)
        {
            activity.setIntent(intent);
        }
        else
        {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class);
            PPAppUtils.addViewController(intent);
        }
    }

    public boolean showAccount()
    {
        return showAccount(-1);
    }

    private boolean showAccount(Intent intent)
    {
        showSettingsActivity(AccountViewController.class, intent);
        return true;
    }

    /**
     * Account screens reuse the settings extra keys for index and title.
     */
    private boolean showAccount(int menuOptionIndex)
    {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(AccountViewController.class));

        intent.putExtra(SettingsViewController.MENU_OPTION_INDEX, menuOptionIndex);
        return showAccount(intent);
    }

    private boolean showAccountForTitle(String title)
    {
        Intent intent = PPAppUtils.getViewControllerIntent(ViewLauncher.launcherForClass(AccountViewController.class));

        intent.putExtra(SettingsViewController.MENU_OPTION_TITLE, title);
        return showAccount(intent);
    }

    /**
     * The index passed on is the provider's position in pugpigAuths, matched by name without
     * regard to case. A null or unmatched name opens the account screen without a selection.
     */
    public void showAccountForProvider(String provider)
    {
        if (provider != null)
        {
            int idx = 0;

            for (PPPugpigAuthorisation auth : PPPurchasesManager.sharedManager().pugpigAuths)
            {
                if (provider.equalsIgnoreCase(auth.name()))
                {
                    showAccount(idx);
                    return;
                }

                ++idx;
            }
        }

        showAccount();
    }

    /**
     * The scrapbook handed over is null when scrapbooking is disabled in config.
     */
    public boolean openScrapbook()
    {
        resetActivityStack(StartViewController.class, DocumentPickerViewController.class, DocumentViewController.class, ScrapbookingViewController.class);

        PPAppUtils.startViewController(ScrapbookingViewController.class, new RunnableWith<ScrapbookingViewController>()
        {
            @Override
            public void run(ScrapbookingViewController vc)
            {
                vc.openScrapbook(_scrapbook);
            }
        });

        return true;
    }

    public Scrapbook scrapbook()
    {
        return _scrapbook;
    }

    public boolean returnToDocumentPicker()
    {
        return returnToDocumentPicker(null);
    }

    /**
     * With a picker, the stack is pruned to the start and picker screens, and the runnable runs on
     * the UI thread of a running picker or after a new picker starts. Without a picker, the reader
     * is kept and the first document opens if its state is 5 or 1; any other state, or no
     * documents, calls updateCurrentDocument. The runnable is used only in the picker case, and
     * the method always returns true.
     */
    public boolean returnToDocumentPicker(final RunnableWith<ViewController> runnable)
    {
        if (hasDocumentPicker)
        {
            resetActivityStack(StartViewController.class, DocumentPickerViewController.class);

            final DocumentPickerViewController documentPickerViewController = (DocumentPickerViewController)runningActivityOfType(DocumentPickerViewController.class);

            if (documentPickerViewController == null)
            {
                PPAppUtils.startViewController(DocumentPickerViewController.class, runnable);
            }
            else
            {
                if (runnable != null)
                {
                    documentPickerViewController.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            runnable.run(documentPickerViewController);
                        }
                    });
                }
            }
        }
        else
        {
            resetActivityStack(StartViewController.class, DocumentViewController.class);

            Document document = null;

            if (DocumentManager.sharedManager().documents() != null && DocumentManager.sharedManager().documents().size() > 0)
            {
                document = DocumentManager.sharedManager().documents().get(0);
            }

            if (document != null && (document.state() == 5 || document.state() == 1))
            {
                openDocument(document);
            }
            else
            {
                updateCurrentDocument();
            }
        }

        return true;
    }

    public void setDocPickerFilterIndex(int index)
    {
        _docPickerFilterIndex = index;
    }

    public void setDocPickerPosition(Dictionary position)
    {
        _docPickerPosition = position;
    }

    /**
     * Schedules itself by name again every 10 seconds, so the label keeps counting while one is
     * set. The text is relative to the stored last-updated time.
     */
    public void updateRefreshedAgoLabel()
    {
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateRefreshedAgoLabel", null, 10.0);

        if (refreshedAgoLabel != null)
        {
            UserDefaults d = new UserDefaults();
            long lastUpdated = d.longForKey(kLastUpdatedAtKey);
            String refreshed = PPStringUtils.getRelativeStringSince(lastUpdated);

            refreshedAgoLabel.setText(refreshed);
        }
    }

    /**
     * Without an active endpoint it hands over to pickEndpoint. Otherwise it reports a refresh on
     * the document being read, clears that document and the label reference, requests the feed and
     * shows the splash screen, which finishes every other screen.
     */
    public boolean updateCurrentDocument()
    {
        URL url = URLUtils.URLWithString(activeEndpoint());

        if (url == null)
        {
            pickEndpoint();
        }
        else
        {
            Document document = DocumentManager.sharedManager().currentlyReadingDocument();

            if (document != null)
            {
                KGAnalyticsManager.sharedInstance().trackRefreshAction(document);
            }

            DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

            refreshedAgoLabel = null;

            refreshDocuments();
            showSplashScreen();
        }

        return true;
    }

    private void setLastUpdated()
    {
        UserDefaults d = new UserDefaults();

        d.setLong(new Date().getTime(), kLastUpdatedAtKey);
        d.synchronize();
    }

    /**
     * Calls the library's non-public setter by reflection. Any failure only prints a stack trace
     * and leaves the library's own limit in place.
     */
    private static void setSimultaneousConnectionLimit(int limit)
    {
        try
        {
            Method setConnectionCountLimitMethod = Library.class.getDeclaredMethod("setActiveConnectionCountLimit", int.class);
            setConnectionCountLimitMethod.setAccessible(true);
            setConnectionCountLimitMethod.invoke(Library.sharedLibrary(), limit);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The notification object must be the OPDS feed. Search is reconfigured from it, and without a
     * picker its arrival counts as a refresh for the label.
     */
    protected void feedChangedNotification(Notification notification)
    {
        OPDSFeed feed = (OPDSFeed)notification.object();

        GlobalSearchViewController.configureWithFeed(feed);

        if (!hasDocumentPicker)
        {
            setLastUpdated();
            updateRefreshedAgoLabel();
        }
    }

    /**
     * Compares the new credentials with the active ones, treating two nulls as equal. A change is
     * stored and triggers a feed refresh two seconds later, since authorised feed URLs are built
     * from these credentials. User properties are sent to analytics on every call.
     */
    protected void authChangeNotification()
    {
        String globalAuthCredentials = PPPurchasesManager.sharedManager().globalAuthCredentials();
        boolean equal = (globalAuthCredentials == null && activeGlobalAuthCredentials == null) || (globalAuthCredentials != null && activeGlobalAuthCredentials != null && globalAuthCredentials.equals(activeGlobalAuthCredentials));

        if (!equal)
        {
            activeGlobalAuthCredentials = globalAuthCredentials;
            PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshDocuments", null, 2.0);
        }

        KGAnalyticsManager.sharedInstance().setCustomUserProperties(PPPurchasesManager.sharedManager().userInfo());
    }

    /**
     * Prefers the SIM country. It falls back to the current locale's country when there is no
     * telephony service or the SIM gives none, then upper-cases the code; pickEndpoint searches
     * the autoselect conditions for this value.
     */
    protected String deviceCountryCode()
    {
        String countryCode = null;
        TelephonyManager tm = (TelephonyManager)Application.context().getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            countryCode = tm.getSimCountryIso();
        }

        if (countryCode == null || countryCode.isEmpty())
        {
            countryCode = currentLocale().getCountry();
        }

        if (countryCode != null)
            countryCode = countryCode.toUpperCase(Locale.getDefault());

        return countryCode;
    }

    /**
     * API 24 and later expose a locale list, whose first entry is the primary locale; older
     * versions have a single locale field.
     */
    private Locale currentLocale()
    {
        Locale locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            locale = Application.context().getResources().getConfiguration().getLocales().get(0);
        }
        else
        {
            locale = Application.context().getResources().getConfiguration().locale;
        }

        return locale;
    }

    /**
     * Chooses an endpoint only when none is active. A single configured endpoint is used directly.
     * With several, each endpoint that has Autoselect Conditions is checked: one containing the
     * device country wins at once, and one containing * is kept as a fallback, with the last such
     * endpoint winning. No match opens the feed picker. Returns true when an endpoint was already
     * active or any are configured, even if the picker had to be shown.
     */
    public boolean pickEndpoint()
    {
        boolean endpointsFound = activeEndpoint() != null;

        if (!endpointsFound)
        {
            ArrayList endpoints = PPConfig.sharedConfig().endpoints();

            if (endpoints != null && endpoints.size() > 0)
            {
                endpointsFound = true;

                if (endpoints.size() == 1)
                {
                    Dictionary endpoint = (Dictionary)endpoints.get(0);

                    setActiveEndpoint((String)endpoint.objectForKey("URL"));
                }
                else
                {
                    String countryCode = deviceCountryCode();
                    Dictionary autoMatchedEndpoint = null;
                    UserDefaults defaults = new UserDefaults();
                    boolean isFirstRun = !defaults.boolForKey("PPEndpointWasSelected");

                    for (Object o : endpoints)
                    {
                        Dictionary endpoint = (Dictionary)o;
                        String condition = (String)endpoint.objectForKey("Autoselect Conditions");

                        if (condition == null)
                            continue;

                        boolean firstRunCondition;

                        // A condition containing firstrun: counts only until PPEndpointWasSelected
                        // is set by setActiveEndpoint.
                        if (!condition.contains("firstrun:") || isFirstRun)
                        {
                            firstRunCondition = true;
                        }
                        else
                        {
                            firstRunCondition = false;
                        }

                        // Example: with GB,IE on the first endpoint and * on the second, a GB
                        // device takes the first and an FR device takes the second.
                        if (condition.contains(countryCode) && firstRunCondition)
                        {
                            // Country codes have priority
                            autoMatchedEndpoint = endpoint;
                            break;
                        }
                        else if (condition.contains("*") && firstRunCondition)
                        {
                            autoMatchedEndpoint = endpoint;
                        }
                    }

                    if (autoMatchedEndpoint != null)
                    {
                        setActiveEndpoint((String)autoMatchedEndpoint.objectForKey("URL"));
                    }
                    else
                    {
                        showFeedPicker();
                    }
                }
            }
        }

        // Any active endpoint, old or newly chosen, gets its name resolved and the splash screen
        // shown.
        if (activeEndpoint() != null)
        {
            setActiveEndpointName(activeEndpoint());
            showSplashScreen();
        }

        return endpointsFound;
    }

    /**
     * Used where the UI must restart on the new feed, such as after entering a preview code.
     */
    public void resetActiveEndpoint(String activeEndpoint)
    {
        setActiveEndpoint(activeEndpoint);
        showSplashScreen();
    }

    /**
     * Stores the endpoint and marks that a selection was made, which ends firstrun conditions in
     * pickEndpoint. It then updates the cache and tells listeners. A null value goes through the
     * same path; reset and activeEndpoint use it to clear the endpoint.
     */
    public void setActiveEndpoint(String activeEndpoint)
    {
        UserDefaults defaults = new UserDefaults();

        defaults.setObject(activeEndpoint, "KGActiveEndpoint");
        defaults.setBool(true, "PPEndpointWasSelected");
        defaults.synchronize();

        cachedActiveEndpoint = activeEndpoint;

        NotificationCenter.postNotification(activeEndpointChangedNotification, cachedActiveEndpoint);

        // The new endpoint's feed is requested at once, also within the earlier feed's loading
        // window.
        loading = false;
        refreshDocuments();
    }

    /**
     * With one configured endpoint, its Name is used whatever URL is active, a preview URL
     * included. With several, the entry whose URL equals the active one supplies the name.
     * Analytics is told only when the name changes.
     */
    private void setActiveEndpointName(String activeEndpoint)
    {
        ArrayList endpoints = PPConfig.sharedConfig().endpoints();
        String name = null;

        if (endpoints.size() == 1)
        {
            Dictionary endpoint = (Dictionary)endpoints.get(0);

            name = (String)endpoint.objectForKey("Name");
        }
        else
        {
            for (Object o : endpoints)
            {
                Dictionary endpoint = (Dictionary)o;
                String url = (String)endpoint.objectForKey("URL");

                if (url.equals(activeEndpoint))
                {
                    name = (String)endpoint.objectForKey("Name");
                    break;
                }
            }
        }

        if (name == null)
            name = "Default"; // In case we can't find it for whatever reason

        if (!activeEndpointName.equals(name))
        {
            KGAnalyticsManager.sharedInstance().setFeedName(name);
            activeEndpointName = name;
        }
    }

    /**
     * While the cache is null, each call reads the stored endpoint and posts it to listeners, even
     * when it is null. A stored value must equal the URL of a configured endpoint or have a path
     * under the preview codes prefix; anything else is cleared through setActiveEndpoint(null), so
     * endpoints removed from config are dropped. Once cached, the value is returned without
     * further checks.
     */
    public String activeEndpoint()
    {
        if (cachedActiveEndpoint == null)
        {
            UserDefaults defaults = new UserDefaults();

            cachedActiveEndpoint = defaults.stringForKey("KGActiveEndpoint");
            NotificationCenter.postNotification(activeEndpointChangedNotification, cachedActiveEndpoint);

            if (cachedActiveEndpoint != null)
            {
                boolean matched = false;
                ArrayList endpoints = PPConfig.sharedConfig().endpoints();

                if (endpoints != null)
                {
                    for (Object endpoint : endpoints)
                    {
                        String endpointURL = (String)((Dictionary)endpoint).objectForKey("URL");

                        if (endpointURL != null && cachedActiveEndpoint.equals(endpointURL))
                        {
                            matched = true;
                            break;
                        }
                    }
                }

                if (!matched)
                {
                    URL activeEndpointUrl = URLUtils.URLWithString(cachedActiveEndpoint);

                    if (activeEndpointUrl != null && activeEndpointUrl.getPath().startsWith("/pugpig_previews/codes/"))
                    {
                        matched = true; // We are previewing a code, so allow.
                    }
                }

                if (!matched)
                    setActiveEndpoint(null);
            }
        }

        return cachedActiveEndpoint;
    }

    /**
     * Builds the preview feed URL on the current endpoint's host by resolving an absolute path
     * against it. The code is form-encoded, so a space becomes a plus sign, and the result passes
     * the preview check in activeEndpoint. Nothing happens when no endpoint is active.
     */
    public void setPreviewEndpointWithCode(String code)
    {
        URL previewFeedUrl = URLUtils.URLWithString(activeEndpoint());

        if (previewFeedUrl != null)
        {
            try
            {
                previewFeedUrl = URLUtils.URLWithString(String.format("/pugpig_previews/codes/%s/endpoint.xml", URLEncoder.encode(code, "UTF-8")), previewFeedUrl);

                if (previewFeedUrl != null)
                {
                    resetActiveEndpoint(previewFeedUrl.toString());
                    returnToDocumentPicker();
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // Ignore - shouldn't happen with UTF-8
            }
        }
    }

    /**
     * True from reset until finishReset completes.
     */
    public boolean isResetting()
    {
        return resetting;
    }

    /**
     * Clears the endpoint and the provider state at once and shows the splash screen, then
     * archives documents two seconds later. resetting stays true until finishReset completes.
     */
    public void reset()
    {
        resetting = true;

        setActiveEndpoint(null);

        // Track the reset so we know it reached the reset
        // logic.
        KGAnalyticsManager.sharedInstance().trackApplicationReset();

        PPPurchasesManager.sharedManager().resetAuthorisationProviders();
        PPPurchasesManager.sharedManager().setup();
        setDocPickerFilterIndex(0);

        showSplashScreen();

        PPDispatchUtils.performNewSelectorAfterDelay(this, "clearAllDocuments", null, 2.0);
    }

    private void clearAllDocuments()
    {
        // Works on a copy, so the loop is unaffected if archiving changes the manager's list.
        ArrayList snapshot = (ArrayList)DocumentManager.sharedManager().documents().clone();

        for (int i = 0; i < snapshot.size(); ++i)
        {
            Document document = (Document)snapshot.get(i);
            PPDocumentUtils.archive(document);
        }

        finishReset();
    }

    /**
     * Polls every two seconds while any document is in state 6, then removes all documents and
     * promos. pickEndpoint is scheduled only if a view controller is on screen, and the one-shot
     * auto-open flag is restored from config.
     */
    private void finishReset()
    {
        if (clearingDocuments())
        {
            PPDispatchUtils.performNewSelectorAfterDelay(this, "finishReset", null, 2.0);
        }
        else
        {
            DocumentManager.sharedManager().removeAllDocuments();
            PromoSlotsManager.sharedInstance().removeAllPromos();

            if (Application.topViewController() != null)
            {
                PPDispatchUtils.performNewSelectorAfterDelay(this, "pickEndpoint", null, 2.0);
            }

            shouldAutomaticallyOpenDocument = PPConfig.sharedConfig().enableAutoDocumentOpen();

            resetting = false;
        }
    }

    /**
     * True when at least one document, in a copy of the list, is in state 6.
     */
    private boolean clearingDocuments()
    {
        boolean clearing = false;
        ArrayList snapshot = (ArrayList)DocumentManager.sharedManager().documents().clone();

        for (int i = 0; i < snapshot.size(); ++i)
        {
            Document document = (Document)snapshot.get(i);

            if (document.state() == 6)
            {
                clearing = true;
                break;
            }
        }

        return clearing;
    }

    /**
     * Starts the details screen from the application context, without pruning the activity stack.
     */
    public void captureUserDetails()
    {
        ViewLauncher launcher = ViewLauncher.launcherForClass(UserDetailsViewController.class);

        Application.context().startActivity(PPAppUtils.getViewControllerIntent(launcher));
    }

    /**
     * Finishes every registered screen except the start screen and resets the parcelable intent
     * extra. It then refreshes a running start screen, or launches one that refreshes itself once
     * created.
     */
    public void showSplashScreen()
    {
        resetActivityStack(StartViewController.class);

        PPAppUtils.resetParcelableIntentExtra();

        Activity activity = runningActivityOfType(StartViewController.class);

        if (activity != null)
        {
            ((StartViewController)activity).updateSplashScreen();
        }
        else
        {
            PPAppUtils.startViewController(StartViewController.class, null, new RunnableWith<StartViewController>()
            {
                @Override
                public void run(StartViewController vc)
                {
                    vc.updateSplashScreen();
                }
            });
        }
    }

    /**
     * The purchase flow is invoked on the purchases manager half a second after the picker step
     * runs.
     */
    public void showSubscribe()
    {
        returnToDocumentPicker(new RunnableWith<ViewController>()
        {
            @Override
            public void run(ViewController parm)
            {
                PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(),
                    "buySubscription",
                    null,
                    0.5);
            }
        });
    }

    public void showFeedPicker()
    {
        resetActivityStack(StartViewController.class, FeedPickerViewController.class);
        PPAppUtils.startViewController(FeedPickerViewController.class);
    }

    /**
     * Maps the stored point size to an index into the configured sizes: the first size at or above
     * it. Example: sizes 12, 14 and 16 give index 0 for a stored 12 and index 1 for 13. A stored
     * 20 gives index 2, because values above every size fall to the last index. An empty list
     * gives -1.
     */
    public int contentFontSize()
    {
        UserDefaults settings = new UserDefaults();
        float settingsFontSize = settings.floatForKey("fontSize");

        ArrayList<Float> availableFontSizes = PPConfig.sharedConfig().fontSizes();
        int i;

        for (i = 0; i < availableFontSizes.size(); ++i)
        {
            float p = availableFontSizes.get(i);

            if (settingsFontSize <= p)
            {
                return i;
            }
        }

        return i - 1;
    }

    /**
     * Prompts at most once a day, and only when an endpoint is active and the stored minimum
     * supported version is newer than this app's version. The picker is shown first and the dialog
     * follows one second later.
     */
    public void showApplicationUpdateRequest()
    {
        if (activeEndpoint() != null)
        {
            UserDefaults d = new UserDefaults();
            String minVersion = d.stringForKey("PPMinSupportedVersion");
            String version = PPConfig.appVersionName(true);

            if (!TextUtils.isEmpty(minVersion) && PPStringUtils.versionCompare(version, minVersion) < 0)
            {
                long lastApplicationUpdateRequestTime = d.longForKey("PPLastApplicationUpdateRequestTime");
                long now = new Date().getTime();

                // 86,400,000 ms is 24 hours; a time that has been reset to 0 always passes.
                if (now - lastApplicationUpdateRequestTime > 86400 * 1000)
                {
                    returnToDocumentPicker(new RunnableWith<ViewController>()
                    {
                        @Override
                        public void run(ViewController parm)
                        {
                            PPDispatchUtils.performNewSelectorAfterDelay(AppDelegate.this, "showApplicationUpdateRequestImpl", null, 1.0);
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the dialog on the top activity and records the time afterwards. Pressing update opens
     * the store page for this package, with the URI form chosen by the configured store name. When
     * no app can handle that link, the stored time is set to 0.
     */
    private void showApplicationUpdateRequestImpl()
    {
        //
        // Because some of this was crashing, we wrap the whole thing in a try/catch
        // to avoid messing with the UI flow
        //
        try
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(Application.topActivity());

            alert.setTitle(PPStringUtils.get(R.string.pugpig_application_update_alert_title));
            alert.setMessage(PPStringUtils.get(R.string.pugpig_application_update_alert_message));
            alert.setCancelable(true);
            alert.setNegativeButton(PPStringUtils.get(R.string.pugpig_button_application_ignore), null);
            alert.setPositiveButton(PPStringUtils.get(R.string.pugpig_button_application_update), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, final int which)
                {
                    Activity activity = Application.topActivity();
                    boolean success = false;
                    Uri storeUri = null;

                    if (activity != null)
                    {
                        String packageName = activity.getPackageName();

                        storeUri = Uri.parse("http://play.google.com/store/apps/details?id=" + packageName);

                        if (PPConfig.sharedConfig().storeName().equals("amazon"))
                        {
                            storeUri = Uri.parse("amzn://apps/android?p=" + packageName);
                        }

                        Intent storeIntent = new Intent(Intent.ACTION_VIEW, storeUri);

                        // resolveActivity returns null when no installed app handles the URI, and
                        // then startActivity is not attempted.
                        if (storeIntent.resolveActivity(activity.getPackageManager()) != null)
                        {
                            activity.startActivity(storeIntent);
                            success = true;
                        }
                    }

                    if (!success)
                    {
                        // If we fail, we go back request again
                        PPLog.Log("showApplicationUpdateRequest: Could not link to store: %s", storeUri);

                        UserDefaults d = new UserDefaults();

                        d.setLong(0, "PPLastApplicationUpdateRequestTime");
                        d.synchronize();
                    }
                }
            });

            alert.show();

            UserDefaults d = new UserDefaults();

            d.setLong(new Date().getTime(), "PPLastApplicationUpdateRequestTime");
            d.synchronize();

            PPLog.Log("showApplicationUpdateRequest: Upgrade dialog shown");
        }
        catch (Throwable e)
        {
            PPLog.Log("showApplicationUpdateRequest: Unable to show upgrade dialog: %s", e.getLocalizedMessage());
        }
    }

    /**
     * Adds or replaces the task for its name and starts processing only when no pass is running;
     * always returns true.
     */
    private boolean addPagedDocTaskToQueue(PagedDocTask task)
    {
        pagedDocTaskQueue.put(task.name, task);

        if (!pagedDocTaskQueueRunning)
            processPagedDocTaskQueue();

        return true;
    }

    /**
     * Handles one task per pass, then reschedules itself after half a second while tasks remain,
     * spacing out render resets. The first pass that finds the queue empty clears the running
     * flag. Tasks come out in the map's key order, not in the order they were added.
     */
    private void processPagedDocTaskQueue()
    {
        if (!pagedDocTaskQueue.isEmpty())
        {
            pagedDocTaskQueueRunning = true;

            // The key can be gone by the time it is removed, hence the null checks.
            String key = pagedDocTaskQueue.keys().nextElement();

            if (key != null)
            {
                PagedDocTask task = pagedDocTaskQueue.remove(key);

                if (task != null)
                {
                    String name = task.name;

                    switch (name)
                    {
                        case "PPTextSizeChangeNotification":
                            setContentFontSizeImpl(task.integer);
                            break;

                        case "PPNightModeChangeNotification":
                            setNightModeImpl(task.toggle);
                            break;
                    }
                }
            }

            PPDispatchUtils.performNewSelectorAfterDelay(this, "processPagedDocTaskQueue", null, 0.5);
        }
        else
        {
            pagedDocTaskQueueRunning = false;
        }
    }

    /**
     * textSize is an index into the configured font sizes, applied later by the queue.
     */
    public boolean setContentFontSize(int textSize)
    {
        return addPagedDocTaskToQueue(new PagedDocTask("PPTextSizeChangeNotification", textSize));
    }

    public boolean setNightMode(boolean nightMode)
    {
        return addPagedDocTaskToQueue(new PagedDocTask("PPNightModeChangeNotification", nightMode));
    }

    /**
     * Clears the render state of documents and of any scrapbook only when the size actually
     * changes. It then saves the size, reports it with two decimals (14 becomes 14.00) and posts
     * the change notification.
     */
    private void setContentFontSizeImpl(int textSize)
    {
        UserDefaults settings = new UserDefaults();
        float settingsFontSize = settings.floatForKey("fontSize");

        float targetFontSize = PPConfig.sharedConfig().fontSizes().get(textSize);

        if (settingsFontSize != targetFontSize)
        {
            DocumentManager.sharedManager().clearRenderState();
            if (_scrapbook != null)
                _scrapbook.clearRenderState();

            settings.setFloat(targetFontSize, "fontSize");
            settings.synchronize();

            KGAnalyticsManager.sharedInstance().trackTextResize(PPStringUtils.machineFormat("%.2f", targetFontSize));

            NotificationCenter.postNotification("PPTextSizeChangeNotification", null);
        }
    }

    /**
     * Like the font size change: render state is cleared and the event posted only when the stored
     * mode differs.
     */
    private void setNightModeImpl(boolean nightMode)
    {
        UserDefaults settings = new UserDefaults();
        boolean currentNightMode = settings.boolForKey("KGNightMode");

        if (currentNightMode != nightMode)
        {
            DocumentManager.sharedManager().clearRenderState();
            if (_scrapbook != null)
                _scrapbook.clearRenderState();

            settings.setBool(nightMode, "KGNightMode");
            settings.synchronize();

            KGAnalyticsManager.sharedInstance().trackNightModeChanged(nightMode);

            NotificationCenter.postNotification("PPNightModeChangeNotification", null);
        }
    }

    /**
     * A stored user choice overrides the config default; clearOldEditions treats 0 or less as
     * keeping editions indefinitely.
     */
    public int autoArchiveDuration()
    {
        UserDefaults settings = new UserDefaults();
        int autoArchiveDurationDays = 0;

        if (settings.keyExists("PPAutoArchiveDuration"))
        {
            autoArchiveDurationDays = settings.integerForKey("PPAutoArchiveDuration");
        }
        else
        {
            autoArchiveDurationDays = PPConfig.sharedConfig().defaultAutoArchiveDuration();
        }

        return autoArchiveDurationDays;
    }

    public void setAutoArchiveDuration(int autoArchiveDurationDays)
    {
        UserDefaults settings = new UserDefaults();

        settings.setInteger(autoArchiveDurationDays, "PPAutoArchiveDuration");
        settings.synchronize();

        KGAnalyticsManager.sharedInstance().trackAutoArchiveDurationChanged(autoArchiveDurationDays);
    }

    /**
     * Clears the content of downloaded documents whose latest use, the later of download and last
     * open, falls before the cutoff. Documents with no download date are skipped.
     */
    public void clearOldEditions()
    {
        int daysToKeepEditions = autoArchiveDuration();

        if (daysToKeepEditions > 0)
        {
            // The long literals keep the product from overflowing int: 30 days is 2,592,000,000
            // ms, above the int maximum of 2,147,483,647. For 7 days the cutoff is 604,800,000 ms
            // before now.
            Date cutoffDate = new Date(System.currentTimeMillis() - daysToKeepEditions * 24L * 60L * 60L * 1000L);

            for (Document doc : DocumentManager.sharedManager().documents())
            {
                if (doc.lastDownloadedDate() != null)
                {
                    Date lastUsedDate = doc.lastDownloadedDate();
                    Date lastOpenedDate = lastOpenedDateForDocument(doc);

                    if (lastOpenedDate != null && lastOpenedDate.after(lastUsedDate))
                        lastUsedDate = lastOpenedDate;

                    if (lastUsedDate.before(cutoffDate))
                    {
                        PPLog.Log("Auto-archiving expired document %s, last accessed on %s", doc.uuid(), lastUsedDate.toString());
                        doc.clearContent();
                    }
                }
            }
        }
    }

    /**
     * Loads the dictionary from defaults on first use, or creates an empty one. The first list
     * entry is parsed as milliseconds. A missing entry, or one that parses to the fallback 0,
     * gives null, so such documents are judged by download date alone.
     */
    private Date lastOpenedDateForDocument(Document doc)
    {
        if (documentLastOpenedDates == null)
            documentLastOpenedDates = new UserDefaults().dictionaryForKey("PPDocumentLastOpenedDates");

        if (documentLastOpenedDates == null)
            documentLastOpenedDates = new Dictionary();

        @SuppressWarnings("unchecked")
        ArrayList<String> ats = (ArrayList<String>)documentLastOpenedDates.objectForKey(doc.uuid());
        Date date;

        if (ats != null && ats.size() > 0)
        {
            long ts = PPStringUtils.longFromString(ats.get(0), 0);

            if (ts == 0)
            {
                date = null;
            }
            else
            {
                date = new Date(ts);
            }
        }
        else
        {
            date = null;
        }

        return date;
    }

    private void updateLastOpenedDateForDocument(Document doc)
    {
        // Called for its side effect of loading documentLastOpenedDates, which is used directly
        // below.
        lastOpenedDateForDocument(doc);

        ArrayList ts = new ArrayList();
        ts.add(String.valueOf(new Date().getTime()));

        // The entry becomes a one-element list holding the current time as a string.
        documentLastOpenedDates.setObject(ts, doc.uuid());

        // Remove old dated documents
        HashSet<String> docUuids = new HashSet<>();

        for (Document existingDoc : DocumentManager.sharedManager().documents())
        {
            docUuids.add(existingDoc.uuid());
        }

        // Entries for uuids no longer in the manager are removed, so the saved dictionary covers
        // only current documents.
        ArrayList<String> datedDocUuids = documentLastOpenedDates.allKeys();

        for (String datedDocUuid : datedDocUuids)
        {
            if (!docUuids.contains(datedDocUuid))
                documentLastOpenedDates.removeObjectForKey(datedDocUuid);
        }

        UserDefaults settings = new UserDefaults();

        settings.setObject(documentLastOpenedDates, "PPDocumentLastOpenedDates");
        settings.synchronize();
    }

    /**
     * Counts as allowed until the user sets it; the wifi setting below works the same way.
     */
    public boolean allowMobileAutomaticDownloads()
    {
        UserDefaults settings = new UserDefaults();

        return !settings.keyExists("PPMobileAutomaticDownloads") || settings.boolForKey("PPMobileAutomaticDownloads");
    }

    public void setAllowMobileAutomaticDownloads(boolean allowMobileAutomaticDownloads)
    {
        UserDefaults settings = new UserDefaults();

        settings.setBool(allowMobileAutomaticDownloads, "PPMobileAutomaticDownloads");
        settings.synchronize();

        KGAnalyticsManager.sharedInstance().trackMobileDownloadsChanged(allowMobileAutomaticDownloads);
    }

    public boolean allowWifiAutomaticDownloads()
    {
        UserDefaults settings = new UserDefaults();

        return !settings.keyExists("PPWifiAutomaticDownloads") || settings.boolForKey("PPWifiAutomaticDownloads");
    }

    public void setAllowWifiAutomaticDownloads(boolean allowWifiAutomaticDownloads)
    {
        UserDefaults settings = new UserDefaults();

        settings.setBool(allowWifiAutomaticDownloads, "PPWifiAutomaticDownloads");
        settings.synchronize();

        KGAnalyticsManager.sharedInstance().trackWifiDownloadsChanged(allowWifiAutomaticDownloads);
    }

    /**
     * Only reports the click; promoSlotExecute also routes the slot's link.
     */
    public boolean promoSlotClick(PromoSlot promoSlot)
    {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());
        return true;
    }

    public void promoSlotExecute(PromoSlot promoSlot)
    {
        KGAnalyticsManager.sharedInstance().trackPromoClicked(promoSlot.identifier());
        routeInternalAppURL(promoSlot.link());
    }

    public boolean handleDeepLink(URL deepLink)
    {
        // A null URL gives false and is not reported.
        return deepLink != null && handleDeepLink(Uri.parse(deepLink.toExternalForm()));
    }

    /**
     * Every link is reported before routing, whether or not routing succeeds.
     */
    public boolean handleDeepLink(Uri deepLink)
    {
        KGAnalyticsManager.sharedInstance().trackDeepLinkOpened(deepLink);
        return routeInternalAppUri(deepLink);
    }

    public boolean routeInternalAppURL(URL url)
    {
        return url != null && routeInternalAppUri(Uri.parse(url.toExternalForm()));
    }

    /**
     * Routes a link by host. Web links with an empty or root path are treated as the storefront;
     * others are handed to the start screen as content links, and the method returns true. Other
     * hosts select an action, most of which check appAlreadyRunning first: if there is no top
     * activity, the link is deferred to the start screen and nothing more happens here. Unknown
     * hosts, or a link without a host, give false.
     */
    public boolean routeInternalAppUri(Uri deepLink)
    {
        if (deepLink != null && deepLink.getHost() != null)
        {
            PPLog.Log("AppDelegate: routeInternalAppUri: %s", deepLink.toString());

            if (deepLink.getScheme().equals("http") || deepLink.getScheme().equals("https"))
            {
                if (deepLink.getPath() == null || deepLink.getPath().length() == 0 || deepLink.getPath().equals("/"))
                {
                    // The replacement link has host storefront, so the switch below returns to the
                    // picker.
                    deepLink = Uri.parse("pugpig://storefront");
                }
                else
                {
                    // For HTTP URLs we hand the link to the start view controller
                    resetActivityStack(StartViewController.class);

                    final Uri contentDeepLink = deepLink;
                    PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>()
                    {
                        @Override
                        public void run(StartViewController vc)
                        {
                            vc.contentDeepLink = contentDeepLink;
                        }
                    });

                    return true;
                }
            }

            switch (deepLink.getHost())
            {
                case "download":
                    DownloadService.enqueueWork(Application.context(), deepLink);
                    return true;

                case "content":
                    // Gives false when the app had to be restarted or the edition is unknown.
                    if (appAlreadyRunning(deepLink))
                    {
                        String editionID = deepLink.getQueryParameter("editionID");
                        URL pageURL = URLUtils.URLWithString(deepLink.getQueryParameter("pageURL"));
                        Document document = DocumentManager.sharedManager().documentWithUuid(editionID);

                        if (document != null)
                        {
                            // The reader knows its pages by their URLs in the document's cache
                            PPDocumentUtils.open(document, pageURL != null ? document.cache().cacheURLForURL(pageURL) : null);
                            return true;
                        }
                    }

                    return false;

                case "account":
                case "login":
                    if (appAlreadyRunning(deepLink))
                    {
                        // Precedence is index, then provider, then title; a login link with
                        // exactly one provider selects that provider.
                        int index = PPStringUtils.intFromString(deepLink.getQueryParameter("index"), -1);
                        String title = deepLink.getQueryParameter("title");
                        String provider = deepLink.getQueryParameter("provider");

                        if (index < 0 && title == null && provider == null)
                        {
                            // Without known parameters, the whole query is taken as the provider name
                            provider = deepLink.getQuery();
                        }

                        if (index >= 0)
                        {
                            showAccount(index);
                        }
                        else if (provider != null)
                        {
                            showAccountForProvider(provider);
                        }
                        else if (title != null)
                        {
                            showAccountForTitle(title);
                        }
                        else if (deepLink.getHost().equals("login") && PPPurchasesManager.sharedManager().pugpigAuths.size() == 1)
                        {
                            showAccount(0);
                        }
                        else
                        {
                            showAccount();
                        }
                    }
                    return true;

                case "settings":
                    if (appAlreadyRunning(deepLink))
                    {
                        int index = PPStringUtils.intFromString(deepLink.getQueryParameter("index"), -1);
                        String title = deepLink.getQueryParameter("title");

                        if (index >= 0)
                        {
                            showSettings(index);
                        }
                        else if (title != null)
                        {
                            showSettingsTitle(title);
                        }
                        else
                        {
                            showSettings();
                        }
                    }
                    return true;

                case "subscribe":
                    if (appAlreadyRunning(deepLink))
                    {
                        showSubscribe();
                    }

                    return true;

                case "storefront":
                    if (appAlreadyRunning(deepLink))
                    {
                        returnToDocumentPicker();
                    }

                    return true;

                case "scrapbook":
                    if (appAlreadyRunning(deepLink))
                    {
                        openScrapbook();
                    }
                    return true;

                case "previewfeed":
                    // Empty or missing codes are ignored, but the link still counts as handled.
                    if (appAlreadyRunning(deepLink))
                    {
                        String code = deepLink.getQueryParameter("code");

                        if (code != null && code.length() > 0)
                        {
                            setPreviewEndpointWithCode(code);
                        }
                    }
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns true when a top activity exists. Otherwise the link is held in a field, the stack is
     * pruned to the start screen, and a start screen is launched whose setup callback moves the
     * link to its delayed field. Callers then skip their action.
     */
    private boolean appAlreadyRunning(Uri deepLink)
    {
        if (Application.topActivity() == null)
        {
            this.deepLink = deepLink;
            resetActivityStack(StartViewController.class);

            // If we don't have a top activity, the app is not running in the background
            // We therefore need to restart the app with the new data.
            PPAppUtils.startViewController(StartViewController.class, new RunnableWith<StartViewController>()
            {
                @Override
                public void run(StartViewController vc)
                {
                    vc.delayedDeepLink = AppDelegate.this.deepLink;
                    AppDelegate.this.deepLink = null;
                }
            });

            return false;
        }

        return true;
    }

    public void closeApp()
    {
        //
        // Close all activities
        //
        isClosingApp = true;
        // With no allowed classes, every registered activity is finished.
        resetActivityStack();
    }

    /**
     * Add an activity to the activity stack. The stack exists so that we can make sure that we don't launch the same
     * activity twice - look at runningActivityOfType in order to see how it's used. Once added, the activity can be
     * removed by calling unregisterActivity.
     * @param activity The activity to add.
     */
    public void registerActivity(@NonNull Activity activity)
    {
        activityStack.add(new WeakReference<>(activity));
    }

    /**
     * Remove the given activity
     * @param activity The activity to remove.
     */
    public void unregisterActivity(@NonNull Activity activity)
    {
        // Also drops references whose activity has been collected. Removing while iterating is
        // allowed because ConcurrentLinkedQueue iterators are weakly consistent.
        for (WeakReference<Activity> weakReference : activityStack)
        {
            if (weakReference != null && weakReference.get() != null)
            {
                if (activity == weakReference.get())
                {
                    activityStack.remove(weakReference);
                }
            }
            else
            {
                activityStack.remove(weakReference);
            }
        }
    }

    /**
     * This allows us to see if an activity is already started, so that we don't launch it twice. This is useful in cases
     * where launching and setIntent is used.
     * @param clss The class we check against, must be an Activity.
     * @return The activity if present or null otherwise.
     */
    Activity runningActivityOfType(Class<? extends Activity> clss)
    {
        Activity activity = null;

        for (WeakReference<Activity> weakReference : activityStack)
        {
            // Classes must match exactly, so a subclass of clss is not found.
            if (weakReference != null && weakReference.get() != null && weakReference.get().getClass().equals(clss))
            {
                activity = weakReference.get();
                break;
            }
        }

        return activity;
    }

    /**
     * This method resets the activity stack.The classes passed as parameters are allowed to stay on the stack and the
     * rest are closed.
     * @param allowedClasses An array of allowed classes.
     */
    private void resetActivityStack(Class<? extends Activity>... allowedClasses)
    {
        // Activities are inserted at the front, so they finish newest first. Collected references
        // count as not allowed, so they are removed too and then skipped when finishing.
        ArrayList<Activity> activities = new ArrayList<>();

        for (WeakReference<Activity> weakReference : activityStack)
        {
            if (weakReference != null && !activityClassIsAllowed(allowedClasses, weakReference.get()))
            {
                activityStack.remove(weakReference);
                activities.add(0, weakReference.get());
            }
        }

        for (Activity activity : activities)
        {
            // A collected activity's reference gives null
            if (activity != null)
                activity.finish();
        }
    }

    /**
     * Returns true if the activity is in the list of allowed classes.
     * @param allowedClasses An array of allowed classes.
     * @param activity The activity we want to check.
     * @return Returns if the activity is allowed.
     */
    private boolean activityClassIsAllowed(Class<? extends Activity>[] allowedClasses, Activity activity)
    {
        // A null activity is never allowed, which is how cleared references get pruned.
        boolean allowed = false;

        if (activity != null)
        {
            for (Class clss : allowedClasses)
            {
                if (clss.equals(activity.getClass()))
                {
                    allowed = true;
                    break;
                }
            }
        }

        return allowed;
    }

    /**
     * Only the field matching the constructor is set. The other keeps its default and is not read
     * for that task name.
     */
    private class PagedDocTask
    {
        String name;
        boolean toggle;
        int integer;

        PagedDocTask(String name, int integer)
        {
            this.name = name;
            this.integer = integer;
        }
        PagedDocTask(String name, boolean toggle)
        {
            this.name = name;
            this.toggle = toggle;
        }
    }
}
