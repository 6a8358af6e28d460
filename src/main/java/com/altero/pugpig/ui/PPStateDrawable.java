package com.altero.pugpig.ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.DrawableWrapper;

import com.altero.pugpig.app.Application;

/**
 * An image resource tinted with one colour normally and another while its view is selected,
 * checked or pressed. A colour of 0 (or 65793, "not set") leaves that state's image as drawn, and a
 * selected colour of 0 keeps the normal colour.
 */
public class PPStateDrawable extends DrawableWrapper
{
    private final int _normalColor;
    private final int _selectedColor;
    private boolean _selected;

    public PPStateDrawable(int resId, int normalColor, int selectedColor)
    {
        super(Application.context().getResources().getDrawable(resId, null).mutate());
        _normalColor = normalColor;
        _selectedColor = (selectedColor != 0) ? selectedColor : normalColor;
        applyTint();
    }

    @Override
    public boolean isStateful()
    {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state)
    {
        boolean selected = false;
        for (int s : state)
        {
            if (s == android.R.attr.state_selected || s == android.R.attr.state_checked || s == android.R.attr.state_pressed)
            {
                selected = true;
            }
        }
        super.onStateChange(state);
        if (selected != _selected)
        {
            _selected = selected;
            applyTint();
            return true;
        }
        return false;
    }

    private void applyTint()
    {
        int color = _selected ? _selectedColor : _normalColor;
        getDrawable().setColorFilter((color != 0 && color != 65793) ? new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) : null);
        invalidateSelf();
    }
}
