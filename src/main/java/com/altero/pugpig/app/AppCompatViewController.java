package com.altero.pugpig.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A view controller whose content is a layout resource (whose root is a RelativeLayout, view()),
 * set before init; with the () constructor the subclass sets its content itself. A back press
 * goes first to the OnBackPressedHandler, if one is set.
 */
public class AppCompatViewController extends ViewController
{
    public interface OnBackPressedHandler
    {
        // True when the press was dealt with, and the default (closing the screen) must not run.
        boolean hasHandledBackPress();
    }

    private final int _layout;
    private OnBackPressedHandler _onBackPressedHandler;

    public AppCompatViewController()
    {
        this(0);
    }

    public AppCompatViewController(int layout)
    {
        _layout = layout;
    }

    @Override
    protected void loadView()
    {
        if (_layout != 0)
        {
            setContentView(_layout);
        }
    }

    // The root of the content, or null before any is set.
    public RelativeLayout view()
    {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View root = (content != null && content.getChildCount() > 0) ? content.getChildAt(0) : null;
        return (RelativeLayout) root;
    }

    public void setOnBackPressedHandler(OnBackPressedHandler handler)
    {
        _onBackPressedHandler = handler;
    }

    @Override
    public void onBackPressed()
    {
        if (_onBackPressedHandler == null || !_onBackPressedHandler.hasHandledBackPress())
        {
            super.onBackPressed();
        }
    }
}
