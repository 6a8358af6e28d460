package com.altero.pugpig.net;

import java.util.ArrayList;

/**
 * The documents the library's filters choose from: those of the document manager whose content
 * the app can read (a document type is registered for it).
 */
public class PPDocumentManagerFilters
{
    public static ArrayList<Document> availableDocuments()
    {
        ArrayList<Document> available = new ArrayList<>();
        for (Document document : DocumentManager.sharedManager().documents())
        {
            if (document.sourceTypeDelegate() != null)
                available.add(document);
        }
        return available;
    }
}
