package com.altero.pugpig.ui.toolbar;

/**
 * When the reader's toolbar shows: Always; Auto (hidden in full page mode, shown by scrolling up
 * or a double tap); AutoTop (as Auto, and always shown at the top of a page).
 */
public enum PPToolbarVisibility
{
    Always,
    Auto,
    AutoTop
}
