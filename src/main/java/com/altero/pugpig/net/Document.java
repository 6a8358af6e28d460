package com.altero.pugpig.net;

import android.graphics.Bitmap;
import android.util.Base64;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.AtomFeedDocumentType;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.newsstand.AssetDownload;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * One issue of the publication, made from an entry of the OPDS feed of issues. Its state is 0 new,
 * 1 updated, 2 authorising, 3 downloading, 4 processing, 5 downloaded or 6 clearing; "state",
 * "downloadProgress" and "coverImage" are observable. The entry and the state persist in
 * document.plist in its configuration folder (files/Documents/NAME), the downloaded content in its
 * cache (caches/Documents/NAME), the page snapshots in caches/Snapshots/NAME.
 * <p>
 * A download fetches the acquisition link (or, for a preview, the sample link) through the
 * document's newsstand Issue: for an Atom feed its pages, each page's cache manifest and the
 * manifest's entries, and its zip enclosures, which are unpacked into the cache at the end.
 */
public class Document implements Observable
{
    public static final String DownloadDidSucceedNotification = "KGDocumentDownloadDidSucceedNotification";
    public static final String UnpackCompletedNotification = "KGDocumentUnpackCompletedNotification";
    public static final String PageUpdatedNotification = "KGDocumentPageUpdatedNotification";
    public static final String ErrorDomain = "KGDocumentErrorDomain";
    public static final String ErrorDocumentUUIDKey = "KGDocumentUUID";

    // Failure causes that are not HTTP statuses
    public static final int DownloadFailedCause = -1;
    public static final int DownloadCancelledCause = -5;

    // The keys of the OPDS entry as DocumentManager reads it
    static final String kIdKey = "id";
    static final String kTitleKey = "title";
    static final String kSummaryKey = "summary";
    static final String kUpdatedKey = "updated";
    static final String kPublishedKey = "published";
    static final String kDraftKey = "draft";
    static final String kCategoriesKey = "categories";
    static final String kLinksKey = "links";
    static final String kFeedURLKey = "feedURL";

    private static final String kAcquisitionRel = "http://opds-spec.org/acquisition";
    private static final String kOpenAccessRel = "http://opds-spec.org/acquisition/open-access";
    private static final String kSampleRel = "http://opds-spec.org/acquisition/sample";
    private static final String kImageRel = "http://opds-spec.org/image";

    private static final String kDocumentFileName = "document.plist";
    private static final String kEntryKey = "entry";
    private static final String kStateKey = "state";
    private static final String kStateBeforeDownloadKey = "stateBeforeDownload";
    private static final String kSourceURLKey = "sourceURL";
    private static final String kSampleKey = "sample";
    private static final String kDownloadingSampleKey = "downloadingSample";
    private static final String kLastDownloadedDateKey = "lastDownloadedDate";
    private static final String kDownloadedUpdatedDateKey = "downloadedUpdatedDate";

    // The kinds of asset a download fetches
    private static final String kFeedAsset = "feed";
    private static final String kPageAsset = "page";
    private static final String kManifestAsset = "manifest";
    private static final String kEnclosureAsset = "enclosure";
    private static final String kManifestEntryAsset = "asset";

    public int state;
    // The content the document reads: its acquisition link, or its sample link for a preview
    public URL sourceURL;
    public DocumentCache cache;

    private Dictionary _entry;
    private String _name;
    private float _downloadProgress;
    private Bitmap _coverImage;
    private boolean _requiresAuthorisation;
    private boolean _downloadFailed;
    private int _downloadFailureCause;
    private int _stateBeforeDownload;
    // The cached content is the sample; the running download fetches it
    private boolean _sample;
    private boolean _downloadingSample;
    private Date _lastDownloadedDate;
    private Date _downloadedUpdatedDate;
    private boolean _authorised;
    private String _credentials;
    private DocumentDataSource _dataSource;
    private DocumentImageStore _imageStore;
    private final HashMap<Class, DocumentPaneManagement> _paneManagers = new HashMap<>();

    // The running download: its issue, the assets it asked for, and a number that outdates the
    // callbacks of a download that was stopped
    private Issue _issue;
    private URL _downloadURL;
    private final HashSet<String> _queuedAssets = new HashSet<>();
    private final ArrayList<URL> _enclosures = new ArrayList<>();
    private int _assetsQueued;
    private int _assetsDone;
    private int _generation;

    Document initWithEntry(Dictionary entry)
    {
        _name = fileNameForUuid((String)entry.objectForKey(kIdKey));
        cache = DocumentManager.cacheWithPath(cachePath());
        updateWithEntry(entry);
        return this;
    }

    /**
     * Null when the folder holds no document.
     */
    static Document documentWithName(String name)
    {
        Document document = new Document();
        document._name = name;
        Dictionary saved = Dictionary.withContentsOfFile(document.documentFilePath());
        if (saved == null || saved.objectForKey(kEntryKey) == null)
            return null;

        document.cache = DocumentManager.cacheWithPath(document.cachePath());
        document._entry = (Dictionary)saved.objectForKey(kEntryKey);
        document._requiresAuthorisation = document.entryRequiresAuthorisation();
        document.state = saved.integerForKey(kStateKey);
        document._stateBeforeDownload = saved.integerForKey(kStateBeforeDownloadKey);
        document._sample = saved.boolForKey(kSampleKey);
        document._downloadingSample = saved.boolForKey(kDownloadingSampleKey);
        document._lastDownloadedDate = (Date)saved.objectForKey(kLastDownloadedDateKey);
        document._downloadedUpdatedDate = (Date)saved.objectForKey(kDownloadedUpdatedDateKey);
        document.sourceURL = URLUtils.URLWithString((String)saved.objectForKey(kSourceURLKey));
        if (document.sourceURL == null)
            document.sourceURL = document.acquisitionURL();

        // Content that the system removed from the caches is downloaded again
        if ((document.state == 5 || document.state == 1)
                && (document.sourceURL == null || !FileManager.fileExistsAtPath(document.cache.filePathForURL(document.sourceURL))))
        {
            document.state = 0;
            document._lastDownloadedDate = null;
        }
        return document;
    }

    /**
     * Takes the entry's metadata. A downloaded document whose entry is newer than its content
     * becomes updated.
     */
    void updateWithEntry(Dictionary entry)
    {
        _entry = entry;
        _requiresAuthorisation = entryRequiresAuthorisation();
        if (state == 0 && _issue == null)
            sourceURL = acquisitionURL();

        Date updated = updatedDate();
        if (state == 5 && updated != null && _downloadedUpdatedDate != null && updated.after(_downloadedUpdatedDate))
            setState(1);
        else
            save();
    }

    // MARK: Metadata

    public String uuid()
    {
        return (String)_entry.objectForKey(kIdKey);
    }

    // The document's name on disk
    public String uniqueName()
    {
        return _name;
    }

    public String name()
    {
        String title = (String)_entry.objectForKey(kTitleKey);
        return (title != null) ? title : "";
    }

    public String description()
    {
        String summary = (String)_entry.objectForKey(kSummaryKey);
        return (summary != null) ? summary : "";
    }

    public Date updatedDate()
    {
        return (Date)_entry.objectForKey(kUpdatedKey);
    }

    Date publishedDate()
    {
        return (Date)_entry.objectForKey(kPublishedKey);
    }

    public Date lastDownloadedDate()
    {
        return _lastDownloadedDate;
    }

    public boolean isDraft()
    {
        return _entry.boolForKey(kDraftKey);
    }

    // Each category's attributes: scheme, term and label
    public ArrayList<Dictionary> categories()
    {
        ArrayList<Dictionary> categories = (ArrayList<Dictionary>)_entry.objectForKey(kCategoriesKey);
        return (categories != null) ? categories : new ArrayList<Dictionary>();
    }

    // The terms of the categories with the scheme; null when there are none
    public ArrayList<String> categoriesWithScheme(String scheme)
    {
        ArrayList<String> terms = null;
        for (Dictionary category : categories())
        {
            if (scheme != null && scheme.equals(category.objectForKey("scheme")))
            {
                if (terms == null)
                    terms = new ArrayList<>();
                String term = (String)category.objectForKey("term");
                terms.add((term != null) ? term : "");
            }
        }
        return terms;
    }

    public String categoryWithScheme(String scheme)
    {
        ArrayList<String> terms = categoriesWithScheme(scheme);
        return (terms != null) ? terms.get(0) : null;
    }

    // Each link's attributes as the feed gives them: rel, type, href
    public ArrayList<Dictionary> links()
    {
        ArrayList<Dictionary> links = (ArrayList<Dictionary>)_entry.objectForKey(kLinksKey);
        return (links != null) ? links : new ArrayList<Dictionary>();
    }

    // The MIME type of the acquisition link
    public String sourceType()
    {
        Dictionary link = acquisitionLink();
        String type = (link != null) ? (String)link.objectForKey("type") : null;
        return (type != null) ? type : "";
    }

    public DocumentTypeDelegate sourceTypeDelegate()
    {
        return DocumentTypeDelegate.documentTypeForMimeType(sourceType());
    }

    // The first acquisition link other than the sample
    private Dictionary acquisitionLink()
    {
        for (Dictionary link : links())
        {
            String rel = (String)link.objectForKey("rel");
            if (rel != null && rel.startsWith(kAcquisitionRel) && !rel.equals(kSampleRel))
                return link;
        }
        return null;
    }

    private Dictionary linkWithRel(String rel)
    {
        for (Dictionary link : links())
        {
            if (rel.equals(link.objectForKey("rel")))
                return link;
        }
        return null;
    }

    private URL urlForLink(Dictionary link)
    {
        return (link == null) ? null : URLUtils.URLWithString((String)link.objectForKey("href"), URLUtils.URLWithString((String)_entry.objectForKey(kFeedURLKey)));
    }

    URL acquisitionURL()
    {
        return urlForLink(acquisitionLink());
    }

    private URL coverURL()
    {
        return urlForLink(linkWithRel(kImageRel));
    }

    // Any acquisition other than a plain or open-access one (buy, subscribe, borrow) needs it
    private boolean entryRequiresAuthorisation()
    {
        Dictionary link = acquisitionLink();
        String rel = (link != null) ? (String)link.objectForKey("rel") : null;
        return rel != null && !rel.equals(kAcquisitionRel) && !rel.equals(kOpenAccessRel);
    }

    // MARK: State

    public int state()
    {
        return state;
    }

    /**
     * Observers hear every call, also one that keeps the state. A downloaded preview of a
     * document that is now authorised counts as updated: the full issue is still to come.
     */
    public void setState(int newState)
    {
        if (newState == 5 && _sample && _authorised)
            newState = 1;

        willChangeValueForKey("state");
        state = newState;
        didChangeValueForKey("state");
        save();
    }

    public float downloadProgress()
    {
        return _downloadProgress;
    }

    private void setDownloadProgress(float downloadProgress)
    {
        willChangeValueForKey("downloadProgress");
        _downloadProgress = downloadProgress;
        didChangeValueForKey("downloadProgress");
    }

    public boolean downloadFailed()
    {
        return _downloadFailed;
    }

    // The HTTP status of the asset that failed, -5 when cancelled, -1 otherwise
    public int downloadFailureCause()
    {
        return _downloadFailureCause;
    }

    // MARK: Content

    public DocumentCache cache()
    {
        return cache;
    }

    public String configurationPath()
    {
        String path = StringUtils.stringByAppendingPathComponent(StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), "Documents"), _name);
        FileManager.createDirectoryAtPath(path, true);
        return path;
    }

    private String documentFilePath()
    {
        return StringUtils.stringByAppendingPathComponent(configurationPath(), kDocumentFileName);
    }

    private String cachePath()
    {
        return StringUtils.stringByAppendingPathComponent(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Documents"), _name);
    }

    private String snapshotsPath()
    {
        return StringUtils.stringByAppendingPathComponent(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Snapshots"), _name);
    }

    /**
     * Built by the document type from the cache and kept until the content changes; null while
     * there is no content.
     */
    public DocumentDataSource dataSource()
    {
        if (_dataSource == null)
        {
            DocumentTypeDelegate documentType = sourceTypeDelegate();
            if (documentType != null)
                _dataSource = documentType.dataSourceForDocument(this);
        }
        return _dataSource;
    }

    public void setDataSourceCache(DocumentDataSource dataSource)
    {
        _dataSource = dataSource;
    }

    public DocumentImageStore imageStore()
    {
        if (_imageStore == null)
            _imageStore = new DocumentImageStore().initWithPath(snapshotsPath());
        return _imageStore;
    }

    // One pane manager of each class, sharing the document's image store
    public DocumentPaneManagement paneManagerWithClass(Class paneManagerClass)
    {
        return DocumentPaneManagement.paneManagerWithClass(_paneManagers, paneManagerClass, imageStore());
    }

    // The snapshots no longer match pages drawn with another text size or colour scheme
    void clearRenderState()
    {
        imageStore().removeAllImages();
        for (DocumentPaneManagement paneManager : _paneManagers.values())
            paneManager.resetAllPages();
    }

    // MARK: Cover

    /**
     * Read from the cover cache when first asked for.
     */
    public Bitmap coverImage()
    {
        if (_coverImage == null)
        {
            URL url = coverURL();
            String path = (url != null) ? DocumentManager.sharedManager().coverCache().filePathForURL(url) : null;
            if (FileManager.fileExistsAtPath(path))
                _coverImage = BitmapUtils.decodeFile(path);
        }
        return _coverImage;
    }

    private void setCoverImage(Bitmap coverImage)
    {
        willChangeValueForKey("coverImage");
        _coverImage = coverImage;
        didChangeValueForKey("coverImage");
    }

    /**
     * Fetches the entry's cover when the cached copy is missing or stale; the completion runs on
     * the main thread once the cover is there (or could not be had).
     */
    void updateCoverImage(final Runnable completion)
    {
        final URL url = coverURL();
        final DocumentCache coverCache = DocumentManager.sharedManager().coverCache();
        if (url == null || !coverCache.isURLStale(url))
        {
            completion.run();
            return;
        }

        coverCache.downloadURL(url, new RunnableWith<Boolean>()
        {
            @Override
            public void run(Boolean completed)
            {
                String path = coverCache.filePathForURL(url);
                final Bitmap coverImage = FileManager.fileExistsAtPath(path) ? BitmapUtils.decodeFile(path) : null;
                Dispatch.mainQueue().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (coverImage != null)
                            setCoverImage(coverImage);
                        completion.run();
                    }
                });
            }
        });
    }

    // MARK: Authorisation

    public boolean requiresAuthorisation()
    {
        return _requiresAuthorisation;
    }

    public void setRequiresAuthorisation(boolean requiresAuthorisation)
    {
        _requiresAuthorisation = requiresAuthorisation;
    }

    public boolean hasAuthorisation()
    {
        return _authorised;
    }

    // True when a provider reports the document (its uuid is the product identifier) as bought
    public boolean isPurchased()
    {
        for (Object provider : DocumentManager.sharedManager().authProviders())
        {
            try
            {
                if (provider instanceof Authorisation && ((Authorisation)provider).hasPurchasedProductIdentifier(uuid()))
                    return true;
            }
            catch (RuntimeException e)
            {
                PPLog.Log("Document: %s could not tell the purchase of %s: %s", provider, uuid(), e);
            }
        }
        return false;
    }

    /**
     * Asks the providers (those of the class, when one is given; those that report the document
     * as bought first) for credentials, one after another until one gives them. The provider
     * answers with the product identifier, a user name and a password (or null ones when it only
     * authorises), and an error. The document is authorising (2) meanwhile. The last error is
     * shown when none succeeds.
     */
    public void authoriseWithClass(Object providerClass, final RunnableWith<Boolean> completion)
    {
        ArrayList<Authorisation> purchased = new ArrayList<>();
        ArrayList<Authorisation> others = new ArrayList<>();
        for (Object provider : DocumentManager.sharedManager().authProviders())
        {
            if (provider instanceof Authorisation && (!(providerClass instanceof Class) || ((Class)providerClass).isInstance(provider)))
            {
                try
                {
                    (((Authorisation)provider).hasPurchasedProductIdentifier(uuid()) ? purchased : others).add((Authorisation)provider);
                }
                catch (RuntimeException e)
                {
                    others.add((Authorisation)provider);
                }
            }
        }
        purchased.addAll(others);

        final int previousState = state;
        final int generation = ++_generation;
        _stateBeforeDownload = previousState;
        setState(2);
        requestCredentials(purchased.iterator(), null, previousState, generation, completion);
    }

    private void requestCredentials(final Iterator<Authorisation> providers, AuthError lastError, final int previousState, final int generation, final RunnableWith<Boolean> completion)
    {
        if (!providers.hasNext())
        {
            setState(previousState);
            if (lastError != null)
                AuthHelper.displayAuthError(lastError);
            if (completion != null)
                completion.run(false);
            return;
        }

        providers.next().requestCredentialsForProductIdentifier(uuid(), new AuthCompletionHandler()
        {
            @Override
            public void run(String productIdentifier, final Object userName, final Object password, Object extra, final AuthError error)
            {
                Dispatch.mainQueue().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A cancelled or newer operation has taken over
                        if (generation != _generation)
                            return;

                        if (error != null)
                        {
                            requestCredentials(providers, error, previousState, generation, completion);
                        }
                        else
                        {
                            _authorised = true;
                            _credentials = (userName != null && password != null) ? userName + ":" + password : null;
                            setState(previousState);
                            if (completion != null)
                                completion.run(true);
                        }
                    }
                });
            }
        });
    }

    public void authoriseAndDownload()
    {
        if (!requiresAuthorisation() || _authorised)
        {
            download();
        }
        else
        {
            authoriseWithClass(null, new RunnableWith<Boolean>()
            {
                @Override
                public void run(Boolean authorised)
                {
                    if (authorised)
                        download();
                }
            });
        }
    }

    // Forgets the credentials, e.g. when the server no longer takes them
    public void unAuthorise()
    {
        _authorised = false;
        _credentials = null;
    }

    // MARK: Download

    /**
     * Does nothing while the document is busy (authorising, downloading, processing, clearing).
     * A document that needs authorisation but is marked free for the moment and has no
     * authorisation downloads its sample.
     */
    public void download()
    {
        if (state == 2 || state == 3 || state == 4 || state == 6)
            return;

        Dictionary sampleLink = linkWithRel(kSampleRel);
        boolean sample = !_requiresAuthorisation && entryRequiresAuthorisation() && !_authorised && sampleLink != null;
        URL url = sample ? urlForLink(sampleLink) : acquisitionURL();
        if (url == null)
        {
            _downloadFailed = true;
            _downloadFailureCause = DownloadFailedCause;
            reportError(DownloadFailedCause, "There is nothing to download.");
            return;
        }

        _generation++;
        _stateBeforeDownload = state;
        _downloadFailed = false;
        _downloadFailureCause = 0;
        _downloadURL = url;
        _downloadingSample = sample;
        _queuedAssets.clear();
        _enclosures.clear();
        _assetsQueued = 0;
        _assetsDone = 0;
        _issue = Library.sharedLibrary().issueForDocument(this);
        setDownloadProgress(0);
        setState(3);
        PPLog.Log("Document: downloading %s from %s", uuid(), url);
        queueAsset(url, kFeedAsset);
        // Everything may have been fresh in the cache
        if (_issue != null)
            _issue.finishIfIdle();
    }

    /**
     * Fetches the asset again for the running download (the download delegate's retry of a
     * failed asset).
     */
    public void downloadURL(URL url)
    {
        if (_issue != null && url != null)
            _issue.retryAssetWithURL(url);
    }

    public void cancelDownload()
    {
        if (state != 2 && state != 3 && state != 4)
            return;

        PPLog.Log("Document: cancelled %s", uuid());
        _downloadFailed = true;
        _downloadFailureCause = DownloadCancelledCause;
        final int generation = ++_generation;
        stopIssue();
        // The state goes back once the cancel has been seen, so a second tap does nothing
        Dispatch.mainQueue().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (generation == _generation)
                {
                    setDownloadProgress(0);
                    setState(_stateBeforeDownload);
                }
            }
        });
    }

    /**
     * Clearing (6) while the content and the snapshots are deleted, then new (0).
     */
    public void clearContent()
    {
        if (state == 6)
            return;

        final int generation = ++_generation;
        stopIssue();
        setState(6);
        final String cachePath = cachePath();
        final DocumentImageStore imageStore = imageStore();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                FileManager.removeItemAtPath(cachePath);
                imageStore.removeAllImages();
                Dispatch.mainQueue().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (generation != _generation)
                            return;
                        cache = DocumentManager.cacheWithPath(cachePath);
                        _dataSource = null;
                        for (DocumentPaneManagement paneManager : _paneManagers.values())
                            paneManager.resetAllPages();
                        _lastDownloadedDate = null;
                        _downloadedUpdatedDate = null;
                        _sample = false;
                        _downloadFailed = false;
                        _downloadFailureCause = 0;
                        sourceURL = acquisitionURL();
                        setDownloadProgress(0);
                        setState(0);
                    }
                });
            }
        }, "Document.clearContent").start();
    }

    // Restarts what a previous run of the app left unfinished
    void resumeDownload()
    {
        if (_issue != null)
            return;

        if (state == 6)
        {
            state = 0;
            clearContent();
        }
        else if (state == 2)
        {
            setState(_stateBeforeDownload);
        }
        else if (state == 3 || state == 4)
        {
            setState(_stateBeforeDownload);
            if (_downloadingSample)
            {
                _requiresAuthorisation = false;
                download();
                _requiresAuthorisation = entryRequiresAuthorisation();
            }
            else
            {
                authoriseAndDownload();
            }
        }
    }

    // Deletes everything the document keeps on disk
    void removeFiles()
    {
        _generation++;
        stopIssue();
        FileManager.removeItemAtPath(configurationPath());
        FileManager.removeItemAtPath(cachePath());
        FileManager.removeItemAtPath(snapshotsPath());
    }

    private void stopIssue()
    {
        if (_issue != null)
        {
            Library.sharedLibrary().removeIssue(_issue);
            _issue = null;
        }
    }

    private void queueAsset(URL url, String kind)
    {
        if (_issue == null || url == null)
            return;

        String key = url.toString();
        int fragment = key.indexOf('#');
        if (fragment != -1)
            key = key.substring(0, fragment);
        if (!_queuedAssets.add(key))
            return;

        _assetsQueued++;
        URL assetURL = URLUtils.URLWithString(key);
        if (DocumentManager.useCacheAge() && !cache.isURLStale(assetURL))
        {
            // Still fresh: used as it is
            assetDidFinish(assetURL, kind);
            return;
        }

        URLRequest request = new URLRequest(assetURL);
        request.setAllHTTPHeaderFields(cache.requestHeadersForURL(assetURL));
        if (_credentials != null)
            request.setHTTPHeaderField("Authorization", "Basic " + Base64.encodeToString(StringUtils.stringDataUsingEncoding(_credentials, "UTF-8"), Base64.NO_WRAP));
        _issue.addAssetWithRequest(request, cache, kind);
    }

    // Called by the issue, on the main thread, when an asset is in the cache
    public void issueAssetDidFinish(AssetDownload assetDownload)
    {
        if (assetDownload.issue == _issue)
            assetDidFinish(assetDownload.request.URL(), (String)assetDownload.userInfo);
    }

    private void assetDidFinish(URL url, String kind)
    {
        _assetsDone++;
        if (kind.equals(kFeedAsset))
            queueFeedAssets(url);
        else if (kind.equals(kManifestAsset))
            queueManifestAssets(url);
        else if (kind.equals(kEnclosureAsset))
            _enclosures.add(url);

        // Monotonic, although the assets still to come are found as the download goes
        float progress = (_assetsQueued > 0) ? (float)_assetsDone / _assetsQueued : 0;
        if (progress > _downloadProgress)
            setDownloadProgress(progress);
    }

    // The pages of an Atom feed, their cache manifests and their zip enclosures
    private void queueFeedAssets(URL feedURL)
    {
        if (!(sourceTypeDelegate() instanceof AtomFeedDocumentType))
            return;

        AtomFeed feed = new AtomFeed().initWithContentsOfURL(cache.cacheURLForURL(feedURL));
        for (int i = 0; i < feed.numberOfEntries(); i++)
        {
            AtomEntry entry = feed.entryAtIndex(i);
            ArrayList<Dictionary> links = entry.attributesForNodeFromQuery("atom:link");
            if (links == null)
                continue;
            for (Dictionary link : links)
            {
                String rel = (String)link.objectForKey("rel");
                String type = (String)link.objectForKey("type");
                URL href = URLUtils.URLWithString((String)link.objectForKey("href"), feedURL);
                if ("alternate".equals(rel))
                    queueAsset(href, kPageAsset);
                else if ("related".equals(rel) && "text/cache-manifest".equals(type))
                    queueAsset(href, kManifestAsset);
                else if ("enclosure".equals(rel) && "application/zip".equals(type))
                    queueAsset(href, kEnclosureAsset);
            }
        }
    }

    private void queueManifestAssets(URL manifestURL)
    {
        HTMLManifest manifest = new HTMLManifest().initWithContentsOfURL(cache.cacheURLForURL(manifestURL));
        manifest.setBaseURL(manifestURL);
        if (manifest.cacheURLs() != null)
        {
            for (URL assetURL : manifest.cacheURLs())
                queueAsset(assetURL, kManifestEntryAsset);
        }
    }

    /**
     * Called by the issue, on the main thread, when an asset failed for good: the download fails.
     */
    public void issueAssetDidFail(AssetDownload assetDownload, Exception error)
    {
        if (assetDownload.issue != _issue)
            return;

        int cause = (error instanceof DomainError) ? ((DomainError)error).code() : DownloadFailedCause;
        PPLog.Log("Document: download of %s failed at %s: %s", uuid(), assetDownload.request.URL(), error);
        _generation++;
        stopIssue();
        _downloadFailed = true;
        _downloadFailureCause = cause;
        setDownloadProgress(0);
        setState(_stateBeforeDownload);
        reportError(cause, (error != null) ? error.getLocalizedMessage() : null);
    }

    /**
     * Called by the issue, on the main thread, when every asset is in the cache: the enclosures
     * are unpacked (processing, 4), then the document is downloaded.
     */
    public void issueDidFinish(Issue issue)
    {
        if (issue != _issue)
            return;

        _issue = null;
        final int generation = _generation;
        final ArrayList<URL> enclosures = new ArrayList<>(_enclosures);
        setState(4);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean unpacked = true;
                for (URL enclosure : enclosures)
                    unpacked = cache.unzipURL(enclosure, Document.this) && unpacked;

                final boolean finalUnpacked = unpacked;
                Dispatch.mainQueue().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (generation == _generation)
                            downloadDidFinish(finalUnpacked);
                    }
                });
            }
        }, "Document.unpack").start();
    }

    private void downloadDidFinish(boolean unpacked)
    {
        if (!unpacked)
        {
            _downloadFailed = true;
            _downloadFailureCause = DownloadFailedCause;
            setDownloadProgress(0);
            setState(_stateBeforeDownload);
            reportError(DownloadFailedCause, "The issue's files could not be unpacked.");
            return;
        }

        _lastDownloadedDate = new Date();
        _downloadedUpdatedDate = updatedDate();
        sourceURL = _downloadURL;
        _sample = _downloadingSample;
        _dataSource = null;
        clearRenderState();
        setDownloadProgress(1);
        setState(5);
        PPLog.Log("Document: downloaded %s", uuid());
        NotificationCenter.postNotification(DownloadDidSucceedNotification, this);
    }

    // Called by name from DocumentCache.unzipURL for each file an enclosure puts in the cache
    private void sendPageUpdateNotificationForURL(URL url)
    {
        NotificationCenter.postNotification(PageUpdatedNotification, this, Dictionary.withObject(url, "url"));
    }

    private void reportError(int cause, String reason)
    {
        Dictionary userInfo = Dictionary.withObject(uuid(), ErrorDocumentUUIDKey);
        userInfo.setObject(reason, "reason");
        DocumentManager.sharedManager().documentDidFailWithError(this, new DomainError(ErrorDomain, cause, userInfo), reason);
    }

    // MARK: Persistence

    private void save()
    {
        Dictionary saved = new Dictionary();
        saved.setObject(_entry, kEntryKey);
        saved.setInteger(state, kStateKey);
        saved.setInteger(_stateBeforeDownload, kStateBeforeDownloadKey);
        saved.setBool(_sample, kSampleKey);
        saved.setBool(_downloadingSample, kDownloadingSampleKey);
        saved.setObject(_lastDownloadedDate, kLastDownloadedDateKey);
        saved.setObject(_downloadedUpdatedDate, kDownloadedUpdatedDateKey);
        saved.setURLString(sourceURL, kSourceURLKey);
        saved.writeToFile(documentFilePath());
    }

    // A file name made of the uuid's letters, digits, '.', '-' and '_'
    static String fileNameForUuid(String uuid)
    {
        return uuid.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
