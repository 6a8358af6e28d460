package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Told by a DocumentPickerSource when it builds, refreshes, renders or drops the tile of a
 * document.
 */
public interface DocumentPickerSourceDelegate
{
    void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource controlsManager, Document document, View view);

    void documentPickerSourceDidRefreshDocument(DocumentPickerSource controlsManager, Document document, View view);

    void documentPickerSourceWillRenderDocument(DocumentPickerSource controlsManager, Document document, View view);

    void documentPickerSourceDidRemoveDocument(DocumentPickerSource controlsManager, Document document, View view);
}
