/*
 * Keeps the saved pages in memory as page dictionaries that hold URL objects, and rewrites
 * scrapbook.plist with string URLs after every add or remove. initWithPath must run first, because
 * it sets the folder and loads the list that every other method reads. addPageNumber and
 * removePageAtIndex both end in pagesDidChange, which drops the cached data source, the snapshots
 * and the pane state, since page indices shift. A page is tied to its document by the document's
 * uuid, while its copied files sit under the document's uniqueName.
 */
package com.altero.pugpig.scrapbooking;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DictionaryDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The reader's scrapbook: pages saved from documents, which stay readable when their document is
 * archived. Each page is copied, with its cache manifest, the manifest's files and its linked
 * files, from the document's cache to pages/DOCUMENT/ in the scrapbook's folder, keeping the
 * layout so relative links still work; scrapbook.plist lists the pages. The pages are served as a
 * DictionaryDataSource, their snapshots by the scrapbook's image store.
 */
public class Scrapbook
{
    /**
     * Top-level key of scrapbook.plist; its value is the array of saved pages in scrapbook order.
     */
    private static final String kPagesKey = "pages";
    /**
     * Added to each page by addPageNumber; indexForPageNumber and removePageAtIndex match pages to
     * a document by this value.
     */
    private static final String kDocumentUUIDKey = "DocumentUUID";
    private static final String kDocumentNameKey = "DocumentName";
    /**
     * The single-URL entries of a page: addPageNumber copies each one into the scrapbook, and
     * plistPage and pageFromPlist turn each one between URL and string.
     */
    private static final String[] kURLKeys = { DictionaryDataSource.URL, DictionaryDataSource.ExternalURL, DictionaryDataSource.Manifest };

    private String _path;
    /**
     * The list index is the scrapbook index that indexForPageNumber returns and removePageAtIndex
     * takes.
     */
    private final ArrayList<Dictionary> _pages = new ArrayList<>();
    /**
     * Built lazily from a copy of _pages and set back to null by pagesDidChange, so a source
     * fetched earlier keeps the old list.
     */
    private DocumentDataSource _dataSource;
    private DocumentImageStore _imageStore;
    private final HashMap<Class, DocumentPaneManagement> _paneManagers = new HashMap<>();

    // A relative path is inside the app's files
    public Scrapbook initWithPath(String path)
    {
        _path = path.startsWith("/") ? path : StringUtils.stringByAppendingPathComponent(FileManager.bundlePath(), path);
        FileManager.createDirectoryAtPath(_path, true);
        // With no saved list (null), or no pages array in it, the scrapbook starts empty.
        Dictionary saved = Dictionary.withContentsOfFile(listPath());
        ArrayList pages = (saved != null) ? (ArrayList)saved.objectForKey(kPagesKey) : null;
        if (pages != null)
        {
            // Each stored page has its URL strings turned back into URL objects before use.
            for (Object page : pages)
                _pages.add(pageFromPlist((Dictionary)page));
        }
        return this;
    }

    public DocumentDataSource dataSource()
    {
        // Rebuilt on the first call after a change, over a copy of the list, so later edits of
        // _pages do not reach a source already handed out.
        if (_dataSource == null)
            _dataSource = (DocumentDataSource)new DictionaryDataSource().initWithDictionaries(new ArrayList<>(_pages));
        return _dataSource;
    }

    public DocumentImageStore imageStore()
    {
        // Snapshots sit in the caches folder, apart from the copied pages, and clearRenderState
        // empties them after each change.
        if (_imageStore == null)
            _imageStore = new DocumentImageStore().initWithPath(StringUtils.stringByAppendingPathComponent(
                    StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "Snapshots"), "Scrapbook"));
        return _imageStore;
    }

    public DocumentPaneManagement paneManagerWithClass(Class paneManagerClass)
    {
        // Passes the scrapbook's own map, the one clearRenderState walks, together with the
        // scrapbook's image store.
        return DocumentPaneManagement.paneManagerWithClass(_paneManagers, paneManagerClass, imageStore());
    }

    // The snapshots no longer match pages drawn with another text size or colour scheme
    public void clearRenderState()
    {
        imageStore().removeAllImages();
        // Pane managers are reset as well, so none keeps pages laid out in the old state.
        for (DocumentPaneManagement paneManager : _paneManagers.values())
            paneManager.resetAllPages();
    }

    /**
     * The scrapbook index of the document's page (a page number of the document's data source);
     * -1 when the page is not in the scrapbook.
     */
    public int indexForPageNumber(int pageNumber, Document document)
    {
        // -1 comes back for a null document, a source without unique ids, or a page number outside
        // 0 to numberOfPages-1; once past this check, document is non-null.
        DocumentDataSource source = (document != null) ? document.dataSource() : null;
        if (!(source instanceof DocumentExtendedDataSource) || pageNumber < 0 || pageNumber >= source.numberOfPages())
            return -1;

        // A page with a unique id is matched by it; otherwise it is matched by file name, which
        // survives copying because copiedURL keeps the path below the cache root, so a cached
        // articles/story.html saved as pages/DOC/articles/story.html still matches story.html.
        String uniqueId = ((DocumentExtendedDataSource)source).uniqueIdForPageNumber(pageNumber);
        String fileName = URLUtils.URLLastPathComponent(source.urlForPageNumber(pageNumber));
        for (int i = 0; i < _pages.size(); i++)
        {
            Dictionary page = _pages.get(i);
            // Only pages saved from this same document are compared.
            if (document.uuid().equals(page.objectForKey(kDocumentUUIDKey)))
            {
                if (uniqueId != null ? uniqueId.equals(page.objectForKey(DictionaryDataSource.UniqueId))
                        : fileName.equals(URLUtils.URLLastPathComponent((URL)page.objectForKey(DictionaryDataSource.URL))))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Copies the document's page (a page number of the document's data source) into the
     * scrapbook, unless it is there already.
     */
    public void addPageNumber(Integer pageNumber, Document document)
    {
        // Saving a page that is already in the scrapbook does nothing, so the list holds no
        // duplicates.
        if (indexForPageNumber(pageNumber, document) != -1)
            return;

        DocumentCache cache = document.cache();
        // The cache location of the site root; copiedURL cuts its path from each cached file to
        // find the file's place under pagesPath.
        URL cacheRoot = cache.cacheURLForURL(URLUtils.URLWithString("http:///"));
        // Files go under pages/uniqueName, the folder that removePageAtIndex deletes along with
        // the document's last page.
        String pagesPath = StringUtils.stringByAppendingPathComponent(StringUtils.stringByAppendingPathComponent(_path, "pages"), document.uniqueName());

        Dictionary page = DictionaryDataSource.pageDictionaryForPageNumber(pageNumber, document.dataSource());
        URL manifestURL = (URL)page.objectForKey(DictionaryDataSource.Manifest);
        // The manifest's files are copied first; only the copies matter, and the URLs returned for
        // them are not stored.
        if (manifestURL != null)
        {
            HTMLManifest manifest = new HTMLManifest().initWithContentsOfURL(manifestURL);
            if (manifest.cacheURLs() != null)
            {
                for (URL assetURL : manifest.cacheURLs())
                    copiedURL(assetURL, cacheRoot, pagesPath);
            }
        }
        // URLs outside the cache, such as web addresses, come back unchanged from copiedURL.
        for (String key : kURLKeys)
            page.setObject(copiedURL((URL)page.objectForKey(key), cacheRoot, pagesPath), key);

        // Each relation's list is replaced by its copied URLs, in the same order.
        Dictionary links = (Dictionary)page.objectForKey(DictionaryDataSource.Links);
        if (links != null)
        {
            for (String rel : links.allKeys())
            {
                ArrayList<URL> copiedLinks = new ArrayList<>();
                for (URL link : (ArrayList<URL>)links.objectForKey(rel))
                    copiedLinks.add(copiedURL(link, cacheRoot, pagesPath));
                links.setObject(copiedLinks, rel);
            }
        }

        // The page dictionary from the data source is stored as it is, now pointing at the
        // scrapbook's copies.
        page.setObject(document.uuid(), kDocumentUUIDKey);
        page.setObject(document.name(), kDocumentNameKey);
        _pages.add(page);
        pagesDidChange();
    }

    public void removePageAtIndex(Integer index)
    {
        // An index out of range is ignored and nothing is written.
        if (index < 0 || index >= _pages.size())
            return;

        Dictionary removed = _pages.remove((int)index);
        String documentUUID = (String)removed.objectForKey(kDocumentUUIDKey);
        boolean documentStillUsed = false;
        // Scans the remaining pages for another one from the same document.
        for (Dictionary page : _pages)
            documentStillUsed |= documentUUID != null && documentUUID.equals(page.objectForKey(kDocumentUUIDKey));

        // A document's copied files go with its last page
        URL pageURL = (URL)removed.objectForKey(DictionaryDataSource.URL);
        if (!documentStillUsed && pageURL != null)
        {
            String pagesPath = StringUtils.stringByAppendingPathComponent(_path, "pages");
            String pagePath = pageURL.getPath();
            // The folder is deleted only when the page file lies inside pages/: for
            // _path/pages/Issue1/a/b.html, end is the slash after Issue1, and _path/pages/Issue1
            // is removed; a URL still pointing into the cache after a failed copy deletes nothing.
            if (pagePath.startsWith(pagesPath + "/"))
            {
                int end = pagePath.indexOf('/', pagesPath.length() + 1);
                // A file placed straight in pages/, with no document folder, gives -1 and nothing
                // is removed.
                if (end != -1)
                    FileManager.removeItemAtPath(pagePath.substring(0, end));
            }
        }
        pagesDidChange();
    }

    private void pagesDidChange()
    {
        // Data source, snapshots and pane state all depend on page indices, so they are dropped
        // before the new list is written.
        _dataSource = null;
        clearRenderState();
        ArrayList<Dictionary> pages = new ArrayList<>();
        for (Dictionary page : _pages)
            pages.add(plistPage(page));
        // The whole list is rewritten each time, as plist copies whose URLs are strings.
        Dictionary.withObject(pages, kPagesKey).writeToFile(listPath());
    }

    private String listPath()
    {
        return StringUtils.stringByAppendingPathComponent(_path, "scrapbook.plist");
    }

    /**
     * A file of the document's cache is copied to the same place below pagesPath and its new URL
     * returned; any other URL is returned as it is.
     */
    private static URL copiedURL(URL url, URL cacheRoot, String pagesPath)
    {
        // Returns the URL unchanged when it is null, not a file URL, or not below the cache root's
        // path.
        if (url == null || !"file".equals(url.getProtocol()) || !url.getPath().startsWith(cacheRoot.getPath()))
            return url;

        // If the cache root's path is R, the file R + img/x.png is copied to pagesPath/img/x.png.
        String relative = url.getPath().substring(cacheRoot.getPath().length());
        File target = new File(StringUtils.stringByAppendingPathComponent(pagesPath, relative));
        try
        {
            // Parent folders are created so that nested cache paths keep their layout.
            target.getParentFile().mkdirs();
            // A file shared by several pages of one document, or saved again, overwrites the
            // earlier copy instead of failing.
            Files.copy(new File(url.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            // On failure the page keeps its URL into the document's cache.
            return url;
        }
        return URLUtils.fileURLWithPath(target.getPath());
    }

    // The page with its URLs as strings, as a property list holds it
    private static Dictionary plistPage(Dictionary page)
    {
        // Shallow copy into a new Dictionary, so _pages keeps its URL objects; only the URL keys
        // and Links are replaced with strings.
        Dictionary plist = new Dictionary();
        for (String key : page.allKeys())
            plist.setObject(page.objectForKey(key), key);
        for (String key : kURLKeys)
            plist.setURLString((URL)page.objectForKey(key), key);

        Dictionary links = (Dictionary)page.objectForKey(DictionaryDataSource.Links);
        if (links != null)
        {
            // A new links dictionary, so the page's own links stay as URL objects.
            Dictionary plistLinks = new Dictionary();
            for (String rel : links.allKeys())
            {
                ArrayList<String> hrefs = new ArrayList<>();
                for (URL link : (ArrayList<URL>)links.objectForKey(rel))
                    hrefs.add(link.toString());
                plistLinks.setObject(hrefs, rel);
            }
            plist.setObject(plistLinks, DictionaryDataSource.Links);
        }
        return plist;
    }

    private static Dictionary pageFromPlist(Dictionary plist)
    {
        // Converts in place and returns the same dictionary.
        for (String key : kURLKeys)
            plist.setObject(URLUtils.URLWithString((String)plist.objectForKey(key)), key);

        Dictionary links = (Dictionary)plist.objectForKey(DictionaryDataSource.Links);
        if (links != null)
        {
            for (String rel : links.allKeys())
            {
                ArrayList<URL> urls = new ArrayList<>();
                // Hrefs are the strings that plistPage wrote with toString.
                for (Object href : (ArrayList)links.objectForKey(rel))
                    urls.add(URLUtils.URLWithString((String)href));
                links.setObject(urls, rel);
            }
        }
        return plist;
    }
}
