/*
 * Shows one tappable thumbnail per page of a paged document control in a horizontally scrolling
 * strip, and keeps the strip and the control in step both ways. The setters, showing the strip,
 * size changes and setPageControl all rebuild the strip through reloadData. reloadData then calls
 * pageControlDidChangePage to fade the other pages and centre the current one, deferring the
 * centring to onLayout while the strip still awaits layout. Scrolling the strip reports a
 * fractional page back to the control.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * A strip of page thumbnails (the snapshots of the image store) that navigates a paged document
 * control: the page on show is highlighted and kept in the middle, and tapping a thumbnail goes
 * to its page. Thumbnails take the size set for the control's orientation, or else fill the
 * strip's height in the pages' proportions.
 */
public class PagedDocThumbnailControl extends HorizontalScrollView
{
    /**
     * Alpha for every thumbnail except the current page's, which gets full opacity.
     */
    private static final float kOtherPageAlpha = 0.6f;

    private final LinearLayout _strip;
    private PagedDocControlEx _pageControl;
    private Size _portraitSize;
    private Size _landscapeSize;
    private float _pageSeparation;
    /**
     * Set when centring must wait for the strip's layout; onLayout consumes and clears it on every
     * pass.
     */
    private boolean _centreAfterLayout;

    public PagedDocThumbnailControl(Context context)
    {
        super(context);
        setHorizontalScrollBarEnabled(false);
        _strip = new LinearLayout(context);
        _strip.setOrientation(LinearLayout.HORIZONTAL);
        _strip.setGravity(Gravity.CENTER_VERTICAL);
        addView(_strip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setPortraitSize(Size size)
    {
        _portraitSize = size;
        reloadData();
    }

    public void setLandscapeSize(Size size)
    {
        _landscapeSize = size;
        reloadData();
    }

    public void setPageSeparation(float pageSeparation)
    {
        _pageSeparation = pageSeparation;
        reloadData();
    }

    public void setHidden(boolean hidden)
    {
        if (hidden)
        {
            setVisibility(View.GONE);
        }
        else
        {
            setVisibility(View.VISIBLE);
            reloadData();
        }
    }

    void setPageControl(PagedDocControlEx pageControl)
    {
        _pageControl = pageControl;
        reloadData();
    }

    private Size thumbnailSize()
    {
        // The landscape size is used only when the control reports landscape; with no control the
        // portrait size is chosen.
        Size size = (_pageControl != null && _pageControl.currentOrientation == PagedDocControl.OrientationLandscape) ? _landscapeSize : _portraitSize;
        if (size != null && size.width > 0 && size.height > 0)
        {
            return size;
        }
        // Fallback: fill the padded height and take the width from the control's aspect ratio, or
        // 0.75 if the control has no height, e.g. height 140, padding 20 and a 768x1024 control
        // give 90x120.
        float height = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        float ratio = (_pageControl != null && _pageControl.getHeight() > 0) ? (float)_pageControl.getWidth() / _pageControl.getHeight() : 0.75f;
        return new Size(height * ratio, height);
    }

    // Builds a thumbnail for each page of the page control, while the strip is shown
    void reloadData()
    {
        _strip.removeAllViews();
        // Leaves the strip empty until shown and measured; onSizeChanged reloads once a height
        // arrives.
        if (_pageControl == null || getVisibility() != View.VISIBLE || getHeight() == 0)
        {
            return;
        }
        Size size = thumbnailSize();
        // Half the separation on each side of each thumbnail puts neighbours about one separation
        // apart, e.g. 9 gives margins of 5 and a gap of 10.
        int margin = Math.round(_pageSeparation / 2);
        for (int page = 0; page < _pageControl.numberOfPages(); page++)
        {
            final int pageNumber = page;
            ImageView thumbnail = new ImageView(getContext());
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setBackgroundColor(Color.LTGRAY);
            thumbnail.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (_pageControl != null)
                    {
                        _pageControl.thumbnailWasSelected(pageNumber);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.round(size.width), Math.round(size.height));
            lp.setMargins(margin, 0, margin, 0);
            _strip.addView(thumbnail, lp);
            thumbnail.setImageBitmap(snapshot(page));
        }
        // Padding lets the first and last thumbnails reach the middle, e.g. width 400, thumbnail
        // 90, margin 5: round(155) minus 5 gives 150.
        int side = Math.max(0, Math.round((getWidth() - size.width) / 2) - margin);
        _strip.setPadding(side, 0, side, 0);
        pageControlDidChangePage();
    }

    void reloadPage(int page)
    {
        // Child index equals page number because reloadData adds one view per page in order; an
        // index out of range yields null, which fails the instanceof test.
        View thumbnail = _strip.getChildAt(page);
        if (thumbnail instanceof ImageView)
        {
            ((ImageView)thumbnail).setImageBitmap(snapshot(page));
        }
    }

    // Highlights the page on show and brings its thumbnail to the middle
    void pageControlDidChangePage()
    {
        if (_pageControl == null)
        {
            return;
        }
        int current = _pageControl.pageNumber();
        for (int i = 0; i < _strip.getChildCount(); i++)
        {
            _strip.getChildAt(i).setAlpha(i == current ? 1f : kOtherPageAlpha);
        }
        // Thumbnails just added have no place yet: theirs is known once the strip is laid out
        _centreAfterLayout = _strip.isLayoutRequested();
        View thumbnail = _strip.getChildAt(current);
        if (thumbnail != null && !_centreAfterLayout)
        {
            // Target puts the thumbnail's centre at the view's centre; the scroll view clamps it
            // to the content's range.
            smoothScrollTo(thumbnail.getLeft() + thumbnail.getWidth() / 2 - getWidth() / 2, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        // Runs after children have positions, so the current page's thumbnail can be centred at
        // once without animation.
        View thumbnail = (_centreAfterLayout && _pageControl != null) ? _strip.getChildAt(_pageControl.pageNumber()) : null;
        _centreAfterLayout = false;
        if (thumbnail != null)
        {
            scrollTo(thumbnail.getLeft() + thumbnail.getWidth() / 2 - getWidth() / 2, 0);
        }
    }

    private Bitmap snapshot(int page)
    {
        DocumentImageStore store = _pageControl.imageStore();
        // The orientation value, as decimal text, is passed as the second argument of the image
        // lookup.
        return (store != null) ? store.imageForPageNumber(page, String.format("%d", _pageControl.currentOrientation)) : null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the rebuild runs after this layout pass, when getWidth and getHeight report
        // the new size.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                reloadData();
            }
        });
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_pageControl == null || _strip.getChildCount() == 0)
        {
            return;
        }
        View first = _strip.getChildAt(0);
        // One thumbnail width plus the separation is the distance between centres, since
        // reloadData sizes every thumbnail alike.
        float stride = first.getWidth() + _pageSeparation;
        if (stride > 0)
        {
            // Offset from the first thumbnail's centre to the view's centre, e.g. stride 100 and
            // middle 250 give page 2.5, clamped to the last index.
            float middle = l + getWidth() / 2f - (first.getLeft() + first.getWidth() / 2f);
            float page = Math.max(0, Math.min(middle / stride, _strip.getChildCount() - 1));
            _pageControl.thumbnailsDidScroll(page);
        }
    }
}
