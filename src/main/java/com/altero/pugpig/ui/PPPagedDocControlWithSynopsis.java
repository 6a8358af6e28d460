package com.altero.pugpig.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The paged document control of the picker mode. Out of full-page mode it shows the document's
 * synopsis: the cover (while there are no pages) or, with the synopsis shown, a strip of page
 * thumbnails in the thumbnail band; the rest of it is see-through and lets touches pass to the
 * document actions beneath. The thumbnail in the middle is the thumb page; tapping one zooms into
 * its page in full-page mode. Everything else it shares with PPPagedDocControlWithCover, which is
 * this control fixed in full-page mode.
 */
public class PPPagedDocControlWithSynopsis extends PPPagedDocControlWithCover
{
    private static final long kModeFadeMillis = 250;

    // No initialisers: setBackgroundColor runs from the superclass constructor and sets them
    private boolean _fullPageMode;
    private boolean _showSynopsis;
    private int _pageBackgroundColor;
    private float _thumbPageNumber;
    private float _thumbnailTop;
    private float _thumbnailBottom;
    private PaywallView _paywall;
    private PagedDocThumbnailControl _thumbnails;

    public PPPagedDocControlWithSynopsis(Context context)
    {
        super(context);
        _thumbnails = new PagedDocThumbnailControl(context);
        _thumbnails.setVisibility(View.GONE);
        addView(_thumbnails);
        setNavigator(_thumbnails);
        applyMode(false);
    }

    public void setShowSynopsis(boolean showSynopsis)
    {
        _showSynopsis = showSynopsis;
        applyMode(false);
    }

    @Override
    public boolean isFullPageMode()
    {
        return _fullPageMode;
    }

    @Override
    public void setFullPageMode(boolean fullPageMode)
    {
        setFullPageMode(fullPageMode, false);
    }

    @Override
    public void setFullPageMode(boolean fullPageMode, boolean animate)
    {
        if (fullPageMode == _fullPageMode)
        {
            return;
        }
        if (!fullPageMode)
        {
            setThumbPageNumber(pageNumber());
        }
        willChangeValueForKey("fullPageMode");
        _fullPageMode = fullPageMode;
        didChangeValueForKey("fullPageMode");
        applyMode(animate);
    }

    // The page of the thumbnail in the middle of the strip; in full-page mode the page on show
    @Override
    public float thumbPageNumber()
    {
        return _fullPageMode ? pageNumber() : _thumbPageNumber;
    }

    // In full-page mode the thumb page is the page on show, and changes with it
    @Override
    public void willChangeValueForKey(String key)
    {
        super.willChangeValueForKey(key);
        if (_fullPageMode && key.equals("pageNumber"))
        {
            super.willChangeValueForKey("thumbPageNumber");
        }
    }

    @Override
    public void didChangeValueForKey(String key)
    {
        super.didChangeValueForKey(key);
        if (_fullPageMode && key.equals("pageNumber"))
        {
            super.didChangeValueForKey("thumbPageNumber");
        }
    }

    private void setThumbPageNumber(float thumbPageNumber)
    {
        if (thumbPageNumber != _thumbPageNumber)
        {
            willChangeValueForKey("thumbPageNumber");
            _thumbPageNumber = thumbPageNumber;
            didChangeValueForKey("thumbPageNumber");
        }
    }

    @Override
    public void setPaywall(PaywallView paywall)
    {
        _paywall = paywall;
        applyMode(false);
    }

    @Override
    public void setThumbnailPositionWithTop(float top, float bottom)
    {
        super.setThumbnailPositionWithTop(top, bottom);
        _thumbnailTop = Math.min(top, bottom);
        _thumbnailBottom = Math.max(top, bottom);
        requestLayout();
    }

    @Override
    public void setBackgroundColor(int color)
    {
        _pageBackgroundColor = color;
        super.setBackgroundColor(color);
        if (!_fullPageMode)
        {
            setBackground(null);
        }
    }

    // Every key is observable here, full-page mode and the thumb page included
    @Override
    public void addObserver(Object observer, String key, int options, Object context)
    {
        if (key != null)
        {
            addObserverForKey(observer, key, options, context);
        }
    }

    @Override
    public void removeObserver(Object observer, String key)
    {
        if (key != null)
        {
            removeObserverForKey(observer, key);
        }
    }

    @Override
    void thumbnailWasSelected(int pageNumber)
    {
        setPageNumber(pageNumber, false);
        setFullPageMode(true, true);
    }

    @Override
    void thumbnailsDidScroll(float pageNumber)
    {
        if (!_fullPageMode)
        {
            setThumbPageNumber(Math.round(pageNumber));
        }
    }

    // Full-page mode shows the pages on the page colour; otherwise the thumbnails, if any
    private void applyMode(boolean animate)
    {
        if (_thumbnails == null)
        {
            return;
        }
        setPagesShown(_fullPageMode);
        if (_fullPageMode)
        {
            super.setBackgroundColor(_pageBackgroundColor);
            _thumbnails.setHidden(true);
            if (animate)
            {
                setAlpha(0);
                animate().alpha(1).setDuration(kModeFadeMillis);
            }
        }
        else
        {
            setBackground(null);
            _thumbnails.setHidden(!_showSynopsis || numberOfPages() == 0);
            if (animate)
            {
                _thumbnails.setAlpha(0);
                _thumbnails.animate().alpha(1).setDuration(kModeFadeMillis);
            }
            if (_paywall != null)
            {
                _paywall.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void layoutSubviews()
    {
        super.layoutSubviews();
        applyMode(false);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        int top = Math.round(_thumbnailTop * getHeight());
        int bottom = Math.round(_thumbnailBottom * getHeight());
        _thumbnails.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
        _thumbnails.layout(0, top, getWidth(), bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return _fullPageMode && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return _fullPageMode && super.onTouchEvent(event);
    }
}
