/*
 * Lays out a vertical column of centred labels, which subclasses fill through addLabel, and pushes
 * it down inside this frame by a top margin. The margin is a fraction of the frame's height:
 * setReservedThumbnailAreaWithTop stores the fraction and placeContent turns it into pixels.
 * placeContent runs again after every size change, so the margin keeps tracking the height.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The base of the views beneath a reader's thumbnail band: a column of centred labels that starts
 * below the thumbnails.
 */
abstract class PPThumbnailDetailsView extends FrameLayout
{
    /**
     * This column is the frame's only child, and every label that addLabel creates goes into it.
     */
    protected final LinearLayout _content;
    /**
     * A fraction of this view's height. It is 0 until it is set, so the column starts at the top.
     */
    private float _reservedTop;

    PPThumbnailDetailsView(Context context)
    {
        super(context);
        // 16 dp converted to pixels, e.g. 32 px at a density of 2. The same value pads all four
        // sides of the column.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        _content = new LinearLayout(context);
        _content.setOrientation(LinearLayout.VERTICAL);
        _content.setGravity(Gravity.CENTER_HORIZONTAL);
        _content.setPadding(padding, padding, padding, padding);
        addView(_content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Labels stack in the order they are added. Each spans the column's width, so centre gravity
     * centres its text lines. setTextSize(float) takes the size in sp.
     */
    protected TextView addLabel(float textSize, int color, boolean bold)
    {
        TextView label = new TextView(getContext());
        label.setTextSize(textSize);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold)
        {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }
        _content.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return label;
    }

    // The details start at this fraction of the height, below the thumbnails
    public void setReservedThumbnailAreaWithTop(float top)
    {
        _reservedTop = top;
        placeContent();
    }

    private void placeContent()
    {
        LayoutParams lp = (LayoutParams)_content.getLayoutParams();
        // For example, a fraction of 0.25 in an 800 px high view gives a 200 px margin. Before the
        // first layout getHeight() is 0, so the margin stays 0 until onSizeChanged applies it
        // again.
        int top = Math.round(_reservedTop * getHeight());
        // The params are set only when the margin actually changes, because setLayoutParams
        // requests a new layout.
        if (lp.topMargin != top)
        {
            lp.topMargin = top;
            _content.setLayoutParams(lp);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs after the current layout pass, so the new margin is applied outside it and laid out
        // in a later pass.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                placeContent();
            }
        });
    }
}
