package com.altero.pugpig.ui;

/**
 * Insets in pixels, in the order of UIEdgeInsetsMake: top, left, bottom, right.
 */
public class EdgeInsets
{
    public int top;
    public int left;
    public int bottom;
    public int right;

    public EdgeInsets(int top, int left, int bottom, int right)
    {
        this.top = top;
        this.left = left;
        this.bottom = bottom;
        this.right = right;
    }
}
