package com.altero.pugpig.util;

/**
 * What NotificationCenter hands to an observer's selector: the posted object and its user info.
 */
public class Notification
{
    private final String _name;
    private final Object _object;
    private final Dictionary _userInfo;

    Notification(String name, Object object, Dictionary userInfo)
    {
        _name = name;
        _object = object;
        _userInfo = userInfo;
    }

    public Object object()
    {
        return _object;
    }

    public Dictionary userInfo()
    {
        return _userInfo;
    }

    @Override
    public String toString()
    {
        return "Notification " + _name + " " + _object;
    }
}
