/*
 * Autopilot hooks for the Urban Airship SDK. createAirshipConfigOptions builds the SDK's start-up
 * options from the app's push-provider dictionary. onAirshipReady runs once the SDK has started:
 * it turns on user notifications, installs a notification factory with the app's icons, and logs
 * the registration identifiers. Both methods depend on the app's Application and PPConfig
 * singletons being usable inside the SDK's callbacks.
 */
package com.altero.pugpig.net.pushnotification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

public class KGUASDKAutopilot extends Autopilot {

    @Override
    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context context)
    {
        // Ensure the application is initialised before reading the config
        Application.initialise(context);

        // Key, secret and sender values are cast straight to String, so each of these dictionary
        // entries must hold a String or be absent. The development log level is always DEBUG. The
        // production level is VERBOSE in development mode and ERROR otherwise.
        Dictionary urbanAirshipDictionary = PPConfig.sharedConfig().pushProviderDictionary();

        // Build the options from the push provider config
        return new AirshipConfigOptions.Builder()
                .setDevelopmentAppKey((String)urbanAirshipDictionary.objectForKey("Development Key"))
                .setDevelopmentAppSecret((String)urbanAirshipDictionary.objectForKey("Development Secret"))
                .setProductionAppKey((String)urbanAirshipDictionary.objectForKey("Production Key"))
                .setProductionAppSecret((String)urbanAirshipDictionary.objectForKey("Production Secret"))
                .setInProduction(urbanAirshipDictionary.boolForKey("In Production"))
                .setGcmSender((String)urbanAirshipDictionary.objectForKey("GCM API Project Number"))
                .setNotificationIcon(PPAppUtils.applicationIcon())
                .setDevelopmentLogLevel(Log.DEBUG)
                .setProductionLogLevel(PPConfig.isDevelopmentMode() ? Log.VERBOSE : Log.ERROR)
                .build();
    }

    /**
     * The push manager and named user used here all come from the UAirship shared instance rather
     * than the uAirship parameter.
     */
    @Override
    public void onAirshipReady(UAirship uAirship) {
        Context context = UAirship.getApplicationContext();

        // Enable user notifications
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);

        // Build a default notification factory
        DefaultNotificationFactory factory = new DefaultNotificationFactory(context.getApplicationContext());

        //Set the icon
        int smallNotificationIconId = context.getResources().getIdentifier("notificationicon", "drawable", context.getPackageName());
        // Android's getIdentifier returns 0 when the package has no drawable named
        // notificationicon, and that 0 is passed on as the small icon.
        factory.setSmallIconId(smallNotificationIconId);
        // The large icon is resolved by name from the launcher mipmap through PPTheme.
        factory.setLargeIcon(PPTheme.getResourceID("ic_launcher", "mipmap"));

        // Set the factory
        UAirship.shared().getPushManager().setNotificationFactory(factory);

        // Log the push registration details
        PPLog.Log("KGUASDKAutopilot: userId: %s | registration token: %s | alias: %s | channelId: %s | tags: %s | meta: %s",
                UAirship.shared().getNamedUser().getId(),
                UAirship.shared().getPushManager().getRegistrationToken(),
                UAirship.shared().getPushManager().getAlias(),
                UAirship.shared().getPushManager().getChannelId(),
                UAirship.shared().getPushManager().getTags(),
                UAirship.shared().getPushManager().getLastReceivedMetadata());
    }
}
