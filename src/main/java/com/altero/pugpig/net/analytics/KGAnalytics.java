/*
 * Declares the events the app reports: app and feed identity, screens and page views, downloads
 * and auto-downloads, login, purchases, reading controls, scrapbooks, sharing, search, sound,
 * promotions, wishlist, data capture, lifecycle and settings changes. Every method returns
 * nothing, so callers get no result back and an implementation may leave any of them empty. Most
 * event names come in families, with overloads that attach a document or a scrapbook to the same
 * event.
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
 * The analytics calls of the app. KGAnalyticsManager forwards each to every registered
 * analytics; KGAnalyticsContext gives empty bodies that an analytics overrides as it needs.
 */
public interface KGAnalytics
{
    /**
     * Identity values, each given as a plain string.
     */
    void setVersion(String version);
    void setAppName(String name);
    void setFeedName(String name);
    void setCustomUserProperties(Dictionary properties);
    void syncSubscriberState();
    void setScreen(String name);
    /**
     * Same screen name as the one-argument form, with a document or a scrapbook attached.
     */
    void setScreen(String name, Document document);
    void setScreen(String name, Scrapbook scrapbook);
    /**
     * Overloaded like setScreen, but keyed by a page control instead of a screen name.
     */
    void setPageViewInPageControl(PagedDocControl pageControl);
    void setPageViewInPageControl(PagedDocControl pageControl, Document document);
    void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook);
    void trackBackgroundPushReceived();
    void trackBackgroundDownloadDeferred();
    void trackBackgroundPushFailed(String error);
    void trackDeepLinkOpened(Uri uri);
    void trackOPDSFeedChecked(String url);
    void trackOPDSFeedError(String url);
    /**
     * Manual downloads have start, end, failure and cancellation events; the automatic ones below
     * have no cancellation event.
     */
    void trackDownloadStart(Document document);
    void trackDownloadEnd(Document document);
    void trackDownloadFailed(Document document);
    void trackDownloadCancelled(Document document);
    void trackAutoDownloadStart(Document document);
    void trackAutoDownloadEnd(Document document);
    void trackAutoDownloadFailed(Document document);
    void trackFilterClicked(String filterName);
    void trackTextResize(String size);
    void trackLogin();
    /**
     * Takes an AuthError, unlike trackUserDataCaptureFailedWithError, which takes any Exception.
     */
    void trackLoginFailedWithError(AuthError error);
    void trackLogout();
    void trackSubscriptionAction();
    void trackSubscriptionChosen(String productIdentifier);
    /**
     * Both purchase events share one signature: product identifier, currency code, price as a
     * double, content id and transaction id.
     */
    void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId);
    void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId);
    void trackArchive(Document document);
    void trackDownloadAction(Document document);
    void trackUpdateAction(Document document);
    void trackDocumentOpen(Document document);
    void trackBuyAction(Document document);
    void trackRefreshAction(Document document);
    void trackPreviewAction(Document document);
    void trackPreviewOpen(Document document);
    void trackExternalLinkOpened(String link);
    void trackFullScreenImage(String url);
    /**
     * Hiding and showing are one event with a flag; trackNavigatorHidden follows the same form.
     */
    void trackTableOfContentsHidden(boolean hidden);
    void trackTableOfContentsItemClicked();
    void trackNavigatorHidden(boolean hidden);
    void trackNavigatorItemClicked();
    void trackAddToScrapbook(Scrapbook scrapbook);
    void trackRemoveFromScrapbook(Scrapbook scrapbook);
    void trackCustomHTMLInteraction(String name);
    void trackShareOpened();
    /**
     * Carries the control, a name and whether the share completed, so abandoned shares are
     * reported too.
     */
    void trackShare(PagedDocControl control, String name, boolean completed);
    void trackSearchOpened();
    void trackSearchPerformed(SearchControl control);
    void trackSoundPlayerOpened();
    void trackSoundStarted(String label);
    void trackSoundStopped(String label);
    void trackPromoClicked(String promoID);
    void trackProductShared(String publicationId);
    void trackProductShopped(String publicationId);
    void trackProductTapped(String publicationId);
    void trackWishlistAdd(String publicationId);
    void trackWishlistRemove(String publicationId);
    void trackWishlistClear(String publicationId);
    void trackWishlistShare(String publicationId);
    void trackUserDataCapture();
    void trackUserDataCaptureSkipped();
    void trackUserDataCaptureFailedWithError(Exception error);
    /**
     * One overload takes a value and a list of strings; the other takes a raw ArrayList, whose
     * element type is not checked.
     */
    void trackCurrentScreenEvent(String name, String value, ArrayList<String> parameters);
    void trackCurrentScreenEvent(String name, ArrayList parameters);
    void trackBackgroundEvent(String name, ArrayList parameters);
    /**
     * Same as the overload above, with a document attached.
     */
    void trackBackgroundEvent(String name, Document document, ArrayList parameters);
    void setEnabled(boolean enabled);
    void trackApplicationWillEnterForeground();
    void trackApplicationDidEnterBackground();
    void trackViewWillAppear(ViewController controller);
    void trackViewWillDisappear(ViewController controller);
    void trackFirstRun();
    /**
     * Settings changes report the new value: a flag here and below, an int for the auto-archive
     * duration.
     */
    void trackNotificationsChanged(boolean enable);
    void trackMobileDownloadsChanged(boolean enable);
    void trackWifiDownloadsChanged(boolean enable);
    void trackApplicationReset();
    void trackAutoArchiveDurationChanged(int duration);
    void trackNightModeChanged(boolean enable);
    /**
     * Carries the document, a text description and the URL involved.
     */
    void trackDownloadError(Document document, String description, URL url);
    void trackDeveloperEvent(String eventName);
}
