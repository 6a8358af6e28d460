package com.altero.pugpig.util;

import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import java.nio.charset.StandardCharsets;

/**
 * The app's settings (the framework's NSUserDefaults), kept in Application.preferences. Changes
 * are visible at once; synchronize() writes them to disk. A dictionary is stored as the text of
 * its property list.
 */
public class UserDefaults
{
    private SharedPreferences preferences()
    {
        return Application.preferences();
    }

    private Object value(String key)
    {
        return preferences().getAll().get(key);
    }

    public boolean keyExists(String key)
    {
        return preferences().contains(key);
    }

    public boolean boolForKey(String key)
    {
        return Dictionary.boolValue(value(key));
    }

    public int integerForKey(String key)
    {
        return Dictionary.integerValue(value(key));
    }

    public long longForKey(String key)
    {
        Object value = value(key);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public float floatForKey(String key)
    {
        Object value = value(key);
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    // Null when the key holds no string.
    public String stringForKey(String key)
    {
        Object value = value(key);
        return value instanceof String ? (String) value : null;
    }

    // Null when the key holds no dictionary.
    public Dictionary dictionaryForKey(String key)
    {
        String value = stringForKey(key);
        Object root = value != null && value.startsWith("<?xml") ? Dictionary.plistRoot(value.getBytes(StandardCharsets.UTF_8)) : null;
        return root instanceof Dictionary ? (Dictionary) root : null;
    }

    public void setBool(boolean value, String key)
    {
        preferences().edit().putBoolean(key, value).apply();
    }

    public void setInteger(int value, String key)
    {
        preferences().edit().putInt(key, value).apply();
    }

    public void setLong(long value, String key)
    {
        preferences().edit().putLong(key, value).apply();
    }

    public void setFloat(float value, String key)
    {
        preferences().edit().putFloat(key, value).apply();
    }

    // Strings as they are, dictionaries as property lists, other values as their text.
    public void setObject(Object value, String key)
    {
        if (value == null)
        {
            remove(key);
        }
        else
        {
            String text = (value instanceof Dictionary) ? ((Dictionary) value).plistString() : value.toString();
            preferences().edit().putString(key, text).apply();
        }
    }

    public void remove(String key)
    {
        preferences().edit().remove(key).apply();
    }

    // Writes the changes to disk now.
    public void synchronize()
    {
        preferences().edit().commit();
    }
}
