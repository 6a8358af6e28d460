// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

/**
 * Stand-in for Urban Airship's UAirship: the one Airship instance, with its push manager, named
 * user and analytics. It flies once takeOff has been given valid options (a key and a secret for
 * the mode in use); it talks to no server. Its state (channel, tags, named user) is kept in the
 * app's "com.urbanairship.standin" preferences.
 */
public class UAirship
{
    public static final String TAG = "UALib";
    static final String PREFERENCES_NAME = "com.urbanairship.standin";

    public interface OnReadyCallback
    {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;
    private static Context applicationContext;

    private final AirshipConfigOptions _options;
    private final PushManager _pushManager;
    private final NamedUser _namedUser;
    private final Analytics _analytics;

    private UAirship(Context context, AirshipConfigOptions options)
    {
        _options = options;
        _pushManager = new PushManager(context, context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
        _namedUser = new NamedUser(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE));
        _analytics = new Analytics();
    }

    /**
     * Invalid options are logged and leave Airship grounded. The callback hears onAirshipReady
     * once Airship flies.
     */
    public static void takeOff(Context context, AirshipConfigOptions options, OnReadyCallback callback)
    {
        UAirship airship;
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (UAirship.class)
        {
            // Flying already, unless this is a new application (a new process, or a new test)
            if (sharedAirship != null && appContext == applicationContext)
            {
                return;
            }
            if (options == null || !options.isValid())
            {
                Log.e(TAG, "Take off failed: the options need an app key and secret for the "
                        + (options != null && options.inProduction ? "production" : "development") + " mode");
                return;
            }
            applicationContext = appContext;
            airship = new UAirship(applicationContext, options);
            sharedAirship = airship;
        }
        log(Log.INFO, "Airship taking off with app key " + options.getAppKey());
        airship._pushManager.registerChannel();
        if (callback != null)
        {
            callback.onAirshipReady(airship);
        }
    }

    public static synchronized boolean isFlying()
    {
        return sharedAirship != null;
    }

    public static synchronized UAirship shared()
    {
        if (sharedAirship == null)
        {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sharedAirship;
    }

    public static Context getApplicationContext()
    {
        return applicationContext;
    }

    // Logs at the level the options set for the mode in use.
    public static void log(int priority, String message)
    {
        AirshipConfigOptions options;
        synchronized (UAirship.class)
        {
            options = sharedAirship != null ? sharedAirship._options : null;
        }
        if (options == null || priority >= options.getLoggerLevel())
        {
            Log.println(priority, TAG, message);
        }
    }

    public AirshipConfigOptions getAirshipConfigOptions()
    {
        return _options;
    }

    public PushManager getPushManager()
    {
        return _pushManager;
    }

    public NamedUser getNamedUser()
    {
        return _namedUser;
    }

    public Analytics getAnalytics()
    {
        return _analytics;
    }
}
