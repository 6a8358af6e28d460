// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship.analytics;

import android.util.Log;

import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Urban Airship's Analytics: records the events added (in this process) and logs
 * them; nothing is uploaded.
 */
public class Analytics
{
    private final List<CustomEvent> _events = new ArrayList<>();

    public synchronized void addEvent(CustomEvent event)
    {
        _events.add(event);
        UAirship.log(Log.DEBUG, "Analytics event added: " + event);
    }

    public synchronized List<CustomEvent> getEvents()
    {
        return new ArrayList<>(_events);
    }
}
