// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship.push;

import android.content.SharedPreferences;
import android.util.Log;

import com.urbanairship.UAirship;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Urban Airship's TagGroupsEditor: sets the tags of named tag groups of the channel;
 * apply() keeps them.
 */
public class TagGroupsEditor
{
    private final SharedPreferences _preferences;
    private final String _keyPrefix;
    private final Map<String, Set<String>> _pending = new HashMap<>();

    TagGroupsEditor(SharedPreferences preferences, String keyPrefix)
    {
        _preferences = preferences;
        _keyPrefix = keyPrefix;
    }

    public TagGroupsEditor setTags(String tagGroup, Set<String> tags)
    {
        _pending.put(tagGroup, new HashSet<>(tags));
        return this;
    }

    public void apply()
    {
        SharedPreferences.Editor editor = _preferences.edit();
        for (Map.Entry<String, Set<String>> group : _pending.entrySet())
        {
            editor.putStringSet(_keyPrefix + group.getKey(), group.getValue());
            UAirship.log(Log.DEBUG, "Tag group " + group.getKey() + " set: " + group.getValue());
        }
        editor.apply();
        _pending.clear();
    }
}
