package com.altero.pugpig.ui;

import android.view.View;

/**
 * Customises the rows of a TableOfContentsControl. Each row is a RelativeLayout whose title Label
 * has the tag 5.
 */
public interface TableOfContentsDelegate
{
    // A row of this type was made; views added to it now stay with it when it is reused
    void contentsDidAddControlsForItemType(TableOfContentsControl contents, TableOfContentsItemType type, View control);

    // The height of the row's title text at the given width, without the edge insets
    float contentsHeightForItemType(TableOfContentsControl contents, TableOfContentsItemType type, int pageNumber, float width);

    // The row is about to be shown for the page, already styled by the control
    void contentsWillRenderItemType(TableOfContentsControl contents, TableOfContentsItemType type, int pageNumber, View control);
}
