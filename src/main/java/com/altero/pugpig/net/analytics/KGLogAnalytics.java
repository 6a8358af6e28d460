/*
 * Turns each KGAnalytics callback into one PPLog line of the form "Analytics: name(arguments)".
 * Every override except setEnabled passes its own method name and its arguments to log, which
 * writes nothing while isEnabled() is false. describe shortens the arguments that are app objects,
 * such as a document to its uuid or a page control to its page number, and prints anything else
 * through String.valueOf. The two overrides that change state, setCustomUserProperties and
 * setEnabled, call the base first so the value is stored before anything is written. setEnabled
 * writes its line directly, so the switch is logged whether analytics are being turned on or off.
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
import com.altero.pugpig.util.PPLog;

import java.net.URL;
import java.util.ArrayList;

/**
 * Logs each analytics call through PPLog while analytics are enabled. KGAnalyticsManager adds one
 * by default.
 */
public class KGLogAnalytics extends KGAnalyticsContext
{
    /**
     * Builds a comma-separated list from the arguments in order. Primitives arrive boxed, and a
     * call with no arguments logs empty parentheses, as in "Analytics: trackLogin()".
     */
    private void log(String event, Object... arguments)
    {
        // Tested on every call, so setEnabled(false) silences logging at once. Because the test
        // comes first, no argument is described while disabled.
        if (isEnabled())
        {
            StringBuilder description = new StringBuilder();
            for (Object argument : arguments)
            {
                // The separator depends on what is already written, so the first argument gets
                // none: ("sub.monthly", "GBP") becomes "sub.monthly, GBP".
                description.append(description.length() > 0 ? ", " : "").append(describe(argument));
            }
            // For trackShare on a control showing page 4, with name "mail" and completed true,
            // this writes "Analytics: trackShare(page 4, mail, true)".
            PPLog.Log("Analytics: %s(%s)", event, description);
        }
    }

    /**
     * Maps an argument to short text; a null argument fails every instanceof test and ends at
     * String.valueOf, which yields "null".
     */
    private static String describe(Object argument)
    {
        if (argument instanceof Document)
        {
            // Only the uuid is written, so one document's events can be matched across log lines
            // without printing the whole document.
            return ((Document)argument).uuid();
        }
        else if (argument instanceof PagedDocControl)
        {
            // Prefixed so the number reads as a page, e.g. "page 12".
            return "page " + ((PagedDocControl)argument).pageNumber();
        }
        else if (argument instanceof AuthError)
        {
            // The error is reduced to its code, e.g. a code of 5 gives "error 5".
            return "error " + ((AuthError)argument).code();
        }
        else if (argument instanceof Dictionary)
        {
            // Logs what map() returns rather than the Dictionary object, so the text comes from
            // that map's own string form.
            return String.valueOf(((Dictionary)argument).map());
        }
        else if (argument instanceof ViewController || argument instanceof Scrapbook || argument instanceof SearchControl)
        {
            // These are named only by their runtime class, so their contents never reach the log;
            // a subclass instance shows its own simple name.
            return argument.getClass().getSimpleName();
        }
        // Strings, booleans, numbers, a Uri, a URL, lists and exceptions use their own toString;
        // an ArrayList of "a" and "b" prints as "[a, b]".
        return String.valueOf(argument);
    }

    @Override
    public void setVersion(String version)
    {
        // Most overrides below pass their own method name as the event, so the log line names the
        // callback that was made.
        log("setVersion", version);
    }

    @Override
    public void setAppName(String name)
    {
        log("setAppName", name);
    }

    @Override
    public void setFeedName(String name)
    {
        log("setFeedName", name);
    }

    @Override
    public void setCustomUserProperties(Dictionary properties)
    {
        // The base stores the value first. The line then shows the argument as passed, so a null
        // is logged as "null" even though an empty Dictionary is kept.
        super.setCustomUserProperties(properties);
        log("setCustomUserProperties", properties);
    }

    @Override
    public void syncSubscriberState()
    {
        log("syncSubscriberState");
    }

    @Override
    public void setScreen(String name)
    {
        log("setScreen", name);
    }

    @Override
    public void setScreen(String name, Document document)
    {
        // All three setScreen overloads log under the same name; they are told apart only by the
        // number and kind of arguments after the name.
        log("setScreen", name, document);
    }

    @Override
    public void setScreen(String name, Scrapbook scrapbook)
    {
        log("setScreen", name, scrapbook);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl)
    {
        // Logs the control as its current page, e.g. "setPageViewInPageControl(page 3)".
        log("setPageViewInPageControl", pageControl);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Document document)
    {
        log("setPageViewInPageControl", pageControl, document);
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook)
    {
        log("setPageViewInPageControl", pageControl, scrapbook);
    }

    @Override
    public void trackBackgroundPushReceived()
    {
        log("trackBackgroundPushReceived");
    }

    @Override
    public void trackBackgroundDownloadDeferred()
    {
        log("trackBackgroundDownloadDeferred");
    }

    @Override
    public void trackBackgroundPushFailed(String error)
    {
        log("trackBackgroundPushFailed", error);
    }

    @Override
    public void trackDeepLinkOpened(Uri uri)
    {
        log("trackDeepLinkOpened", uri);
    }

    @Override
    public void trackOPDSFeedChecked(String url)
    {
        log("trackOPDSFeedChecked", url);
    }

    @Override
    public void trackOPDSFeedError(String url)
    {
        log("trackOPDSFeedError", url);
    }

    @Override
    public void trackDownloadStart(Document document)
    {
        log("trackDownloadStart", document);
    }

    @Override
    public void trackDownloadEnd(Document document)
    {
        log("trackDownloadEnd", document);
    }

    @Override
    public void trackDownloadFailed(Document document)
    {
        log("trackDownloadFailed", document);
    }

    @Override
    public void trackDownloadCancelled(Document document)
    {
        log("trackDownloadCancelled", document);
    }

    @Override
    public void trackAutoDownloadStart(Document document)
    {
        log("trackAutoDownloadStart", document);
    }

    @Override
    public void trackAutoDownloadEnd(Document document)
    {
        log("trackAutoDownloadEnd", document);
    }

    @Override
    public void trackAutoDownloadFailed(Document document)
    {
        log("trackAutoDownloadFailed", document);
    }

    @Override
    public void trackFilterClicked(String filterName)
    {
        log("trackFilterClicked", filterName);
    }

    @Override
    public void trackTextResize(String size)
    {
        log("trackTextResize", size);
    }

    @Override
    public void trackLogin()
    {
        log("trackLogin");
    }

    @Override
    public void trackLoginFailedWithError(AuthError error)
    {
        log("trackLoginFailedWithError", error);
    }

    @Override
    public void trackLogout()
    {
        log("trackLogout");
    }

    @Override
    public void trackSubscriptionAction()
    {
        log("trackSubscriptionAction");
    }

    @Override
    public void trackSubscriptionChosen(String productIdentifier)
    {
        log("trackSubscriptionChosen", productIdentifier);
    }

    @Override
    public void trackSubscriptionPurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId)
    {
        // The price is boxed as a Double, so 4.99 in "GBP" logs as
        // "trackSubscriptionPurchase(sub.monthly, GBP, 4.99, c1, t1)" for those identifiers.
        log("trackSubscriptionPurchase", productIdentifier, currencyCode, price, contentId, transactionId);
    }

    @Override
    public void trackSingleIssuePurchase(String productIdentifier, String currencyCode, double price, String contentId, String transactionId)
    {
        log("trackSingleIssuePurchase", productIdentifier, currencyCode, price, contentId, transactionId);
    }

    @Override
    public void trackArchive(Document document)
    {
        log("trackArchive", document);
    }

    @Override
    public void trackDownloadAction(Document document)
    {
        log("trackDownloadAction", document);
    }

    @Override
    public void trackUpdateAction(Document document)
    {
        log("trackUpdateAction", document);
    }

    @Override
    public void trackDocumentOpen(Document document)
    {
        log("trackDocumentOpen", document);
    }

    @Override
    public void trackBuyAction(Document document)
    {
        log("trackBuyAction", document);
    }

    @Override
    public void trackRefreshAction(Document document)
    {
        log("trackRefreshAction", document);
    }

    @Override
    public void trackPreviewAction(Document document)
    {
        log("trackPreviewAction", document);
    }

    @Override
    public void trackPreviewOpen(Document document)
    {
        log("trackPreviewOpen", document);
    }

    @Override
    public void trackExternalLinkOpened(String link)
    {
        log("trackExternalLinkOpened", link);
    }

    @Override
    public void trackFullScreenImage(String url)
    {
        log("trackFullScreenImage", url);
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden)
    {
        // The boolean prints as true or false after the event name.
        log("trackTableOfContentsHidden", hidden);
    }

    @Override
    public void trackTableOfContentsItemClicked()
    {
        log("trackTableOfContentsItemClicked");
    }

    @Override
    public void trackNavigatorHidden(boolean hidden)
    {
        log("trackNavigatorHidden", hidden);
    }

    @Override
    public void trackNavigatorItemClicked()
    {
        log("trackNavigatorItemClicked");
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook)
    {
        log("trackAddToScrapbook", scrapbook);
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook)
    {
        log("trackRemoveFromScrapbook", scrapbook);
    }

    @Override
    public void trackCustomHTMLInteraction(String name)
    {
        log("trackCustomHTMLInteraction", name);
    }

    @Override
    public void trackShareOpened()
    {
        log("trackShareOpened");
    }

    @Override
    public void trackShare(PagedDocControl control, String name, boolean completed)
    {
        // completed is logged as its boolean value, so two shares on the same page, one with true
        // and one with false, differ only in the last field.
        log("trackShare", control, name, completed);
    }

    @Override
    public void trackSearchOpened()
    {
        log("trackSearchOpened");
    }

    @Override
    public void trackSearchPerformed(SearchControl control)
    {
        // The search control is named only by its class, so nothing the control holds appears in
        // the line.
        log("trackSearchPerformed", control);
    }

    @Override
    public void trackSoundPlayerOpened()
    {
        log("trackSoundPlayerOpened");
    }

    @Override
    public void trackSoundStarted(String label)
    {
        log("trackSoundStarted", label);
    }

    @Override
    public void trackSoundStopped(String label)
    {
        log("trackSoundStopped", label);
    }

    @Override
    public void trackPromoClicked(String promoID)
    {
        log("trackPromoClicked", promoID);
    }

    @Override
    public void trackProductShared(String publicationId)
    {
        log("trackProductShared", publicationId);
    }

    @Override
    public void trackProductShopped(String publicationId)
    {
        log("trackProductShopped", publicationId);
    }

    @Override
    public void trackProductTapped(String publicationId)
    {
        log("trackProductTapped", publicationId);
    }

    @Override
    public void trackWishlistAdd(String publicationId)
    {
        log("trackWishlistAdd", publicationId);
    }

    @Override
    public void trackWishlistRemove(String publicationId)
    {
        log("trackWishlistRemove", publicationId);
    }

    @Override
    public void trackWishlistClear(String publicationId)
    {
        log("trackWishlistClear", publicationId);
    }

    @Override
    public void trackWishlistShare(String publicationId)
    {
        log("trackWishlistShare", publicationId);
    }

    @Override
    public void trackUserDataCapture()
    {
        log("trackUserDataCapture");
    }

    @Override
    public void trackUserDataCaptureSkipped()
    {
        log("trackUserDataCaptureSkipped");
    }

    @Override
    public void trackUserDataCaptureFailedWithError(Exception error)
    {
        // An exception prints through its toString: its class name, followed by its message when
        // it has one.
        log("trackUserDataCaptureFailedWithError", error);
    }

    @Override
    public void trackCurrentScreenEvent(String name, String value, ArrayList<String> parameters)
    {
        // The parameters are printed as one list after the value, e.g.
        // "trackCurrentScreenEvent(share, mail, [a, b])".
        log("trackCurrentScreenEvent", name, value, parameters);
    }

    @Override
    public void trackCurrentScreenEvent(String name, ArrayList parameters)
    {
        log("trackCurrentScreenEvent", name, parameters);
    }

    @Override
    public void trackBackgroundEvent(String name, ArrayList parameters)
    {
        log("trackBackgroundEvent", name, parameters);
    }

    @Override
    public void trackBackgroundEvent(String name, Document document, ArrayList parameters)
    {
        // The document shows as its uuid, between the name and the parameter list.
        log("trackBackgroundEvent", name, document, parameters);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        // The flag is stored before the line is written. This line skips log, so it is written
        // even when the call turns analytics off, which log would suppress.
        super.setEnabled(enabled);
        PPLog.Log("Analytics: setEnabled(%s)", enabled);
    }

    @Override
    public void trackApplicationWillEnterForeground()
    {
        log("trackApplicationWillEnterForeground");
    }

    @Override
    public void trackApplicationDidEnterBackground()
    {
        log("trackApplicationDidEnterBackground");
    }

    @Override
    public void trackViewWillAppear(ViewController controller)
    {
        // Only the controller's class name is written, so two screens of the same class log alike.
        log("trackViewWillAppear", controller);
    }

    @Override
    public void trackViewWillDisappear(ViewController controller)
    {
        log("trackViewWillDisappear", controller);
    }

    @Override
    public void trackFirstRun()
    {
        log("trackFirstRun");
    }

    @Override
    public void trackNotificationsChanged(boolean enable)
    {
        log("trackNotificationsChanged", enable);
    }

    @Override
    public void trackMobileDownloadsChanged(boolean enable)
    {
        log("trackMobileDownloadsChanged", enable);
    }

    @Override
    public void trackWifiDownloadsChanged(boolean enable)
    {
        log("trackWifiDownloadsChanged", enable);
    }

    @Override
    public void trackApplicationReset()
    {
        log("trackApplicationReset");
    }

    @Override
    public void trackAutoArchiveDurationChanged(int duration)
    {
        // The int duration is written as a plain number.
        log("trackAutoArchiveDurationChanged", duration);
    }

    @Override
    public void trackNightModeChanged(boolean enable)
    {
        log("trackNightModeChanged", enable);
    }

    @Override
    public void trackDownloadError(Document document, String description, URL url)
    {
        // A null description or URL prints as "null" rather than being left out, so the three
        // fields keep their places.
        log("trackDownloadError", document, description, url);
    }

    @Override
    public void trackDeveloperEvent(String eventName)
    {
        // The event name is logged as given, after "trackDeveloperEvent".
        log("trackDeveloperEvent", eventName);
    }
}
