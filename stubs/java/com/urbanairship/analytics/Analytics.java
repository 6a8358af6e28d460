// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship.analytics;

import android.util.Log;

import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Urban Airship's Analytics: records the events added (in this process) and logs
 * them; nothing is uploaded. While disabled (the app's analytics opt-out) it ignores the events
 * added, as Airship does.
 */
public class Analytics
{
    private final List<CustomEvent> _events = new ArrayList<>();
    private boolean _enabled = true;

    public synchronized void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public synchronized boolean isEnabled()
    {
        return _enabled;
    }

    public synchronized void addEvent(CustomEvent event)
    {
        if (!_enabled)
        {
            UAirship.log(Log.DEBUG, "Analytics disabled, ignoring event: " + event);
            return;
        }
        _events.add(event);
        UAirship.log(Log.DEBUG, "Analytics event added: " + event);
    }

    public synchronized List<CustomEvent> getEvents()
    {
        return new ArrayList<>(_events);
    }
}
