package com.altero.pugpig.ui;

import java.util.ArrayList;

/**
 * A set of rectangles that the document picker has filled while laying out its grid. An empty
 * region reaches no further than 0 on either axis.
 */
public class Region
{
    private final ArrayList<Rect> _rects = new ArrayList<Rect>();

    public void addRect(Rect rect)
    {
        _rects.add(rect);
    }

    public float getMaxX()
    {
        float maxX = 0;
        for (Rect r : _rects)
        {
            maxX = Math.max(maxX, r.getMaxX());
        }
        return maxX;
    }

    public int getMaxY()
    {
        float maxY = 0;
        for (Rect r : _rects)
        {
            maxY = Math.max(maxY, r.getMaxY());
        }
        return (int)maxY;
    }

    /**
     * True when the rectangle overlaps one of the region's rectangles by a non-empty area; shared
     * edges do not count.
     */
    public boolean intersectsWithRect(Rect rect)
    {
        for (Rect r : _rects)
        {
            if (rect.origin.x < r.getMaxX() && r.origin.x < rect.getMaxX()
                    && rect.origin.y < r.getMaxY() && r.origin.y < rect.getMaxY())
            {
                return true;
            }
        }
        return false;
    }
}
