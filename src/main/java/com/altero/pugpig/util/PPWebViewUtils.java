/*
 * Builds and inserts the text that prepares a page's HTML before it is shown.
 * scriptWithDataDictionary merges the two dictionaries into JSON and writes the script.
 * insertOnLoadScriptIntoHTML places that script in a page held in a StringBuilder. supportZoomable
 * edits the same builder in place to rewrite or add the viewport meta tag.
 */
package com.altero.pugpig.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the HTML of document pages: the script that gives a page its body classes and the
 * app's data (window.ppCustomData, announced by a "pugpigCustomData" event), its insertion at the
 * top of the page's body, and a viewport that lets the reader zoom.
 */
public class PPWebViewUtils
{
    /**
     * Matches "<body>" or "<body" followed by whitespace and attributes, in any case; "<bodyx>"
     * does not match.
     */
    private static final Pattern kBodyTag = Pattern.compile("<body(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    private static final Pattern kHeadTag = Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a meta tag whose name attribute is viewport, in single or double quotes.
     */
    private static final Pattern kViewportTag = Pattern.compile("<meta\\s[^>]*name\\s*=\\s*[\"']viewport[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the opening quote and \1 requires the same closing quote; group 2 is the value,
     * matched lazily up to that quote.
     */
    private static final Pattern kContentAttribute = Pattern.compile("content\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final String kZoomableViewport = "user-scalable=yes, maximum-scale=5.0";

    /**
     * The script that adds and removes the body classes and publishes the custom data with the
     * entries of data (e.g. ppIsBackground) on top.
     */
    public static String scriptWithDataDictionary(Dictionary data, Set<String> classesToAdd, Set<String> classesToRemove, Dictionary customData)
    {
        // customData is merged first and data second, so a key found in both takes data's value.
        JSONObject merged = new JSONObject();
        try
        {
            for (Dictionary d : new Dictionary[] { customData, data })
            {
                if (d != null)
                {
                    for (Map.Entry<String, Object> entry : d.map().entrySet())
                    {
                        merged.put(entry.getKey(), jsonValue(entry.getValue()));
                    }
                }
            }
        }
        catch (org.json.JSONException e)
        {
            PPLog.Log("PPWebViewUtils: custom data not published: %s", e.getMessage());
        }

        // Classes change only when the document has a body; the data below is published either
        // way.
        StringBuilder script = new StringBuilder("(function(){var b=document.body;if(b){");
        appendClassList(script, "add", classesToAdd);
        appendClassList(script, "remove", classesToRemove);
        // The JSON text is used directly as a JavaScript object literal.
        script.append("}window.ppCustomData=").append(merged.toString()).append(';');
        // Listeners for the event receive the data as event.detail.
        script.append("document.dispatchEvent(new CustomEvent('pugpigCustomData',{detail:window.ppCustomData}));})();");
        return script.toString();
    }

    // The script runs first thing in the body, before the page's own content is shown
    public static void insertOnLoadScriptIntoHTML(StringBuilder html, String script)
    {
        String tag = "<script>" + script + "</script>";
        Matcher body = kBodyTag.matcher(html);
        if (body.find())
        {
            // The script goes right after the '>' of the first body tag; a page with no body tag
            // gets it at the very end.
            html.insert(body.end(), tag);
        }
        else
        {
            html.append(tag);
        }
    }

    // Lets the reader pinch-zoom the page, whatever its viewport said
    public static void supportZoomable(StringBuilder html)
    {
        // Only the first viewport tag is changed.
        Matcher viewport = kViewportTag.matcher(html);
        if (viewport.find())
        {
            String tag = viewport.group();
            Matcher content = kContentAttribute.matcher(tag);
            String newTag;
            if (content.find())
            {
                // Drops any existing user-scalable and maximum-scale settings with their
                // separators. For example, "width=device-width, user-scalable=no" becomes
                // "width=device-width,", and that ends with a comma.
                String value = content.group(2).replaceAll("(?i)\\s*(user-scalable|maximum-scale)\\s*=\\s*[^,;]*[,;]?", "").trim();
                // Continuing the example, the comma-ended value becomes
                // "width=device-width,user-scalable=yes, maximum-scale=5.0"; any other non-empty
                // value gets ", " before the zoom settings.
                value = value.isEmpty() || value.endsWith(",") ? value + kZoomableViewport : value + ", " + kZoomableViewport;
                // The content attribute is always rewritten with double quotes, whatever quote it
                // had.
                newTag = tag.substring(0, content.start()) + "content=\"" + value + "\"" + tag.substring(content.end());
            }
            else
            {
                // A viewport tag with no content attribute gets one inserted right after "<meta".
                newTag = tag.replaceFirst("(?i)<meta", "<meta content=\"" + kZoomableViewport + "\"");
            }
            html.replace(viewport.start(), viewport.end(), newTag);
        }
        else
        {
            String tag = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, " + kZoomableViewport + "\">";
            Matcher head = kHeadTag.matcher(html);
            // The new tag goes just after the head's opening tag, or at position 0 when there is
            // no head.
            html.insert(head.find() ? head.end() : 0, tag);
        }
    }

    private static void appendClassList(StringBuilder script, String method, Set<String> classes)
    {
        if (classes == null)
        {
            return;
        }
        for (String c : classes)
        {
            if (c != null && !c.trim().isEmpty())
            {
                // JSONObject.quote yields a double-quoted string with quotes and backslashes
                // escaped, so each class name stays a single argument.
                script.append("b.classList.").append(method).append('(').append(JSONObject.quote(c.trim())).append(");");
            }
        }
    }

    /**
     * Recursive: nested dictionaries, maps and collections become JSONObject and JSONArray trees.
     */
    private static Object jsonValue(Object value) throws org.json.JSONException
    {
        if (value instanceof Dictionary)
        {
            value = ((Dictionary)value).map();
        }
        if (value instanceof Map)
        {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>)value).entrySet())
            {
                // Keys of any type become their String.valueOf text.
                object.put(String.valueOf(entry.getKey()), jsonValue(entry.getValue()));
            }
            return object;
        }
        if (value instanceof Collection)
        {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>)value)
            {
                array.put(jsonValue(item));
            }
            return array;
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean)
        {
            // Null becomes JSONObject.NULL so it appears as null in the JSON.
            return value == null ? JSONObject.NULL : value;
        }
        // Any other object is published as its toString text.
        return String.valueOf(value);
    }
}
