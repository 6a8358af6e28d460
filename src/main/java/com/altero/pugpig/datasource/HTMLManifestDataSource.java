package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;

import java.net.URL;
import java.util.ArrayList;

/**
 * Data source whose pages are the HTML files that a cache manifest lists, in its order. A manifest
 * with a single HTML file makes a custom HTML page.
 */
public class HTMLManifestDataSource implements DocumentDataSource
{
    protected ArrayList<URL> urls = new ArrayList<>();

    public HTMLManifestDataSource initWithContentsOfURL(URL manifestURL)
    {
        ArrayList<URL> cacheURLs = new HTMLManifest().initWithContentsOfURL(manifestURL).cacheURLs();
        if (cacheURLs != null)
        {
            for (URL url : cacheURLs)
            {
                String path = url.getPath().toLowerCase();
                if (path.endsWith(".html") || path.endsWith(".htm"))
                {
                    urls.add(url);
                }
            }
        }
        return this;
    }

    @Override
    public int numberOfPages()
    {
        return urls.size();
    }

    @Override
    public URL urlForPageNumber(int pageNumber)
    {
        return (pageNumber >= numberOfPages()) ? null : urls.get(pageNumber);
    }

    // Path and query must match, as in the other sources
    @Override
    public int pageNumberForURL(URL url)
    {
        for (int i = 0; i < urls.size(); i++)
        {
            URL pageURL = urls.get(i);
            String query = pageURL.getQuery();
            if (pageURL.getPath().equals(url.getPath()) && (query == null ? url.getQuery() == null : query.equals(url.getQuery())))
            {
                return i;
            }
        }
        return -1;
    }
}
