/*
 * Holds a mutable width and height that equal another Size only when both floats match exactly,
 * printed as {width, height}.
 */
package com.altero.pugpig.ui;

/**
 * A width and height in pixels, the counterpart of CGSize.
 */
public class Size
{
    public float width;
    public float height;

    public Size(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Size))
        {
            return false;
        }
        Size s = (Size)o;
        return s.width == width && s.height == height;
    }

    @Override
    public int hashCode()
    {
        // Weights width by 31, so swapping the sides of {1, 2} changes the hash.
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString()
    {
        return "{" + width + ", " + height + "}";
    }
}
