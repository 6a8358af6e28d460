package com.altero.pugpig.ui;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * A typeface with a size in pixels, the counterpart of UIFont (the theme scales point sizes to
 * pixels when it makes one).
 */
public class Font
{
    public Typeface typeface;
    public float size;

    public Font(Typeface typeface, float size)
    {
        this.typeface = (typeface != null) ? typeface : Typeface.DEFAULT;
        this.size = size;
    }

    /**
     * Sets this font on a text view.
     */
    public void applyToTextView(TextView view)
    {
        view.setTypeface(typeface);
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, size);
    }
}
