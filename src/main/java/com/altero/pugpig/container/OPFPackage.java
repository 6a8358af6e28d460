package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.net.URL;
import java.util.HashMap;

/**
 * An EPUB package document (OPF): the spine (reading order) of its manifest items and its NCX
 * table of contents.
 */
public class OPFPackage
{
    private static final String NCXMediaType = "application/x-dtbncx+xml";

    private final OPFItemArray _spine = new OPFItemArray();
    private URL _ncxURL;

    public OPFPackage initWithContentsOfURL(URL url)
    {
        XMLDOMParser opf = new XMLDOMParser();
        opf.addNamespace("opf", "http://www.idpf.org/2007/opf");
        opf.initWithData(DataUtils.dataWithContentsOfURL(url));

        HashMap<String, OPFItem> items = new HashMap<>();
        for (Node node : opf.nodesFromQuery("/opf:package/opf:manifest/opf:item"))
        {
            Element item = (Element)node;
            OPFItem opfItem = new OPFItem(URLUtils.URLWithString(item.getAttribute("href"), url));
            items.put(item.getAttribute("id"), opfItem);
            if (_ncxURL == null && NCXMediaType.equals(item.getAttribute("media-type")))
            {
                _ncxURL = opfItem.href();
            }
        }
        for (Node node : opf.nodesFromQuery("/opf:package/opf:spine/opf:itemref"))
        {
            OPFItem item = items.get(((Element)node).getAttribute("idref"));
            if (item != null)
            {
                _spine.addItem(item);
            }
        }
        // The spine's toc attribute names the NCX; without it, the first NCX item is used
        Node toc = opf.nodeFromQuery("/opf:package/opf:spine/@toc");
        if (toc != null && items.get(toc.getNodeValue()) != null)
        {
            _ncxURL = items.get(toc.getNodeValue()).href();
        }
        return this;
    }

    public OPFItemArray spine()
    {
        return _spine;
    }

    // Null when the package has no NCX
    public URL ncxURL()
    {
        return _ncxURL;
    }
}
