package com.altero.pugpig.products;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

import java.lang.ref.WeakReference;

/**
 * The launcher activity and splash screen, at the root of the app's activities. It starts
 * AppDelegate, has an endpoint picked when none is active (the feed picker when there are
 * several), waits for the endpoint's feed, and then goes on: to a link that came while the app
 * was not running (delayedDeepLink), to a web link of the publisher's (contentDeepLink, resolved
 * by PPDeepLinkUtils), or else to the library. It goes on only while it is the screen on top;
 * AppDelegate.showSplashScreen brings it back there and calls updateSplashScreen.
 */
public class StartViewController extends ViewController
{
    public Uri delayedDeepLink;
    public Uri contentDeepLink;

    private FrameLayout _splashView;
    private boolean _waitingForFeed = false;
    private boolean _loadingContentDeepLink = false;
    private boolean _proceeding = false;

    private final Runnable _proceed = new Runnable()
    {
        @Override
        public void run()
        {
            proceed();
        }
    };

    @Override
    protected void loadView()
    {
        _splashView = new FrameLayout(this);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo);
        _splashView.addView(logo, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        progressParams.bottomMargin = (int) (48 * getResources().getDisplayMetrics().density);
        _splashView.addView(progress, progressParams);

        setContentView(_splashView);
    }

    @Override
    public void init()
    {
        appDelegate().init();
        styleSplashScreen();
    }

    // On every resume, and when PPAppUtils reuses the splash for a new link (before it hands the
    // link over).
    @Override
    public void viewWillAppear()
    {
        super.viewWillAppear();
        scheduleProceed();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        updateSplashScreen();
    }

    @Override
    public void viewDidUnload()
    {
        super.viewDidUnload();
        Dispatch.mainQueue().removeCallbacks(_proceed);
        stopWaitingForFeed();
    }

    /**
     * The app starts over at the splash: the configuration may have changed, and a web link still
     * loading is given up.
     */
    public void updateSplashScreen()
    {
        _loadingContentDeepLink = false;
        styleSplashScreen();
        // Sent back here while going on (no library, and no issue to open yet): go on with the
        // next feed, or once the issue opens by itself
        if (_proceeding)
        {
            waitForFeed();
        }
        else
        {
            scheduleProceed();
        }
    }

    // Called by PPDeepLinkUtils once the web link's issue is open, or the library shown instead.
    public void finishedContentDeepLink()
    {
        _loadingContentDeepLink = false;
    }

    private void styleSplashScreen()
    {
        _splashView.setBackgroundColor(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE));
    }

    // Posted, so that a link PPAppUtils hands over right after viewWillAppear is seen.
    private void scheduleProceed()
    {
        Dispatch.mainQueue().removeCallbacks(_proceed);
        Dispatch.mainQueue().post(_proceed);
    }

    private void proceed()
    {
        if (isFinishing() || Application.topActivity() != this || _loadingContentDeepLink)
        {
            return;
        }

        AppDelegate appDelegate = appDelegate();

        if (appDelegate.activeEndpoint() == null)
        {
            // Sets the only or the matching endpoint and shows the splash again, or shows the
            // feed picker, which comes back here through showSplashScreen once a feed is chosen.
            appDelegate.pickEndpoint();
            return;
        }

        if (!appDelegate.hasUpdatedOPDS())
        {
            waitForFeed();
            return;
        }
        stopWaitingForFeed();

        if (delayedDeepLink != null)
        {
            Uri deepLink = delayedDeepLink;
            delayedDeepLink = null;
            PPLog.Log("StartViewController: delayed deep link %s", deepLink);
            if (appDelegate.handleDeepLink(deepLink))
            {
                return;
            }
        }

        if (contentDeepLink != null)
        {
            Uri deepLink = contentDeepLink;
            contentDeepLink = null;
            PPLog.Log("StartViewController: content deep link %s", deepLink);
            // Set first: loading can call back into updateSplashScreen before it returns.
            _loadingContentDeepLink = true;
            if (PPDeepLinkUtils.loadDeepLink(deepLink, new WeakReference<>(this)))
            {
                return;
            }
            _loadingContentDeepLink = false;
        }

        _proceeding = true;
        appDelegate.returnToDocumentPicker();
        _proceeding = false;
    }

    // AppDelegate posts PPDocumentSetChanged once the feed has answered, with or without error.
    private void waitForFeed()
    {
        if (!_waitingForFeed)
        {
            _waitingForFeed = true;
            NotificationCenter.addObserver(this, "feedUpdated", "PPDocumentSetChanged", null);
        }
    }

    private void stopWaitingForFeed()
    {
        if (_waitingForFeed)
        {
            _waitingForFeed = false;
            NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);
        }
    }

    private void feedUpdated()
    {
        scheduleProceed();
    }

    private static AppDelegate appDelegate()
    {
        return (AppDelegate) Application.delegate();
    }
}
