package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.net.URL;

/**
 * An Atom feed queried with XPath, the prefix "atom" bound to the Atom namespace. Relative links
 * resolve against the URL the feed was read from.
 */
public class AtomFeed extends XMLDOMParser
{
    public static final String AtomNamespace = "http://www.w3.org/2005/Atom";

    protected URL _baseURL;
    protected AtomEntry[] _entries = new AtomEntry[0];

    public AtomFeed()
    {
        addNamespace("atom", AtomNamespace);
    }

    public AtomFeed initWithContentsOfURL(URL url)
    {
        _baseURL = url;
        initWithData(DataUtils.dataWithContentsOfURL(url));
        Node[] nodes = nodesFromQuery("/atom:feed/atom:entry");
        _entries = new AtomEntry[nodes.length];
        for (int i = 0; i < nodes.length; i++)
        {
            _entries[i] = new AtomEntry(this, nodes[i]);
        }
        return this;
    }

    public URL baseURL()
    {
        return _baseURL;
    }

    public int numberOfEntries()
    {
        return _entries.length;
    }

    public AtomEntry entryAtIndex(int index)
    {
        return _entries[index];
    }

    public String stringFromQuery(String query)
    {
        Node node = nodeFromQuery(query);
        return (node != null) ? node.getTextContent() : null;
    }

    public String stringFromQuery(String query, Node context)
    {
        Node node = nodeFromQuery(query, context);
        return (node != null) ? node.getTextContent() : null;
    }

    // The text the query finds, trimmed and resolved against the feed's URL
    public URL urlFromQuery(String query, Node context)
    {
        String href = stringFromQuery(query, context);
        return (href != null) ? URLUtils.URLWithString(href.trim(), _baseURL) : null;
    }
}
