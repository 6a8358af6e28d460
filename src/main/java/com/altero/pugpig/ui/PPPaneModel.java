package com.altero.pugpig.ui;

/**
 * How a page is split into panes: side by side, one below the other, or one pane that scrolls.
 */
public enum PPPaneModel
{
    Horizontal,
    Vertical,
    Scrolling
}
