package com.altero.pugpig.container;

import com.altero.pugpig.util.Dictionary;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.net.URL;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * One entry of an Atom feed; its queries run from the entry's node, and its links resolve against
 * the feed's URL.
 */
public class AtomEntry
{
    protected final AtomFeed _feed;
    protected final Node _node;

    public AtomEntry(AtomFeed feed, Node node)
    {
        _feed = feed;
        _node = node;
    }

    public AtomFeed feed()
    {
        return _feed;
    }

    public Node node()
    {
        return _node;
    }

    public String title()
    {
        return _feed.stringFromQuery("atom:title", _node);
    }

    public String summary()
    {
        return _feed.stringFromQuery("atom:summary", _node);
    }

    public String author()
    {
        return _feed.stringFromQuery("atom:author/atom:name", _node);
    }

    public String uniqueId()
    {
        return _feed.stringFromQuery("atom:id", _node);
    }

    public Date updatedDate()
    {
        return dateFromQuery("atom:updated");
    }

    public Date publishedDate()
    {
        return dateFromQuery("atom:published");
    }

    // A link without rel is an alternate link (RFC 4287)
    public URL alternateLink()
    {
        return urlFromQuery("atom:link[@rel='alternate' or not(@rel)]/@href");
    }

    public URL urlFromQuery(String query)
    {
        return _feed.urlFromQuery(query, _node);
    }

    // The href of the first link with rel "related" and this type
    public URL relatedLinkOfType(String type)
    {
        for (Node link : _feed.nodesFromQuery("atom:link[@rel='related']", _node))
        {
            if (type.equals(attribute(link, "type")))
            {
                return _feed.urlFromQuery("@href", link);
            }
        }
        return null;
    }

    // The attributes of each node the query finds, keyed by name; null when it finds none
    public ArrayList<Dictionary> attributesForNodeFromQuery(String query)
    {
        Node[] nodes = _feed.nodesFromQuery(query, _node);
        if (nodes.length == 0)
        {
            return null;
        }
        ArrayList<Dictionary> result = new ArrayList<>(nodes.length);
        for (Node node : nodes)
        {
            Dictionary attributes = new Dictionary();
            NamedNodeMap map = node.getAttributes();
            for (int i = 0; map != null && i < map.getLength(); i++)
            {
                attributes.setObject(map.item(i).getNodeValue(), map.item(i).getNodeName());
            }
            result.add(attributes);
        }
        return result;
    }

    // The terms of the categories in this scheme, in document order; null when there are none
    public ArrayList<String> categoriesWithScheme(String scheme)
    {
        ArrayList<String> terms = null;
        for (Node category : _feed.nodesFromQuery("atom:category", _node))
        {
            if (scheme != null && scheme.equals(attribute(category, "scheme")))
            {
                if (terms == null)
                {
                    terms = new ArrayList<>();
                }
                String term = attribute(category, "term");
                terms.add(term != null ? term : "");
            }
        }
        return terms;
    }

    public String categoryWithScheme(String scheme)
    {
        ArrayList<String> terms = categoriesWithScheme(scheme);
        return (terms != null) ? terms.get(0) : null;
    }

    private Date dateFromQuery(String query)
    {
        String text = _feed.stringFromQuery(query, _node);
        if (text != null)
        {
            try
            {
                return new Date(OffsetDateTime.parse(text.trim()).toInstant().toEpochMilli());
            }
            catch (DateTimeParseException e)
            {
                // Not an RFC 3339 date: no date
            }
        }
        return null;
    }

    private static String attribute(Node node, String name)
    {
        Node attribute = (node.getAttributes() != null) ? node.getAttributes().getNamedItem(name) : null;
        return (attribute != null) ? attribute.getNodeValue() : null;
    }
}
