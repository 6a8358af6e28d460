package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import org.w3c.dom.Node;

import java.net.URL;

/**
 * An unpacked EPUB: its META-INF/container.xml names the package document (the root file).
 */
public class EPUBContainer
{
    private URL _rootURL;

    // url is the EPUB's folder
    public EPUBContainer initWithURL(URL url)
    {
        String folder = url.toExternalForm();
        URL base = URLUtils.URLWithString(folder.endsWith("/") ? folder : folder + "/");
        XMLDOMParser container = new XMLDOMParser();
        container.addNamespace("ocf", "urn:oasis:names:tc:opendocument:xmlns:container");
        container.initWithData(DataUtils.dataWithContentsOfURL(URLUtils.URLWithString("META-INF/container.xml", base)));
        Node path = container.nodeFromQuery("/ocf:container/ocf:rootfiles/ocf:rootfile[@media-type='application/oebps-package+xml']/@full-path");
        _rootURL = (path != null) ? URLUtils.URLWithString(path.getNodeValue(), base) : null;
        return this;
    }

    // The package document's URL, or null when the container names none
    public URL rootURL()
    {
        return _rootURL;
    }
}
