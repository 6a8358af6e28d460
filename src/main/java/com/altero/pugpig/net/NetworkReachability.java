/*
 * Reports whether the device has an active connection and whether it is mobile data, and tells
 * observers when that changes. The first addObserver records the current state and registers a
 * single receiver for connectivity broadcasts. Each broadcast re-reads the state and, only if it
 * differs from the last one recorded, calls every observer's selector by name on the main thread.
 * The observer map and the last state are static and guarded by the class lock.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Whether the device has a network connection, and of which kind. Observers are told of each
 * change of state: their selector (a method name, called without argument) runs on the main
 * thread.
 */
public class NetworkReachability
{
    public enum State
    {
        NotReachable,
        Wifi,
        Mobile
    }

    /**
     * Insertion order keeps notifications in the order observers were first added; keying by
     * observer gives each observer one selector.
     */
    private static final LinkedHashMap<Object, String> observers = new LinkedHashMap<>();
    private static BroadcastReceiver receiver;
    /**
     * Null until the first observer is added; a broadcast whose state equals this one notifies
     * nobody.
     */
    private static State lastState;

    public static boolean isNetworkReachable()
    {
        return networkReachabilityState() != State.NotReachable;
    }

    // Connections other than mobile data (Wi-Fi, Ethernet...) count as Wifi
    @SuppressWarnings("deprecation")
    public static State networkReachabilityState()
    {
        ConnectivityManager manager = (ConnectivityManager)Application.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected())
        {
            return State.NotReachable;
        }
        return (info.getType() == ConnectivityManager.TYPE_MOBILE) ? State.Mobile : State.Wifi;
    }

    // An observer added again keeps only its new selector
    @SuppressWarnings("deprecation")
    public static synchronized void addObserver(Object observer, String selector)
    {
        observers.put(observer, selector);
        // Only the first observer registers the receiver; later observers reuse it.
        if (receiver == null)
        {
            // Seeded before registering so a broadcast that reports the state as it was at
            // registration is not taken for a change.
            lastState = networkReachabilityState();
            receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    networkChanged();
                }
            };
            Application.context().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static synchronized void removeObserver(Object observer)
    {
        observers.remove(observer);
    }

    private static void networkChanged()
    {
        // Read outside the lock; the lock covers only the comparison, the update and the snapshot.
        State state = networkReachabilityState();
        ArrayList<Map.Entry<Object, String>> toNotify;
        synchronized (NetworkReachability.class)
        {
            if (state == lastState)
            {
                return;
            }
            lastState = state;
            // Copied under the lock so the dispatch loop runs without it, and observers added or
            // removed meanwhile do not disturb the iteration.
            toNotify = new ArrayList<>(observers.entrySet());
        }
        for (Map.Entry<Object, String> observer : toNotify)
        {
            Dispatch.performSelectorOnMainThread(observer.getKey(), observer.getValue(), null);
        }
    }
}
