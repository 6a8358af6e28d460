/*
 * Holds a mutable pair of floats with value equality: equals compares x and y with ==, and
 * hashCode combines their float bit patterns as 31 times x's plus y's.
 */
package com.altero.pugpig.ui;

/**
 * A position in pixels, the counterpart of CGPoint.
 */
public class Point
{
    public float x;
    public float y;

    public Point(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Point))
        {
            return false;
        }
        Point p = (Point)o;
        return p.x == x && p.y == y;
    }

    @Override
    public int hashCode()
    {
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }

    @Override
    public String toString()
    {
        return "{" + x + ", " + y + "}";
    }
}
