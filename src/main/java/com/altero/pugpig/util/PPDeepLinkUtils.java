/*
 * Resolves a deep link to an edition and opens it at the linked page. loadDeepLink builds an
 * instance, which refreshes the OPDS feed and then runs DownloadTask. The task fetches the linked
 * page off the main thread and reads the edition ID from its DCTERMS.isPartOf meta tag. Back on
 * the main thread it opens the edition, or previews it and opens it on a state change or after a
 * 60-second timeout, or falls back to the browser. The shared url field is cleared once the
 * edition opens, so an instance opens it at most once.
 */
package com.altero.pugpig.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.StartViewController;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPDeepLinkUtils {

    /**
     * The deep link being resolved; openURL sets it to null after opening, which turns any later
     * openURL call into a no-op.
     */
    URL url;

    public static final String PUSH_TRIGGER_FLAG = "triggered_by_push";
    public static final String STORE_FRONT = "storefront";
    public static final String CONTENT = "content";
    public static final String SETTINGS = "settings";
    public static final String PREVIEWFEED = "previewfeed";
    public static final String ACCOUNT = "account";
    public static final String LOGIN = "login";
    public static final String SCRAPBOOK = "scrapbook";
    public static final String DOWNLOAD = "download";
    public static final String SUBSCRIBE = "subscribe";
    public static final String TITLE_URL_PARAM = "title";
    public static final String PROVIDER_URL_PARAM = "provider";
    public static final String CODE_URL_PARAM = "code";
    public static final String PAGE_URL_PARAM = "pageURL";
    public static final String INDEX_URL_PARAM = "index";
    public static final String EDITION_ID_PARAM = "editionID";

    /**
     * Returns null for a null string and for any link that is not a download link; download links
     * get the push flag added as an extra query parameter.
     */
    public static Uri deepLinkReceivedUri(String uriString)
    {
        Uri uri = null;

        if (uriString != null)
        {
            uriString += uriString.contains("?") ? "&" : "?";

            if (uriString.contains("://"+ DOWNLOAD+"?"))
            {
                uriString += uriString.contains("?") ? "&" : "?";
                uriString += PUSH_TRIGGER_FLAG;
                uri = Uri.parse(uriString);
            }
        }
        return uri;
    }

    public static Uri deepLinkClickedUri(String uriString)
    {
        Uri uri = null;
        if (uriString != null) {
            uriString += uriString.contains("?") ? "" : "?";
            uriString = uriString.replace("://" + DOWNLOAD + "?", "://" + CONTENT + "?");
            uri = Uri.parse(uriString);
        }
        return uri;
    }
    /**
     * True only means the resolver was started, since the work goes on asynchronously; false means
     * building the URL threw, for example on a null uri or a scheme java.net.URL has no handler
     * for.
     */
    public static boolean loadDeepLink(Uri uri, WeakReference<StartViewController> startViewControllerWeakReference )
    {
        PPLog.Log("DeepLinkDownloader: Link = %s", uri);
        boolean success = true;

        try
        {
            new PPDeepLinkUtils(new URL(uri.toString()), startViewControllerWeakReference);
        }
        catch (Exception e)
        {
            success = false;
        }

        return success;
    }

    /**
     * Compiled on first construction and shared by all instances; group 1 captures the content
     * attribute of a DCTERMS.isPartOf meta tag in any letter case, and at least one whitespace
     * character must come before the closing ">" or "/>".
     */
    static Pattern dctermsIsPartOfPattern;

    // StartViewController to be notified when the content deep link has finished
    private final WeakReference<StartViewController> startViewControllerWeakReference;

    private PPDeepLinkUtils(final URL url, WeakReference<StartViewController> svcWeakReference)
    {
        this.url = url;
        startViewControllerWeakReference = svcWeakReference;

        if (dctermsIsPartOfPattern == null)
        {
            dctermsIsPartOfPattern = Pattern.compile("<meta\\s+name=\\\"DCTERMS.isPartOf\\\"\\s+content=\\\"([^\"]+)\\\"\\s+/?>", Pattern.CASE_INSENSITIVE);
        }

        final AppDelegate appDelegate = (AppDelegate)Application.delegate();
        final URL opds = URLUtils.URLWithString(appDelegate.activeEndpoint());

        // Without an active endpoint the feed cannot be refreshed, so the splash screen is shown
        // and no download task runs.
        if (opds == null)
        {
            PPLog.Log("DeepLinkDownloader: No endpoint found, aborting");
            appDelegate.showSplashScreen();
        }
        else
        {
            final DownloadTask task = new DownloadTask();
            // The feed is refreshed first so that DocumentManager can find the edition the link
            // names; the task starts from the callback even when the refresh reports an error.
            DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(opds, true, new DocumentManager.OPDSResponseHandler() {
                @Override
                public void apply(int newAdditions, Exception e) {
                    PPLog.Log("DeepLinkDownloader: OPDS new additions = %s, error = %s", newAdditions, e);
                    appDelegate.setOPDSUpdated(opds, e);
                    task.execute();
                }
            });
        }
    }

    /**
     * doInBackground fetches the page off the main thread, and onPostExecute acts on the edition
     * ID it returns on the main thread.
     */
    private class DownloadTask extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... args)
        {
            // Stays null when the page cannot be read, has no matching tag, or the fetch throws;
            // only the first matching tag is used.
            String editionID = null;

            try
            {
                String contents = StringUtils.stringWithContentsOfURL(url);

                if (contents != null)
                {
                    Matcher matcher = dctermsIsPartOfPattern.matcher(contents);

                    if (matcher.find())
                    {
                        editionID = matcher.group(1);
                        PPLog.Log("DeepLinkDownloader: Edition ID = %s", editionID);
                    }
                }
            }
            catch (Exception e)
            {
                PPLog.Log("DeepLinkDownloader: Exception %s", e);
            }

            return editionID;
        }

        @Override
        protected void onPostExecute(String editionID)
        {
            AppDelegate appDelegate = (AppDelegate)Application.delegate();

            try
            {
                Document doc = DocumentManager.sharedManager().documentWithUuid(editionID);

                // An edition already in state 5 opens at once; one that can be fetched
                // automatically is previewed and opens on reaching state 5 or when the timeout
                // fires, whichever comes first.
                if (doc != null && doc.state() == 5)
                {
                    PPLog.Log("DeepLinkDownloader: Opening doc: %s", doc.uuid());
                    openURL(doc);
                }
                else if (PPDocumentUtils.canDownloadAutomatically(doc))
                {
                    PPLog.Log("DeepLinkDownloader: Downloading: %s", doc.uuid());
                    doc.addObserver(this, "state", Observable.OptionNew, null);
                    PPDocumentUtils.preview(doc, PPDocumentUtils.RequestedBy.System);
                    // The delay is in seconds, since PPDispatchUtils passes its delaySeconds
                    // argument to this same call; openURL cancels this request if the state change
                    // arrives first.
                    Dispatch.performSelectorAfterDelay(this, "documentTimeout", doc, 60);
                } else {
                    PPLog.Log("DeepLinkDownloader: No edition was found with this id: %s", editionID);
                    // With no usable edition, the app returns to the document picker and shows the
                    // link in the browser.
                    appDelegate.returnToDocumentPicker(new RunnableWith<ViewController>() {
                        public void run(ViewController parm) {
                            PPBrowserHelper.openURL(url, false);
                        }
                    });
                    closeSplash();
                }
            }
            catch (Exception e)
            {
                // Any failure while resolving falls back to the splash screen.
                PPLog.Log("DeepLinkDownloader: Exception %s", e);
                appDelegate.showSplashScreen();
            }
        }

        private void openURL(Document doc)
        {
            // Both the state observer and the timeout call this, and url is cleared below after
            // the first run, so the edition opens only once.
            if (url != null)
            {
                Dispatch.cancelPreviousPerformRequest(this);

                try
                {
                    // The NullPointerException this call can raise is ignored so that opening
                    // still goes ahead.
                    doc.removeObserver(this, "state");
                }
                catch (NullPointerException e)
                {
                }

                AppDelegate appDelegate = (AppDelegate)Application.delegate();
                // The deep link is mapped into the edition's local cache, so the document opens at
                // the cached copy of the linked page.
                URL cacheURL = doc.cache().cacheURLForURL(url);

                PPLog.Log("DeepLinkDownloader: Cache URL = %s", cacheURL);

                if (doc.dataSource() != null)
                {
                    // The page number is only logged; openDocument gets the cache URL, not the
                    // number.
                    Integer pageNumber = doc.dataSource().pageNumberForURL(cacheURL);
                    PPLog.Log("DeepLinkDownloader: Page number = %s", pageNumber);
                }
                else
                {
                    PPLog.Log("DeepLinkDownloader: Can't resolve because document %s has no datasource", doc.uuid());
                }

                appDelegate.openDocument(doc, cacheURL);
                url = null;

                closeSplash();
            }
        }

        /**
         * Receives the state changes registered in onPostExecute and opens the edition once its
         * state reaches 5.
         */
        public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
        {
            if (keyPath.equals("state"))
            {
                Document doc = (Document)object;

                if (doc.state() == 5)
                {
                    openURL(doc);
                }
            }
        }

        // Invoked by name through Dispatch.performSelectorAfterDelay
        private void documentTimeout(Document doc)
        {
            PPLog.Log("DeepLinkDownloader: Timeout, opening anyway");
            // Opens even when the download has not finished.
            openURL(doc);
        }

        private void closeSplash()
        {
            // The controller is held weakly, so it may be absent or already collected; in either
            // case nothing is notified.
            if (startViewControllerWeakReference != null)
            {
                StartViewController startViewController = startViewControllerWeakReference.get();

                if (startViewController != null)
                {
                    startViewController.finishedContentDeepLink();
                }
            }
        }
    }
}
