package com.altero.pugpig.ui;

/**
 * A view that shows a library of documents. The picker passes itself under this type to its
 * DocumentPickerDelegate.
 */
public interface AbstractDocumentPicker
{
}
