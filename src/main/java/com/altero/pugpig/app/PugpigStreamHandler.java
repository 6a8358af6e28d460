package com.altero.pugpig.app;

import com.altero.pugpig.util.PPBrowserHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The stream handler of schemes that other apps on the device handle (tel: ...): URLs of them
 * parse, and connecting to one hands it to the app that handles it (the dialler for tel:).
 */
public class PugpigStreamHandler extends URLStreamHandler
{
    @Override
    protected URLConnection openConnection(URL url)
    {
        return new URLConnection(url)
        {
            @Override
            public void connect() throws IOException
            {
                if (!connected)
                {
                    if (!PPBrowserHelper.openURL(getURL(), true))
                    {
                        throw new IOException("No app opens " + getURL());
                    }
                    connected = true;
                }
            }
        };
    }
}
