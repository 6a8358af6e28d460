package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.net.URL;
import java.util.HashMap;

/**
 * An EPUB's NCX table of contents: the title of each navigation point, by the document it points
 * to (fragments ignored; the first point for a document wins).
 */
public class NCXFile
{
    private final HashMap<String, String> _titles = new HashMap<>();

    public NCXFile initWithContentsOfURL(URL url)
    {
        if (url != null)
        {
            XMLDOMParser ncx = new XMLDOMParser();
            ncx.addNamespace("ncx", "http://www.daisy.org/z3986/2005/ncx/");
            ncx.initWithData(DataUtils.dataWithContentsOfURL(url));
            for (Node navPoint : ncx.nodesFromQuery("//ncx:navMap//ncx:navPoint"))
            {
                Node label = ncx.nodeFromQuery("ncx:navLabel/ncx:text", navPoint);
                Node src = ncx.nodeFromQuery("ncx:content/@src", navPoint);
                URL target = (src != null) ? URLUtils.URLWithString(src.getNodeValue(), url) : null;
                if (label != null && target != null && !_titles.containsKey(target.getFile()))
                {
                    _titles.put(target.getFile(), label.getTextContent().trim());
                }
            }
        }
        return this;
    }

    // Null when no navigation point leads to the URL's document
    public String titleForURL(URL url)
    {
        return _titles.get(url.getFile());
    }
}
