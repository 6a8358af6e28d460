/*
 * Builds document pages from an EPUB: the spine of its package document gives the page URLs in
 * reading order, and the navigation file gives a title for each. Construction chains initWithPath,
 * initWithURL, initWithContainer and initWithPackage. A relative path is resolved against the
 * bundle path, the container yields the package's root URL, and the package is parsed for its
 * spine and its navigation file URL. Only the URL, page number and title lookups carry data; every
 * other metadata getter returns null.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.NCXFile;
import com.altero.pugpig.container.OPFItem;
import com.altero.pugpig.container.OPFItemArray;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

// Data source whose pages are the spine items of an EPUB package
public class EPUBDataSource implements DocumentExtendedDataSource {

    /**
     * Spine item URLs in spine order; index i is page i.
     */
    protected ArrayList  urls;
    /**
     * Titles parallel to urls, holding an empty string where the navigation file has none.
     */
    protected ArrayList  titles;
    
    protected Object init()
    {
        return this;
    }
    
    public Object initWithPath(String path)
    {
        // A path without a leading slash is resolved under the bundle root, as in the Atom source.
        if (! path.startsWith("/")) {
            String bundleRoot = FileManager.bundlePath();
            path = StringUtils.stringByAppendingPathComponent(bundleRoot, path);
        }
        return initWithURL(URLUtils.fileURLWithPath(path));
    }
    
    public Object initWithURL(URL url)
    {
        EPUBContainer epub = (new EPUBContainer()).initWithURL(url);
        return initWithContainer(epub);
    }
    
    public Object initWithContainer(EPUBContainer epub)
    {
        // The root URL points at the package document, which is parsed next.
        URL rootURL = epub.rootURL();
        OPFPackage pkg = (new OPFPackage()).initWithContentsOfURL(rootURL);
        return initWithPackage(pkg);
    }
    
    public Object initWithPackage(OPFPackage pkg)
    {
        if (this != null)
        {
            ArrayList spineUrls = new ArrayList();
            OPFItemArray spineItems = pkg.spine();
            for (int i = 0; i < spineItems.numberOfItems(); i++)
            {
                OPFItem item = spineItems.itemAtIndex(i);
                // Each spine item's href becomes a page URL, so page order follows the spine.
                spineUrls.add(item.href());
            }
            // urls must be set before the title loop, which reads the field rather than the local
            // list.
            setUrls(spineUrls);
            
            ArrayList spineTitles = new ArrayList(urls.size());
            // Titles are looked up by page URL in the navigation file that the package names.
            NCXFile ncx = (new NCXFile()).initWithContentsOfURL(pkg.ncxURL());
            for (int i = 0; i < urls.size(); i++)
            {
                String title = ncx.titleForURL((URL)urls.get(i));
                // A missing title becomes an empty string, keeping titles the same length as urls,
                // so titleForPageNumber returns an empty string rather than null for such an
                // in-range page.
                if (title == null) {
                    title = "";
                }
                spineTitles.add(title);
            }
            setTitles(spineTitles);
        }
        return this;
    }
    
    
    private void setUrls(ArrayList newUrls)
    {
        urls = newUrls;
    }
    
    private ArrayList urls()
    {
        return urls;
    }
    
    private void setTitles(ArrayList newTitles)
    {
        titles = newTitles;
    }
    
    private ArrayList titles()
    {
        return titles;
    }
    
    
    
    //------------------------------------------------------------------------
    // DocumentDataSource protocol implementation
    
    @Override
    public int numberOfPages()
    {
        return urls.size();
    }
    
    @Override
    public URL urlForPageNumber(int pageNumber)
    {
        return (pageNumber >= numberOfPages()) ? null : (URL)urls.get(pageNumber);
    }
    
    @Override
    public int pageNumberForURL(URL url)
    {
        String urlPath = url.getPath();
        String urlQuery = url.getQuery();
        int page = -1;
        // Same path-and-query match as the Atom source: the first match wins and -1 means none.
        for (int i = 0; page == -1 && i < urls.size(); i++) {
            URL cmpUrl = urlForPageNumber(i);
            if (cmpUrl.getPath().equals(urlPath)) {
                String cmpUrlQuery = cmpUrl.getQuery();
                if ((urlQuery == null && cmpUrlQuery == null) ||
                    (cmpUrlQuery != null && cmpUrlQuery.equals(urlQuery)))
                {
                    page = i;
                }
            }
        }
        return page;
    }
    
    //------------------------------------------------------------------------
    
    
    @Override
    public String titleForPageNumber(int pageNumber)
    {
        return (pageNumber >= numberOfPages()) ? null : (String)titles.get(pageNumber);
    }
    
    /**
     * The spine and navigation file supply only URLs and titles, so these getters have nothing to
     * return.
     */
    @Override public String summaryForPageNumber(int pageNumber) {return null;}
    @Override public String authorForPageNumber(int pageNumber) {return null;}
    @Override public Date dateForPageNumber(int pageNumber) {return null;}
    @Override public String sectionForPageNumber(int pageNumber) {return null;}
    @Override public URL externalURLForPageNumber(int pageNumber) {return null;}
    @Override public String uniqueIdForPageNumber(int pageNumber) {return null;}
    
    //------------------------------------------------------------------------
    // DocumentExtendedDataSource protocol implementation
    
    @Override public String pageTypeForPageNumber(int pageNumber) {return null;}
    /**
     * None of the extended metadata is read from the EPUB, so properties and links are null for
     * every page.
     */
    @Override public Dictionary propertiesForPageNumber(int pageNumber) {return null;}
    @Override public ArrayList propertiesForPageNumber(int pageNumber, String type) {return null;}
    @Override public Dictionary relatedLinksForPageNumber(int pageNumber) {return null;}
    @Override public URL linkForPageNumber(int pageNumber, String relation) {return null;}
    @Override public ArrayList<URL> linksForPageNumber(int pageNumber, String relation) {return null;}
    
    //------------------------------------------------------------------------
}
