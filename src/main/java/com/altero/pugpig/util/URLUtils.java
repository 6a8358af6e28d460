package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLStreamHandler;

/**
 * NSURL's helpers. URLs of the app's own schemes (pugpig:, internal-http: ...) parse too: with
 * the handler registered for the scheme, else with one that only parses.
 */
public class URLUtils
{
    // Null when the string is null or no URL.
    public static URL URLWithString(String string)
    {
        return URLWithString(string, null);
    }

    // The string resolved against the base URL; null when it is null or no URL.
    public static URL URLWithString(String string, URL baseURL)
    {
        if (string == null)
        {
            return null;
        }
        try
        {
            return new URL(baseURL, string);
        }
        catch (MalformedURLException e)
        {
            String scheme = schemeOfString(string);
            if (scheme == null)
            {
                return null;
            }
            URLStreamHandler handler = Application.protocolHandler(scheme);
            try
            {
                return new URL(baseURL, string, handler != null ? handler : new PPDummyStreamHandler());
            }
            catch (MalformedURLException e2)
            {
                return null;
            }
        }
    }

    public static URL fileURLWithPath(String path)
    {
        String p = path;
        // A directory's URL ends with a slash, so relative URLs resolve inside it.
        if (!p.endsWith("/") && new File(p).isDirectory())
        {
            p += "/";
        }
        try
        {
            return new URL("file", "", p);
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static String URLLastPathComponent(URL url)
    {
        String path = url.getPath();
        return (path == null || path.isEmpty()) ? "" : StringUtils.stringLastPathComponent(path);
    }

    // The decoded query parameters; a later value of a repeated name wins.
    public static Dictionary URLQueryParameters(URL url)
    {
        Dictionary parameters = new Dictionary();
        String query = url.getQuery();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                if (!pair.isEmpty())
                {
                    int equals = pair.indexOf('=');
                    String name = equals >= 0 ? pair.substring(0, equals) : pair;
                    String value = equals >= 0 ? pair.substring(equals + 1) : "";
                    parameters.setObject(decode(value), decode(name));
                }
            }
        }
        return parameters;
    }

    private static String decode(String s)
    {
        try
        {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            return s;
        }
    }

    // The scheme of an absolute URL string, or null.
    private static String schemeOfString(String string)
    {
        int colon = string.indexOf(':');
        if (colon <= 0)
        {
            return null;
        }
        String scheme = string.substring(0, colon);
        return scheme.matches("[A-Za-z][A-Za-z0-9+.-]*") ? scheme.toLowerCase() : null;
    }
}
