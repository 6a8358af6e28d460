package com.altero.pugpig.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Calls whose Android API changed between versions, made the right way for the running one.
 */
public class DeprecatedUtils
{
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackground(background);
        }
        else
        {
            view.setBackgroundDrawable(background);
        }
    }

    // The view's shadow (elevation) follows its bounds, whatever its background (Lollipop on).
    public static void setOutlineProviderBounds(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        }
    }
}
