package com.altero.pugpig.ui;

import android.app.Fragment;
import android.widget.FrameLayout;

/**
 * A screen that shows fragments as popovers over its content.
 */
public interface PPPopoverLauncher
{
    /**
     * Shows the fragment as a popover under the tag (a new tag when null) and returns the tag.
     */
    String presentPopover(Fragment popoverFragment, FrameLayout.LayoutParams initialLayoutParams, String fragmentTag);

    void hidePopover(String fragmentTag);

    void destroyPopover(String fragmentTag);
}
