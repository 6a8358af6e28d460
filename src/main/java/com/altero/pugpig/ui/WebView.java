package com.altero.pugpig.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;

/**
 * The web view a page of a document is shown in: scripts and local files allowed, zoom and its
 * own scrolling switched on or off by the paged control.
 */
public class WebView extends android.webkit.WebView
{
    private boolean _scrollEnabled = true;

    public WebView(Context context)
    {
        super(context);
        setup();
    }

    public WebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setup()
    {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        setZoomEnabled(false);
    }

    public void stringByEvaluatingJavaScriptFromString(String script)
    {
        evaluateJavascript(script, null);
    }

    public void setZoomEnabled(boolean zoomEnabled)
    {
        WebSettings settings = getSettings();
        settings.setSupportZoom(zoomEnabled);
        settings.setBuiltInZoomControls(zoomEnabled);
        settings.setDisplayZoomControls(false);
    }

    // Without scrolling the page keeps its place: drags are swallowed, taps still reach it
    public void setScrollEnabled(boolean scrollEnabled)
    {
        _scrollEnabled = scrollEnabled;
        setVerticalScrollBarEnabled(scrollEnabled);
        setHorizontalScrollBarEnabled(scrollEnabled);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!_scrollEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE)
        {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
