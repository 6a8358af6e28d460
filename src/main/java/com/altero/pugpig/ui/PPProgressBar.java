package com.altero.pugpig.ui;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * An indeterminate busy indicator, the counterpart of UIActivityIndicatorView.
 */
public class PPProgressBar extends ProgressBar
{
    public PPProgressBar(Context context)
    {
        super(context);
        setIndeterminate(true);
    }
}
