package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.ui.SearchControl;

import org.w3c.dom.Node;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches a document through the publisher's search endpoint: the search template, with
 * "%s" where the encoded term goes, answers with an Atom feed of the matching pages. Each entry is
 * matched to a page of the data source by its id, else by its alternate link's path.
 */
public class OnlineSearch extends Search
{
    private String _endpointTemplate;

    public OnlineSearch initWithSearchTerm(String searchTerm, DocumentDataSource dataSource, String endpointTemplate)
    {
        initWithSearchTerm(searchTerm, dataSource);
        _endpointTemplate = endpointTemplate;
        return this;
    }

    @Override
    protected void performSearch()
    {
        final URL searchURL;
        try
        {
            searchURL = URLUtils.URLWithString(_endpointTemplate.replace("%s", URLEncoder.encode(_searchTerm, "UTF-8")));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
        if (searchURL == null)
        {
            PPLog.Log("OnlineSearch: no search URL from %s", _endpointTemplate);
            finish();
            return;
        }

        URLRequest request = new URLRequest(searchURL);
        DocumentManager.sharedManager().willSendRequest(request);
        new AsynchronousDownloader().initWithRequest(request, null, new AsynchronousDownloadCompletionHandler()
        {
            @Override
            public void run(URLResponse response, byte[] data, Exception error)
            {
                if (error != null || response == null || response.statusCode() / 100 != 2)
                {
                    PPLog.Log("OnlineSearch: %s failed: %s", searchURL, (error != null) ? error : (response != null ? response.statusCode() : null));
                }
                else if (!isCancelled())
                {
                    ArrayList<SearchControl.SearchResult> results = resultsFromFeed(data, searchURL);
                    if (!results.isEmpty())
                    {
                        reportResults(results);
                    }
                }
                finish();
            }
        });
    }

    private ArrayList<SearchControl.SearchResult> resultsFromFeed(byte[] data, URL searchURL)
    {
        ArrayList<SearchControl.SearchResult> results = new ArrayList<>();
        XMLDOMParser feed = new XMLDOMParser().initWithData(data);
        feed.addNamespace("atom", AtomFeed.AtomNamespace);
        String term = _searchTerm.toLowerCase(Locale.getDefault());
        for (Node entry : feed.nodesFromQuery("/atom:feed/atom:entry"))
        {
            Node href = feed.nodeFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href", entry);
            int pageNumber = pageNumberForEntry(text(feed, "atom:id", entry),
                    (href != null) ? URLUtils.URLWithString(href.getNodeValue(), searchURL) : null);
            if (pageNumber < 0)
            {
                continue;
            }
            String title = text(feed, "atom:title", entry);
            String summary = StringUtils.stringWithNormalisedWhitespace(text(feed, "atom:summary", entry));
            int index = (summary != null) ? summary.toLowerCase(Locale.getDefault()).indexOf(term) : -1;
            String snippet = (summary != null) ? snippet(summary, Math.max(0, index), (index >= 0) ? term.length() : 0) : null;
            results.add(new SearchControl.SearchResult(pageNumber, _dataSource.urlForPageNumber(pageNumber), _searchTerm, title, snippet));
        }
        return results;
    }

    private int pageNumberForEntry(String id, URL link)
    {
        int pageCount = _dataSource.numberOfPages();
        if (id != null && _dataSource instanceof DocumentExtendedDataSource)
        {
            for (int i = 0; i < pageCount; i++)
            {
                if (id.equals(((DocumentExtendedDataSource)_dataSource).uniqueIdForPageNumber(i)))
                {
                    return i;
                }
            }
        }
        if (link != null)
        {
            for (int i = 0; i < pageCount; i++)
            {
                URL pageURL = _dataSource.urlForPageNumber(i);
                if (pageURL != null && pageURL.getPath().endsWith(link.getPath()))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    private static String text(XMLDOMParser feed, String query, Node context)
    {
        Node node = feed.nodeFromQuery(query, context);
        return (node != null) ? node.getTextContent() : null;
    }
}
