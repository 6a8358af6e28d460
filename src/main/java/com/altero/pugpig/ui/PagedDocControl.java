package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;

/**
 * A view that shows the pages of a document one pane at a time. This is the face that sharing,
 * analytics and the delegate see: the pages, the page on show, how they are split into panes and
 * the snapshots of them.
 */
public abstract class PagedDocControl extends ViewGroup
{
    public static final int OrientationLandscape = 1;
    public static final int OrientationPortrait = 2;

    public PagedDocControl(Context context)
    {
        super(context);
    }

    public PagedDocControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PagedDocControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public abstract DocumentDataSource dataSource();

    public abstract DocumentImageStore imageStore();

    public abstract DocumentPaneManagement paneManager();

    public abstract int pageNumber();

    // 1 for a landscape size, 2 for a portrait (or square) one
    public int orientationForSize(Size size)
    {
        return size.width > size.height ? OrientationLandscape : OrientationPortrait;
    }
}
