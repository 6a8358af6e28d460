package com.altero.pugpig.app;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.altero.pugpig.products.AppDelegate;

/**
 * The base of the app's screens, an iOS-style view controller on an AppCompatActivity. The
 * activity's lifecycle drives init (onCreate, through the launching intent: see ViewLauncher),
 * viewDidLoad (after onPostCreate, once the views are laid out), viewWillAppear (onResume, once
 * loaded),
 * viewWillDisappear (onPause), viewDidDisappear (onStop), viewDidUnload (onDestroy),
 * didReceiveMemoryWarning (low memory), and willRotateToInterfaceOrientation then
 * didRotateFromInterfaceOrientation (a configuration change of orientation, the latter after the
 * new layout; orientations are Configuration.ORIENTATION_* values). The screen is in AppDelegate's
 * activity stack while it lives.
 */
public class ViewController extends AppCompatActivity
{
    private boolean _loaded = false;
    private boolean _appeared = false;
    private boolean _resumed = false;
    private int _orientation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ViewControllerHelper.isPresenting = false;
        ((AppDelegate) Application.delegate()).registerActivity(this);
        _orientation = getResources().getConfiguration().orientation;
        loadView();
        ViewControllerHelper.initViewController(this);
    }

    // Sets the screen's content before init; AppCompatViewController sets its layout here.
    protected void loadView()
    {
    }

    // As on iOS, the views have their size by viewDidLoad: it waits for the first layout.
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        final View content = findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!isDestroyed())
                {
                    _loaded = true;
                    viewDidLoad();
                    if (_resumed)
                    {
                        appear();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        _resumed = true;
        if (_loaded)
        {
            appear();
        }
    }

    // The launcher's onLoad sets the screen up before it first appears, e.g. the reader's document
    // before it picks its promos.
    private void appear()
    {
        if (!_appeared)
        {
            _appeared = true;
            ViewControllerHelper.runCallback(getIntent(), "onLoad", this);
        }
        viewWillAppear();
    }

    @Override
    protected void onPause()
    {
        _resumed = false;
        if (_loaded)
        {
            viewWillDisappear();
        }
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        viewDidDisappear();
    }

    @Override
    protected void onDestroy()
    {
        viewDidUnload();
        ((AppDelegate) Application.delegate()).unregisterActivity(this);
        if (isFinishing())
        {
            ViewControllerHelper.releaseIntentExtras(getIntent());
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != _orientation)
        {
            final int fromOrientation = _orientation;
            _orientation = newConfig.orientation;
            willRotateToInterfaceOrientation(_orientation);
            // Posted, so that it runs once the views have been laid out at the new size.
            getWindow().getDecorView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isDestroyed())
                    {
                        didRotateFromInterfaceOrientation(fromOrientation);
                    }
                }
            });
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        didReceiveMemoryWarning();
    }

    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        {
            didReceiveMemoryWarning();
        }
    }

    public Context getContext()
    {
        return this;
    }

    // Starts the screen the launcher describes on top of this one.
    public void presentViewController(ViewLauncher launcher)
    {
        ViewControllerHelper.presentViewController(this, ViewControllerHelper.getIntent(launcher, this));
    }

    public void dismissViewController()
    {
        finish();
    }

    public void init()
    {
    }

    public void viewDidLoad()
    {
    }

    public void viewWillAppear()
    {
    }

    public void viewWillDisappear()
    {
    }

    public void viewDidDisappear()
    {
    }

    public void viewDidUnload()
    {
    }

    public void didReceiveMemoryWarning()
    {
    }

    public void willRotateToInterfaceOrientation(int toInterfaceOrientation)
    {
    }

    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation)
    {
    }
}
