package com.altero.pugpig.container;

import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

/**
 * An HTML cache manifest ("CACHE MANIFEST" file): the resources it asks to cache, which are the
 * entries of its CACHE sections (and those before any section header) and the fallback pages of
 * its FALLBACK sections. Entries resolve against the base URL, by default the manifest's own URL.
 */
public class HTMLManifest
{
    private URL _baseURL;
    private ArrayList<String> _entries;

    public HTMLManifest initWithContentsOfURL(URL url)
    {
        _baseURL = url;
        String text = StringUtils.stringWithContentsOfURL(url);
        if (text != null)
        {
            String[] lines = text.split("\r\n|\r|\n");
            if (lines.length > 0 && lines[0].replace("\uFEFF", "").startsWith("CACHE MANIFEST"))
            {
                _entries = new ArrayList<>();
                String section = "CACHE:";
                for (int i = 1; i < lines.length; i++)
                {
                    String line = lines[i].trim();
                    if (line.isEmpty() || line.startsWith("#"))
                    {
                        continue;
                    }
                    if (line.endsWith(":") && !line.contains(" "))
                    {
                        section = line;
                        continue;
                    }
                    String[] tokens = line.split("\\s+");
                    if (section.equals("CACHE:"))
                    {
                        _entries.add(tokens[0]);
                    }
                    else if (section.equals("FALLBACK:") && tokens.length > 1)
                    {
                        _entries.add(tokens[1]);
                    }
                }
            }
        }
        return this;
    }

    public void setBaseURL(URL baseURL)
    {
        _baseURL = baseURL;
    }

    // Null when the manifest could not be read or is not a cache manifest
    public ArrayList<URL> cacheURLs()
    {
        if (_entries == null)
        {
            return null;
        }
        ArrayList<URL> urls = new ArrayList<>(_entries.size());
        for (String entry : _entries)
        {
            URL url = URLUtils.URLWithString(entry, _baseURL);
            if (url != null)
            {
                urls.add(url);
            }
        }
        return urls;
    }
}
