package com.altero.pugpig.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * A stream handler for schemes that are only names (internal-http:, external-https: ...): URLs
 * of them parse, and the web view's link handling acts on them; they cannot be opened.
 */
public class PPDummyStreamHandler extends URLStreamHandler
{
    @Override
    protected URLConnection openConnection(URL url) throws IOException
    {
        throw new IOException("URLs of the scheme " + url.getProtocol() + " cannot be opened: " + url);
    }
}
