/*
 * Deletes cache files that a downloaded document no longer uses. When a download succeeds and the
 * document reports state 5, it is queued. One background thread, started with the shared instance,
 * takes queued documents in order. For each, it works out the cache paths still needed by the
 * source feed and by every page (the page file, HTML cache-manifest entries and zip enclosures),
 * and deletes every other file under the document's cache root. Then, on the main queue, it sets
 * the state back to 5 and drops the document. The queue list and its read offset are shared
 * between that thread and the main queue under gcLock.
 */
package com.altero.pugpig.net;

import android.util.Log;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

import org.w3c.dom.Node;

public class GarbageCollector {

    /**
     * Guards gcDocumentList and gcDocumentOffset, and wakes the collector thread whenever the list
     * changes.
     */
    private final ConditionLock gcLock = new ConditionLock();
    private final ArrayList<Document> gcDocumentList = new ArrayList<>();    // synchronized by gcLock
    /**
     * Index of the next document to collect. Entries before it are done but stay listed until the
     * main queue removes them.
     */
    private int gcDocumentOffset;

    /**
     * Built lazily on first call. That same call registers the observer and starts the collector
     * thread, so both happen once per instance.
     */
    private static GarbageCollector sharedInstance;

    public static GarbageCollector sharedGarbageCollector() {
        if (sharedInstance == null) {
            sharedInstance = new GarbageCollector();            // Free running queue that sits in background.
            NotificationCenter.addObserver(sharedInstance, "downloadCompleted", Document.DownloadDidSucceedNotification, null);
            new Thread(new Runnable() { public void run() { sharedInstance.gcThread(); } }).start();
        }
        return sharedInstance;
    }

    /**
     * Only state-5 documents are queued. A document already listed, whether waiting or being
     * collected, is not added again.
     */
    void downloadCompleted(Notification notification) {
        Document doc = (Document) notification.object();
        if (doc != null) {
            if (doc.state() == 5) {
                gcLock.lock();
                if (!gcDocumentList.contains(doc)) {
                    gcDocumentList.add(doc);
                    gcLock.signalAll();
                }
                gcLock.unlock();
            }
        }
    }

    // Build a list of all cache files.
    static HashSet<String> buildCachedFileList(String base) {
        return buildCachedFileList(base, new Predicate<File>() {
            @Override
            public boolean test(File file) {
                return true;
            }
        });
    }

    /**
     * Walks the tree depth-first and returns canonical paths of files that pass the predicate.
     * Directories are always descended into and never tested. A missing or unlistable directory
     * yields an empty set, and a file whose canonical path fails is skipped.
     */
    static HashSet<String> buildCachedFileList(String base, Predicate<File> predicate) {
        HashSet<String> fileSet = new HashSet<>();
        File baseFile = new File(base);
        File[] files = baseFile.listFiles();
        if (files != null) {
            for (File f : files) {
                String path = null;
                try {
                    path = f.getCanonicalPath();
                } catch (IOException e) {
                }
                if (path != null) {
                    if (f.isDirectory())
                        fileSet.addAll(buildCachedFileList(path, predicate));
                    else {
                        if (predicate.test(f)) {
                            fileSet.add(path);
                        }
                    }
                }
            }
        }
        return fileSet;
    }

    private URL remoteURLForCacheURL(URL url, DocumentCache cache) {
        URL baseURL = URLUtils.URLWithString("http:///");
        URL baseCacheURL = cache.cacheURLForURL(baseURL);

        String basePath = baseCacheURL.getPath();
        String urlPath = url.getPath();

        String path =  urlPath.substring(basePath.length());

        return URLUtils.URLWithString(path, baseURL);
    }

    // Extract from dataSource that supports this pageNumber all the
    // cache files that should not be garbage collected.

    private HashSet<String> assetsForPageNumber(int pageNumber, Document document) {

        HashSet<String> requirements = new HashSet<>();

        // Add the actual page

        try {
            // Going through a URI gives the decoded path, which matches names on disk. When no URI
            // can be formed, the raw path is used.
            requirements.add(document.dataSource().urlForPageNumber(pageNumber).toURI().getPath());
        }
        catch (URISyntaxException e) {
            requirements.add(document.dataSource().urlForPageNumber(pageNumber).getPath());     // URI with "|" in URL is not valid
        }
        if ( document.dataSource() instanceof AtomFeedDataSource ) {
            // Add HTML manifest cache files

            URL manifestUrl = ((AtomFeedDataSource) document.dataSource()).entryForPageNumber(pageNumber).relatedLinkOfType("text/cache-manifest");
            if (manifestUrl != null) {
                requirements.add(manifestUrl.getPath());

                HTMLManifest manifest = new HTMLManifest().initWithContentsOfURL(manifestUrl);

                // Manifest entries are resolved against the manifest's remote URL, then mapped
                // back through the document cache to the local files to keep.
                URL remoteManifestURL = remoteURLForCacheURL(manifestUrl, document.cache());
                manifest.setBaseURL(remoteManifestURL);     // convert base URL back to regular http:// formats

                if (manifest.cacheURLs() != null) {
                    for (URL assetURL : manifest.cacheURLs()) {
                        requirements.add(getUnescapedPath(document.cache().cacheURLForURL(assetURL)));
                    }
                }
            }

            // Add enclosure cache files (e.g. multimedia).

            HashSet<String> enclosures = enclosuresForPageNumber(pageNumber, (AtomFeedDataSource) document.dataSource());
            requirements.addAll(enclosures);
        }
        return requirements;
    }

    private HashSet<String> enclosuresForPageNumber(int pageNumber, AtomFeedDataSource dataSource) {
        final String query = "atom:link[@rel='enclosure' and @type='application/zip']";
        HashSet<String> enclosures = new HashSet<>();
        AtomEntry entry = dataSource.entryForPageNumber(pageNumber);
        AtomFeed feed = entry.feed();

        // Lookups are only performed in the entry context
        Node[] enclosureQuery = feed.nodesFromQuery(query, entry.node());
        if (enclosureQuery != null) {
            for (Node node : enclosureQuery) {
                URL href = feed.urlFromQuery("@href", node);
                enclosures.add(href.getPath());
            }
        }
        return enclosures;
    }

    private String getUnescapedPath(URL url) {
        // Drops the scheme and its colon from the URL text and lets removeUnwantedLeadingSlashes
        // trim the slashes that follow.
        return PPStringUtils.removeUnwantedLeadingSlashes(url.toString().substring(url.getProtocol().length() + 1));
    }

    private void gcThread() {
        // Waits on gcLock for documents queued by downloadCompleted.
        for ( ; ; ) {

            Document doc;

            gcLock.lock();
            {
                while (gcDocumentOffset >= gcDocumentList.size()) {
                    gcLock.await();
                }
                // Read but left in the list, so downloadCompleted keeps ignoring this document
                // while it is collected.
                doc = gcDocumentList.get(gcDocumentOffset) ;
            }
            gcLock.unlock();

            // Only AtomFeedDocumentType documents are collected; others go straight to the state
            // reset. Any exception, including a cache that is not a PPFileURLCache, becomes a
            // developer analytics event instead of ending the thread.
            if (doc.sourceTypeDelegate() instanceof AtomFeedDocumentType) {
                try {
                    removeStaleFiles(doc);
                } catch (Exception e) {
                    KGAnalyticsManager.sharedInstance().trackDeveloperEvent(PPStringUtils.machineFormat("gcThread: %s (doc:%s)", Log.getStackTraceString(e), doc.uuid()));
                    // catch all exceptions
                }
            }
            gcLock.lock();
            {
                gcDocumentOffset++;
            }
            gcLock.unlock();

            final Document finalDoc = doc;
            Dispatch.mainQueue().post(new Runnable() {
                @Override
                public void run() {
                    finalDoc.setState(5);  // triggers an update when we're done.
                    gcLock.lock();
                    // Removal happens only after setState(5). Until then the document stays listed
                    // and cannot be queued again.
                    int offset = gcDocumentList.indexOf(finalDoc);
                    {
                        if (offset != -1) {
                            gcDocumentList.remove(offset);
                            // Keeps the offset on the same next document. With [A, B, C] and
                            // offset 2, removing A leaves [B, C] with offset 1, still at C.
                            if (offset < gcDocumentOffset)
                                gcDocumentOffset--; //lower current index if needed
                            gcLock.signalAll();
                        }
                    }
                    gcLock.unlock();
                }
            });
        }
    }

    /**
     * Keeps the source file and every page's assets, deletes everything else under the cache root,
     * then calls gcSharedCache. Without a data source the page count stays 0, so only the source
     * file is kept.
     */
    private void removeStaleFiles(final Document doc) {
        PPFileURLCache docCache = (PPFileURLCache)doc.cache;

        // Get the list of cached items
        URL cacheBase = docCache.cacheURLForURL(URLUtils.URLWithString("http:///"));
        HashSet<String> cachedURLs = buildCachedFileList(cacheBase.getPath());

        // Get the cache files that relate to source and all pages
        HashSet<String> neededURLs = new HashSet<>();
        neededURLs.add(docCache.cacheURLForURL(doc.sourceURL).getPath());

        int pages = 0;

        if ( doc.dataSource() != null ) {
            pages = doc.dataSource().numberOfPages();
        }

        for (int i=0; i < pages; i++) {
            neededURLs.addAll(assetsForPageNumber(i, doc));
        }
        // Remove what we want to keep from the cache

        cachedURLs.removeAll(neededURLs);

        // Remove any metadata associated with what we want to keep
        for (String s : neededURLs) {
            // Each kept file's metadata companion, its path with a plist extension appended, is
            // kept too.
            cachedURLs.remove(StringUtils.stringByAppendingPathExtension(s, "plist"));
        }

        // Remove what's in 'cachedURLs' from disk
        for (String s : cachedURLs) {
            PPLog.Log("GC: Removing %s", s);
            FileManager.removeItemAtPath(s);
        }
        docCache.gcSharedCache();
    }
}
