package com.altero.pugpig.products;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.util.PPLog;

/**
 * Receives the taps on the app's own notifications (PPAppUtils.showNotification) and hands
 * their link to AppService.
 */
public class AppReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PPLog.Log("AppReceiver: onReceive: %s", intent.getData());
        PPAppUtils.startAppService(intent.getData());
    }
}
