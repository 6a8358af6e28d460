/*
 * Turns an Atom feed into a list of document pages and answers page metadata from the feed
 * entries. Construction runs initWithPath, initWithURL and initWithFeed in turn. A relative path
 * is resolved against the bundle path, the feed is parsed from the file URL, and only entries with
 * an alternate link become pages. The kept entries and their alternate URLs sit in two parallel
 * lists, so page number i means entry i and URL i of those lists, not the i-th entry of the feed.
 * Section and page type come from categories whose scheme matches the two scheme fields set in
 * initWithFeed.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;

// Data source whose pages are the entries of an Atom feed that have an alternate link
public class AtomFeedDataSource implements DocumentExtendedDataSource {

    /**
     * Entries that became pages, in feed order; each index matches the same index in urls.
     */
    protected ArrayList entries;
    /**
     * Alternate-link URLs of the kept entries; this is the list that pageNumberForURL searches.
     */
    protected ArrayList urls;
    /**
     * Category scheme read by pageTypeForPageNumber; set in initWithFeed and replaceable through
     * its setter.
     */
    protected String    pageTypeScheme;
    /**
     * Category scheme read by sectionForPageNumber; set in initWithFeed and replaceable through
     * its setter.
     */
    protected String    sectionScheme;

    protected Object init()
    {
        return this;
    }

    public Object initWithPath(String path)
    {
        if (! path.startsWith("/")) {
            String bundleRoot = FileManager.bundlePath();
            path = StringUtils.stringByAppendingPathComponent(bundleRoot, path);
        }
        return initWithURL(URLUtils.fileURLWithPath(path));
    }

    public Object initWithURL(URL url) {
        AtomFeed feed = (new AtomFeed()).initWithContentsOfURL(url);
        return initWithFeed(feed);
    }

    
    public Object initWithFeed(AtomFeed feed)
    {
        if (this != null)
        {
            // Both schemes are set before any page is queried, so section and page type lookups
            // use these schema URIs unless the setters change them later.
            this.setSectionScheme("http://schema.pugpig.com/section");
            this.setPageTypeScheme("http://schema.pugpig.com/pagetype");
            // The lists are sized for every feed entry but may end up shorter, because entries are
            // filtered below.
            this.setEntries(new ArrayList(feed.numberOfEntries()));
            this.setUrls(new ArrayList(feed.numberOfEntries()));
            for (int i = 0; i < feed.numberOfEntries(); i++)
            {
                AtomEntry entry = feed.entryAtIndex(i);
                URL url = entry.alternateLink();
                // Entries without an alternate link are dropped, which shifts page numbers: with
                // three feed entries where the second has no alternate link, there are two pages
                // and the third feed entry is page 1.
                if (url != null)
                {
                    entries.add(entry);
                    urls.add(url);
                }
            }
        }
        return this;
    }
    
    // Accessors
    
    public void setSectionScheme(String newSectionScheme)
    {
        sectionScheme = newSectionScheme;
    }
    
    public String sectionScheme()
    {
        return sectionScheme;
    }
    
    public void setPageTypeScheme(String newPageTypeScheme)
    {
        pageTypeScheme = newPageTypeScheme;
    }
    
    public String pageTypeScheme()
    {
        return pageTypeScheme;
    }
    
    private void setEntries(ArrayList newEntries)
    {
        entries = newEntries;
    }
    
    private ArrayList entries()
    {
        return entries;
    }
    
    private void setUrls(ArrayList newUrls)
    {
        urls = newUrls;
    }
    
    private ArrayList urls()
    {
        return urls;
    }
  
    //------------------------------------------------------------------------
    // DocumentDataSource protocol implementation
    


    @Override
    public int numberOfPages()
    {
        // The page count is the number of kept entries, which equals the size of urls because both
        // lists grow together.
        return entries.size();
    }
    
    @Override
    public URL urlForPageNumber(int pageNumber)
    {
        // Returns the stored alternate URL, or null when the page number is at or past the page
        // count.
        return (pageNumber >= numberOfPages()) ? null : (URL)urls.get(pageNumber);
    }

    @Override
    public int pageNumberForURL(URL url)
    {
        // Matching ignores protocol and host and compares only the path and the query.
        String urlPath = url.getPath();
        String urlQuery = url.getQuery();
        int page = -1;
        // The loop stops at the first match because page no longer equals -1, so duplicate URLs
        // resolve to the lowest page number.
        for (int i = 0; page == -1 && i < urls.size(); i++) {
            URL cmpUrl = urlForPageNumber(i);
            if (cmpUrl.getPath().equals(urlPath)) {
                String cmpUrlQuery = cmpUrl.getQuery();
                // Queries match when both are absent or both are equal strings: /a.html?x=1
                // matches a stored /a.html?x=1 but not a stored /a.html.
                if ((urlQuery == null && cmpUrlQuery == null) ||
                    (cmpUrlQuery != null && cmpUrlQuery.equals(urlQuery)))
                {
                    page = i;
                }
            }
        }
        // -1 means no page has this path and query.
        return page;
    }

        
    //------------------------------------------------------------------------


    @Override
    public String titleForPageNumber(int pageNumber)
    {
        // A page number at or past the count gives null instead of an index error; the same guard
        // opens each per-page method below.
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            return entry.title();
        }
    }
    
    @Override
    public String summaryForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            return entry.summary();
        }
    }
    
    @Override
    public String authorForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            return entry.author();
        }
    }
    
    @Override
    public Date dateForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            // Prefers the published date and falls back to the updated date, so an entry with only
            // an updated date still gets one; null if it has neither.
            Date date = entry.publishedDate();
            if (date == null) {
                date = entry.updatedDate();
            }
            return date;
        }
    }
    
    @Override
    public String sectionForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            // Reads the current sectionScheme, so a scheme changed through the setter affects
            // later calls.
            return entry.categoryWithScheme(sectionScheme);
        }
    }
    
    @Override
    public URL externalURLForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            // The external URL is the href of the entry's link whose rel is bookmark, selected by
            // this XPath-style query.
            return entry.urlFromQuery("atom:link[@rel='bookmark']/@href");
        }
    }
    
    @Override
    public String uniqueIdForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            return entry.uniqueId();
        }
    }


    

    //------------------------------------------------------------------------
    // DocumentExtendedDataSource protocol implementation

    @Override
    public String pageTypeForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            // Page type is the category under pageTypeScheme, looked up the same way as the
            // section.
            return entry.categoryWithScheme(pageTypeScheme);
        }
    }

    // Properties are represented as a Dictionary keyed by scheme name
    // The value of each key is an array of terms within that scheme
    @Override
    public Dictionary propertiesForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            Dictionary properties = null;
            // Each element is a Dictionary holding the attributes of one category element of the
            // entry.
            ArrayList categories = entry.attributesForNodeFromQuery("atom:category");
            if (categories != null)
            {
                // The dictionary is created whenever the query returns a list, so an entry whose
                // categories all lack a scheme gives an empty dictionary rather than null.
                properties = new Dictionary();
                for (int i = 0; i < categories.size(); i++)
                {
                    Dictionary d = (Dictionary)categories.get(i);
                    String scheme = (String)d.objectForKey("scheme");
                    String term = (String)d.objectForKey("term");
                    // A missing term is stored as an empty string so the scheme still appears in
                    // the result.
                    if (term == null) {
                        term = "";
                    }
                    // Categories without a scheme are skipped. Example: (s1, a), (s1, b), (s2, no
                    // term) give s1 mapped to [a, b] and s2 mapped to a list holding one empty
                    // string.
                    if (scheme != null)
                    {
                        ArrayList terms = (ArrayList)properties.objectForKey(scheme);
                        if (terms != null) {
                            terms.add(term);
                        } else {
                            // The first term for a scheme starts a new mutable list so later terms
                            // can be appended; storing an existing list again under its own key
                            // leaves the result unchanged.
                            terms = new ArrayList(Arrays.asList(new String[] { term }));
                        }
                        properties.setObject(terms, scheme);
                    }
                }
            }
            return properties;
        }
    }
    
    @Override
    public ArrayList propertiesForPageNumber(int pageNumber, String type)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            // All categories of the entry under the given scheme, as returned by the entry itself.
            return entry.categoriesWithScheme(type);
        }
    }
        

    // Returns a dictionary where the key is the link relation and the value
    // is an array of URL objects
    @Override
    public Dictionary relatedLinksForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            Dictionary links = null;
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            // Each element holds the attributes of one link element of the entry.
            ArrayList linkNodes = entry.attributesForNodeFromQuery("atom:link");
            if (linkNodes != null)
            {
                Iterator iter = linkNodes.iterator();
                while (iter.hasNext())
                {
                    Dictionary d = (Dictionary)iter.next();
                    String relation = (String)d.objectForKey("rel");
                    // Links without a rel attribute are ignored.
                    if (relation != null)
                    {
                        // Relative hrefs are resolved against the feed's base URL; a link whose
                        // href yields no URL is skipped.
                        URL href = URLUtils.URLWithString((String)d.objectForKey("href"), entry.feed().baseURL());
                        if (href != null)
                        {
                            // The result is created lazily, so null is returned when no link has
                            // both a rel and a resolvable href.
                            if (links == null) {
                                links = new Dictionary();
                            }
                            // Links sharing a rel collect in one list in the order returned: two
                            // links with rel stylesheet give stylesheet mapped to [url1, url2].
                            ArrayList relLinks = (ArrayList)links.objectForKey(relation);
                            if (relLinks == null)
                            {
                                relLinks = new ArrayList();
                                links.setObject(relLinks, relation);
                            }
                            relLinks.add(href);
                        }
                    }
                }
            }
            return links;
        }
    }
    
    @Override
    public URL linkForPageNumber(int pageNumber, String relation)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            AtomEntry entry = entryForPageNumber(pageNumber);
            // The relation goes into the query's rel predicate, so only links with exactly that
            // rel are considered.
            return entry.urlFromQuery("atom:link[@rel='"+relation+"']/@href");
        }
    }
    
    @Override
    public ArrayList<URL> linksForPageNumber(int pageNumber, String relation)
    {
        if (pageNumber >= numberOfPages())
        {
            return null;
        }
        else
        {
            ArrayList<URL> relatedURLs = null;
            AtomEntry entry = (AtomEntry) entries.get(pageNumber);
            // Unlike relatedLinksForPageNumber, the rel filter is in the query itself and only the
            // resolved hrefs are kept.
            ArrayList<Dictionary> linkNodes = entry.attributesForNodeFromQuery("atom:link[@rel='"+relation+"']");
            if (linkNodes != null)
            {
                for (Dictionary dictionary : linkNodes)
                {
                        URL href = URLUtils.URLWithString((String)dictionary.objectForKey("href"), entry.feed().baseURL());
                        if (href != null)
                        {
                            // Returns null, not an empty list, when no href resolves to a URL.
                            if (relatedURLs == null) {
                                relatedURLs = new ArrayList();
                            }
                            relatedURLs.add(href);
                        }
                }
            }
            return relatedURLs;
        }
    }
    
    
    //------------------------------------------------------------------------
    

    public AtomEntry entryForPageNumber(int pageNumber)
    {
        // Exposes the raw entry; DictionaryDataSource.pageDictionaryForPageNumber uses it to read
        // the manifest link.
        return (pageNumber >= numberOfPages()) ? null : (AtomEntry)entries.get(pageNumber);
    }
    
}
