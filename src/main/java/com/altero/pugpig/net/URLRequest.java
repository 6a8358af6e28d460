/*
 * Holds a fixed URL and a mutable set of header fields that URLConnection copies into the
 * connection it opens.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * A GET request for a URL with its header fields.
 */
public class URLRequest
{
    private final URL _url;
    private Dictionary _headerFields = new Dictionary();

    public URLRequest(URL url)
    {
        _url = url;
    }

    public URL URL()
    {
        return _url;
    }

    public Dictionary allHTTPHeaderFields()
    {
        return _headerFields;
    }

    public void setAllHTTPHeaderFields(Dictionary headerFields)
    {
        // Null is replaced by an empty set, so allHTTPHeaderFields never returns null.
        _headerFields = (headerFields != null) ? headerFields : new Dictionary();
    }

    public void setHTTPHeaderField(String field, String value)
    {
        _headerFields.setObject(value, field);
    }
}
