// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Urban Airship's Autopilot. automaticTakeOff reads the class named by the
 * "com.urbanairship.autopilot" meta-data of the application, makes one with its no-argument
 * constructor, and takes Airship off with the options it creates; the autopilot then hears
 * onAirshipReady. UrbanAirshipProvider calls it when the app starts (hosts that create no
 * content providers, like Robolectric by default, rely on the app's push provider calling it),
 * and AirshipReceiver before it handles a broadcast; it does nothing once Airship is flying.
 */
public abstract class Autopilot implements UAirship.OnReadyCallback
{
    public static final String AUTOPILOT_MANIFEST_KEY = "com.urbanairship.autopilot";

    public static synchronized void automaticTakeOff(Context context)
    {
        if (context == null)
        {
            return;
        }
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Flying already, unless this is a new application (a new process, or a new test)
        if (UAirship.isFlying() && UAirship.getApplicationContext() == applicationContext)
        {
            return;
        }
        String className = null;
        try
        {
            ApplicationInfo info = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            className = metaData != null ? metaData.getString(AUTOPILOT_MANIFEST_KEY) : null;
            if (className == null)
            {
                Log.e(UAirship.TAG, "No autopilot named by the meta-data " + AUTOPILOT_MANIFEST_KEY);
                return;
            }
            Autopilot autopilot = (Autopilot)Class.forName(className).getDeclaredConstructor().newInstance();
            UAirship.takeOff(applicationContext, autopilot.createAirshipConfigOptions(applicationContext), autopilot);
        }
        catch (PackageManager.NameNotFoundException | ReflectiveOperationException | RuntimeException e)
        {
            Log.e(UAirship.TAG, "Autopilot " + className + " failed to take off", e);
        }
    }

    public abstract AirshipConfigOptions createAirshipConfigOptions(Context context);

    @Override
    public void onAirshipReady(UAirship airship)
    {
    }
}
