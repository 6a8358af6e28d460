package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

/**
 * The status and header fields of a response (200 for non-HTTP URLs).
 */
public class URLResponse
{
    private final int _statusCode;
    private final Dictionary _headerFields;

    URLResponse(int statusCode, Dictionary headerFields)
    {
        _statusCode = statusCode;
        _headerFields = headerFields;
    }

    public int statusCode()
    {
        return _statusCode;
    }

    public Dictionary allHeaderFields()
    {
        return _headerFields;
    }
}
