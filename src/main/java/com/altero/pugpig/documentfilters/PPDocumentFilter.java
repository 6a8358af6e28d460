package com.altero.pugpig.documentfilters;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * A named subset of the library that the document picker can show. Filters named in the
 * configuration's filter providers are made by class name and set up with their entry.
 */
public interface PPDocumentFilter
{
    void initWithParameters(Dictionary parameters);

    /**
     * The name shown to the reader, e.g. on the filter bar.
     */
    String displayName();

    /**
     * The name promo slots list in their filter keys.
     */
    String internalName();

    /**
     * A new list of the documents that pass, in input order.
     */
    ArrayList<Document> applyToDocuments(List<Document> documents);
}
