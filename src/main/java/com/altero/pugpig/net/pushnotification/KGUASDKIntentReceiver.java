package com.altero.pugpig.net.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;
import com.urbanairship.AirshipReceiver;
import com.urbanairship.actions.ActionValue;
import com.urbanairship.push.PushMessage;

/**
 * Receives Airship channel and push events. Pushes that carry a deep link are handed to
 * AppService.
 */
public class KGUASDKIntentReceiver extends AirshipReceiver{
    /**
     * Called when a new channel is created.
     *
     * @param context Application context.
     * @param channelId The channel ID.
     */
    @Override
    protected void onChannelCreated(@NonNull Context context, @NonNull String channelId) {
        // Log the new channel ID
        PPLog.Log("KGUASDKIntentReceiver: Channel created. Channel Id: %s", channelId);
    }

    /**
     * Called when the channel registration failed.
     *
     * @param context Application context.
     */
    @Override
    protected void onChannelRegistrationFailed(@NonNull Context context) {
        PPLog.Log("KGUASDKIntentReceiver: Channel registration failed.");
    }

    /**
     * Called when a push notification is received.
     *
     * @param context The application context.
     * @param message The push message.
     * @param notificationPosted <code>true</code> if the push resulted in a posted notification,
     * otherwise <code>false</code>.
     */
    @Override
    protected void onPushReceived(@NonNull Context context, @NonNull PushMessage message, boolean notificationPosted) {
        // Log the push message
        PPLog.Log("KGUASDKIntentReceiver: Received push message. Alert: %s. Posted notification: %s", message.getAlert(), notificationPosted);
        // A deep link in a received push is acted on even when no notification was posted.
        handlePushReceive(message);
    }

    /**
     * Called when a notification is opened by the user.
     *
     * @param context The application context.
     * @param notificationInfo The notification info, provides the generated notification ID and
     * the original push message.
     * @return <code>true</code> if the notification was handled.
     */
    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        PPLog.Log("KGUASDKIntentReceiver: Notification opened. Alert: %s. NotificationId: %s",
                notificationInfo.getMessage() != null ? notificationInfo.getMessage().getAlert() : "(null)",
                notificationInfo.getNotificationId());
        // Always reports the notification as handled, so opening it does not fall through to
        // Airship's default handling.
        return handlePushOpened(notificationInfo.getMessage());
    }

    /**
     * Called when a notification action button is opened by the user.
     *
     * @param context The application context.
     * @param notificationInfo The notification info, provides the generated notification ID and
     * the original push message.
     * @param actionButtonInfo The action button info.
     * @return <code>true</code> if the notification was handled.
     */
    @Override
    protected boolean onNotificationOpened(@NonNull Context context, @NonNull NotificationInfo notificationInfo, @NonNull ActionButtonInfo actionButtonInfo) {
        PPLog.Log("KGUASDKIntentReceiver: Notification action button opened. Button ID: %s. NotificationId: %s", actionButtonInfo.getButtonId(), notificationInfo.getNotificationId());
        return handlePushOpened(notificationInfo.getMessage());
    }

    /**
     * Called when a notification is dismissed by the user.
     *
     * @param context The application context.
     * @param notificationInfo The notification info, provides the generated notification ID and
     * the original push message.
     */
    @Override
    protected void onNotificationDismissed(@NonNull Context context, @NonNull NotificationInfo notificationInfo) {
        PPLog.Log("KGUASDKIntentReceiver: Notification dismissed. Alert: %s. Notification ID: %s",
                notificationInfo.getMessage() != null ? notificationInfo.getMessage().getAlert() : "(null)",
                notificationInfo.getNotificationId());
    }

    /**
     * Looks for the "^d" action first and falls back to "^u". Returns null when neither is
     * present.
     */
    private String getDeepLink(@NonNull PushMessage message) {
        ActionValue deepLinkValue = message.getActions().get("^d");
        if (deepLinkValue == null){
            deepLinkValue = message.getActions().get("^u");
        }
        return deepLinkValue != null ? deepLinkValue.getString() : null;
    }

    private void handlePushReceive(@NonNull PushMessage message) {
        // On receipt, nothing is enqueued if deepLinkReceivedUri gives null.
        Uri deepLink = PPDeepLinkUtils.deepLinkReceivedUri(getDeepLink(message));
        if (deepLink != null) {
            PPLog.Log("KGUASDKIntentReceiver: push received, acting on URL: %s", deepLink);
            openDeepLink(deepLink);
        }
    }

    private boolean handlePushOpened(@NonNull PushMessage message) {
        // Unlike receipt, opening always enqueues work, whatever deepLinkClickedUri returns.
        Uri deepLink = PPDeepLinkUtils.deepLinkClickedUri(getDeepLink(message));
        PPLog.Log("KGUASDKIntentReceiver: push opened, acting on URL: %s", deepLink);
        openDeepLink(deepLink);
        return true;
    }

    /**
     * Uses the application context, not the receiver's, and passes the link as the intent data for
     * AppService's queued work.
     */
    private void openDeepLink(Uri deepLink) {
        Context context = Application.context();
        Intent intent = new Intent(context, AppService.class);
        intent.setData(deepLink);
        AppService.enqueueWork(context, intent);
    }
}
