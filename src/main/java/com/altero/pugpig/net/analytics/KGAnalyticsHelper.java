package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;

import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reports the downloads of the documents to the analytics: it watches each document's state and
 * tracks a download's start, end and failure (a cancel is tracked where it is asked for), as an
 * automatic download when the document was marked so. It also makes the analytics that the
 * configuration names.
 */
public class KGAnalyticsHelper
{
    private static final int kDownloading = 3;
    private static final int kProcessing = 4;

    private static KGAnalyticsHelper sharedInstance;

    private KGAnalyticsManager _analytics;
    private final Map<Document, Boolean> _observedDocuments = new WeakHashMap<>();
    private final HashSet<String> _automaticDownloads = new HashSet<>();

    public static synchronized void createSharedInstanceWithAnalytics(KGAnalyticsManager analytics)
    {
        if (sharedInstance == null)
        {
            sharedInstance = new KGAnalyticsHelper();
            NotificationCenter.addObserver(sharedInstance, "observeDocuments", DocumentManager.OPDSChangedNotification, null);
            NotificationCenter.addObserver(sharedInstance, "observeDocuments", "PPDocumentSetChanged", null);
        }
        sharedInstance._analytics = analytics;
        sharedInstance.observeDocuments();
    }

    // Made with the shared analytics manager when nothing has created it yet.
    public static synchronized KGAnalyticsHelper sharedInstance()
    {
        if (sharedInstance == null)
        {
            createSharedInstanceWithAnalytics(KGAnalyticsManager.sharedInstance());
        }
        return sharedInstance;
    }

    /**
     * A new instance of the analytics class of that name (in this package unless the name has
     * one), set up with its parameters; null when there is no such analytics class or it cannot be
     * made.
     */
    public static KGAnalytics customAnalyticsClass(String className, Dictionary parameters)
    {
        try
        {
            KGAnalytics analytics = PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.net.analytics", KGAnalytics.class);
            if (analytics instanceof KGAnalyticsContext)
            {
                ((KGAnalyticsContext)analytics).init(parameters);
            }
            if (analytics == null)
            {
                PPLog.Log("KGAnalyticsHelper: no analytics class %s", className);
            }
            return analytics;
        }
        catch (RuntimeException e)
        {
            PPLog.Log("KGAnalyticsHelper: cannot make the analytics %s: %s", className, e);
            return null;
        }
    }

    // The document's next download is reported as an automatic one.
    public void markAutomaticDocumentDownload(Document document)
    {
        synchronized (_automaticDownloads)
        {
            _automaticDownloads.add(document.uuid());
        }
        observe(document);
    }

    private void observeDocuments()
    {
        for (Document document : DocumentManager.sharedManager().documents())
        {
            observe(document);
        }
    }

    private void observe(Document document)
    {
        synchronized (_observedDocuments)
        {
            if (document == null || _observedDocuments.containsKey(document))
            {
                return;
            }
            _observedDocuments.put(document, Boolean.TRUE);
        }
        document.addObserver(this, "state", Observable.OptionOld | Observable.OptionNew, null);
    }

    private void observeValueForKeyPath(String key, Object object, Dictionary change, Object context)
    {
        Document document = (Document)object;
        Object oldValue = change.objectForKey("old");
        Object newValue = change.objectForKey("new");
        int oldState = (oldValue instanceof Integer) ? (Integer)oldValue : -1;
        int newState = (newValue instanceof Integer) ? (Integer)newValue : -1;
        boolean wasDownloading = (oldState == kDownloading || oldState == kProcessing);

        if (newState == kDownloading && oldState != kDownloading)
        {
            if (isAutomatic(document, false))
                _analytics.trackAutoDownloadStart(document);
            else
                _analytics.trackDownloadStart(document);
        }
        else if (wasDownloading && (newState == 5 || newState == 1))
        {
            if (isAutomatic(document, true))
                _analytics.trackAutoDownloadEnd(document);
            else
                _analytics.trackDownloadEnd(document);
        }
        else if (wasDownloading && newState != kDownloading && newState != kProcessing)
        {
            boolean automatic = isAutomatic(document, true);
            if (document.downloadFailed() && document.downloadFailureCause() != Document.DownloadCancelledCause)
            {
                if (automatic)
                    _analytics.trackAutoDownloadFailed(document);
                else
                    _analytics.trackDownloadFailed(document);
            }
        }
    }

    // Whether the document was marked as an automatic download; a finished download clears it.
    private boolean isAutomatic(Document document, boolean finished)
    {
        synchronized (_automaticDownloads)
        {
            return finished ? _automaticDownloads.remove(document.uuid()) : _automaticDownloads.contains(document.uuid());
        }
    }
}
