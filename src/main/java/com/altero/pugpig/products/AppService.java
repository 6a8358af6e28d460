package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewControllerHelper;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.util.PPLog;

/**
 Background service started via an intent. It hands the intent's data to the
 app delegate as a deep link and shows the splash screen if that is not handled.

 Tracks background push receipt when the intent was triggered by a push.
 */

public class AppService extends JobIntentService {

    /**
     * Job id 101 is fixed for this service, and all of its work is queued under that one id.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AppService.class, 101, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Uri itemUri = intent.getData();
        PPLog.Log("AppService: onHandleWork: %s", itemUri);
        // A missing data URI counts as not triggered by push and leads straight to the splash
        // screen.
        boolean triggeredByPush = itemUri != null && itemUri.getBooleanQueryParameter("triggered_by_push", false);
        if(triggeredByPush) {
            KGAnalyticsManager.sharedInstance().trackBackgroundPushReceived();
        }
        AppDelegate delegate = (AppDelegate) Application.delegate();
        // The splash screen is the fallback when there is no URI or the delegate does not handle
        // it; a link that came before the app was running has already started the splash, which
        // takes it on: a second splash would drop it.
        if ((itemUri == null || !delegate.handleDeepLink(itemUri)) && !ViewControllerHelper.isPresenting) {
            delegate.showSplashScreen();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.Log("AppService: Service created");
        // A push or notification may be what starts the app: its configuration and stores first.
        ((AppDelegate) Application.delegate()).init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("AppService: Service finished");
    }
}
