// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.urbanairship.push.PushMessage;

/**
 * Stand-in for Urban Airship's AirshipReceiver: the app's subclass, declared in the manifest for
 * the actions below, hears the channel and push events.
 * <ul>
 * <li>ACTION_PUSH_RECEIVED: a push arrives; its payload is the intent's extras
 * (PushMessage.EXTRA_ALERT, PushMessage.EXTRA_ACTIONS as a JSON object, PushMessage.EXTRA_METADATA).
 * When Airship flies, user notifications are on and the push has an alert, a notification is
 * posted first (onPushReceived then hears true).</li>
 * <li>ACTION_NOTIFICATION_OPENED / ACTION_NOTIFICATION_DISMISSED: the posted notification was
 * tapped or swept away (the payload plus EXTRA_NOTIFICATION_ID and, for a button,
 * EXTRA_NOTIFICATION_BUTTON_ID). An open that no subclass handles starts the app.</li>
 * <li>ACTION_CHANNEL_UPDATED: the channel was made (EXTRA_CHANNEL_CREATE_REQUEST,
 * EXTRA_CHANNEL_ID) or its registration failed (EXTRA_ERROR).</li>
 * </ul>
 */
public abstract class AirshipReceiver extends BroadcastReceiver
{
    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "com.urbanairship.push.DISMISSED";
    public static final String ACTION_CHANNEL_UPDATED = "com.urbanairship.push.CHANNEL_UPDATED";

    public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_BUTTON_ID = "com.urbanairship.push.EXTRA_NOTIFICATION_BUTTON_ID";
    public static final String EXTRA_CHANNEL_ID = "com.urbanairship.push.EXTRA_CHANNEL_ID";
    public static final String EXTRA_CHANNEL_CREATE_REQUEST = "com.urbanairship.push.EXTRA_CHANNEL_CREATE_REQUEST";
    public static final String EXTRA_ERROR = "com.urbanairship.push.EXTRA_ERROR";

    /**
     * A posted notification: its id and the push it shows.
     */
    public static class NotificationInfo
    {
        private final PushMessage _message;
        private final int _notificationId;

        public NotificationInfo(PushMessage message, int notificationId)
        {
            _message = message;
            _notificationId = notificationId;
        }

        public PushMessage getMessage()
        {
            return _message;
        }

        public int getNotificationId()
        {
            return _notificationId;
        }
    }

    /**
     * The action button of a notification that was tapped.
     */
    public static class ActionButtonInfo
    {
        private final String _buttonId;

        public ActionButtonInfo(String buttonId)
        {
            _buttonId = buttonId;
        }

        public String getButtonId()
        {
            return _buttonId;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Autopilot.automaticTakeOff(context);
        String action = intent.getAction();
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        if (ACTION_CHANNEL_UPDATED.equals(action))
        {
            if (extras.getBoolean(EXTRA_ERROR))
            {
                onChannelRegistrationFailed(context);
            }
            else if (extras.getBoolean(EXTRA_CHANNEL_CREATE_REQUEST))
            {
                onChannelCreated(context, extras.getString(EXTRA_CHANNEL_ID));
            }
        }
        else if (ACTION_PUSH_RECEIVED.equals(action))
        {
            PushMessage message = new PushMessage(extras);
            int notificationId = UAirship.isFlying() ? UAirship.shared().getPushManager().deliverPush(context, message) : -1;
            onPushReceived(context, message, notificationId != -1);
        }
        else if (ACTION_NOTIFICATION_OPENED.equals(action))
        {
            NotificationInfo info = new NotificationInfo(new PushMessage(extras), extras.getInt(EXTRA_NOTIFICATION_ID, -1));
            String buttonId = extras.getString(EXTRA_NOTIFICATION_BUTTON_ID);
            boolean handled = (buttonId != null) ? onNotificationOpened(context, info, new ActionButtonInfo(buttonId)) : onNotificationOpened(context, info);
            if (!handled)
            {
                Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                if (launch != null)
                {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(launch);
                }
            }
        }
        else if (ACTION_NOTIFICATION_DISMISSED.equals(action))
        {
            onNotificationDismissed(context, new NotificationInfo(new PushMessage(extras), extras.getInt(EXTRA_NOTIFICATION_ID, -1)));
        }
    }

    protected void onChannelCreated(Context context, String channelId)
    {
    }

    protected void onChannelRegistrationFailed(Context context)
    {
    }

    protected void onPushReceived(Context context, PushMessage message, boolean notificationPosted)
    {
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo)
    {
        return false;
    }

    protected boolean onNotificationOpened(Context context, NotificationInfo notificationInfo, ActionButtonInfo actionButtonInfo)
    {
        return false;
    }

    protected void onNotificationDismissed(Context context, NotificationInfo notificationInfo)
    {
    }
}
