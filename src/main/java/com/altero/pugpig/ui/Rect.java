package com.altero.pugpig.ui;

/**
 * A frame (origin and size) in pixels, the counterpart of CGRect. A width or height of -1
 * (MATCH_PARENT) asks the view utilities to fill the parent on that axis.
 */
public class Rect
{
    public Point origin;
    public Size size;

    public Rect()
    {
        this(0, 0, 0, 0);
    }

    public Rect(float x, float y, float width, float height)
    {
        origin = new Point(x, y);
        size = new Size(width, height);
    }

    public float getMaxX()
    {
        return origin.x + size.width;
    }

    public float getMaxY()
    {
        return origin.y + size.height;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Rect))
        {
            return false;
        }
        Rect r = (Rect)o;
        return r.origin.equals(origin) && r.size.equals(size);
    }

    @Override
    public int hashCode()
    {
        return 31 * origin.hashCode() + size.hashCode();
    }

    @Override
    public String toString()
    {
        return "{" + origin + ", " + size + "}";
    }
}
