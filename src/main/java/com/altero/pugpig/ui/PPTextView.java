package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The framework's text view, the type its layouts name for plain text.
 */
public class PPTextView extends TextView
{
    public PPTextView(Context context)
    {
        super(context);
    }

    public PPTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PPTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
