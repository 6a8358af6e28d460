package com.altero.pugpig.ui;

/**
 * Told of a ScrollView's dragging, deceleration and scrolling, as UIScrollViewDelegate.
 */
public interface ScrollViewDelegate
{
    void scrollViewWillBeginDragging(ScrollView scrollView);

    void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate);

    void scrollViewWillBeginDecelerating(ScrollView scrollView);

    void scrollViewDidEndDecelerating(ScrollView scrollView);

    void scrollViewDidScroll(ScrollView scrollView);
}
