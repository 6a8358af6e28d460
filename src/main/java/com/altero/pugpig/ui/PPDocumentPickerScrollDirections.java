package com.altero.pugpig.ui;

/**
 * The axis along which the document picker scrolls its grid of covers.
 */
public enum PPDocumentPickerScrollDirections
{
    Vertical,
    Horizontal
}
