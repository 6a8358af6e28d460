package com.altero.pugpig.products;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.UserDefaults;

/**
 * The reader's text size and night mode. The text size is an index into the configured font
 * sizes. Changes go through AppDelegate, which stores them and tells the open pages.
 */
public class PugpigProducts
{
    public static int contentFontSize()
    {
        return appDelegate().contentFontSize();
    }

    public static boolean setContentFontSize(int fontSizeIndex)
    {
        return appDelegate().setContentFontSize(fontSizeIndex);
    }

    // The setting AppDelegate stores night mode under.
    public static boolean contentNightMode()
    {
        return new UserDefaults().boolForKey("KGNightMode");
    }

    public static boolean setContentNightMode(boolean nightMode)
    {
        return appDelegate().setNightMode(nightMode);
    }

    private static AppDelegate appDelegate()
    {
        return (AppDelegate) Application.delegate();
    }
}
