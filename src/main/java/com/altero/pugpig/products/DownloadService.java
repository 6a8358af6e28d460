/*
 * Runs one automatic or requested download per job on the JobIntentService worker thread.
 * downloadDocument resets the fields left by an earlier job, applies the push-time network rules
 * and asks DocumentManager to refresh the feed. The feed callback picks the document and starts
 * exitAfterDocumentDownload, which reschedules itself through a Handler until one of its branches
 * counts jobEnded down. onHandleWork only waits on that latch, so the callback thread does all the
 * work. For push-triggered jobs, each outcome is reported to KGAnalyticsManager as deferred or as
 * failed with a reason.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

/**
 * Refreshes the OPDS feed, picks the requested or most recent document, downloads it, and polls
 * until it finishes, fails or stalls. Every path ends the job with jobEnded, and the job, one at a
 * time, lasts until then.
 */
public class DownloadService extends JobIntentService {

    /**
     * Allows one download call per job: if the document falls back to new or updated after that
     * call, the next poll ends the job instead of retrying.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 1;
    /**
     * How long, in seconds, the progress value may stay exactly the same before the job gives up.
     */
    private static final int NO_PROGRESS_TIMEOUT = 60; // In seconds
    /**
     * Target of the polling loop; null until the feed callback picks a document.
     */
    private Document document;
    /**
     * Time at which progress was first seen unchanged after its last move; null while it keeps
     * moving.
     */
    private Date lastProgressUnchanged;
    /**
     * Progress seen on the previous poll; it starts at -1, so the first real value counts as
     * movement.
     */
    private float lastProgress;
    private int downloadAttempts;
    /**
     * Chooses the requester passed to the download and whether failures are reported to analytics.
     */
    private boolean triggeredByPush = false;
    /**
     * A fresh one-count latch per job; each exit path counts it down once, which releases
     * onHandleWork.
     */
    private CountDownLatch jobEnded;


    /**
     * The URI goes in as intent data; editionID and triggered_by_push are read from its query.
     */
    public static void enqueueWork(Context context, Uri itemUri) {
        PPLog.Log("DownloadService: enqueueWork: %s", itemUri);
        Intent intent = new Intent(context, DownloadService.class)
            .setData(itemUri);
        enqueueWork(context, DownloadService.class, 102, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        PPLog.Log("DownloadService: onHandleWork: %s", intent);
        Uri itemUri = intent.getData();
        // Created before downloadDocument runs, so the early returns that count it down find it in
        // place.
        jobEnded = new CountDownLatch(1);
        downloadDocument(itemUri);
        // The feed and the download answer on the main thread; the job holds until they end it
        try {
            // An interruption just lets the method return, and the job ends.
            jobEnded.await();
        } catch (InterruptedException e) {
            // The job was stopped
        }
    }

    private void downloadDocument(Uri itemUri) {
        // The same service instance can handle several jobs in turn, so every per-job field is
        // reset here.
        document = null;
        downloadAttempts = 0;
        lastProgressUnchanged = null;
        lastProgress = -1;
        // Without an editionID, the most recent document is used once the feed has loaded.
        String editionID = itemUri != null ? itemUri.getQueryParameter("editionID") : null;
        triggeredByPush = itemUri != null && itemUri.getBooleanQueryParameter("triggered_by_push", false);
        final AppDelegate appDelegate = (AppDelegate) Application.delegate();
        if(triggeredByPush) {
            PPLog.Log("DownloadService: Triggered by push: NetworkReachability:%s AllowMobile:%s AllowWifi:%s",
                NetworkReachability.networkReachabilityState(),
                appDelegate.allowMobileAutomaticDownloads() ? "Y" : "N",
                appDelegate.allowWifiAutomaticDownloads() ? "Y" : "N");
            // If both kinds of network are allowed, any network state passes; otherwise the
            // current network must be an allowed type. Example: mobile allowed, wifi not,
            // currently on Wifi gives false, and the download is deferred.
            boolean allowDownload =
                (appDelegate.allowMobileAutomaticDownloads() && appDelegate.allowWifiAutomaticDownloads()) ||
                (appDelegate.allowMobileAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Mobile) ||
                (appDelegate.allowWifiAutomaticDownloads() && NetworkReachability.networkReachabilityState() == NetworkReachability.State.Wifi);
            if(!allowDownload) {
                PPLog.Log("DownloadService: Not allowed to use network, aborting");
                KGAnalyticsManager.sharedInstance().trackBackgroundDownloadDeferred();
                jobEnded.countDown();
                return;
            }
        }
        final URL opdsFeedURL = URLUtils.URLWithString(appDelegate.activeEndpoint());
        if (opdsFeedURL == null) {
            PPLog.Log("DownloadService: No endpoint found, aborting");
            if(triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoEndpoint");
            jobEnded.countDown();
            return;
        }
        PPLog.Log("DownloadService: Updating OPDS %s", opdsFeedURL.toString());
        DocumentManager.sharedManager().addDocumentsFromOPDSFeedURL(opdsFeedURL, true, new DocumentManager.OPDSResponseHandler() {
            @Override
            public void apply(int newAdditions, Exception error) {
                PPLog.Log("DownloadService: OPDS updated");
                // This callback runs even when the refresh failed; the error is passed on and the
                // document is looked up among those already known.
                appDelegate.setOPDSUpdated(opdsFeedURL, error);
                // Resume downloads once the OPDS feed has been updated
                DocumentManager.sharedManager().resumeDownloads();
                Document document = null;
                if (editionID != null) {
                    document = DocumentManager.sharedManager().documentWithUuid(editionID);
                }
                else if (DocumentManager.sharedManager().documents().size() > 0) {
                    PPLog.Log("DownloadService: No edition ID specified, fetching latest document");
                    document = DocumentManager.sharedManager().mostRecentDocument();
                }
                // When the download is refused, the first matching check decides the reason, e.g.
                // a downloaded document that also needs authorisation reports NoNewDocument.
                if(PPDocumentUtils.canDownloadAutomatically(document)) {
                    PPLog.Log("DownloadService: Automatically downloading edition '%s'", document.uuid());
                    // Stored in the field because the polling loop reads it on every later run.
                    DownloadService.this.document = document;
                    exitAfterDocumentDownload();
                } else {
                    if(document == null) {
                        PPLog.Log("DownloadService: Document '%s' %s",
                            editionID != null ? editionID : "(null)",
                            "could not be found");
                        if(triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoDocument");
                    } else if (document.state() == 5) { // downloaded
                        PPLog.Log("DownloadService: Document '%s' %s",
                            document.uuid(), "is already downloaded");
                        if(triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("NoNewDocument");
                    } else if (document.requiresAuthorisation()) {
                        PPLog.Log("DownloadService: Document '%s' %s (%s preview)",
                            document.uuid(), "access denied",
                            PPDocumentUtils.hasPreview(document) ? "has" : "no");
                        if(triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("FailedToAuth");
                    } else {
                        PPLog.Log("DownloadService: Document '%s' %s", document.uuid(), "unknown error");
                        if (triggeredByPush)
                            KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("Unknown");
                    }
                    // Each refusal ends the job here; an accepted download ends it later inside
                    // the polling loop.
                    jobEnded.countDown();
                }
            }
        });
    }

    /**
     * Starts the download of the target document if needed and checks its
     * progress every half second until it is downloaded, fails or stalls.
     */
    private void exitAfterDocumentDownload() {
        // Re-entered every 500 ms until one of the branches that end the job is reached.
        if (document == null) {
            // Each run checks in this order: a missing document, the terminal states, starting the
            // download, then stall detection. Only when all pass is the next check scheduled.
            PPLog.Log("DownloadService: No document, aborting");
            if(triggeredByPush) KGAnalyticsManager.sharedInstance().trackBackgroundPushFailed("DownloadAborted");
            jobEnded.countDown();
        } else if (document.state() == 5) { // downloaded
            PPLog.Log("DownloadService: Downloaded %s, finished", document.uuid());
            jobEnded.countDown();
        } else if (document.state() == 6) { // clearing
            PPLog.Log("DownloadService: Document %s is clearing, aborting",
                document.uuid());
            jobEnded.countDown();
        } else if (!startedDownloadingDocument()) {
            PPLog.Log("DownloadService: Unable start downloading document %s, aborting",
                document.uuid());
            jobEnded.countDown(); // Can't start download for some reason. End the job
        } else if (!makingProgress()) {
            PPLog.Log("DownloadService: Failed to make any download progress before timeout (%s), aborting",
                document.uuid());
            jobEnded.countDown(); // Giving up. End the job
        } else {
            PPLog.Log("DownloadService: Downloading %s, state: %d, progress: %f",
                document.uuid(), document.state(), document.downloadProgress());
            // The Handler binds to the Looper of the current thread, the feed callback's thread,
            // so every later check runs there too.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitAfterDocumentDownload();
                }
            }, 500); // Check every .5 seconds
        }
    }

    /**
     * Returns true while a download is under way or has just been started. States other than new
     * or updated (authorising, downloading, processing, requires authorisation) count as under
     * way; states 5 and 6 are handled before this is called.
     */
    private boolean startedDownloadingDocument() {
        try {
            if (document.state() == 0 ||
                document.state() == 1) { // new or updated
                // With MAX_DOWNLOAD_ATTEMPTS at 1, the first poll starts the download, and any
                // later poll that finds new or updated returns false.
                if (downloadAttempts < MAX_DOWNLOAD_ATTEMPTS) {
                    downloadAttempts++;
                    PPLog.Log("DownloadService: Downloading %s", document.uuid());
                    if (triggeredByPush) {
                        PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.Push);
                    } else {
                        PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
                    }
                    return true;
                } else {
                    PPLog.Log("DownloadService: Reached max download attempts (%d) for %s ",
                        downloadAttempts, document.uuid());
                    return false;
                }
            } else {
                // Expected to enter this state after download start until download complete
                return true;
            }
        } catch (Exception e) {
            // An exception from the state read or the download call is logged and counts as not
            // started, which ends the job.
            PPLog.Log("DownloadService: Download error: %s ", e.getLocalizedMessage());
        }
        return false;
    }

    private boolean makingProgress() {
        // Any change in the value, up or down, counts as movement and clears the stall timer.
        if (lastProgress != document.downloadProgress()) {
            lastProgressUnchanged = null;
            lastProgress = document.downloadProgress();
            return true;
        } else if (lastProgressUnchanged == null) {
            // The first unchanged poll only starts the timer; it does not fail.
            lastProgressUnchanged = new Date();
            return true;
        } else {
            // Counts whole seconds, truncated: if progress was unchanged from time t, a poll at
            // t+59.9 gives 59 and continues, while one at t+60.2 gives 60 and ends the job.
            long elapsed = (new Date().getTime() - lastProgressUnchanged.getTime()) / 1000;
            if (elapsed < NO_PROGRESS_TIMEOUT) {
                return true;
            } else {
                PPLog.Log("DownloadService: Reached no progress download timeout (%d seconds) for %s ",
                    elapsed, document.uuid());
                return false;
            }
        }
    }
}
