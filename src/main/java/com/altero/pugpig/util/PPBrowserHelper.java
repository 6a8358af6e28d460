/*
 * Opens a URL in one of two ways. Web links go to the app's own browser screen unless the caller
 * or the static flag asks for an external app. Every other link, and any forced one, goes out as
 * an ACTION_VIEW intent.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.ui.BrowserViewController;

import java.net.URL;

/**
 * Opens links: web pages in the app's browser, or in the device's browser when the configuration
 * asks for it (linksOpenInExternalBrowser); other schemes (mailto:, tel: ...) in the app that
 * handles them.
 */
public class PPBrowserHelper
{
    /**
     * A static switch read on every call; setting it to true sends all web links to outside apps.
     */
    public static boolean linksOpenInExternalBrowser = false;

    // True when the link was opened.
    public static boolean openURL(URL url)
    {
        // Passes false for forceExternal, so the static flag alone decides where web links go.
        return openURL(url, false);
    }

    public static boolean openURL(final URL url, boolean forceExternal)
    {
        // A null URL opens nothing and reports false.
        if (url == null)
        {
            return false;
        }
        String scheme = url.getProtocol();
        // The scheme is compared ignoring case; only http and https can open inside the app.
        boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        if (web && !forceExternal && !linksOpenInExternalBrowser)
        {
            // The callback is handed the new browser controller and loads the URL into it; true is
            // returned without waiting for the page.
            PPAppUtils.startViewController(BrowserViewController.class, new RunnableWith<BrowserViewController>()
            {
                @Override
                public void run(BrowserViewController viewController)
                {
                    viewController.loadURL(url);
                }
            });
            return true;
        }

        // Prefers the top activity and falls back to the application context when no activity is
        // on screen.
        Context context = Application.topActivity() != null ? Application.topActivity() : Application.context();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toExternalForm()));
        // With no app to handle the intent, startActivity would throw, so the method logs and
        // returns false instead.
        if (intent.resolveActivity(context.getPackageManager()) == null)
        {
            PPLog.Log("PPBrowserHelper: no app opens %s", url);
            return false;
        }
        // An activity started from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (context == Application.context())
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
