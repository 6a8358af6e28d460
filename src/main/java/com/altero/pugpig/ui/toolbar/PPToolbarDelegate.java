package com.altero.pugpig.ui.toolbar;

/**
 * Handles taps on a toolbar's icons, named as the toolbar names them.
 */
public interface PPToolbarDelegate
{
    /**
     * Returns whether the tap was handled.
     */
    boolean handleIconClick(String iconName);
}
