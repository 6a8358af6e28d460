package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.Size;

/**
 * A page takes as many panes side by side as its content is wide: 2.1 pane widths take 3 panes.
 */
public class VariablePanePartitioning extends DocumentPaneManagement
{
    @Override
    protected int numberOfPanesForContentSize(Size contentSize, Size paneSize)
    {
        return (int)Math.ceil(contentSize.width / paneSize.width);
    }
}
