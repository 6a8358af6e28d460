/*
 * Gives the KGAnalytics callbacks empty bodies, except the two setters that store state, so a
 * concrete analytics overrides only the events it reports and can be made by name and set up
 * through init(Dictionary). Two pieces of state are kept: an enabled flag that starts true and a
 * custom-user-properties dictionary that is never left null. Only setEnabled and
 * setCustomUserProperties change that state. This base reads neither of them when an event
 * arrives, so each subclass decides for itself whether to honour isEnabled(), as KGLogAnalytics
 * does before logging.
 */
package com.altero.pugpig.net.analytics;

import android.net.Uri;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;

/**
 * The base of an analytics: every KGAnalytics call does nothing here, and a subclass overrides the
 * ones it reports. It keeps whether analytics are enabled and the custom user properties.
 */
public abstract class KGAnalyticsContext implements KGAnalytics
{
    /**
     * Starts true, so a new analytics counts as enabled until setEnabled(false) arrives. Nothing
     * in this class tests it; it matters only to subclasses that read isEnabled().
     */
    private boolean _enabled = true;
    /**
     * Created here and replaced only by setCustomUserProperties, which substitutes a new empty
     * Dictionary for null; those two places are what keep the getter's result non-null.
     */
    private Dictionary _customUserProperties = new Dictionary();

    /**
     * Returns the same instance so set-up can be chained onto construction. init(Dictionary) ends
     * here, so a subclass that overrides this one is also reached when parameters are passed.
     */
    public Object init()
    {
        return this;
    }

    // The analytics' parameters from the configuration; this base takes none.
    public Object init(Dictionary parameters)
    {
        // The parameters are dropped; a subclass that needs them must override this overload, not
        // init().
        return init();
    }

    public boolean isEnabled()
    {
        return _enabled;
    }

    // Never null; empty until properties are set.
    public Dictionary customUserProperties()
    {
        // Hands out the stored dictionary itself, not a copy, so a caller that edits it changes
        // what later readers see.
        return _customUserProperties;
    }

    // Called when the device's configuration (e.g. its orientation) changes.
    public void updateDeviceOrientation(Object orientation)
    {
    }

    /**
     * An empty override: the call is accepted and discarded unless a subclass replaces it.
     */
    @Override
    public void setVersion(String version)
    {
    }

    @Override
    public void setAppName(String name)
    {
    }

    @Override
    public void setFeedName(String name)
    {
    }

    @Override
    public void setCustomUserProperties(Dictionary properties)
    {
        // A null argument becomes a new empty Dictionary; any other dictionary is kept by
        // reference, so later edits by the caller are visible here. Overrides such as
        // KGLogAnalytics call this first so the value is stored before they report it.
        _customUserProperties = (properties != null) ? properties : new Dictionary();
    }

    @Override
    public void syncSubscriberState()
    {
    }

    @Override
    public void setScreen(String name)
    {
    }

    /**
     * The setScreen overloads are separate methods; overriding one leaves the others empty, so a
     * subclass reporting screens for documents and scrapbooks overrides all three.
     */
    @Override
    public void setScreen(String name, Document document)
    {
    }

    @Override
    public void setScreen(String name, Scrapbook scrapbook)
    {
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl)
    {
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document)
    {
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook)
    {
    }

    @Override
    public void trackBackgroundPushReceived()
    {
    }

    @Override
    public void trackBackgroundDownloadDeferred()
    {
    }

    @Override
    public void trackBackgroundPushFailed(String error)
    {
    }

    @Override
    public void trackDeepLinkOpened(Uri uri)
    {
    }

    @Override
    public void trackOPDSFeedChecked(String url)
    {
    }

    @Override
    public void trackOPDSFeedError(String url)
    {
    }

    @Override
    public void trackDownloadStart(Document document)
    {
    }

    @Override
    public void trackDownloadEnd(Document document)
    {
    }

    @Override
    public void trackDownloadFailed(Document document)
    {
    }

    @Override
    public void trackDownloadCancelled(Document document)
    {
    }

    @Override
    public void trackAutoDownloadStart(Document document)
    {
    }

    @Override
    public void trackAutoDownloadEnd(Document document)
    {
    }

    @Override
    public void trackAutoDownloadFailed(Document document)
    {
    }

    @Override
    public void trackFilterClicked(String filterName)
    {
    }

    @Override
    public void trackTextResize(String size)
    {
    }

    @Override
    public void trackLogin()
    {
    }

    @Override
    public void trackLoginFailedWithError(AuthError error)
    {
    }

    @Override
    public void trackLogout()
    {
    }

    @Override
    public void trackSubscriptionAction()
    {
    }

    @Override
    public void trackSubscriptionChosen(String productIdentifier)
    {
    }

    /**
     * The price arrives as a double alongside its currency code; this base neither checks nor
     * converts it.
     */
    @Override
    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId)
    {
    }

    @Override
    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId)
    {
    }

    @Override
    public void trackArchive(Document document)
    {
    }

    @Override
    public void trackDownloadAction(Document document)
    {
    }

    @Override
    public void trackUpdateAction(Document document)
    {
    }

    @Override
    public void trackDocumentOpen(Document document)
    {
    }

    @Override
    public void trackBuyAction(Document document)
    {
    }

    @Override
    public void trackRefreshAction(Document document)
    {
    }

    @Override
    public void trackPreviewAction(Document document)
    {
    }

    @Override
    public void trackPreviewOpen(Document document)
    {
    }

    @Override
    public void trackExternalLinkOpened(String link)
    {
    }

    @Override
    public void trackFullScreenImage(String url)
    {
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden)
    {
    }

    @Override
    public void trackTableOfContentsItemClicked()
    {
    }

    @Override
    public void trackNavigatorHidden(boolean hidden)
    {
    }

    @Override
    public void trackNavigatorItemClicked()
    {
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook)
    {
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook)
    {
    }

    @Override
    public void trackCustomHTMLInteraction(String name)
    {
    }

    @Override
    public void trackShareOpened()
    {
    }

    @Override
    public void trackShare(PagedDocControl control, String name, boolean completed)
    {
    }

    @Override
    public void trackSearchOpened()
    {
    }

    @Override
    public void trackSearchPerformed(SearchControl control)
    {
    }

    @Override
    public void trackSoundPlayerOpened()
    {
    }

    @Override
    public void trackSoundStarted(String label)
    {
    }

    @Override
    public void trackSoundStopped(String label)
    {
    }

    @Override
    public void trackPromoClicked(String promoID)
    {
    }

    @Override
    public void trackProductShared(String publicationId)
    {
    }

    @Override
    public void trackProductShopped(String publicationId)
    {
    }

    @Override
    public void trackProductTapped(String publicationId)
    {
    }

    @Override
    public void trackWishlistAdd(String publicationId)
    {
    }

    @Override
    public void trackWishlistRemove(String publicationId)
    {
    }

    @Override
    public void trackWishlistClear(String publicationId)
    {
    }

    @Override
    public void trackWishlistShare(String publicationId)
    {
    }

    @Override
    public void trackUserDataCapture()
    {
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error)
    {
    }

    /**
     * The two trackCurrentScreenEvent overloads are chosen by argument list at compile time, so a
     * subclass has to override both to see every such event.
     */
    @Override
    public void trackCurrentScreenEvent(String name, String value, ArrayList<String> parameters)
    {
    }

    @Override
    public void trackCurrentScreenEvent(String name, ArrayList parameters)
    {
    }

    @Override
    public void trackBackgroundEvent(String name, ArrayList parameters)
    {
    }

    /**
     * Likewise, the document form of trackBackgroundEvent is a separate method from the form
     * without one.
     */
    @Override
    public void trackBackgroundEvent(String name, Document document, ArrayList parameters)
    {
    }

    // KGAnalyticsManager hands the reader's opt-out to each analytics here.
    @Override
    public void setEnabled(boolean enabled)
    {
        // Only stores the flag; no track method in this class checks it, so a subclass that sends
        // events must test isEnabled() itself or it keeps reporting after setEnabled(false).
        _enabled = enabled;
    }

    @Override
    public void trackApplicationWillEnterForeground()
    {
    }

    @Override
    public void trackApplicationDidEnterBackground()
    {
    }

    @Override
    public void trackViewWillAppear(ViewController controller)
    {
    }

    @Override
    public void trackViewWillDisappear(ViewController controller)
    {
    }

    @Override
    public void trackFirstRun()
    {
    }

    @Override
    public void trackNotificationsChanged(boolean enable)
    {
    }

    @Override
    public void trackMobileDownloadsChanged(boolean enable)
    {
    }

    @Override
    public void trackWifiDownloadsChanged(boolean enable)
    {
    }

    @Override
    public void trackApplicationReset()
    {
    }

    @Override
    public void trackAutoArchiveDurationChanged(int duration)
    {
    }

    @Override
    public void trackNightModeChanged(boolean enable)
    {
    }

    /**
     * Takes a description and a URL besides the document and is separate from trackDownloadFailed,
     * so overriding one does not report the other.
     */
    @Override
    public void trackDownloadError(Document document, String description, URL url)
    {
    }

    @Override
    public void trackDeveloperEvent(String eventName)
    {
    }
}
