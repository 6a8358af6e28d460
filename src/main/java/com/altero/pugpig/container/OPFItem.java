package com.altero.pugpig.container;

import java.net.URL;

/**
 * An item of an EPUB package's manifest, with its href resolved against the package document.
 */
public class OPFItem
{
    private final URL _href;

    OPFItem(URL href)
    {
        _href = href;
    }

    public URL href()
    {
        return _href;
    }
}
