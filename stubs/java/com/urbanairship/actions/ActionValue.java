// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship.actions;

/**
 * Stand-in for Urban Airship's ActionValue: the value of one action of a push.
 */
public class ActionValue
{
    private final Object _value;

    public ActionValue(Object value)
    {
        _value = value;
    }

    // Null when the value is not a string.
    public String getString()
    {
        return (_value instanceof String) ? (String)_value : null;
    }

    @Override
    public String toString()
    {
        return String.valueOf(_value);
    }
}
