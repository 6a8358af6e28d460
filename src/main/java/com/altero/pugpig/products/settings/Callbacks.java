package com.altero.pugpig.products.settings;

/**
 * What the settings list needs from the activity that hosts it: the menu it shows, whether the
 * detail sits beside it, and where a selected row goes.
 */
public interface Callbacks
{
    MenuOptions menuOptions();

    boolean isTwoPaneMode();

    void onItemSelected(String id);
}
