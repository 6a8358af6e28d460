package com.altero.pugpig.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Broadcasts named notifications to observers by selector (see Dispatch for how a selector is
 * called: with the Notification when the method takes one argument). Observers are held weakly
 * and called on the main thread: at once when posted there, otherwise through the main queue.
 */
public class NotificationCenter
{
    private static final ArrayList<Observation> _observations = new ArrayList<>();

    // A null name observes every notification; a null sender accepts every object.
    public static void addObserver(Object observer, String selector, String name, Object sender)
    {
        synchronized (_observations)
        {
            _observations.add(new Observation(observer, selector, name, sender));
        }
    }

    // A null name or sender removes the observer's entries for every name or sender.
    public static void removeObserver(Object observer, String name, Object sender)
    {
        synchronized (_observations)
        {
            ArrayList<Observation> removed = new ArrayList<>();
            for (Observation observation : _observations)
            {
                Object o = observation.observer.get();
                if (o == null || (o == observer
                        && (name == null || name.equals(observation.name))
                        && (sender == null || observation.sender == sender)))
                {
                    removed.add(observation);
                }
            }
            _observations.removeAll(removed);
        }
    }

    public static void postNotification(String name, Object object)
    {
        postNotification(name, object, null);
    }

    public static void postNotification(String name, Object object, Dictionary userInfo)
    {
        final Notification notification = new Notification(name, object, userInfo);
        final ArrayList<Observation> matching = new ArrayList<>();
        synchronized (_observations)
        {
            for (Observation observation : _observations)
            {
                if ((observation.name == null || observation.name.equals(name))
                        && (observation.sender == null || observation.sender == object))
                {
                    matching.add(observation);
                }
            }
        }

        if (Dispatch.isMainThread())
        {
            deliver(matching, notification);
        }
        else
        {
            Dispatch.mainQueue().post(new Runnable()
            {
                @Override
                public void run()
                {
                    deliver(matching, notification);
                }
            });
        }
    }

    private static void deliver(ArrayList<Observation> observations, Notification notification)
    {
        for (Observation observation : observations)
        {
            Object observer = observation.observer.get();
            if (observer != null)
            {
                Dispatch.performSelector(observer, observation.selector, notification);
            }
        }
    }

    private static class Observation
    {
        final WeakReference<Object> observer;
        final String selector;
        final String name;
        final Object sender;

        Observation(Object observer, String selector, String name, Object sender)
        {
            this.observer = new WeakReference<>(observer);
            this.selector = selector;
            this.name = name;
            this.sender = sender;
        }
    }
}
