package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.Size;

/**
 * A page takes as many panes one below the other as its content is tall: 2.1 pane heights take
 * 3 panes.
 */
public class VerticalVariablePanePartitioning extends DocumentPaneManagement
{
    @Override
    protected int numberOfPanesForContentSize(Size contentSize, Size paneSize)
    {
        return (int)Math.ceil(contentSize.height / paneSize.height);
    }
}
