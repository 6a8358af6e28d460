// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushMessage;

/**
 * Stand-in for Urban Airship's DefaultNotificationFactory: builds the notification of a push with
 * its alert, the small icon (or the options' notification icon, or the app's icon) and the large
 * icon. Tapping it, or sweeping it away, sends the push back to the app's AirshipReceiver as
 * ACTION_NOTIFICATION_OPENED or ACTION_NOTIFICATION_DISMISSED.
 */
public class DefaultNotificationFactory
{
    static final String CHANNEL_ID = "com.urbanairship.default";

    private final Context _context;
    private int _smallIconId;
    private int _largeIcon;

    public DefaultNotificationFactory(Context context)
    {
        _context = context;
    }

    public void setSmallIconId(int smallIconId)
    {
        _smallIconId = smallIconId;
    }

    public void setLargeIcon(int largeIcon)
    {
        _largeIcon = largeIcon;
    }

    public Notification createNotification(PushMessage message, int notificationId)
    {
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationManager manager = (NotificationManager)_context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null)
            {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        int smallIcon = _smallIconId;
        if (smallIcon == 0 && UAirship.isFlying())
        {
            smallIcon = UAirship.shared().getAirshipConfigOptions().notificationIcon;
        }
        if (smallIcon == 0)
        {
            smallIcon = _context.getApplicationInfo().icon;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, CHANNEL_ID)
                .setContentTitle(_context.getApplicationInfo().loadLabel(_context.getPackageManager()))
                .setContentText(message.getAlert())
                .setSmallIcon(smallIcon)
                .setAutoCancel(true)
                .setContentIntent(broadcast(AirshipReceiver.ACTION_NOTIFICATION_OPENED, message, notificationId))
                .setDeleteIntent(broadcast(AirshipReceiver.ACTION_NOTIFICATION_DISMISSED, message, notificationId));
        if (_largeIcon != 0)
        {
            builder.setLargeIcon(BitmapFactory.decodeResource(_context.getResources(), _largeIcon));
        }
        return builder.build();
    }

    private PendingIntent broadcast(String action, PushMessage message, int notificationId)
    {
        Intent intent = new Intent(action)
                .setPackage(_context.getPackageName())
                .addCategory(_context.getPackageName())
                .putExtras(message.getPushBundle())
                .putExtra(AirshipReceiver.EXTRA_NOTIFICATION_ID, notificationId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(_context, notificationId * 2 + (action.equals(AirshipReceiver.ACTION_NOTIFICATION_OPENED) ? 0 : 1), intent, flags);
    }
}
