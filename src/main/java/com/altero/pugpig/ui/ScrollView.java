/*
 * Places children at fixed content coordinates and scrolls them by moving the view's own scroll
 * position. It converts between the two through the padding: scrollX = contentOffsetX −
 * paddingLeft. onInterceptTouchEvent claims a touch once it passes the touch slop along an axis
 * that can scroll. onTouchEvent then drags the content, clamped to the content bounds, and on
 * release flings it through an OverScroller stepped once per animation frame. The delegate hears
 * the phases in order — will begin dragging, did end dragging, will begin decelerating, did end
 * decelerating — and hears of every scroll except those made by setPadding. The owner must set the
 * content size; while it is zero no drag can start.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

/**
 * A two-axis scroll view in the manner of UIScrollView. Children sit at their frames (margins and
 * sizes of their layout params) in content coordinates; the content has a size set by the owner,
 * and the padding acts as content insets: a content offset of 0,0 shows the content's origin at
 * the padded corner.
 */
public class ScrollView extends ViewGroup
{
    /**
     * contentSize returns a new Size and setContentSize copies the fields, so callers never hold
     * this object.
     */
    private final Size _contentSize = new Size(0, 0);
    private ScrollViewDelegate _delegate;
    /**
     * True only during setPadding's own scrollTo, so that scroll is not reported to the delegate.
     */
    private boolean _keepingOffset = false;

    /**
     * Holds the fling's state; isFinished tells whether a fling is still running.
     */
    private final OverScroller _scroller;
    /**
     * Obtained on the first onTouchEvent of a gesture and recycled on up or cancel, so each
     * gesture starts a new tracker.
     */
    private VelocityTracker _velocityTracker;
    private final int _touchSlop;
    private final int _minimumVelocity;
    private final int _maximumVelocity;
    /**
     * Set by beginDragging and returned from onInterceptTouchEvent, which decides whether children
     * keep the touch stream.
     */
    private boolean _dragging;
    /**
     * True from fling until endDecelerating; _flingStep stops as soon as it is false.
     */
    private boolean _decelerating;
    /**
     * The down position is used for the slop test; the last position gives each move's delta.
     */
    private float _downX, _downY, _lastX, _lastY;

    public ScrollView(Context context)
    {
        super(context);
        _scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        _touchSlop = configuration.getScaledTouchSlop();
        _minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        _maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setDelegate(ScrollViewDelegate delegate)
    {
        _delegate = delegate;
    }

    public Size contentSize()
    {
        return new Size(_contentSize.width, _contentSize.height);
    }

    public void setContentSize(Size contentSize)
    {
        _contentSize.width = contentSize.width;
        _contentSize.height = contentSize.height;
    }

    public Point contentOffset()
    {
        // e.g. scrollX −20 with paddingLeft 20 gives offset x 0, the content's left edge at the
        // padded corner.
        return new Point(getScrollX() + getPaddingLeft(), getScrollY() + getPaddingTop());
    }

    /**
     * Moves the content as given, without limiting it to the content size (as UIScrollView).
     */
    public void setContentOffset(Point contentOffset)
    {
        // A running fling is stopped, and the delegate told that deceleration ended, before the
        // jump.
        if (!_scroller.isFinished())
        {
            _scroller.abortAnimation();
            endDecelerating();
        }
        // Rounded to whole pixels; an offset past the content size is kept, unlike a drag, which
        // is clamped.
        scrollTo(Math.round(contentOffset.x) - getPaddingLeft(), Math.round(contentOffset.y) - getPaddingTop());
    }

    public int numberOfSubviews()
    {
        return getChildCount();
    }

    public View subviewAtIndex(int index)
    {
        return getChildAt(index);
    }

    /**
     * Keeps the content offset when the insets change, so the delegate hears of no scroll.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom)
    {
        // The offset is read before the insets change and reapplied with the new ones, e.g. offset
        // y 0 with top padding going from 0 to 64 leaves scrollY at −64, so the content moves down
        // by 64 while the offset stays 0.
        Point offset = contentOffset();
        super.setPadding(left, top, right, bottom);
        _keepingOffset = true;
        scrollTo(Math.round(offset.x) - left, Math.round(offset.y) - top);
        _keepingOffset = false;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every other scroll change, whether from dragging, flinging or setContentOffset, is
        // reported.
        if (_delegate != null && !_keepingOffset)
        {
            _delegate.scrollViewDidScroll(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Children are sized by their layout params alone; the parent's size matters only for
        // MATCH_PARENT.
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                LayoutParams lp = child.getLayoutParams();
                child.measure(childSpec(lp.width, MeasureSpec.getSize(widthMeasureSpec)),
                        childSpec(lp.height, MeasureSpec.getSize(heightMeasureSpec)));
            }
        }
        // The view's own size comes from its specs, not from the content size.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * A size ≥ 0 is exact, e.g. 300 gives EXACTLY 300; MATCH_PARENT takes the parent's size
     * exactly; any other negative (WRAP_CONTENT) is unspecified, letting the child pick its size.
     */
    private static int childSpec(int size, int parentSize)
    {
        if (size >= 0)
        {
            return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        }
        if (size == LayoutParams.MATCH_PARENT)
        {
            return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                // The cast holds because checkLayoutParams admits only MarginLayoutParams;
                // children sit at their margins, and the padding is applied through the scroll
                // offset rather than added here.
                MarginLayoutParams lp = (MarginLayoutParams)child.getLayoutParams();
                child.layout(lp.leftMargin, lp.topMargin,
                        lp.leftMargin + child.getMeasuredWidth(), lp.topMargin + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams()
    {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(android.util.AttributeSet attrs)
    {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p)
    {
        // Other params are converted, keeping margins when the source already had them.
        return (p instanceof MarginLayoutParams) ? new MarginLayoutParams((MarginLayoutParams)p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p)
    {
        return p instanceof MarginLayoutParams;
    }

    // Scrolling

    private int maxOffsetX()
    {
        // Content width minus the visible width inside the padding, never below 0, e.g. content
        // 1000, width 400, padding 20 each side gives 1000 − 360 = 640.
        return Math.max(0, Math.round(_contentSize.width) - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int maxOffsetY()
    {
        return Math.max(0, Math.round(_contentSize.height) - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    private void scrollContentBy(float dx, float dy)
    {
        Point offset = contentOffset();
        // Clamped to 0..max on each axis, then truncated to whole pixels.
        int x = (int)Math.max(0, Math.min(maxOffsetX(), offset.x + dx));
        int y = (int)Math.max(0, Math.min(maxOffsetY(), offset.y + dy));
        scrollTo(x - getPaddingLeft(), y - getPaddingTop());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Recorded here because onInterceptTouchEvent sees the down even when a child goes
                // on to take it.
                _downX = _lastX = ev.getX();
                _downY = _lastY = ev.getY();
                _dragging = false;
                // A touch during a fling stops it and counts as a drag at once, so the stream is
                // taken from children without waiting for slop.
                if (!_scroller.isFinished())
                {
                    // A touch stops a fling and starts a drag at once.
                    _scroller.abortAnimation();
                    endDecelerating();
                    beginDragging();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!_dragging && exceedsSlop(ev))
                {
                    beginDragging();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the flag is reset here; onTouchEvent tells the delegate the drag ended.
                _dragging = false;
                break;
        }
        // Returning true takes the rest of the gesture from the children and sends it to
        // onTouchEvent.
        return _dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (_velocityTracker == null)
        {
            _velocityTracker = VelocityTracker.obtain();
        }
        _velocityTracker.addMovement(ev);

        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _downX = _lastX = ev.getX();
                _downY = _lastY = ev.getY();
                // Returning true on down keeps the rest of the gesture coming here when no child
                // took it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!_dragging && exceedsSlop(ev))
                {
                    beginDragging();
                }
                if (_dragging)
                {
                    // The delta is last minus current, so a finger moving left 10 px raises the
                    // offset by 10 and the content follows the finger.
                    scrollContentBy(_lastX - ev.getX(), _lastY - ev.getY());
                    _lastX = ev.getX();
                    _lastY = ev.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (_dragging)
                {
                    // Pixels per second, capped at the platform's maximum fling velocity.
                    _velocityTracker.computeCurrentVelocity(1000, _maximumVelocity);
                    // Negated because the offset moves opposite to the finger.
                    int vx = (int)-_velocityTracker.getXVelocity();
                    int vy = (int)-_velocityTracker.getYVelocity();
                    // One axis above the minimum is enough, e.g. minimum 50 with vx 30 and vy 200
                    // flings.
                    boolean decelerate = Math.abs(vx) > _minimumVelocity || Math.abs(vy) > _minimumVelocity;
                    // Ending the drag first keeps the delegate's order: did end dragging, then
                    // will begin decelerating.
                    endDragging(decelerate);
                    if (decelerate)
                    {
                        fling(vx, vy);
                    }
                }
                recycleVelocityTracker();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (_dragging)
                {
                    endDragging(false);
                }
                recycleVelocityTracker();
                return true;
        }
        return true;
    }

    private boolean exceedsSlop(MotionEvent ev)
    {
        // Slop counts only along an axis whose content is larger than the visible area.
        boolean canScrollX = maxOffsetX() > 0;
        boolean canScrollY = maxOffsetY() > 0;
        return (canScrollX && Math.abs(ev.getX() - _downX) > _touchSlop)
                || (canScrollY && Math.abs(ev.getY() - _downY) > _touchSlop);
    }

    private void beginDragging()
    {
        _dragging = true;
        if (getParent() != null)
        {
            // Stops ancestors from taking the gesture once this view is dragging.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (_delegate != null)
        {
            _delegate.scrollViewWillBeginDragging(this);
        }
    }

    private void endDragging(boolean decelerate)
    {
        _dragging = false;
        if (_delegate != null)
        {
            _delegate.scrollViewDidEndDragging(this, decelerate);
        }
    }

    private void fling(int vx, int vy)
    {
        Point offset = contentOffset();
        // Flings from the current offset within 0..max on each axis, in content coordinates.
        _scroller.fling(Math.round(offset.x), Math.round(offset.y), vx, vy, 0, maxOffsetX(), 0, maxOffsetY());
        _decelerating = true;
        if (_delegate != null)
        {
            _delegate.scrollViewWillBeginDecelerating(this);
        }
        // Steps run once per frame until the scroller stops.
        postOnAnimation(_flingStep);
    }

    /**
     * Moves the content along the fling, one frame at a time, until it stops.
     */
    private final Runnable _flingStep = new Runnable()
    {
        @Override
        public void run()
        {
            // Drops a step still queued after the fling was aborted.
            if (!_decelerating)
            {
                return;
            }
            if (_scroller.computeScrollOffset())
            {
                // The scroller works in content coordinates, so the padding is taken off to get
                // the scroll position.
                scrollTo(_scroller.getCurrX() - getPaddingLeft(), _scroller.getCurrY() - getPaddingTop());
                postOnAnimation(this);
            }
            else
            {
                endDecelerating();
            }
        }
    };

    private void endDecelerating()
    {
        // Reports only a deceleration that is running, so abort paths can call it when no fling is
        // active.
        if (_decelerating)
        {
            _decelerating = false;
            if (_delegate != null)
            {
                _delegate.scrollViewDidEndDecelerating(this);
            }
        }
    }

    private void recycleVelocityTracker()
    {
        if (_velocityTracker != null)
        {
            _velocityTracker.recycle();
            _velocityTracker = null;
        }
    }
}
