package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text label, the counterpart of UILabel: its text is a plain String and it takes a Font.
 */
public class Label extends TextView
{
    public Label(Context context)
    {
        super(context);
    }

    public Label(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public String getText()
    {
        CharSequence text = super.getText();
        return (text != null) ? text.toString() : null;
    }

    // As with UILabel, 0 lines is no limit
    @Override
    public void setMaxLines(int maxLines)
    {
        super.setMaxLines(maxLines > 0 ? maxLines : Integer.MAX_VALUE);
    }

    public void setFont(Font font)
    {
        if (font != null)
        {
            font.applyToTextView(this);
        }
    }
}
