package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image view with a foreground drawable (e.g. a ripple) drawn over the image; the foreground
 * follows the pressed state the view shares with its clickable parent.
 */
public class RippleImageView extends ImageView
{
    public RippleImageView(Context context)
    {
        super(context);
    }

    public void setForegroundResource(int resId)
    {
        setForeground(getContext().getDrawable(resId));
    }
}
