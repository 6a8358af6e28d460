/*
 * Calling register() adds one shared instance under the HTML, XHTML and PDF MIME types. For a
 * document whose source file is in its cache, the type then builds a dictionary data source with a
 * single entry: the cache URL of the source, titled with the document's name and keyed by its
 * uuid.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DictionaryDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;

import java.util.ArrayList;

/**
 * A document whose content is one file (an HTML page or a PDF): its data source has one page, the
 * cached file.
 */
public class SingleFileDocumentType extends DocumentTypeDelegate
{
    private static final String[] MimeTypes = { "text/html", "application/xhtml+xml", "application/pdf" };

    /**
     * Call this before documentTypeForMimeType can return this type. The three MIME types share
     * one instance, and a second call replaces them all with a new one.
     */
    public static void register()
    {
        SingleFileDocumentType documentType = new SingleFileDocumentType();
        for (String mimeType : MimeTypes)
            registerDocumentType(documentType, mimeType);
    }

    @Override
    public DocumentDataSource dataSourceForDocument(Document document)
    {
        if (document == null || document.cache() == null || document.sourceURL == null)
            return null;

        String filePath = document.cache().filePathForURL(document.sourceURL);
        if (filePath == null || !FileManager.fileExistsAtPath(filePath))
            return null;

        Dictionary page = new Dictionary();
        // The page URL is the cache URL rather than the source URL, so the page is read through
        // the cache.
        page.setObject(document.cache().cacheURLForURL(document.sourceURL), DictionaryDataSource.URL);
        page.setObject(document.name(), DictionaryDataSource.Title);
        page.setObject(document.uuid(), DictionaryDataSource.UniqueId);
        ArrayList<Dictionary> pages = new ArrayList<>();
        pages.add(page);
        return (DocumentDataSource)new DictionaryDataSource().initWithDictionaries(pages);
    }
}
