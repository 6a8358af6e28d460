/*
 * Decides what happens when a newsstand issue asset fails to download, adds headers to outgoing
 * requests, and chooses which document errors reach the user. A failing connection is mapped to
 * its asset download, then its issue, then the document whose UUID is the issue name. Each asset
 * URL path gets up to three retries, counted in failedDownloadURLs and run on the main queue. An
 * HTTP 401 or 403 on a document that requires authorisation puts it in state 1 in
 * authFailedDocuments. When that issue's download-completed notification arrives, the document is
 * unauthorised, moved to state 2 and purchased again, and shouldDisplayError hides errors for
 * documents in state 1.
 */
package com.altero.pugpig.net.newsstand;

import android.os.Build;
import android.util.Base64;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

public class PPDownloadDelegate
{
    // Asset URL paths against number of retries
    private final Dictionary failedDownloadURLs = new Dictionary();
    // Document UUIDs against authorisation failure state
    private final Dictionary authFailedDocuments = new Dictionary();

    /**
     * The handler is named by the string "downloadCompleted", which matches the package-private
     * method below, so the two names must stay in step.
     */
    public PPDownloadDelegate()
    {
        // Listen to Download completed notifications
        NotificationCenter.addObserver(this, "downloadCompleted", Issue.DownloadCompletedNotification, null);
    }

    /**
     * Returns true only when a retry has been scheduled. False means the failure is final: the
     * document is unknown, there is no network, the document has already failed, or three retries
     * are used up. The authorisation check runs before all of these, so it is recorded even when
     * false is returned.
     */
    public boolean connectionDidFailWithError(final URLConnection connection, Exception exception)
    {
        if (connection == null)
            return false;

        // The connection is cast to AssetURLConnection, so any other connection type throws here
        // rather than returning false.
        final Document document = documentForConnection((AssetURLConnection) connection);
        if (document == null)
            return false;

        // Check to see if the error message is unauthorised
        if (exception != null && exception instanceof DomainError)
        {
            DomainError error = (DomainError)exception;
            // Only 401 or 403 in the HTTP domain on a document that requires authorisation counts
            // as an authorisation failure. The failure still falls through to the retry logic
            // below.
            if (error.domain().equals("HTTP") &&
                    (error.code() == 401 || error.code() == 403) &&
                    document.requiresAuthorisation())
            {
                // State 1 is set only when no entry exists, so the log and the analytics event
                // fire once per document until downloadCompleted changes or removes the entry.
                if (authFailedDocuments.objectForKey(document.uuid()) == null)
                {
                    authFailedDocuments.setInteger(1, document.uuid());
                    PPLog.Log("Document %s did not authenticate", document.uuid());
                    KGAnalyticsManager.sharedInstance().trackDownloadError(document, "Document did not authenticate", null);
                }
            }
        }

        // If the network is not reachable, we just bomb out
        final URL assetURL = connection.originalRequest().URL();
        final String badURLPath = assetURL.getPath();
        if (!NetworkReachability.isNetworkReachable())
        {
            PPLog.Log("No network, so asset failed: %s", badURLPath);
            return false;
        }

        // If the document download has already failed, don't try again
        if (PPDocumentUtils.downloadFailed(document))
        {
            PPLog.Log("Download already failed, so asset failed: %s", badURLPath);
            return false;
        }

        // The counter is keyed by URL path alone, so the same path on different hosts or with
        // different queries shares one count. Below 3 a retry is scheduled and the count rises by
        // one, and at 3 the failure is final.
        int requeueCount = failedDownloadURLs.integerForKey(badURLPath);
        String errorMessage = messageForConnectionException(exception);
        PPLog.Log("Asset failing (attempt %d): %s (error: %s)", requeueCount, badURLPath, errorMessage);

        // Analytics sees the asset URL only on this final failure, not on the failures that were
        // retried.
        if (requeueCount >= 3)
        {
            KGAnalyticsManager.sharedInstance().trackDownloadError(document, errorMessage, assetURL);
            return false;
        }

        // If we failed less than 3 times, then re-try the download
        requeueCount++;
        // The raised count is stored before the retry is posted, so if the retried request fails
        // its failure reads the new value.
        failedDownloadURLs.setInteger(requeueCount, badURLPath);

        PPLog.Log("Asset retrying (attempt %d): %s", requeueCount, badURLPath);

        // The retry runs later on the main queue, so this method returns true before the asset is
        // requested again.
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run()
            {
                requeueAsset(assetURL, document);
            }
        });

        return true;
    }

    /**
     * Asks the document to download just this one asset URL again. A null document or URL makes
     * the retry do nothing.
     */
    private void requeueAsset(URL assetURL,Document doc)
    {
        if (doc == null || assetURL == null)
            return;

        doc.downloadURL(assetURL);
    }

    /**
     * Returns false to hide an error. Only a KGDocumentErrorDomain error whose userInfo carries a
     * KGDocumentUUID can be hidden. It is hidden when that document is in state 1, waiting for its
     * credentials to be renewed, or when it is the document currently being cancelled. Every other
     * exception returns true.
     */
    public boolean shouldDisplayError(Exception exception, String title, String message)
    {
        if (exception != null && exception instanceof DomainError)
        {
            DomainError error = (DomainError)exception;
            if (error.domain().equals("KGDocumentErrorDomain"))
            {
                if (error.userInfo() != null)
                {
                    String uuid = (String)error.userInfo().objectForKey("KGDocumentUUID");
                    if (uuid != null)
                    {
                        Object obj = authFailedDocuments.objectForKey(uuid);
                        // State 2 does not hide the error, so a failure after credentials have
                        // already been renewed once is shown.
                        if (obj != null && ((Integer)obj) == 1)
                            return false;

                        Document documentBeingCancelled = ((AppDelegate)Application.delegate()).documentBeingCancelled.get();
                        if (documentBeingCancelled != null && documentBeingCancelled.uuid().equals(uuid))
                            return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Called before a request is sent. It may add an encoding header, a Basic Authorization header
     * and a country override header.
     */
    public void willSendRequest(URLRequest request)
    {
        // On API 19 and below, ask for uncompressed responses
        if (Build.VERSION.SDK_INT <= 19)
        {
            request.setHTTPHeaderField("Accept-Encoding", "identity");
        }

        AppDelegate delegate = ((AppDelegate)Application.delegate());

        // If we have a supplied username:password combo and no authorization header has been set, add it
        if (delegate.activeGlobalAuthCredentials() != null &&
                request.allHTTPHeaderFields().objectForKey("Authorization") == null)
        {
            // Credentials are added only when global credentials exist, no Authorization header is
            // set yet, and the request host equals the host of the active endpoint. Requests to
            // any other host get no credentials.
            if (delegate.activeEndpoint() != null)
            {
                URL activeEndpointURL = URLUtils.URLWithString(delegate.activeEndpoint());
                if (activeEndpointURL != null &&
                        request.URL().getHost().equals(activeEndpointURL.getHost()))
                {
                    // The credentials string is encoded as UTF-8 and then as Base64 with no line
                    // breaks. For example, "user:pass" gives the header value "Basic
                    // dXNlcjpwYXNz".
                    String authString = Base64.encodeToString(StringUtils.stringDataUsingEncoding(delegate.activeGlobalAuthCredentials(), "UTF-8"), Base64.NO_WRAP);
                    authString = PPStringUtils.machineFormat("Basic %s", authString);
                    request.setHTTPHeaderField("Authorization", authString);
                }
            }
        }

        // If the user has an active override country, add that
        if (delegate.activeForcedNetworkCountryCode() != null)
        {
            request.setHTTPHeaderField("X-Pugpig-Force-Country", delegate.activeForcedNetworkCountryCode());
        }
    }

    /**
     * Returns null when the connection has no asset download or the download has no issue.
     * Otherwise the issue name is used as the document UUID.
     */
    private Document documentForConnection(AssetURLConnection connection)
    {
        AssetDownload assetDownload = connection.newsstandAssetDownload;
        if (assetDownload != null)
        {
            Issue issue = assetDownload.issue;
            if (issue != null)
            {
                return DocumentManager.sharedManager().documentWithUuid(issue.name);
            }
        }

        return null;
    }

    /**
     * Uses the exception's localized message. If a RejectedExecutionException has no message, "Too
     * many concurrent downloads" is used instead, and any remaining null becomes "(unknown)".
     */
    private String messageForConnectionException(Exception e)
    {
        String returnMessage = null;
        if (e != null)
        {
            returnMessage = e.getLocalizedMessage();
            if (returnMessage == null && e instanceof RejectedExecutionException)
                returnMessage = "Too many concurrent downloads";
        }


        if (returnMessage == null)
            returnMessage = "(unknown)";

        return returnMessage;
    }

    // Notification handlers
    void downloadCompleted(Notification notification)
    {
        // Clear out old editions now that a download has completed
        ((AppDelegate)Application.delegate()).clearOldEditions();

        // Old editions are cleared on every completion, but authorisation handling runs only when
        // some document is being tracked. The notification object must be an Issue, and its name
        // is looked up as the document UUID.
        if (authFailedDocuments.count() > 0) {
            final Issue issue = (Issue) notification.object();
            final Document completedDoc = DocumentManager.sharedManager().documentWithUuid(issue.name());
            if (completedDoc != null) {
                Object obj = authFailedDocuments.objectForKey(completedDoc.uuid());
                // State 1 becomes state 2 before the purchase is posted. A later completion for
                // the same document therefore reaches the else branch and removes the entry
                // instead of renewing the credentials again.
                if (obj != null && ((Integer) obj) == 1) {
                    PPLog.Log("Attempting to renew credentials for %s", completedDoc.uuid());
                    completedDoc.unAuthorise();
                    authFailedDocuments.setInteger(2, completedDoc.uuid());

                    // Dispatch the purchase back to the main queue
                    Dispatch.mainQueue().post(new Runnable() {
                        @Override
                        public void run()
                        {
                            PPDocumentUtils.purchase(completedDoc, PPDocumentUtils.RequestedBy.System);
                        }
                    });
                } else {
                    // Any other state, including 2, is dropped. After one renewal attempt the
                    // document stops being tracked.
                    authFailedDocuments.removeObjectForKey(completedDoc.uuid());
                }
            }
        }
    }
}
