// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship.analytics;

/**
 * Stand-in for Urban Airship's CustomEvent: a named event with an optional value.
 */
public class CustomEvent
{
    private final String _eventName;
    private final Double _eventValue;

    private CustomEvent(Builder builder)
    {
        _eventName = builder._eventName;
        _eventValue = builder._eventValue;
    }

    public String getEventName()
    {
        return _eventName;
    }

    // Null when the event has no value.
    public Double getEventValue()
    {
        return _eventValue;
    }

    @Override
    public String toString()
    {
        return _eventName + (_eventValue != null ? " = " + _eventValue : "");
    }

    public static class Builder
    {
        private final String _eventName;
        private Double _eventValue;

        public Builder(String eventName)
        {
            _eventName = eventName;
        }

        public Builder setEventValue(double value)
        {
            _eventValue = value;
            return this;
        }

        public CustomEvent create()
        {
            return new CustomEvent(this);
        }
    }
}
