package com.altero.pugpig.ui.tableofcontents;

import android.content.Context;

import com.altero.pugpig.app.Application;

/**
 * Sizes the table of contents drawer.
 */
public class TableOfContentsHelper
{
    /**
     * The width the dimension resource gives, or -1 (the full screen width) when the screen is no
     * wider than that.
     */
    public static float getTableOfContentsWidth(int maxWidthResource)
    {
        Context context = Application.context();
        float maxWidth = context.getResources().getDimension(maxWidthResource);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        return (maxWidth <= 0 || maxWidth >= screenWidth) ? -1 : maxWidth;
    }
}
