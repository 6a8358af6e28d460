package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Told by a document picker about each document tile it adds, refreshes, renders and removes.
 */
public interface DocumentPickerDelegate
{
    void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View view);

    void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View view);

    void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View view, float offset);

    /**
     * Returns true to let the picker take the tile out of its scroll view.
     */
    boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View view);
}
