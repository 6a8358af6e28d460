/*
 * Holds string-keyed values in insertion order, reads them back loosely as booleans or ints, and
 * saves and loads them as an XML property list. Null is never stored, because setObject turns a
 * null into a removal. Saving builds the whole text with plistString and appendPlistValue, then
 * writeToFile swaps it into place. Loading goes from withContentsOfFile through plistRoot into the
 * recursive plistValue, which rebuilds nested Dictionary and ArrayList values.
 */
package com.altero.pugpig.util;

import android.util.Base64;

import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A string-keyed map that keeps insertion order (the framework's NSMutableDictionary). It is saved
 * as an XML property list: dictionaries, lists, strings, booleans, dates and data come back as
 * they went in, and numbers come back as Long (integers) and Double (reals).
 */
public class Dictionary
{
    /**
     * The only store; its insertion order is the order that allKeys, map and the saved file
     * follow.
     */
    private final LinkedHashMap<String, Object> _map = new LinkedHashMap<>();

    public static Dictionary withObject(Object object, String key)
    {
        Dictionary dictionary = new Dictionary();
        dictionary.setObject(object, key);
        return dictionary;
    }

    // Pairs of value then key: withObjectsAndKeys(v1, k1, v2, k2, ...).
    public static Dictionary withObjectsAndKeys(Object... objectsAndKeys)
    {
        Dictionary dictionary = new Dictionary();
        // A trailing value with no key after it is ignored: (a, "x", b) stores only x → a. A key
        // that is not a String throws ClassCastException.
        for (int i = 0; i + 1 < objectsAndKeys.length; i += 2)
        {
            dictionary.setObject(objectsAndKeys[i], (String) objectsAndKeys[i + 1]);
        }
        return dictionary;
    }

    // Null when the file is missing or is not a property list holding a dictionary.
    public static Dictionary withContentsOfFile(String path)
    {
        byte[] data = DataUtils.dataWithContentsOfFile(path);
        // A property list whose root is an array or string also gives null.
        Object root = data != null ? plistRoot(data) : null;
        return (root instanceof Dictionary) ? (Dictionary) root : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T objectForKey(String key)
    {
        // The cast is unchecked, so a wrong type throws ClassCastException where the caller
        // assigns the result, not here.
        return (T) _map.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T objectForCaseInsensitiveStringKey(String key)
    {
        // This is a linear scan, so when keys differ only by case, the first one inserted wins.
        for (Map.Entry<String, Object> entry : _map.entrySet())
        {
            if (entry.getKey().equalsIgnoreCase(key))
            {
                return (T) entry.getValue();
            }
        }
        return null;
    }

    // A null object removes the key.
    public void setObject(Object object, String key)
    {
        if (object == null)
        {
            _map.remove(key);
        }
        else
        {
            _map.put(key, object);
        }
    }

    public void setURLString(URL url, String key)
    {
        setObject(url != null ? url.toString() : null, key);
    }

    public void removeObjectForKey(String key)
    {
        _map.remove(key);
    }

    public boolean boolForKey(String key)
    {
        return boolValue(_map.get(key));
    }

    public void setBool(boolean value, String key)
    {
        _map.put(key, value);
    }

    public int integerForKey(String key)
    {
        return integerValue(_map.get(key));
    }

    public void setInteger(int value, String key)
    {
        // An Integer stored here is saved as an integer and reloads as a Long; integerForKey reads
        // both through Number.
        _map.put(key, value);
    }

    public int count()
    {
        return _map.size();
    }

    // A copy, in insertion order, so the caller may change the dictionary while walking it.
    public ArrayList<String> allKeys()
    {
        return new ArrayList<>(_map.keySet());
    }

    // A copy of the entries, in insertion order.
    public HashMap<String, Object> map()
    {
        return new LinkedHashMap<>(_map);
    }

    // Written to a temporary file first, so the file is either the old one or the whole new one.
    public void writeToFile(String path)
    {
        // The parent folders are made so that a first save into a new folder works.
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null)
        {
            parent.mkdirs();
        }
        File temporary = new File(path + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary))
        {
            out.write(plistString().getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            PPLog.Log("Dictionary: could not write %s: %s", path, e);
            temporary.delete();
            return;
        }
        // If the rename fails, the temporary file is removed and the target is left as this method
        // found it.
        if (!temporary.renameTo(file))
        {
            PPLog.Log("Dictionary: could not write %s", path);
            temporary.delete();
        }
    }

    @Override
    public String toString()
    {
        return _map.toString();
    }

    // As NSNumber's and NSString's boolValue: a string is true when it starts with Y, y, T, t or
    // a digit 1-9.
    static boolean boolValue(Object value)
    {
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof Number)
        {
            // Any nonzero number, such as 0.5, counts as true.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String)
        {
            String s = ((String) value).trim();
            // " yes" trims to "yes", so it is true; "no", "0" and "-1" are false because their
            // first characters are not in the set.
            return s.length() > 0 && "YyTt123456789".indexOf(s.charAt(0)) >= 0;
        }
        return false;
    }

    static int integerValue(Object value)
    {
        if (value instanceof Number)
        {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean)
        {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String)
        {
            return StringUtils.stringIntegerValue((String) value);
        }
        return 0;
    }

    // === XML property list ===

    String plistString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        // Passing this sends the root through the Dictionary branch, which switches to the backing
        // map.
        appendPlistValue(sb, this);
        sb.append("</plist>\n");
        return sb.toString();
    }

    // The value of a property list's root element, or null if the data is no property list.
    static Object plistRoot(byte[] data)
    {
        try
        {
            // A malformed number in the file throws a RuntimeException, caught below, so one bad
            // value makes the whole file load as null.
            Node root = new XMLDOMParser().initWithData(data).nodeFromQuery("/plist/*");
            return root != null ? plistValue(root) : null;
        }
        catch (RuntimeException e)
        {
            PPLog.Log("Dictionary: not a property list: %s", e);
            return null;
        }
    }

    private static void appendPlistValue(StringBuilder sb, Object value)
    {
        if (value instanceof Dictionary)
        {
            // A nested Dictionary is unwrapped to its map, so it and plain Maps share one dict
            // branch.
            value = ((Dictionary) value)._map;
        }
        if (value instanceof Map)
        {
            sb.append("<dict>\n");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                // A Dictionary cannot hold a null, but a plain Map or List value can; such entries
                // are left out of the file.
                if (entry.getValue() != null)
                {
                    sb.append("<key>").append(escape(String.valueOf(entry.getKey()))).append("</key>\n");
                    appendPlistValue(sb, entry.getValue());
                }
            }
            sb.append("</dict>\n");
        }
        else if (value instanceof List)
        {
            sb.append("<array>\n");
            for (Object item : (List<?>) value)
            {
                if (item != null)
                {
                    appendPlistValue(sb, item);
                }
            }
            sb.append("</array>\n");
        }
        else if (value instanceof Boolean)
        {
            sb.append((Boolean) value ? "<true/>\n" : "<false/>\n");
        }
        else if (value instanceof Float || value instanceof Double)
        {
            sb.append("<real>").append(value).append("</real>\n");
        }
        else if (value instanceof Number)
        {
            sb.append("<integer>").append(((Number) value).longValue()).append("</integer>\n");
        }
        else if (value instanceof Date)
        {
            // A time 1500 ms past a whole second is written with ".500"; a time on a whole second
            // has no fraction.
            sb.append("<date>").append(dateFormat(((Date) value).getTime() % 1000 != 0).format((Date) value)).append("</date>\n");
        }
        else if (value instanceof byte[])
        {
            // NO_WRAP writes one line. The reader strips all whitespace before decoding, so data
            // wrapped by other writers also loads.
            sb.append("<data>").append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).append("</data>\n");
        }
        else
        {
            // Any other type, such as a URL, is written through String.valueOf and reloads only as
            // a String.
            sb.append("<string>").append(escape(String.valueOf(value))).append("</string>\n");
        }
    }

    private static Object plistValue(Node n)
    {
        // This is the text of the whole subtree; only the scalar cases use it.
        String text = n.getTextContent();
        switch (n.getNodeName())
        {
            case "dict":
                Dictionary dictionary = new Dictionary();
                String key = null;
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                {
                    if (c.getNodeType() == Node.ELEMENT_NODE)
                    {
                        if (c.getNodeName().equals("key"))
                        {
                            key = c.getTextContent();
                        }
                        else if (key != null)
                        {
                            // A value that decodes to null, such as an unreadable date, removes
                            // the key instead of storing null.
                            dictionary.setObject(plistValue(c), key);
                            key = null;
                        }
                    }
                }
                return dictionary;
            case "array":
                ArrayList<Object> array = new ArrayList<>();
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                {
                    if (c.getNodeType() == Node.ELEMENT_NODE)
                    {
                        // Unlike in dict, a null from an unreadable date is kept in the list as a
                        // null element.
                        array.add(plistValue(c));
                    }
                }
                return array;
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "integer":
                return Long.parseLong(text.trim());
            case "real":
                return Double.parseDouble(text.trim());
            case "date":
                try
                {
                    // The format is chosen by whether the text has a fraction, which matches how
                    // appendPlistValue writes dates.
                    return dateFormat(text.contains(".")).parse(text.trim());
                }
                catch (ParseException e)
                {
                    return null;
                }
            case "data":
                return Base64.decode(text.replaceAll("\\s+", ""), Base64.DEFAULT);
            default:
                // This covers <string> and any unknown element, which come back as their text with
                // entities already decoded by the parser.
                return text;
        }
    }

    // ISO 8601 in UTC, as property lists write dates; milliseconds only where there are some.
    private static SimpleDateFormat dateFormat(boolean withMilliseconds)
    {
        // A new formatter is made on each call, so no SimpleDateFormat is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat(withMilliseconds ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static String escape(String s)
    {
        // & is replaced first; otherwise the & of "&lt;" and "&gt;" would be escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
