package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.FileManager;

/**
 * A document whose content is an Atom feed of HTML pages: its data source reads the feed from the
 * document's cache, so the page links resolve to the cached pages.
 */
public class AtomFeedDocumentType extends DocumentTypeDelegate
{
    public static final String MimeType = "application/atom+xml";

    @Override
    public DocumentDataSource dataSourceForDocument(Document document)
    {
        if (document == null || document.cache() == null || document.sourceURL == null)
            return null;

        String feedPath = document.cache().filePathForURL(document.sourceURL);
        if (feedPath == null || !FileManager.fileExistsAtPath(feedPath))
            return null;

        return (DocumentDataSource)new AtomFeedDataSource().initWithURL(document.cache().cacheURLForURL(document.sourceURL));
    }
}
