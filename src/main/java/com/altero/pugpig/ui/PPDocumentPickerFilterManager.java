package com.altero.pugpig.ui;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * A control that holds the document filters of the picker and the one chosen. Choosing a filter
 * sends control event 2 to its targets. PPFilterBar is one, as the bar above the covers and as the
 * menu in the filters drawer.
 */
public interface PPDocumentPickerFilterManager extends Control
{
    void addFilter(PPDocumentFilter filter);

    /**
     * Drops every filter and the selection.
     */
    void reset();

    /**
     * -1 when no filter is chosen.
     */
    int currentFilterIndex();

    void setCurrentFilterIndex(int index);

    PPDocumentFilter currentFilter();

    /**
     * The available documents that the filter at this index lets through, or null for an index
     * with no filter.
     */
    ArrayList<Document> documentsForFilterIndex(int index);
}
