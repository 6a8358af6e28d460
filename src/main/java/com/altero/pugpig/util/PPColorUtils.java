package com.altero.pugpig.util;

import android.graphics.Color;

import java.util.Locale;

/**
 * Colours of configuration strings, and colours derived from others. 0x010101 (65793) is the
 * "not set" colour: a string that gives no colour, or gives #010101, yields it.
 */
public class PPColorUtils
{
    private static final int kColorNotSet = 0x010101;

    /**
     * "#RGB", "#RRGGBB", "#AARRGGBB", "rgb(r,g,b)", "rgba(r,g,b,a)" (a from 0 to 1) or a colour
     * name.
     */
    public static int colorFromString(String string)
    {
        if (string == null)
        {
            return kColorNotSet;
        }
        String s = string.trim().toLowerCase(Locale.US);
        try
        {
            int color;
            if (s.startsWith("#") && s.length() == 4)
            {
                color = Color.rgb(hexDigit(s, 1) * 17, hexDigit(s, 2) * 17, hexDigit(s, 3) * 17);
            }
            else if (s.startsWith("rgb"))
            {
                String[] parts = s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')).split(",");
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                color = Color.argb(alpha, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            else
            {
                color = Color.parseColor(s);
            }
            return color == (0xFF000000 | kColorNotSet) ? kColorNotSet : color;
        }
        catch (RuntimeException e)
        {
            return kColorNotSet;
        }
    }

    // Black on light colours, white on dark ones.
    public static int textColorForBackgroundColor(int color)
    {
        return luminance(color) > 0.6 ? Color.BLACK : Color.WHITE;
    }

    // The colour lightened when it is dark and darkened when it is light, for borders and tracks.
    public static int highlightColorForColor(int color)
    {
        int target = luminance(color) > 0.5 ? 0 : 255;
        float amount = 0.3f;
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (target - Color.red(color)) * amount),
                Math.round(Color.green(color) + (target - Color.green(color)) * amount),
                Math.round(Color.blue(color) + (target - Color.blue(color)) * amount));
    }

    private static double luminance(int color)
    {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0;
    }

    private static int hexDigit(String s, int index)
    {
        return Integer.parseInt(s.substring(index, index + 1), 16);
    }
}
