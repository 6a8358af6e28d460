package com.altero.pugpig.util;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * An XML document (namespace aware) queried with XPath. A prefix in a query resolves through
 * addNamespace(prefix, uri), else through the declarations of the document's root element, else
 * to the root element's own namespace (so "atom:entry" finds the entries of an Atom feed).
 * External DTDs and entities are never fetched.
 */
public class XMLDOMParser
{
    private Document _document;
    private final HashMap<String, String> _namespaces = new HashMap<>();
    private final XPath _xpath = XPathFactory.newInstance().newXPath();

    public XMLDOMParser()
    {
        _xpath.setNamespaceContext(new NamespaceContext()
        {
            @Override
            public String getNamespaceURI(String prefix)
            {
                String uri = _namespaces.get(prefix);
                if (uri == null && _document != null && _document.getDocumentElement() != null)
                {
                    uri = _document.getDocumentElement().lookupNamespaceURI(prefix.isEmpty() ? null : prefix);
                    if (uri == null && !prefix.isEmpty())
                    {
                        uri = _document.getDocumentElement().getNamespaceURI();
                    }
                }
                return uri != null ? uri : "";
            }

            @Override
            public String getPrefix(String namespaceURI)
            {
                return null;
            }

            @Override
            public Iterator<String> getPrefixes(String namespaceURI)
            {
                return null;
            }
        });
    }

    // Parses the data; without data or on a parse error every query finds nothing.
    public XMLDOMParser initWithData(byte[] data)
    {
        _document = null;
        if (data == null)
        {
            return this;
        }
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            builder.setErrorHandler(new DefaultHandler());
            _document = builder.parse(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            PPLog.Log("XMLDOMParser: could not parse the document: %s", e);
        }
        return this;
    }

    public void addNamespace(String prefix, String uri)
    {
        _namespaces.put(prefix, uri);
    }

    public Node nodeFromQuery(String query)
    {
        return nodeFromQuery(query, _document);
    }

    // The first node the query finds from the context node, or null.
    public Node nodeFromQuery(String query, Node context)
    {
        Node[] nodes = nodesFromQuery(query, context);
        return nodes.length > 0 ? nodes[0] : null;
    }

    public Node[] nodesFromQuery(String query)
    {
        return nodesFromQuery(query, _document);
    }

    // Every node the query finds from the context node, in document order.
    public Node[] nodesFromQuery(String query, Node context)
    {
        if (context == null)
        {
            return new Node[0];
        }
        try
        {
            NodeList list = (NodeList) _xpath.evaluate(query, context, XPathConstants.NODESET);
            Node[] nodes = new Node[list.getLength()];
            for (int i = 0; i < nodes.length; i++)
            {
                nodes[i] = list.item(i);
            }
            return nodes;
        }
        catch (XPathExpressionException e)
        {
            PPLog.Log("XMLDOMParser: bad query %s: %s", query, e);
            return new Node[0];
        }
    }
}
