/*
 * Runs one request over a java.net connection. sendRequest opens the connection with fixed
 * timeouts and caching off, copies the request's header fields, reads the status and gathers the
 * response headers. inputStream then gives the body and close disconnects. sendRequest must run
 * first, since both later calls use the connection it stores.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * A connection for one request: it sends the request with its header fields, then gives the
 * response and the body (the error body for statuses of 400 and above).
 */
public class URLConnection
{
    /**
     * Both in milliseconds: 30 s to connect, 60 s for any single read.
     */
    static final int ConnectTimeout = 30000;
    static final int ReadTimeout = 60000;

    protected URLRequest _originalRequest;
    private java.net.URLConnection _connection;

    public URLConnection initWithRequest(URLRequest request)
    {
        _originalRequest = request;
        return this;
    }

    public URLRequest originalRequest()
    {
        return _originalRequest;
    }

    URLResponse sendRequest() throws IOException
    {
        _connection = _originalRequest.URL().openConnection();
        _connection.setConnectTimeout(ConnectTimeout);
        _connection.setReadTimeout(ReadTimeout);
        _connection.setUseCaches(false);
        Dictionary requestFields = _originalRequest.allHTTPHeaderFields();
        for (String field : requestFields.allKeys())
        {
            // String.valueOf turns every value into text, so a null value is sent as "null".
            _connection.setRequestProperty(field, String.valueOf((Object)requestFields.objectForKey(field)));
        }
        // getResponseCode sends the request and waits for the response; other connections, such as
        // file URLs, have no status and are given 200.
        int statusCode = (_connection instanceof HttpURLConnection) ? ((HttpURLConnection)_connection).getResponseCode() : 200;

        Dictionary responseFields = new Dictionary();
        for (Map.Entry<String, List<String>> field : _connection.getHeaderFields().entrySet())
        {
            // The HTTP status line is listed under a null key, so it is skipped.
            if (field.getKey() != null)
            {
                // Repeated fields are joined, e.g. two Set-Cookie values a and b become "a, b".
                responseFields.setObject(String.join(", ", field.getValue()), field.getKey());
            }
        }
        return new URLResponse(statusCode, responseFields);
    }

    // Null when the response has no body
    InputStream inputStream() throws IOException
    {
        // The response code here was already read by sendRequest, so this makes no second request.
        if (_connection instanceof HttpURLConnection && ((HttpURLConnection)_connection).getResponseCode() >= 400)
        {
            return ((HttpURLConnection)_connection).getErrorStream();
        }
        return _connection.getInputStream();
    }

    void close()
    {
        if (_connection instanceof HttpURLConnection)
        {
            ((HttpURLConnection)_connection).disconnect();
        }
    }
}
