package com.altero.pugpig.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Frame-based view helpers in the manner of UIView: frames in the parent's coordinates, and
 * subviews added with iOS autoresizing masks (1 flexible left margin, 2 flexible width, 4 flexible
 * right margin, 8 flexible top margin, 16 flexible height, 32 flexible bottom margin). A negative
 * frame width or height is a LayoutParams constant (-1 MATCH_PARENT).
 */
public class PPViewUtils
{
    private static final int FlexibleLeftMargin = 1;
    private static final int FlexibleWidth = 2;
    private static final int FlexibleRightMargin = 4;
    private static final int FlexibleTopMargin = 8;
    private static final int FlexibleHeight = 16;
    private static final int FlexibleBottomMargin = 32;

    public static void addSubview(ViewGroup parent, View view, Rect frame, int autoresizingMask)
    {
        addSubview(parent, view, frame, autoresizingMask, -1);
    }

    /**
     * Adds the view at the given child index (-1 adds it on top).
     */
    public static void addSubview(ViewGroup parent, View view, Rect frame, int autoresizingMask, int index)
    {
        parent.addView(view, index, layoutParamsForFrame(parent, frame, autoresizingMask));
        layoutNow(view, frame);
    }

    /**
     * Sets the view's frame in its parent's coordinates; it takes effect at once and is kept by
     * later layout passes.
     */
    public static void setViewFrame(View view, Rect frame)
    {
        ViewGroup parent = (view.getParent() instanceof ViewGroup) ? (ViewGroup)view.getParent() : null;
        ViewGroup.LayoutParams lp = layoutParamsForFrame(parent, frame, 0);
        ViewGroup.LayoutParams current = view.getLayoutParams();
        if (parent != null && !(parent instanceof FrameLayout || parent instanceof RelativeLayout || parent instanceof ScrollView)
                && current != null)
        {
            // Other parents need their own kind of params: the current ones are changed in place.
            current.width = lp.width;
            current.height = lp.height;
            if (current instanceof ViewGroup.MarginLayoutParams)
            {
                ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams)lp;
                ((ViewGroup.MarginLayoutParams)current).setMargins(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
            }
            lp = current;
        }
        view.setLayoutParams(lp);
        layoutNow(view, frame);
    }

    /**
     * Sizes a view that its parent places (e.g. in a LinearLayout), with a layout weight.
     */
    public static void setViewFrame(View view, int width, float height, int weight)
    {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, (int)height, weight);
        view.setLayoutParams(lp);
    }

    public static Rect getViewFrame(View view)
    {
        return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
    }

    /**
     * The visible area in the view's own coordinates: a scroll view's origin is its content offset.
     */
    public static Rect bounds(View view)
    {
        if (view instanceof ScrollView)
        {
            Point offset = ((ScrollView)view).contentOffset();
            return new Rect(offset.x, offset.y, view.getWidth(), view.getHeight());
        }
        return new Rect(view.getScrollX(), view.getScrollY(), view.getWidth(), view.getHeight());
    }

    /**
     * Converts a rect from the coordinates of the view "from" into those of "target" (as
     * convertRect:fromView:). A scroll view's coordinates are its content's.
     */
    public static Rect convertRect(View target, Rect rect, View from)
    {
        Point fromOrigin = contentOriginInWindow(from);
        Point targetOrigin = contentOriginInWindow(target);
        return new Rect(rect.origin.x + fromOrigin.x - targetOrigin.x,
                rect.origin.y + fromOrigin.y - targetOrigin.y,
                rect.size.width, rect.size.height);
    }

    public static Rect rectInset(Rect rect, float dx, float dy)
    {
        return new Rect(rect.origin.x + dx, rect.origin.y + dy, rect.size.width - 2 * dx, rect.size.height - 2 * dy);
    }

    public static boolean rectIntersectsRect(Rect a, Rect b)
    {
        return a.origin.x < b.getMaxX() && b.origin.x < a.getMaxX()
                && a.origin.y < b.getMaxY() && b.origin.y < a.getMaxY();
    }

    public static Rect rectUnion(Rect a, Rect b)
    {
        float x = Math.min(a.origin.x, b.origin.x);
        float y = Math.min(a.origin.y, b.origin.y);
        return new Rect(x, y, Math.max(a.getMaxX(), b.getMaxX()) - x, Math.max(a.getMaxY(), b.getMaxY()) - y);
    }

    public static void removeFromSuperView(View view)
    {
        if (view != null && view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }

    /**
     * Puts the replacement where the view was: same parent, index, layout params, id, tag and
     * visibility (taking it from any parent it had).
     */
    public static void replaceViewWithParams(View view, View replacement)
    {
        if (view == null || !(view.getParent() instanceof ViewGroup))
        {
            return;
        }
        ViewGroup parent = (ViewGroup)view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        removeFromSuperView(replacement);
        replacement.setId(view.getId());
        replacement.setTag(view.getTag());
        replacement.setVisibility(view.getVisibility());
        parent.removeViewAt(index);
        parent.addView(replacement, index, lp);
        replacement.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private static Point contentOriginInWindow(View view)
    {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        Point origin;
        if (view instanceof ScrollView)
        {
            Point offset = ((ScrollView)view).contentOffset();
            origin = new Point(location[0] - offset.x + view.getPaddingLeft(), location[1] - offset.y + view.getPaddingTop());
        }
        else
        {
            origin = new Point(location[0] - view.getScrollX(), location[1] - view.getScrollY());
        }
        return origin;
    }

    private static void layoutNow(View view, Rect frame)
    {
        if (frame.size.width >= 0 && frame.size.height >= 0)
        {
            int l = Math.round(frame.origin.x);
            int t = Math.round(frame.origin.y);
            view.layout(l, t, Math.round(frame.origin.x + frame.size.width), Math.round(frame.origin.y + frame.size.height));
        }
    }

    /**
     * Layout params that place the frame in the parent and keep it there as the parent resizes,
     * per the mask. FrameLayout and RelativeLayout place children inside their padding, so the
     * margins are taken from the padded edge; a ScrollView places them at their frames.
     */
    private static ViewGroup.LayoutParams layoutParamsForFrame(ViewGroup parent, Rect frame, int mask)
    {
        boolean paddedParent = parent != null && !(parent instanceof ScrollView);
        int padL = paddedParent ? parent.getPaddingLeft() : 0;
        int padT = paddedParent ? parent.getPaddingTop() : 0;
        int padR = paddedParent ? parent.getPaddingRight() : 0;
        int padB = paddedParent ? parent.getPaddingBottom() : 0;
        int pw = (parent != null) ? parent.getWidth() : 0;
        int ph = (parent != null) ? parent.getHeight() : 0;

        float x = frame.origin.x, y = frame.origin.y, w = frame.size.width, h = frame.size.height;

        int width, height;
        int left = 0, top = 0, right = 0, bottom = 0;
        int hGravity, vGravity;

        if (w < 0)
        {
            width = (int)w;
            left = Math.round(x) - padL;
            hGravity = Gravity.LEFT;
        }
        else if ((mask & FlexibleWidth) != 0)
        {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            left = Math.round(x) - padL;
            right = (pw > 0) ? Math.max(0, Math.round(pw - padR - x - w)) : 0;
            hGravity = Gravity.LEFT;
        }
        else if ((mask & FlexibleLeftMargin) != 0 && (mask & FlexibleRightMargin) != 0)
        {
            width = Math.round(w);
            hGravity = Gravity.CENTER_HORIZONTAL;
        }
        else if ((mask & FlexibleLeftMargin) != 0)
        {
            width = Math.round(w);
            right = (pw > 0) ? Math.max(0, Math.round(pw - padR - x - w)) : 0;
            hGravity = Gravity.RIGHT;
        }
        else
        {
            width = Math.round(w);
            left = Math.round(x) - padL;
            hGravity = Gravity.LEFT;
        }

        if (h < 0)
        {
            height = (int)h;
            top = Math.round(y) - padT;
            vGravity = Gravity.TOP;
        }
        else if ((mask & FlexibleHeight) != 0)
        {
            height = ViewGroup.LayoutParams.MATCH_PARENT;
            top = Math.round(y) - padT;
            bottom = (ph > 0) ? Math.max(0, Math.round(ph - padB - y - h)) : 0;
            vGravity = Gravity.TOP;
        }
        else if ((mask & FlexibleTopMargin) != 0 && (mask & FlexibleBottomMargin) != 0)
        {
            height = Math.round(h);
            vGravity = Gravity.CENTER_VERTICAL;
        }
        else if ((mask & FlexibleTopMargin) != 0)
        {
            height = Math.round(h);
            bottom = (ph > 0) ? Math.max(0, Math.round(ph - padB - y - h)) : 0;
            vGravity = Gravity.BOTTOM;
        }
        else
        {
            height = Math.round(h);
            top = Math.round(y) - padT;
            vGravity = Gravity.TOP;
        }

        ViewGroup.MarginLayoutParams lp;
        if (parent instanceof FrameLayout)
        {
            lp = new FrameLayout.LayoutParams(width, height, hGravity | vGravity);
        }
        else if (parent instanceof RelativeLayout)
        {
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width, height);
            if (hGravity == Gravity.CENTER_HORIZONTAL)
            {
                rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            else if (hGravity == Gravity.RIGHT)
            {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            if (vGravity == Gravity.CENTER_VERTICAL)
            {
                rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            }
            else if (vGravity == Gravity.BOTTOM)
            {
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            lp = rlp;
        }
        else
        {
            lp = new ViewGroup.MarginLayoutParams(width, height);
        }
        lp.setMargins(left, top, right, bottom);
        return lp;
    }
}
