/*
 * Holds static helpers named after Foundation's NSString methods, used across the framework.
 * getLocalizedString looks in localizedOverrides first and then in the app's resources. The path
 * helpers treat '/' as the only separator and return null or empty for some edge inputs. measure
 * gives the size of a StaticLayout, clipped to a maximum size.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * NSString's helpers: paths, whitespace, encodings, localised strings and text measuring.
 */
public class StringUtils
{
    // Strings of a downloaded configuration bundle: they take precedence over the app's resources.
    public static Map<String, String> localizedOverrides;

    /**
     * Any run of whitespace characters, line breaks included.
     */
    private static final Pattern kWhitespace = Pattern.compile("\\s+");
    /**
     * Case-insensitive and spanning lines. It removes a head, script or style element with all of
     * its contents; \1 makes the closing tag match the opening one.
     */
    private static final Pattern kInvisibleHTML = Pattern.compile("(?is)<(head|script|style)\\b.*?</\\1\\s*>");

    // The string for the key from the overrides, else from the app's string resources, else the
    // default value.
    public static String getLocalizedString(String key, String defaultValue)
    {
        // A null key returns the default without looking anything up.
        if (key == null)
        {
            return defaultValue;
        }
        // The field is read once, so the check and the lookup use the same map.
        Map<String, String> overrides = localizedOverrides;
        // containsKey is used, so a key mapped to null in the overrides returns null rather than
        // falling through.
        if (overrides != null && overrides.containsKey(key))
        {
            return overrides.get(key);
        }
        Context context = Application.context();
        if (context != null)
        {
            // The key is used as a string resource name; getIdentifier gives 0 when there is no
            // such resource.
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if (id != 0)
            {
                return context.getString(id);
            }
        }
        return defaultValue;
    }

    // Splits on every occurrence of the separator, keeping empty components.
    public static ArrayList<String> componentsSeparatedByString(String string, String separator)
    {
        ArrayList<String> components = new ArrayList<>();
        int start = 0;
        int index;
        // An empty separator never splits, so the whole string is one component. For example,
        // "a,,b" on "," gives "a", "" and "b", and ",a" gives "" and "a".
        while (separator.length() > 0 && (index = string.indexOf(separator, start)) >= 0)
        {
            components.add(string.substring(start, index));
            start = index + separator.length();
        }
        // The piece after the last separator is always added, so the list is never empty.
        components.add(string.substring(start));
        return components;
    }

    public static String stringByTrimmingWhitespaceCharacters(String string)
    {
        return string != null ? string.trim() : null;
    }

    // Runs of whitespace become one space, and the ends are trimmed.
    public static String stringWithNormalisedWhitespace(String string)
    {
        return string != null ? kWhitespace.matcher(string).replaceAll(" ").trim() : null;
    }

    // The text of an HTML document, without its head, scripts and styles.
    public static String htmlToPlainText(String html)
    {
        // Head, scripts and styles are removed first so their text does not show up;
        // DeprecatedUtils.fromHtml handles the remaining markup.
        String body = kInvisibleHTML.matcher(html).replaceAll("");
        return DeprecatedUtils.fromHtml(body).toString().trim();
    }

    // The leading integer, as NSString's intValue: 0 when there is none.
    public static int stringIntegerValue(String string)
    {
        if (string == null)
        {
            return 0;
        }
        String s = string.trim();
        int end = 0;
        // An optional sign, then digits; parsing stops at the first non-digit, so "  42px" gives
        // 42.
        if (end < s.length() && (s.charAt(end) == '-' || s.charAt(end) == '+'))
        {
            end++;
        }
        while (end < s.length() && Character.isDigit(s.charAt(end)))
        {
            end++;
        }
        try
        {
            // Parsing as a long lets values past the int range be clamped; "99999999999" gives
            // Integer.MAX_VALUE. A lone sign, no digits, or digits beyond a long's range throw and
            // give 0.
            long value = Long.parseLong(s.substring(0, end));
            return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    // === Paths ===

    public static String stringByAppendingPathComponent(String path, String component)
    {
        // A null or empty path returns the component as it is, even when that is null.
        if (path == null || path.isEmpty())
        {
            return component;
        }
        if (component == null || component.isEmpty())
        {
            return path;
        }
        boolean slashAtEnd = path.endsWith("/");
        boolean slashAtStart = component.startsWith("/");
        // Exactly one slash is kept between the parts: "a/" and "/b" give "a/b", and "a" and "b"
        // give "a/b".
        if (slashAtEnd && slashAtStart)
        {
            return path + component.substring(1);
        }
        return (slashAtEnd || slashAtStart) ? path + component : path + "/" + component;
    }

    public static String stringByAppendingPathExtension(String path, String extension)
    {
        return path + "." + extension;
    }

    public static String stringByDeletingLastPathComponent(String path)
    {
        // Trailing slashes go first, so "a/b/" gives "a". "/x" gives "/", and a path with no slash
        // gives "".
        String p = trailingSlashRemoved(path);
        int slash = p.lastIndexOf('/');
        if (slash < 0)
        {
            return "";
        }
        return slash == 0 ? "/" : p.substring(0, slash);
    }

    public static String stringLastPathComponent(String path)
    {
        String p = trailingSlashRemoved(path);
        // With no slash the whole path is returned; "/" gives "".
        return p.substring(p.lastIndexOf('/') + 1);
    }

    // The extension of the last path component without its dot, or "".
    public static String stringPathExtension(String path)
    {
        String last = stringLastPathComponent(path);
        int dot = last.lastIndexOf('.');
        // The condition dot > 0 means a name that starts with a dot, such as ".profile", has no
        // extension; "a.tar.gz" gives "gz".
        return dot > 0 ? last.substring(dot + 1) : "";
    }

    private static String trailingSlashRemoved(String path)
    {
        String p = path;
        // The length check keeps a lone "/" as it is.
        while (p.length() > 1 && p.endsWith("/"))
        {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    // === Data and URLs ===

    public static byte[] stringDataUsingEncoding(String string, String encoding)
    {
        try
        {
            return string.getBytes(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            // An unknown encoding name becomes an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public static String stringWithData(byte[] data, String encoding)
    {
        // Charset.forName throws for an unknown encoding name; null data gives null.
        return data != null ? new String(data, Charset.forName(encoding)) : null;
    }

    // The URL's contents as UTF-8 text, or null when they cannot be read.
    public static String stringWithContentsOfURL(URL url)
    {
        return stringWithData(DataUtils.dataWithContentsOfURL(url), "UTF-8");
    }

    public static StringBuilder mutableStringWithContentsOfURL(URL url)
    {
        String string = stringWithContentsOfURL(url);
        return string != null ? new StringBuilder(string) : null;
    }

    // === Measuring ===

    // The size of the text in the label's font and spacing, wrapped to the maximum width.
    public static Size stringSizeWithLabel(CharSequence string, Label label, Size maximumSize)
    {
        // The label's paint is copied, so the label's font, size and other paint settings are
        // measured without changing the label.
        TextPaint paint = new TextPaint(label.getPaint());
        return measure(string, paint, maximumSize, label.getLineSpacingMultiplier(), label.getLineSpacingExtra());
    }

    public static Size stringSizeWithFont(String string, Font font, Size maximumSize)
    {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(font.typeface);
        paint.setTextSize(font.size);
        return measure(string, paint, maximumSize, 1f, 0f);
    }

    private static Size measure(CharSequence string, TextPaint paint, Size maximumSize, float spacingMultiplier, float spacingExtra)
    {
        CharSequence text = string != null ? string : "";
        // StaticLayout needs a positive int width. A width of 0 becomes 1, and a huge or infinite
        // width is capped at Integer.MAX_VALUE / 2.
        int maxWidth = (int) Math.max(1, Math.min(maximumSize.width, Integer.MAX_VALUE / 2));
        StaticLayout layout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingExtra, false);
        float width = 0;
        // The layout is as wide as maxWidth, so the text's own width is taken from its widest
        // line.
        for (int i = 0; i < layout.getLineCount(); i++)
        {
            width = Math.max(width, layout.getLineWidth(i));
        }
        // The width is rounded up and both sides are clipped to the maximum size; the height is
        // not rounded.
        return new Size((float) Math.ceil(Math.min(width, maximumSize.width)), Math.min(layout.getHeight(), maximumSize.height));
    }
}
