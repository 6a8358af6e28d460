package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the concrete filters: they filter an ArrayList, and any other list is copied into one
 * first.
 */
public abstract class PPDocumentFilterBase implements PPDocumentFilter
{
    public abstract ArrayList<Document> applyToDocuments(ArrayList<Document> documents);

    @Override
    public ArrayList<Document> applyToDocuments(List<Document> documents)
    {
        return applyToDocuments(new ArrayList<Document>(documents));
    }
}
