// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship.push;

import android.content.SharedPreferences;
import android.util.Log;

import com.urbanairship.UAirship;

/**
 * Stand-in for Urban Airship's NamedUser: the id that the channel is known by.
 */
public class NamedUser
{
    private static final String kNamedUserIdKey = "named_user_id";

    private final SharedPreferences _preferences;

    public NamedUser(SharedPreferences preferences)
    {
        _preferences = preferences;
    }

    public void setId(String id)
    {
        _preferences.edit().putString(kNamedUserIdKey, id).apply();
        UAirship.log(Log.DEBUG, "Named user set: " + id);
    }

    public String getId()
    {
        return _preferences.getString(kNamedUserIdKey, null);
    }
}
