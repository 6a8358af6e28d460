// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.urbanairship.AirshipReceiver;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Urban Airship's PushManager: the device's channel (an id made here, as no server
 * registers one), its tags and tag groups, whether user notifications are on, and the factory of
 * the notifications it posts for received pushes. There is no GCM/FCM registration token and no
 * alias.
 */
public class PushManager
{
    private static final String kChannelIdKey = "channel_id";
    private static final String kTagsKey = "tags";
    private static final String kTagGroupKeyPrefix = "tag_group:";
    private static final String kNotificationsEnabledKey = "user_notifications_enabled";
    private static final String kLastMetadataKey = "last_received_metadata";

    private final Context _context;
    private final SharedPreferences _preferences;
    private final AtomicInteger _nextNotificationId = new AtomicInteger(1000);
    private DefaultNotificationFactory _notificationFactory;

    public PushManager(Context context, SharedPreferences preferences)
    {
        _context = context;
        _preferences = preferences;
    }

    /**
     * Makes the channel on first take-off and tells the app's AirshipReceiver.
     */
    public void registerChannel()
    {
        if (getChannelId() == null)
        {
            String channelId = UUID.randomUUID().toString();
            _preferences.edit().putString(kChannelIdKey, channelId).apply();
            Intent intent = new Intent(AirshipReceiver.ACTION_CHANNEL_UPDATED)
                    .setPackage(_context.getPackageName())
                    .addCategory(_context.getPackageName())
                    .putExtra(AirshipReceiver.EXTRA_CHANNEL_ID, channelId)
                    .putExtra(AirshipReceiver.EXTRA_CHANNEL_CREATE_REQUEST, true);
            _context.sendBroadcast(intent);
        }
    }

    public String getChannelId()
    {
        return _preferences.getString(kChannelIdKey, null);
    }

    public String getRegistrationToken()
    {
        return null;
    }

    public String getAlias()
    {
        return null;
    }

    public void setTags(Set<String> tags)
    {
        _preferences.edit().putStringSet(kTagsKey, new HashSet<>(tags)).apply();
        UAirship.log(Log.DEBUG, "Channel tags set: " + tags);
    }

    public Set<String> getTags()
    {
        return new HashSet<>(_preferences.getStringSet(kTagsKey, new HashSet<String>()));
    }

    public TagGroupsEditor editTagGroups()
    {
        return new TagGroupsEditor(_preferences, kTagGroupKeyPrefix);
    }

    public void setUserNotificationsEnabled(boolean enabled)
    {
        _preferences.edit().putBoolean(kNotificationsEnabledKey, enabled).apply();
    }

    public boolean getUserNotificationsEnabled()
    {
        return _preferences.getBoolean(kNotificationsEnabledKey, false);
    }

    public void setNotificationFactory(DefaultNotificationFactory factory)
    {
        _notificationFactory = factory;
    }

    public String getLastReceivedMetadata()
    {
        return _preferences.getString(kLastMetadataKey, null);
    }

    /**
     * Takes a received push: keeps its metadata and, when user notifications are on and it has an
     * alert, posts a notification. Returns the notification's id, or -1 when none was posted.
     */
    public int deliverPush(Context context, PushMessage message)
    {
        if (message.getMetadata() != null)
        {
            _preferences.edit().putString(kLastMetadataKey, message.getMetadata()).apply();
        }
        if (!getUserNotificationsEnabled() || message.getAlert() == null || message.getAlert().isEmpty())
        {
            return -1;
        }
        DefaultNotificationFactory factory = (_notificationFactory != null) ? _notificationFactory : new DefaultNotificationFactory(context);
        int notificationId = _nextNotificationId.getAndIncrement();
        Notification notification = factory.createNotification(message, notificationId);
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notification == null || manager == null)
        {
            return -1;
        }
        manager.notify(notificationId, notification);
        UAirship.log(Log.DEBUG, "Posted notification " + notificationId + " for " + message);
        return notificationId;
    }
}
