/*
 * Keeps the app's single, lazily loaded list of issue documents and rebuilds it from an OPDS feed.
 * A feed read sends a request carrying the feed cache's headers, writes the body to a temporary
 * file, and stores a 2xx body in that cache. It then parses the cached copy into one dictionary
 * per entry and hands these to the main queue. There they are merged with the known documents by
 * id and the list of names is saved. Completion waits until every document has finished its cover
 * update.
 */
package com.altero.pugpig.net;

import android.os.Build;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.newsstand.PPDownloadDelegate;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;

import org.w3c.dom.Node;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * The documents of the feed of issues. It reads the OPDS feed through the request path that
 * willSendRequest decorates (User-Agent, then the download delegate's headers), keeps one Document
 * per entry id in feed order, and persists the list of documents in files/Documents/documents.plist
 * (each document keeps its own state). It also holds the authorisation providers, the document
 * being read, and the caches of the feed (caches/OPDS) and of the covers (caches/Covers).
 */
public class DocumentManager
{
    /**
     * Posted with the parsed OPDSFeed as its object, and only after a merge.
     */
    public static final String OPDSChangedNotification = "KGOPDSChangedNotification";

    /**
     * Called on the main thread with the number of documents the feed added, or the error.
     */
    public static abstract class OPDSResponseHandler
    {
        public abstract void apply(int newAdditions, Exception error);
    }

    private static final String kDocumentsKey = "documents";
    /**
     * Matches by local name, so the control/draft element is found whatever namespace prefix the
     * feed uses; entriesOfFeed evaluates it against each entry node.
     */
    private static final String kDraftQuery = "*[local-name()='control']/*[local-name()='draft']";

    private static DocumentManager _sharedManager;
    /**
     * Instantiated reflectively by cacheWithPath. Because the feed and cover caches are memoised,
     * a change here affects only caches that have not been created yet.
     */
    private static Class<? extends DocumentCache> _cacheClass = PPFileURLCache.class;
    private static boolean _useCacheAge;

    /**
     * Feed order first, then any documents the feed dropped but the merge kept; save persists this
     * order by unique name.
     */
    private final ArrayList<Document> _documents = new ArrayList<>();
    private final ArrayList _authProviders = new ArrayList();
    private Document _currentlyReadingDocument;
    private PPDownloadDelegate _downloadDelegate;
    private String _userAgent;
    private DocumentCache _opdsCache;
    private DocumentCache _coverCache;

    /**
     * The method is synchronized, so only one instance is ever created, and load finishes before
     * any caller gets it, so the restored list is already in place.
     */
    public static synchronized DocumentManager sharedManager()
    {
        if (_sharedManager == null)
        {
            _sharedManager = new DocumentManager();
            _sharedManager.load();
        }
        return _sharedManager;
    }

    // The class of the documents' caches
    public static void setCacheClass(Class<? extends DocumentCache> cacheClass)
    {
        _cacheClass = cacheClass;
    }

    // When set, a download skips what the cache still holds fresh (by Cache-Control and Age)
    public static void setUseCacheAge(boolean useCacheAge)
    {
        _useCacheAge = useCacheAge;
    }

    static boolean useCacheAge()
    {
        return _useCacheAge;
    }

    static DocumentCache cacheWithPath(String path)
    {
        // The directory exists before the cache is built on it.
        FileManager.createDirectoryAtPath(path, true);
        try
        {
            // The cache class needs an accessible no-argument constructor; otherwise the failure
            // surfaces as an IllegalStateException carrying the cause.
            return (DocumentCache)_cacheClass.newInstance().initWithPath(path);
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            throw new IllegalStateException("No cache " + _cacheClass, e);
        }
    }

    DocumentCache coverCache()
    {
        // Created on first use and reused afterwards; the same pattern holds for opdsCache.
        if (_coverCache == null)
            _coverCache = cacheWithPath(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Covers"));
        return _coverCache;
    }

    private DocumentCache opdsCache()
    {
        if (_opdsCache == null)
            _opdsCache = cacheWithPath(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "OPDS"));
        return _opdsCache;
    }

    // MARK: Documents

    public ArrayList<Document> documents()
    {
        // Returns the live list, not a copy, so a caller's changes alter the manager's state and
        // reach disk only on the next save.
        return _documents;
    }

    public Document documentWithUuid(String uuid)
    {
        if (uuid != null)
        {
            for (Document document : _documents)
            {
                if (uuid.equals(document.uuid()))
                    return document;
            }
        }
        return null;
    }

    // The latest published (or, lacking that, updated) document
    public Document mostRecentDocument()
    {
        Document mostRecent = null;
        Date mostRecentDate = null;
        for (Document document : _documents)
        {
            Date date = (document.publishedDate() != null) ? document.publishedDate() : document.updatedDate();
            // The first document is always taken, even undated, and a later dated one replaces an
            // undated holder. For example, A (no dates), B published day 1, then C updated day 5
            // with no published date: B replaces A, then C replaces B. Equal dates keep the
            // earlier document, and an empty list gives null.
            if (mostRecent == null || (date != null && (mostRecentDate == null || date.after(mostRecentDate))))
            {
                mostRecent = document;
                mostRecentDate = date;
            }
        }
        return mostRecent;
    }

    public void downloadMostRecentDocument()
    {
        Document document = mostRecentDocument();
        if (PPDocumentUtils.canDownloadAutomatically(document))
            PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.System);
    }

    public Document currentlyReadingDocument()
    {
        return _currentlyReadingDocument;
    }

    public void setCurrentlyReadingDocument(Object document)
    {
        // The cast throws ClassCastException for anything that is not a Document; null clears the
        // current document.
        _currentlyReadingDocument = (Document)document;
    }

    // Restarts the downloads and clearings that a previous run left unfinished
    public void resumeDownloads()
    {
        // Loops over a snapshot, so changes made to _documents during the loop cannot disturb it.
        for (Document document : new ArrayList<>(_documents))
            document.resumeDownload();
    }

    // The page snapshots no longer match (text size or night mode changed)
    public void clearRenderState()
    {
        for (Document document : _documents)
            document.clearRenderState();
    }

    public void removeAllDocuments()
    {
        for (Document document : _documents)
            document.removeFiles();
        _documents.clear();
        _currentlyReadingDocument = null;
        // Writes an empty list after the files are gone and the current document is cleared.
        save();
    }

    // The authorisation providers (net.auth Authorisation objects) that documents ask
    public ArrayList authProviders()
    {
        return _authProviders;
    }

    // MARK: The OPDS feed

    /**
     * Reads the feed (a 304 uses the cached copy), then on the main thread creates or updates one
     * document per entry and, once their covers are fetched, posts OPDSChangedNotification with
     * the feed and calls the handler. With removeMissing, documents the feed no longer lists go,
     * unless they hold content or are being read.
     */
    public void addDocumentsFromOPDSFeedURL(final URL url, final boolean removeMissing, final OPDSResponseHandler handler)
    {
        final DocumentCache cache = opdsCache();
        URLRequest request = new URLRequest(url);
        // Headers come from the cache for this URL. willSendRequest runs after them, so the
        // User-Agent and the delegate's headers are applied on top.
        request.setAllHTTPHeaderFields(cache.requestHeadersForURL(url));
        willSendRequest(request);
        // The temporary file is created inside DocumentCache.cacheWorkingFolder, so the working
        // folder must exist first.
        cache.createWorkingFolder();
        try
        {
            final File tempFile = File.createTempFile("KGOPDS.", ".tmp", DocumentCache.cacheWorkingFolder);
            new AsynchronousDownloader().initWithRequest(request, new BufferedOutputStream(new FileOutputStream(tempFile)), new AsynchronousDownloadCompletionHandler()
            {
                @Override
                public void run(URLResponse response, byte[] data, Exception error)
                {
                    if (error == null)
                    {
                        int statusCode = response.statusCode();
                        // Any 2xx stores the new body. A 304 leaves error null, so the copy
                        // already in the cache is read below. Every other status becomes an HTTP
                        // DomainError.
                        if (statusCode / 100 == 2)
                        {
                            // Header fields are stored only when the body was stored, so the
                            // cached headers always belong to the cached data.
                            if (cache.setDataFromFile(tempFile.getPath(), url))
                                cache.setHeaderFields(response.allHeaderFields(), url);
                            else
                                error = new IOException("Could not store " + url);
                        }
                        else if (statusCode != 304)
                        {
                            error = new DomainError("HTTP", statusCode, null);
                        }
                    }
                    // The temporary file is deleted in every outcome once the download completes.
                    FileManager.removeItemAtPath(tempFile.getPath());

                    OPDSFeed feed = null;
                    ArrayList<Dictionary> entries = null;
                    // This runs for a stored 2xx or a 304. If a 304 arrives with nothing cached,
                    // feedData is null and the read fails with "No feed".
                    byte[] feedData = (error == null) ? DataUtils.dataWithContentsOfFile(cache.filePathForURL(url)) : null;
                    if (feedData != null)
                    {
                        feed = new RemoteOPDSFeed().initWithData(feedData, url);
                        // Data whose root is not atom:feed leaves entries null, which feedDidLoad
                        // treats as failure.
                        if (feed.nodeFromQuery("/atom:feed") != null)
                            entries = entriesOfFeed(feed, url);
                        else
                            error = new IOException("No feed at " + url);
                    }
                    else if (error == null)
                    {
                        error = new IOException("No feed at " + url);
                    }
                    feedDidLoad(url, feed, entries, removeMissing, error, handler);
                }
            });
        }
        catch (IOException e)
        {
            // A failure to create the temporary file or open its stream takes the same path, so
            // the handler still hears of it on the main thread.
            feedDidLoad(url, null, null, removeMissing, e, handler);
        }
    }

    /**
     * On the main thread: merges the entries, then, once the documents' covers are fetched,
     * posts the feed and calls the handler.
     */
    private void feedDidLoad(final URL url, final OPDSFeed feed, final ArrayList<Dictionary> entries, final boolean removeMissing, final Exception error, final OPDSResponseHandler handler)
    {
        Dispatch.mainQueue().post(new Runnable()
        {
            @Override
            public void run()
            {
                // entries is null exactly when the read failed. The list stays untouched, no
                // notification is posted, and the handler gets 0. On success error is always null.
                if (entries == null)
                {
                    PPLog.Log("DocumentManager: feed %s failed: %s", url, error);
                    if (handler != null)
                        handler.apply(0, error);
                    return;
                }

                final int newAdditions = mergeEntries(entries, removeMissing);
                // Starts at one per document plus one, for the coverDone.run() below. Completion
                // cannot fire until every updateCoverImage call has been made, even if some covers
                // report back at once. With 3 documents it starts at 4, and three callbacks plus
                // the final run bring it to 0. Each document must call coverDone exactly once. The
                // single-element array lets the inner class decrement it.
                final int[] coversToCome = { _documents.size() + 1 };
                Runnable coverDone = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (--coversToCome[0] == 0)
                        {
                            NotificationCenter.postNotification(OPDSChangedNotification, feed);
                            if (handler != null)
                                handler.apply(newAdditions, error);
                        }
                    }
                };
                // The snapshot has the same size used for the counter, since nothing changes
                // _documents in between.
                for (Document document : new ArrayList<>(_documents))
                    document.updateCoverImage(coverDone);
                coverDone.run();
            }
        });
    }

    // Each entry with an id, as a Document keeps it
    private static ArrayList<Dictionary> entriesOfFeed(OPDSFeed feed, URL url)
    {
        ArrayList<Dictionary> entries = new ArrayList<>();
        for (int i = 0; i < feed.numberOfEntries(); i++)
        {
            AtomEntry atomEntry = feed.entryAtIndex(i);
            // Entries with a missing or blank id are dropped. The id is trimmed, so " a " and "a"
            // name the same document.
            if (atomEntry.uniqueId() == null || atomEntry.uniqueId().trim().length() == 0)
                continue;

            Dictionary entry = new Dictionary();
            entry.setObject(atomEntry.uniqueId().trim(), Document.kIdKey);
            entry.setObject(atomEntry.title(), Document.kTitleKey);
            entry.setObject(atomEntry.summary(), Document.kSummaryKey);
            entry.setObject(atomEntry.updatedDate(), Document.kUpdatedKey);
            entry.setObject(atomEntry.publishedDate(), Document.kPublishedKey);
            String draft = feed.stringFromQuery(kDraftQuery, atomEntry.node());
            // True only when the draft text, trimmed, is "yes" in any letter case; a missing
            // element gives false.
            entry.setBool(draft != null && draft.trim().equalsIgnoreCase("yes"), Document.kDraftKey);
            ArrayList<Dictionary> categories = atomEntry.attributesForNodeFromQuery("atom:category");
            // Missing categories or links become empty lists, never null.
            entry.setObject((categories != null) ? categories : new ArrayList<Dictionary>(), Document.kCategoriesKey);
            ArrayList<Dictionary> links = atomEntry.attributesForNodeFromQuery("atom:link");
            entry.setObject((links != null) ? links : new ArrayList<Dictionary>(), Document.kLinksKey);
            entry.setObject(url.toString(), Document.kFeedURLKey);
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Returns how many entries created a new Document. Known ids are looked up in _documents, not
     * in the list being built. A known id that appears again is skipped after its first entry, so
     * the first entry wins.
     */
    private int mergeEntries(ArrayList<Dictionary> entries, boolean removeMissing)
    {
        ArrayList<Document> documents = new ArrayList<>();
        int newAdditions = 0;
        for (Dictionary entry : entries)
        {
            Document document = documentWithUuid((String)entry.objectForKey(Document.kIdKey));
            if (document == null)
            {
                document = new Document().initWithEntry(entry);
                newAdditions++;
            }
            else if (documents.contains(document))
            {
                continue;
            }
            else
            {
                document.updateWithEntry(entry);
            }
            documents.add(document);
        }

        // Documents the feed no longer lists are appended after the feed's documents, in their
        // previous order, unless removeMissing applies. Removal also needs state 0 and that the
        // document is not the one being read.
        for (Document document : _documents)
        {
            if (!documents.contains(document))
            {
                if (removeMissing && document.state() == 0 && document != _currentlyReadingDocument)
                    document.removeFiles();
                else
                    documents.add(document);
            }
        }

        // Filled in place, so a list obtained earlier from documents() sees the new contents,
        // which are then saved.
        _documents.clear();
        _documents.addAll(documents);
        save();
        return newAdditions;
    }

    // MARK: Requests

    public void setDownloadDelegate(PPDownloadDelegate downloadDelegate)
    {
        _downloadDelegate = downloadDelegate;
    }

    public PPDownloadDelegate downloadDelegate()
    {
        return _downloadDelegate;
    }

    public String userAgent()
    {
        // Built once from the app version, Android release and device model; setUserAgent(null)
        // makes the next call build it again.
        if (_userAgent == null)
            _userAgent = String.format("Pugpig/%s (Android %s; %s)", PPConfig.versionName(), Build.VERSION.RELEASE, Build.MODEL);
        return _userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        _userAgent = userAgent;
    }

    // Every request of the app's downloads passes here just before it is sent
    public void willSendRequest(URLRequest request)
    {
        // Set before the delegate runs, so the delegate can replace it.
        request.setHTTPHeaderField("User-Agent", userAgent());
        if (_downloadDelegate != null)
            _downloadDelegate.willSendRequest(request);
    }

    // Also found by name by AuthHelper
    private boolean shouldDisplayError(Exception error, String title, String message)
    {
        // With no delegate, every error is shown.
        return _downloadDelegate == null || _downloadDelegate.shouldDisplayError(error, title, message);
    }

    // Shows a document's download error unless the download delegate hides it
    void documentDidFailWithError(Document document, DomainError error, String reason)
    {
        String title = StringUtils.getLocalizedString("pugpig_download_notification_failed", "Download failed");
        // Without a reason, the message is the document's name alone.
        String message = (reason != null) ? String.format("%s: %s", document.name(), reason) : document.name();
        if (shouldDisplayError(error, title, message))
            new AlertView(title, message, null, StringUtils.getLocalizedString("pugpig_button_ok", "OK")).show();
    }

    // MARK: Persistence

    private String documentsPath()
    {
        return StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), "Documents");
    }

    private void load()
    {
        // A missing or unreadable file, or one without the documents key, leaves the list empty.
        Dictionary saved = Dictionary.withContentsOfFile(StringUtils.stringByAppendingPathComponent(documentsPath(), "documents.plist"));
        ArrayList names = (saved != null) ? (ArrayList)saved.objectForKey(kDocumentsKey) : null;
        if (names != null)
        {
            for (Object name : names)
            {
                // Names written by save come from uniqueName and are restored through
                // documentWithName. A name that gives no Document is skipped, so the list can
                // shrink on load.
                Document document = Document.documentWithName((String)name);
                if (document != null)
                    _documents.add(document);
            }
        }
    }

    /**
     * Rewrites the whole list of names each time; it runs after every merge and after
     * removeAllDocuments.
     */
    private void save()
    {
        ArrayList<String> names = new ArrayList<>();
        for (Document document : _documents)
            names.add(document.uniqueName());
        Dictionary.withObject(names, kDocumentsKey).writeToFile(StringUtils.stringByAppendingPathComponent(documentsPath(), "documents.plist"));
    }

    /**
     * An OPDS feed read from data that was fetched for the URL: its links resolve against the URL.
     */
    private static class RemoteOPDSFeed extends OPDSFeed
    {
        RemoteOPDSFeed initWithData(byte[] data, URL url)
        {
            // The base URL is set first, so it is in place when the entries are built. _entries
            // then holds one AtomEntry per atom:entry under the feed root, in document order.
            _baseURL = url;
            initWithData(data);
            Node[] nodes = nodesFromQuery("/atom:feed/atom:entry");
            _entries = new AtomEntry[nodes.length];
            for (int i = 0; i < nodes.length; i++)
                _entries[i] = new AtomEntry(this, nodes[i]);
            return this;
        }
    }
}
