package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.View;

import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's android.app.Application. It holds the application context and the shared
 * preferences, creates the ApplicationDelegate (AppDelegate), tracks the running activities, and
 * tells the delegate and NotificationCenter when the app becomes active, resigns, goes to the
 * background and comes back to the foreground.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks
{
    public static final String DidBecomeActiveNotification = "ApplicationDidBecomeActiveNotification";
    public static final String WillResignActiveNotification = "ApplicationWillResignActiveNotification";

    private static final String kPreferencesName = "Pugpig.Application";
    // How long no activity may be resumed before the app counts as inactive: long enough to
    // cover the switch from one activity to the next.
    private static final long kResignDelayMillis = 700;

    // AppDelegate sets this by reflection: keep the name.
    private static SharedPreferences preferences;

    private static Context _context;
    private static ApplicationDelegate _delegate;
    private static final ArrayList<WeakReference<Activity>> _activities = new ArrayList<>();
    private static final ConcurrentHashMap<String, Class<?>> _protocolHandlers = new ConcurrentHashMap<>();
    private static boolean _protocolFactoryInstalled = false;

    private int _startedCount = 0;
    private int _resumedCount = 0;
    private boolean _active = false;
    private boolean _inBackground = false;

    private final Runnable _resignIfNothingResumed = new Runnable()
    {
        @Override
        public void run()
        {
            if (_resumedCount == 0 && _active)
            {
                _active = false;
                delegate().willResignActive();
                NotificationCenter.postNotification(WillResignActiveNotification, null);
                enterBackgroundIfNothingStarted();
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (_context != this)
        {
            // A new application (a new process, or a new test): nothing of the last one is kept.
            if (_delegate != null)
            {
                NotificationCenter.removeObserver(_delegate, null, null);
            }
            _context = null;
            _delegate = null;
            synchronized (_activities)
            {
                _activities.clear();
            }
        }
        initialise(this);
        registerActivityLifecycleCallbacks(this);
        delegate().didFinishLaunching();
    }

    /**
     * Sets the application context and the preferences, once; callers that may run before
     * onCreate (receivers, providers) call it first.
     */
    public static void initialise(Context context)
    {
        if (_context == null && context != null)
        {
            _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            preferences = _context.getSharedPreferences(kPreferencesName, Context.MODE_PRIVATE);
        }
    }

    // For views drawn by a layout editor, where no Application runs.
    public static void initialiseInEditModeForView(View view)
    {
        initialise(view.getContext());
    }

    public static Context context()
    {
        return _context;
    }

    public static synchronized ApplicationDelegate delegate()
    {
        if (_delegate == null)
        {
            _delegate = new AppDelegate();
        }
        return _delegate;
    }

    public static SharedPreferences preferences()
    {
        return preferences;
    }

    public static AssetManager assets()
    {
        return _context.getAssets();
    }

    // Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
    public static int orientation()
    {
        return _context.getResources().getConfiguration().orientation;
    }

    // The most recently resumed activity that is neither finishing nor destroyed, or null.
    public static Activity topActivity()
    {
        synchronized (_activities)
        {
            for (int i = _activities.size() - 1; i >= 0; i--)
            {
                Activity activity = _activities.get(i).get();
                if (activity != null && !activity.isFinishing())
                {
                    return activity;
                }
            }
        }
        return null;
    }

    // The top activity when it is a view controller, or null.
    public static ViewController topViewController()
    {
        Activity activity = topActivity();
        return (activity instanceof ViewController) ? (ViewController) activity : null;
    }

    /**
     * Makes java.net.URL accept the protocol, handled by a new instance of the handler class (a
     * URLStreamHandler).
     */
    public static void registerProtocolHandler(String protocol, Class handlerClass)
    {
        _protocolHandlers.put(protocol.toLowerCase(), handlerClass);
        synchronized (_protocolHandlers)
        {
            if (!_protocolFactoryInstalled)
            {
                _protocolFactoryInstalled = true;
                try
                {
                    URL.setURLStreamHandlerFactory(Application::createURLStreamHandler);
                }
                catch (Error e)
                {
                    // A factory can be set once per process and one already is: URLUtils still
                    // resolves the protocol through protocolHandler.
                }
            }
        }
    }

    // A new handler for a registered protocol, or null.
    public static URLStreamHandler protocolHandler(String protocol)
    {
        return createURLStreamHandler(protocol);
    }

    private static URLStreamHandler createURLStreamHandler(String protocol)
    {
        Class<?> handlerClass = protocol != null ? _protocolHandlers.get(protocol.toLowerCase()) : null;
        if (handlerClass != null)
        {
            try
            {
                return (URLStreamHandler) handlerClass.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("Cannot create the stream handler for " + protocol, e);
            }
        }
        return null;
    }

    // === Activity lifecycle ===

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        synchronized (_activities)
        {
            _activities.add(new WeakReference<>(activity));
        }
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        _startedCount++;
        if (_startedCount == 1 && _inBackground)
        {
            _inBackground = false;
            delegate().willEnterForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        moveToTop(activity);
        _resumedCount++;
        if (_resumedCount == 1)
        {
            Dispatch.mainQueue().removeCallbacks(_resignIfNothingResumed);
            if (!_active)
            {
                _active = true;
                delegate().didBecomeActive();
                NotificationCenter.postNotification(DidBecomeActiveNotification, null);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        _resumedCount = Math.max(0, _resumedCount - 1);
        if (_resumedCount == 0)
        {
            Dispatch.mainQueue().postDelayed(_resignIfNothingResumed, kResignDelayMillis);
        }
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        _startedCount = Math.max(0, _startedCount - 1);
        if (!_active)
        {
            enterBackgroundIfNothingStarted();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        synchronized (_activities)
        {
            for (int i = _activities.size() - 1; i >= 0; i--)
            {
                Activity a = _activities.get(i).get();
                if (a == null || a == activity)
                {
                    _activities.remove(i);
                }
            }
        }
    }

    private void moveToTop(Activity activity)
    {
        synchronized (_activities)
        {
            for (int i = _activities.size() - 1; i >= 0; i--)
            {
                Activity a = _activities.get(i).get();
                if (a == null || a == activity)
                {
                    _activities.remove(i);
                }
            }
            _activities.add(new WeakReference<>(activity));
        }
    }

    private void enterBackgroundIfNothingStarted()
    {
        if (_startedCount == 0 && !_inBackground)
        {
            _inBackground = true;
            delegate().didEnterBackground();
        }
    }
}
