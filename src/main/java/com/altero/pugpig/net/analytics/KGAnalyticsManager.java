/*
 * Fans each analytics call out to a list of KGAnalytics delegates through one shared instance
 * reached by sharedInstance(). The delegate list is built on first use with a KGLogAnalytics
 * delegate already in it. addAnalytics appends further delegates, copies the current enabled state
 * to them and, when the "Test Analytics" config flag is set, logs interface methods the delegate
 * does not declare itself. Screen and page-view calls first pass through screenAlreadyRecorded,
 * which remembers the last screen, page number and attached object so that repeats never reach the
 * delegates. The enabled flag is loaded from and saved to UserDefaults, and configuration changes
 * heard through ComponentCallbacks are passed to every delegate as orientation updates.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.Callbacks;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.products.settings.SettingsViewController;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Implements KGAnalytics itself, so callers use the same interface whether one delegate or many
 * are behind it. ComponentCallbacks only takes effect once init has registered the instance with
 * the application context.
 */
public class KGAnalyticsManager implements KGAnalytics, ComponentCallbacks
{
    /**
     * Must run once before use, as sharedInstance does. Registering with the application context
     * is what makes onConfigurationChanged fire. The enabled state comes from the persisted flag,
     * and init returns this so that construction and init can be chained in one expression.
     */
    public Object init()
    {
        Application.context().registerComponentCallbacks(this);

        UserDefaults defaults = new UserDefaults();
        // The stored key records the disabled state, so it is negated here, and setEnabled writes
        // the inverse back the same way.
        this._enabled = !defaults.boolForKey("KGAnalyticsManagerDisabled");

        return this;
    }

    /**
     * The config dictionary is not read; this overload behaves exactly like init().
     */
    public Object init(Dictionary config)
    {
        return init();
    }

    /**
     * Lazily creates the delegate list on first access and seeds it with a logging delegate. That
     * delegate is added directly rather than through addAnalytics, so it gets no setEnabled call
     * and no reflection check. After resetAnalytics the list is empty but not null, so the logging
     * delegate is not added again.
     */
    private ArrayList<KGAnalytics> delegates()
    {
        if (this._delegates == null) {
            this._delegates = new ArrayList<KGAnalytics>();

            // Enable logging by default
            this._delegates.add((KGAnalytics)new KGLogAnalytics().init());
        }

        return this._delegates;
    }

    /**
     * The first call constructs and inits the manager, and every later call returns that same
     * object. The field is protected static, so an instance assigned to it before the first call
     * is returned as is, without init being run on it.
     */
    public static KGAnalyticsManager sharedInstance()
    {
        if (sharedInstance == null) {
            sharedInstance = (KGAnalyticsManager)new KGAnalyticsManager().init();
        }
        return sharedInstance;
    }

    /**
     * The list is an ArrayList, so adding the same delegate twice makes it receive every event
     * twice. The delegate is added before setEnabled is called on it. A delegate added after
     * setEnabled(false) therefore starts disabled, because it is given the manager's current
     * state.
     */
    public void addAnalytics(KGAnalytics analytics)
    {
        this.delegates().add(analytics);

        // Check against reflection
        testAnalyticsImplementation(analytics);

        // Automatically match enable state
        analytics.setEnabled(this.isEnabled());
    }

    /**
     * ArrayList.remove(Object) matches by equals and removes only the first occurrence, so a
     * delegate added twice stays registered once.
     */
    public void removeAnalytics(KGAnalytics analytics)
    {
        this.delegates().remove(analytics);
    }

    /**
     * Every delegate is cast to KGAnalyticsContext, so a delegate that does not implement it makes
     * this throw ClassCastException. Each delegate is passed null rather than a new orientation
     * value.
     */
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        for (KGAnalytics analytics : this.delegates()) {
            ((KGAnalyticsContext)analytics).updateDeviceOrientation(null);
        }
    }

    /**
     * Part of ComponentCallbacks; the manager holds nothing here that it would release on low
     * memory.
     */
    @Override public void onLowMemory()
    {
    }

    /**
     * This and the other forwarding methods call the delegates in insertion order. They do not
     * check the manager's enabled flag; each delegate receives setEnabled and applies the state
     * itself. If a delegate throws, the exception leaves the loop, and delegates after it miss
     * that event.
     */
    public void setVersion(String version)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.setVersion(version);
        }
    }

    public void setAppName(String name)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.setAppName(name);
        }
    }

    public void setFeedName(String name)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.setFeedName(name);
        }
    }

    public void setCustomUserProperties(Dictionary properties)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.setCustomUserProperties(properties);
        }
    }

    public void syncSubscriberState()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.syncSubscriberState();
        }
    }

    // History of screen names
    private Object lastScreenName = null;
    /**
     * Holds the object that came with the last recorded screen, such as a Document or Scrapbook,
     * or null. Screens are compared against it by identity.
     */
    private Object lastScreenObject = null;
    /**
     * A value of -1 means no page number is remembered, which is the state after any string-named
     * screen.
     */
    private int lastPageNumber = -1;

    /**
     * Checks for a repeat and updates the record in one step: it returns true for a repeat and
     * otherwise stores the new screen. A PagedDocControl is a repeat only if it is the same
     * control instance, on the same pageNumber(), with the same attached object. For example, page
     * 3 followed by page 3 is dropped, while page 4 passes and stores 4. A String is compared with
     * equals, so two equal strings built separately still count as a repeat. Any other value,
     * including null, is always recorded and never treated as a repeat.
     */
    private boolean screenAlreadyRecorded(Object screenName, Object screenObject)
    {
        if (screenName instanceof PagedDocControl) {
            int pageNumber = ((PagedDocControl)screenName).pageNumber();
            if (this.lastScreenName == screenName && this.lastPageNumber == pageNumber && this.lastScreenObject == screenObject) {
                return true;
            } else {
                // The page number is saved even when the control itself differs from the last one,
                // so the next call compares against this page.
                this.lastPageNumber = pageNumber;
            }
        } else if (screenName instanceof String) {
            // A string screen clears the page memory, so a later page view never matches a page
            // number from before this screen.
            this.lastPageNumber = -1;
            if (screenName.equals(this.lastScreenName) && this.lastScreenObject == screenObject) {
                return true;
            }
        }

        this.lastScreenName = screenName;
        this.lastScreenObject = screenObject;

        return false;
    }

    /**
     * The attached object is null here, just as it is for setScreen(name, (Document)null). The two
     * calls therefore count as the same screen, and a second one is dropped.
     */
    public void setScreen(String name)
    {
        if (this.screenAlreadyRecorded(name, null)) {
            return;
        }

        for (KGAnalytics analytics : this.delegates()) {
            analytics.setScreen(name);
        }
    }

    /**
     * The document is compared by identity. The same name with a different Document instance is
     * recorded again, but the same name and document repeated is dropped.
     */
    public void setScreen(String name, Document document)
    {
        if (this.screenAlreadyRecorded(name, document)) {
            return;
        }

        for (KGAnalytics analytics : this.delegates()) {
            analytics.setScreen(name, document);
        }
    }

    /**
     * Same check-then-forward pattern as the Document overload, with the scrapbook as the attached
     * object.
     */
    public void setScreen(String name, Scrapbook scrapbook)
    {
        if (this.screenAlreadyRecorded(name, scrapbook)) {
            return;
        }

        for (KGAnalytics analytics : this.delegates()) {
            analytics.setScreen(name, scrapbook);
        }
    }

    /**
     * Page views are dropped only when the control, its current page and the attached object all
     * match the last record. Turning the page therefore always gets through.
     */
    public void setPageViewInPageControl(PagedDocControl pageControl)
    {
        if (this.screenAlreadyRecorded(pageControl, null)) {
            return;
        }

        for (KGAnalytics analytics : this.delegates()) {
            analytics.setPageViewInPageControl(pageControl);
        }
    }

    public void setPageViewInPageControl(PagedDocControl pageControl, Document document)
    {
        if (this.screenAlreadyRecorded(pageControl, document)) {
            return;
        }

        for (KGAnalytics analytics : this.delegates()) {
            analytics.setPageViewInPageControl(pageControl, document);
        }
    }

    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook)
    {
        if (this.screenAlreadyRecorded(pageControl, scrapbook)) {
            return;
        }

        for (KGAnalytics analytics : this.delegates()) {
            analytics.setPageViewInPageControl(pageControl, scrapbook);
        }
    }

    /**
     * Events from here on are not deduplicated. Each call reaches every delegate regardless of
     * what was sent before.
     */
    public void trackBackgroundPushReceived()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackBackgroundPushReceived();
        }
    }

    public void trackBackgroundDownloadDeferred()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackBackgroundDownloadDeferred();
        }
    }

    public void trackBackgroundPushFailed(String error)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackBackgroundPushFailed(error);
        }
    }

    public void trackDeepLinkOpened(Uri uri)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackDeepLinkOpened(uri);
        }
    }

    public void trackOPDSFeedChecked(String url)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackOPDSFeedChecked(url);
        }
    }

    public void trackOPDSFeedError(String url)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackOPDSFeedError(url);
        }
    }

    public void trackDownloadStart(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackDownloadStart(document);
        }
    }

    public void trackDownloadEnd(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackDownloadEnd(document);
        }
    }

    public void trackDownloadFailed(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackDownloadFailed(document);
        }
    }

    public void trackDownloadCancelled(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackDownloadCancelled(document);
        }
    }

    public void trackAutoDownloadStart(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackAutoDownloadStart(document);
        }
    }

    public void trackAutoDownloadEnd(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackAutoDownloadEnd(document);
        }
    }

    public void trackAutoDownloadFailed(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackAutoDownloadFailed(document);
        }
    }

    public void trackFilterClicked(String filterName)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackFilterClicked(filterName);
        }
    }

    public void trackTextResize(String size)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackTextResize(size);
        }
    }

    public void trackLogin()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackLogin();
        }
    }

    public void trackLoginFailedWithError(AuthError error)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackLoginFailedWithError(error);
        }
    }

    public void trackLogout()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackLogout();
        }
    }

    public void trackSubscriptionAction()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackSubscriptionAction();
        }
    }

    public void trackSubscriptionChosen(String productIdentifier)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackSubscriptionChosen(productIdentifier);
        }
    }

    /**
     * Price, currency and identifiers are passed through unchanged; the manager does no conversion
     * or checking.
     */
    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackSubscriptionPurchase(productIdentifier,currencyCode,price,contentId,transactionId);
        }
    }

    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackSingleIssuePurchase(productIdentifier,currencyCode,price,contentId,transactionId);
        }
    }

    public void trackArchive(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackArchive(document);
        }
    }

    public void trackDownloadAction(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackDownloadAction(document);
        }
    }

    public void trackUpdateAction(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackUpdateAction(document);
        }
    }

    public void trackDocumentOpen(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackDocumentOpen(document);
        }
    }

    public void trackBuyAction(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackBuyAction(document);
        }
    }

    public void trackRefreshAction(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackRefreshAction(document);
        }
    }

    public void trackPreviewAction(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackPreviewAction(document);
        }
    }

    public void trackPreviewOpen(Document document)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackPreviewOpen(document);
        }
    }

    public void trackExternalLinkOpened(String link)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackExternalLinkOpened(link);
        }
    }

    public void trackFullScreenImage(String url)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackFullScreenImage(url);
        }
    }

    public void trackTableOfContentsHidden(boolean hidden)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackTableOfContentsHidden(hidden);
        }
    }

    public void trackTableOfContentsItemClicked()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackTableOfContentsItemClicked();
        }
    }

    public void trackNavigatorHidden(boolean hidden)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackNavigatorHidden(hidden);
        }
    }

    public void trackNavigatorItemClicked()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackNavigatorItemClicked();
        }
    }

    public void trackAddToScrapbook(Scrapbook scrapbook)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackAddToScrapbook(scrapbook);
        }
    }

    public void trackRemoveFromScrapbook(Scrapbook scrapbook)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackRemoveFromScrapbook(scrapbook);
        }
    }

    public void trackCustomHTMLInteraction(String name)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackCustomHTMLInteraction(name);
        }
    }

    public void trackShareOpened()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackShareOpened();
        }
    }

    public void trackShare(PagedDocControl control, String name, boolean completed)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackShare(control,name,completed);
        }
    }

    public void trackSearchOpened()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackSearchOpened();
        }
    }

    public void trackSearchPerformed(SearchControl control)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackSearchPerformed(control);
        }
    }

    public void trackSoundPlayerOpened()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackSoundPlayerOpened();
        }
    }

    public void trackSoundStarted(String label)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackSoundStarted(label);
        }
    }

    public void trackSoundStopped(String label)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackSoundStopped(label);
        }
    }

    public void trackPromoClicked(String promoID)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackPromoClicked(promoID);
        }
    }

    public void trackProductShared(String publicationId)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackProductShared(publicationId);
        }
    }

    public void trackProductShopped(String publicationId)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackProductShopped(publicationId);
        }
    }

    public void trackProductTapped(String publicationId)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackProductTapped(publicationId);
        }
    }

    public void trackWishlistAdd(String publicationId)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackWishlistAdd(publicationId);
        }
    }

    public void trackWishlistRemove(String publicationId)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackWishlistRemove(publicationId);
        }
    }

    public void trackWishlistClear(String publicationId)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackWishlistClear(publicationId);
        }
    }

    public void trackWishlistShare(String publicationId)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackWishlistShare(publicationId);
        }
    }

    public void trackUserDataCapture()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackUserDataCapture();
        }
    }

    public void trackUserDataCaptureSkipped()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackUserDataCaptureSkipped();
        }
    }

    public void trackUserDataCaptureFailedWithError(Exception error)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackUserDataCaptureFailedWithError(error);
        }
    }

    /**
     * The parameter list object itself is passed to every delegate in turn, so a delegate that
     * modifies it changes what later delegates see.
     */
    public void trackCurrentScreenEvent(String name, String value, ArrayList<String> parameters)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackCurrentScreenEvent(name,value,parameters);
        }
    }

    public void trackCurrentScreenEvent(String name, ArrayList parameters)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackCurrentScreenEvent(name, parameters);
        }
    }

    public void trackBackgroundEvent(String name, ArrayList parameters)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackBackgroundEvent(name,parameters);
        }
    }

    public void trackBackgroundEvent(String name, Document document, ArrayList parameters)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackBackgroundEvent(name,document,parameters);
        }
    }

    /**
     * The default only matters until init runs, because init replaces it with the persisted value.
     */
    private boolean _enabled = true;
    /**
     * Does nothing when the state is unchanged, so repeated calls with the same value neither
     * notify delegates nor write defaults. When the state changes, it updates the field, then the
     * delegates, then the stored inverse flag. synchronize() is called so the value is written at
     * once.
     */
    public void setEnabled(boolean enabled)
    {
        if (enabled != this._enabled) {
            this._enabled = enabled;

            for (KGAnalytics analytics : this.delegates()) {
                analytics.setEnabled(enabled);
            }

            UserDefaults defaults = new UserDefaults();
            defaults.setBool(!enabled, "KGAnalyticsManagerDisabled");
            defaults.synchronize();
        }
    }

    public boolean isEnabled() { return this._enabled; }

    public void trackApplicationWillEnterForeground()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackApplicationWillEnterForeground();
        }
    }

    public void trackApplicationDidEnterBackground()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackApplicationDidEnterBackground();
        }
    }

    public void trackViewWillAppear(ViewController controller)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackViewWillAppear(controller);
        }
    }

    public void trackViewWillDisappear(ViewController controller)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackViewWillDisappear(controller);
        }
    }

    /**
     * Removes every delegate, the logging one included. Events sent after this go nowhere until
     * addAnalytics is called again, because delegates() does not re-seed a list that already
     * exists.
     */
    public void resetAnalytics()
    {
        this.delegates().clear();
    }

    /**
     * The null is cast to Document so that the (String, Document) overload is chosen. A bare null
     * would be ambiguous between the Document, Scrapbook and String overloads.
     */
    public void setScreenFeedPicker()
    {
        this.setScreen("/Feedpicker", (Document)null);
    }

    public void setScreenStorefront()
    {
        this.setScreen("/Storefront", (Document)null);
    }

    public void setScreenDocumentSynopsis(Document document)
    {
        this.setScreen("/Edition/Synopsis", document);
    }

    public void setScreenDocumentNavigator(Document document)
    {
        this.setScreen("/Edition/Navigator", document);
    }

    /**
     * Builds a two-part screen name from the activity type and itemId, then records it through
     * setScreen(name, subscreen). The substring tests run in a fixed order: an id containing both
     * "settings" and "account" is treated as settings. Within settings, "general" wins over
     * "webcontent" or "custom", which in turn win over "privacy".
     */
    public void setScreenDetail(Activity activity, String itemId)
    {
        String screenName = null;
        String screenSubscreen = null;

        if (activity instanceof DetailViewController) {

            // itemId must be non-null for a DetailViewController, because contains would throw
            // NullPointerException here.
            if (itemId.contains("settings")) {
                screenName = PPStringUtils.get(R.string.pugpig_title_settings);
                if (itemId.contains("general")) {
                    screenSubscreen = PPStringUtils.get(R.string.pugpig_title_settings_general);
                } else if (itemId.contains("webcontent") || itemId.contains("custom")) {
                    // The last underscore-separated segment is used as the key. For example,
                    // "settings_webcontent_About" splits into three parts, and index 2 gives
                    // "About", which becomes "about". String.split drops trailing empty segments,
                    // so an id ending in "_" yields the last non-empty segment.
                    int count = itemId.split("_").length;
                    String customTitle = itemId.split("_")[count - 1].toLowerCase(Locale.getDefault());
                    screenSubscreen = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, customTitle);
                } else if (itemId.contains("privacy")) {
                    screenSubscreen = PPStringUtils.get(R.string.pugpig_title_settings_privacy);
                }
            } else if (itemId.contains("account")) {
                screenName = PPStringUtils.get(R.string.pugpig_title_account);
                if (itemId.contains("existing_subscribers")) {
                    screenSubscreen = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
                } else if (itemId.contains("inapp_purchases")) {
                    screenSubscreen = PPStringUtils.get(R.string.pugpig_title_account_appstore);
                }
            }

        } else if (activity instanceof AccountViewController) {
            screenName = PPStringUtils.get(R.string.pugpig_title_account);
        } else if (activity instanceof SettingsViewController) {
            screenName = PPStringUtils.get(R.string.pugpig_title_settings);
        }

        // A menu item found under itemId replaces any subscreen worked out above. Any exception,
        // such as a null menuOptions(), is swallowed so the earlier value stays. The screen name
        // is never set here, so a Callbacks activity that matches none of the three types above
        // still ends up as "Unknown".
        if (activity instanceof Callbacks) {
            try {
                MenuOptions options = ((Callbacks)activity).menuOptions();
                MenuOptions.Item item = options.get(itemId);
                if (item != null) {
                    screenSubscreen = item.toString();
                }
            } catch (Exception e) {
                // Ignore failures and keep the subscreen found so far
            }
        }

        // With no screen name the subscreen is reset to an empty string, which discards any menu
        // item found. With a name but no subscreen, "Unknown" is used instead, so setScreen(name,
        // subscreen) never receives null from this method.
        if (screenName == null) {
            screenName = "Unknown";
            screenSubscreen = "";
        } else if (screenSubscreen == null) {
            screenSubscreen = "Unknown";
        }

        this.setScreen(screenName, screenSubscreen);
    }

    public void setScreenScrapbookNavigator(Scrapbook scrapbook)
    {
        this.setScreen("/Scrapbook/Navigator", scrapbook);
    }

    /**
     * Removes only space characters from both parts, then joins them as "/name/subscreen". For
     * example, "Account" and "App Store" become "/Account/AppStore". The call goes through the
     * (String, Document) overload with a null document, so deduplication compares the joined
     * string. A null name or subscreen would throw NullPointerException on replace.
     */
    public void setScreen(String name, String subscreen)
    {
        name = name.replace(" ","");
        subscreen = subscreen.replace(" ","");
        this.setScreen(PPStringUtils.machineFormat("/%s/%s",name,subscreen),(Document)null);
    }

    /**
     * Each slide number gives a distinct name, so moving to another slide is recorded, while a
     * repeat of the same number is dropped as a repeated screen.
     */
    public void setScreenSlideshow(int number)
    {
        this.setScreen(PPStringUtils.machineFormat("/Slideshow/%d", Integer.valueOf(number)));
    }

    public void trackFirstRun()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackFirstRun();
        }
    }

    /**
     * Settings toggles are forwarded as is, with no deduplication; the same value sent twice
     * reaches delegates twice.
     */
    public void trackNotificationsChanged(boolean enable)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackNotificationsChanged(enable);
        }

    }

    public void trackMobileDownloadsChanged(boolean enable)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackMobileDownloadsChanged(enable);
        }

    }

    public void trackWifiDownloadsChanged(boolean enable)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackWifiDownloadsChanged(enable);
        }

    }

    public void trackApplicationReset()
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackApplicationReset();
        }
    }

    public void trackAutoArchiveDurationChanged(int duration)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackAutoArchiveDurationChanged(duration);
        }
    }

    public void trackNightModeChanged(boolean enable)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackNightModeChanged(enable);
        }
    }

    /**
     * The description and URL are passed as given, so a null value here reaches every delegate as
     * null.
     */
    public void trackDownloadError(Document document, String description, URL url)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackDownloadError(document,description,url);
        }
    }

    public void trackDeveloperEvent(String eventName)
    {
        for (KGAnalytics analytics : this.delegates()) {
            analytics.trackDeveloperEvent(eventName);
        }
    }

    /**
     * Stays null until delegates() first runs. Always access it through delegates() so that the
     * logging delegate is seeded.
     */
    private ArrayList<KGAnalytics> _delegates;
    protected static KGAnalyticsManager sharedInstance;

    /**
     *  Testing method to check that we haven't accidentally missed an analytics call.
     *  Uses reflection to check public methods
     * @param delegate Delegate to test
     */
    private void testAnalyticsImplementation(KGAnalytics delegate)
    {
        // The check runs only when the config flag is set. It only writes to the log and never
        // throws, rejects the delegate or removes it.
        if (PPConfig.sharedConfig().booleanForKey("Test Analytics")) {

            PPLog.Log("KGAnalyticsManager: Testing implementation of %s", delegate.getClass().getName());

            // getDeclaredMethods on the delegate's class returns only methods declared directly in
            // that class. A method implemented in a superclass is therefore reported as not
            // implemented.
            Method[] methods = KGAnalytics.class.getDeclaredMethods();
            Method[] implementations = delegate.getClass().getDeclaredMethods();

            for (Method method : methods) {
                // Non-public methods are skipped, and so are names containing "$", so only the
                // public interface methods are checked.
                if (!Modifier.isPublic(method.getModifiers())) {
                    // Not a public method
                    continue;
                } else if (method.getName().contains("$")) {
                    // Probably a compiler-synthesised method
                    continue;
                }

                Method implementation = null;
                for (Method implement : implementations) {
                    // A match needs the same name and exactly the same parameter types in order,
                    // so an overload that differs in any parameter type does not count.
                    if (implement.getName().equals(method.getName())
                            && Arrays.equals(implement.getParameterTypes(), method.getParameterTypes())) {
                        implementation = implement;
                        break;
                    }
                }

                // A delegate method is reported when no match was found, or when the match is
                // declared on KGAnalytics or KGAnalyticsContext rather than on the delegate class.
                if (implementation == null
                        || implementation.getDeclaringClass().equals(KGAnalytics.class)
                        || implementation.getDeclaringClass().equals(KGAnalyticsContext.class)) {
                    PPLog.Log("KGAnalyticsManager: Not implemented : %s.%s(%s)",
                            delegate.getClass().getSimpleName(), method.getName(), parameterTypes(method));
                }
            }
        }
    }

    /**
     * Joins the simple names of the method's parameter types with ", " for the log line. For
     * example, (String, Document, ArrayList) becomes "String, Document, ArrayList", and a method
     * with no parameters gives an empty string.
     */
    private String parameterTypes(Method method)
    {
        String result = "";
        for(Class param : method.getParameterTypes()) {
            if (!result.isEmpty()) {
                result += ", ";
            }
            result += param.getSimpleName();
        }

        return result;
    }
}
