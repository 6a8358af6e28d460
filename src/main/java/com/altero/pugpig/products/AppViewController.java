package com.altero.pugpig.products;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewControllerHelper;
import com.altero.pugpig.util.PPLog;

/**
 * Entry for links into the app (pugpig:// links, the publisher's web links and the links of
 * notifications): it closes at once and hands the link to AppDelegate; without a link, or when
 * AppDelegate neither takes it nor starts a screen for it, the splash screen is shown.
 */
public class AppViewController extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Uri deepLink = getIntent().getData();
        PPLog.Log("AppViewController: %s", deepLink);

        // Finished first, so AppDelegate does not take this activity for the running app.
        finish();

        // A link may be what starts the app: its configuration and stores must be set up first.
        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        appDelegate.init();

        // A link that came before the app was running has already started the splash, which
        // takes it on: a second splash would drop it.
        if ((deepLink == null || !appDelegate.handleDeepLink(deepLink)) && !ViewControllerHelper.isPresenting)
        {
            appDelegate.showSplashScreen();
        }
    }
}
