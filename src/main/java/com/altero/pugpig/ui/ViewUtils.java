/*
 * Static helpers for views: the frame methods pass straight to PPViewUtils, with a mask of 0 when
 * none is given. screenDensity reads the system display metrics, so it needs no Context.
 * setCornerRadius rounds a GradientDrawable background in place and replaces any other background
 * with a new rounded GradientDrawable.
 */
package com.altero.pugpig.ui;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Short forms of the frame helpers in PPViewUtils, and display measures.
 */
public class ViewUtils
{
    public static void addSubview(ViewGroup parent, View view, Rect frame)
    {
        PPViewUtils.addSubview(parent, view, frame, 0);
    }

    public static void addSubview(ViewGroup parent, View view, Rect frame, int autoresizingMask)
    {
        PPViewUtils.addSubview(parent, view, frame, autoresizingMask);
    }

    public static void setViewFrame(View view, Rect frame)
    {
        PPViewUtils.setViewFrame(view, frame);
    }

    /**
     * The display's density: pixels per density-independent pixel.
     */
    public static float screenDensity()
    {
        // A density of 2.0 means 10 dp span 20 pixels.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Rounds the corners of the view's background colour.
     */
    public static void setCornerRadius(View view, float radius)
    {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable)
        {
            ((GradientDrawable)background).setCornerRadius(radius);
        }
        else
        {
            GradientDrawable rounded = new GradientDrawable();
            // A ColorDrawable keeps its colour; any other kind of background becomes colour 0,
            // which is fully transparent.
            rounded.setColor((background instanceof ColorDrawable) ? ((ColorDrawable)background).getColor() : 0);
            rounded.setCornerRadius(radius);
            view.setBackground(rounded);
        }
    }
}
