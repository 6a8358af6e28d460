package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.util.Dictionary;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

/**
 * Names one page of a document so that it can be found again in another data source of the same
 * document (the full one, a filtered one or a search one): by the page's unique id where the data
 * source has one, else by the page URL. It serialises to a Dictionary for the saved reading
 * position, with the URL kept relative to the document's cache.
 */
public class PPUniquePageToken
{
    private static final String kUniqueIdKey = "uniqueId";
    private static final String kPathKey = "path";
    private static final String kURLKey = "url";

    private final String _uniqueId;
    private final URL _url;

    private PPUniquePageToken(String uniqueId, URL url)
    {
        _uniqueId = uniqueId;
        _url = url;
    }

    public static PPUniquePageToken uniquePageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource)
    {
        if (dataSource == null || pageNumber < 0 || pageNumber >= dataSource.numberOfPages())
            return null;

        String uniqueId = null;
        if (dataSource instanceof DocumentExtendedDataSource)
            uniqueId = ((DocumentExtendedDataSource)dataSource).uniqueIdForPageNumber(pageNumber);
        URL url = dataSource.urlForPageNumber(pageNumber);

        return (uniqueId == null && url == null) ? null : new PPUniquePageToken(uniqueId, url);
    }

    // A token that names the page by its URL only
    public static PPUniquePageToken uniqueURLPageTokenForPageNumber(int pageNumber, DocumentDataSource dataSource)
    {
        if (dataSource == null || pageNumber < 0 || pageNumber >= dataSource.numberOfPages())
            return null;

        URL url = dataSource.urlForPageNumber(pageNumber);
        return (url == null) ? null : new PPUniquePageToken(null, url);
    }

    public static PPUniquePageToken uniqueTokenForCurrentPage(DocumentDataSource dataSource, float pageNumber)
    {
        return uniquePageTokenForPageNumber((int)pageNumber, dataSource);
    }

    /**
     * The page with the token's unique id, else the page with its URL; -1 when there is none.
     */
    public static int pageNumberForUniquePageToken(PPUniquePageToken token, DocumentDataSource dataSource)
    {
        if (token == null || dataSource == null)
            return -1;

        if (token._uniqueId != null && dataSource instanceof DocumentExtendedDataSource)
        {
            DocumentExtendedDataSource ds = (DocumentExtendedDataSource)dataSource;
            for (int i = 0; i < ds.numberOfPages(); i++)
            {
                if (token._uniqueId.equals(ds.uniqueIdForPageNumber(i)))
                    return i;
            }
        }

        return (token._url == null) ? -1 : dataSource.pageNumberForURL(token._url);
    }

    /**
     * The first page whose link of relation linkHref (e.g. "alternate/landscape") points at the
     * token's page; -1 when there is none.
     */
    public static int pageNumberForUniquePageToken(PPUniquePageToken token, String linkHref, DocumentExtendedDataSource dataSource)
    {
        if (token == null || token._url == null || linkHref == null || dataSource == null)
            return -1;

        for (int i = 0; i < dataSource.numberOfPages(); i++)
        {
            URL link = dataSource.linkForPageNumber(i, linkHref);
            if (link != null && samePage(link, token._url))
                return i;
        }
        return -1;
    }

    public static PPUniquePageToken uniqueTokenWithSerialisedDictionary(Dictionary dictionary, DocumentCache cache)
    {
        if (dictionary == null)
            return null;

        String uniqueId = (String)dictionary.objectForKey(kUniqueIdKey);
        URL url = null;
        String path = (String)dictionary.objectForKey(kPathKey);
        String urlString = (String)dictionary.objectForKey(kURLKey);
        try
        {
            if (path != null && cache != null)
                url = cache.cacheURLForURL(new URL("http", "", path));
            else if (urlString != null)
                url = new URL(urlString);
        }
        catch (MalformedURLException e)
        {
            url = null;
        }

        return (uniqueId == null && url == null) ? null : new PPUniquePageToken(uniqueId, url);
    }

    /**
     * A page inside the cache is stored by its path below the cache root, so the token survives a
     * move of the cache folder; any other URL is stored whole.
     */
    public Dictionary serialisableDictionaryWithCache(DocumentCache cache)
    {
        Dictionary dictionary = new Dictionary();
        if (_uniqueId != null)
            dictionary.setObject(_uniqueId, kUniqueIdKey);

        if (_url != null)
        {
            String path = null;
            if (cache != null)
            {
                URL base = cache.cacheURLForURL(rootURL());
                if (base != null && _url.getProtocol().equals(base.getProtocol()))
                {
                    String basePath = base.getPath();
                    if (basePath.endsWith("/"))
                        basePath = basePath.substring(0, basePath.length() - 1);
                    if (_url.getPath().startsWith(basePath + "/"))
                    {
                        path = _url.getPath().substring(basePath.length());
                        if (_url.getQuery() != null)
                            path = path + "?" + _url.getQuery();
                    }
                }
            }
            if (path != null)
                dictionary.setObject(path, kPathKey);
            else
                dictionary.setObject(_url.toString(), kURLKey);
        }
        return dictionary;
    }

    private static URL rootURL()
    {
        try
        {
            return new URL("http:///");
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    // Same path and query; scheme, host and fragment are ignored
    private static boolean samePage(URL a, URL b)
    {
        return a.getPath().equals(b.getPath()) && Objects.equals(a.getQuery(), b.getQuery());
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof PPUniquePageToken))
            return false;

        PPUniquePageToken token = (PPUniquePageToken)other;
        if (_uniqueId != null && token._uniqueId != null)
            return _uniqueId.equals(token._uniqueId);
        return _url != null && token._url != null && samePage(_url, token._url);
    }

    @Override
    public int hashCode()
    {
        return (_url != null) ? _url.getPath().hashCode() : (_uniqueId != null ? _uniqueId.hashCode() : 0);
    }
}
