package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.Size;

/**
 * One pane per page: the page scrolls within its pane.
 */
public class SinglePanePartitioning extends DocumentPaneManagement
{
    @Override
    protected int numberOfPanesForContentSize(Size contentSize, Size paneSize)
    {
        return 1;
    }
}
