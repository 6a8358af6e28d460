package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;

import java.util.HashMap;

/**
 * A kind of document content, registered under the MIME types of the acquisition links it reads.
 * It builds the data source of a downloaded document from the document's cache. The Atom feed
 * type is registered from the start; others register themselves.
 */
public abstract class DocumentTypeDelegate
{
    private static final HashMap<String, DocumentTypeDelegate> _registeredTypes = new HashMap<>();

    static
    {
        registerDocumentType(new AtomFeedDocumentType(), AtomFeedDocumentType.MimeType);
    }

    /**
     * Null when the document's content is not in its cache.
     */
    public abstract DocumentDataSource dataSourceForDocument(Document document);

    public static void registerDocumentType(DocumentTypeDelegate documentType, String mimeType)
    {
        synchronized (_registeredTypes)
        {
            _registeredTypes.put(baseMimeType(mimeType), documentType);
        }
    }

    /**
     * Null for a type nobody registered. Parameters such as ";profile=..." are ignored.
     */
    public static DocumentTypeDelegate documentTypeForMimeType(String mimeType)
    {
        if (mimeType == null)
            return null;
        synchronized (_registeredTypes)
        {
            return _registeredTypes.get(baseMimeType(mimeType));
        }
    }

    private static String baseMimeType(String mimeType)
    {
        int parameters = mimeType.indexOf(';');
        return ((parameters == -1) ? mimeType : mimeType.substring(0, parameters)).trim().toLowerCase();
    }
}
