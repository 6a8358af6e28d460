/*
 * Works on an activity's window. It hides the soft keyboard and toggles immersive system bars on
 * the top activity. It also pads a container so content laid out beneath translucent or
 * full-screen bars stays clear of them. Bar sizes are read from the platform's own dimension
 * resources.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.altero.pugpig.app.Application;

/**
 * The window's system bars and keyboard.
 */
public class PPWindowUtils
{
    /**
     * With IMMERSIVE_STICKY, a swipe shows the bars only briefly and they hide again on their own.
     */
    private static final int kHiddenBarsFlags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static void hideKeyboard(Activity activity)
    {
        View focus = activity.getCurrentFocus();
        // Falls back to the decor view when nothing has focus, so a window token is still
        // available.
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The method does nothing when the input method service is unavailable.
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // Shows or hides (immersively) the status and navigation bars of the top activity.
    public static void showSystemBars(boolean show)
    {
        // Nothing changes when no activity is on top.
        Activity activity = Application.topActivity();
        if (activity != null)
        {
            View decor = activity.getWindow().getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Only these three flags are set or cleared; every other visibility flag the decor
            // view has is kept.
            decor.setSystemUiVisibility(show ? (flags & ~kHiddenBarsFlags) : (flags | kHiddenBarsFlags));
        }
    }

    /**
     * Pads the container so that its content clears the system bars where the window is laid out
     * beneath them (translucent bars or full-screen layout flags). In the given orientation
     * (Configuration.ORIENTATION_*), a phone's navigation bar is at the side in landscape.
     */
    public static void resizeContainerForSystemBars(View container, int orientation)
    {
        Context context = container.getContext();
        // A container whose context is not an activity keeps its padding.
        if (!(context instanceof Activity))
        {
            return;
        }
        Activity activity = (Activity) context;
        int uiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
        int windowFlags = activity.getWindow().getAttributes().flags;
        // Either the layout flag or the translucent window flag puts content beneath the bar.
        boolean underStatusBar = (uiFlags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0
                || (windowFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        boolean underNavigationBar = (uiFlags & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0
                || (windowFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;

        Resources resources = context.getResources();
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        // A smallest width below 600dp counts as a phone. For example, a 411dp phone in landscape
        // has its bar at the side, while a 600dp tablet keeps it at the bottom.
        boolean navigationAtSide = landscape && resources.getConfiguration().smallestScreenWidthDp < 600;
        int top = underStatusBar ? systemDimension(resources, "status_bar_height") : 0;
        // These are the platform's dimension names; a missing resource gives 0 pixels.
        int navigation = underNavigationBar
                ? systemDimension(resources, navigationAtSide ? "navigation_bar_width" : (landscape ? "navigation_bar_height_landscape" : "navigation_bar_height"))
                : 0;
        // The left padding is kept. The navigation padding goes to the right when the bar is at
        // the side, otherwise to the bottom, and the other edge is set to 0.
        container.setPadding(container.getPaddingLeft(), top, navigationAtSide ? navigation : 0, navigationAtSide ? 0 : navigation);
    }

    private static int systemDimension(Resources resources, String name)
    {
        // getIdentifier returns 0 for an unknown name, which becomes a size of 0.
        int id = resources.getIdentifier(name, "dimen", "android");
        return id != 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
