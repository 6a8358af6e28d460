/*
 * Builds one tappable image view per drawable id and keeps the chosen index in _selectedItem,
 * copying it onto each view's selected state. Tints come from one colour state list that every
 * segment shares. Each colour setter and setItems rebuild that list and then reapply the
 * selection. A tap that changes the selection updates the views first and then fires the
 * value-changed event through the EventManager.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A row of image segments, one of them selected, the counterpart of UISegmentedControl. Items are
 * drawable resources, spaced spacerWidth pixels apart and tinted with the normal, highlighted
 * (pressed) and selected colours. A tap on another segment selects it and sends control event 2.
 */
public class PPSegmentedControl extends LinearLayout implements Control
{
    public static final int UIControlEventValueChanged = 2;

    public int spacerWidth = 0;

    /**
     * Holds only the image segments, not the spacer views, so its indices match the positions in
     * the items list even though child indices do not.
     */
    private final ArrayList<ImageView> _segments = new ArrayList<ImageView>();
    /**
     * -1 means no segment is selected.
     */
    private int _selectedItem = -1;
    private int _normalColor = 0xff808080;
    private int _highlightedColor = 0xff404040;
    private int _selectedColor = 0xff000000;
    private final EventManager _em = new EventManager(this);

    public PPSegmentedControl(Context context)
    {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public PPSegmentedControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setItems(ArrayList<Integer> items)
    {
        removeAllViews();
        _segments.clear();
        for (int i = 0; i < items.size(); i++)
        {
            // A spacer goes before every segment but the first. For example, 3 items with
            // spacerWidth 8 give 5 children: segment, spacer, segment, spacer, segment.
            if (i > 0 && spacerWidth > 0)
            {
                addView(new View(getContext()), new LayoutParams(spacerWidth, 1));
            }
            final int index = i;
            ImageView segment = new ImageView(getContext());
            segment.setImageResource(items.get(i));
            segment.setClickable(true);
            segment.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A tap on the segment that is already selected changes nothing and sends no
                    // event.
                    if (index != _selectedItem)
                    {
                        setSelectedItem(index);
                        sendActionsForControlEvents(UIControlEventValueChanged);
                    }
                }
            });
            addView(segment, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            _segments.add(segment);
        }
        // The selection is kept by position across a new item list. For example, if index 4 was
        // selected and the new list has 3 items, the selection becomes -1.
        if (_selectedItem >= _segments.size())
        {
            _selectedItem = -1;
        }
        applyColors();
    }

    public int selectedItem()
    {
        return _selectedItem;
    }

    public void setSelectedItem(int selectedItem)
    {
        // Sends no event. An index outside 0 to size-1 is stored as given and marks no segment
        // selected.
        _selectedItem = selectedItem;
        for (int i = 0; i < _segments.size(); i++)
        {
            _segments.get(i).setSelected(i == selectedItem);
        }
    }

    public void setNormalColor(int color)
    {
        _normalColor = color;
        applyColors();
    }

    public void setHighlightedColor(int color)
    {
        _highlightedColor = color;
        applyColors();
    }

    public void setSelectedColor(int color)
    {
        _selectedColor = color;
        applyColors();
    }

    private void applyColors()
    {
        // A colour state list uses the first state set that matches. So a pressed segment that is
        // also selected shows the selected colour, and the empty set is the fallback.
        ColorStateList tint = new ColorStateList(
                new int[][] {
                        new int[] {android.R.attr.state_selected},
                        new int[] {android.R.attr.state_pressed},
                        new int[] {}},
                new int[] {_selectedColor, _highlightedColor, _normalColor});
        for (ImageView segment : _segments)
        {
            segment.setImageTintList(tint);
        }
        // Marks the selection again on the segments, which setItems has just created fresh.
        setSelectedItem(_selectedItem);
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents)
    {
        _em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents)
    {
        _em.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents)
    {
        _em.sendActionsForControlEvents(controlEvents, this);
    }
}
