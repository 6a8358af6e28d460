package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;
import com.urbanairship.push.TagGroupsEditor;

import java.util.Collections;

/**
 * The Urban Airship push provider. Airship takes off through KGUASDKAutopilot, which builds its
 * options from the same push provider dictionary; KGUASDKIntentReceiver hears the pushes. Saved
 * user details become the channel's tag groups, one group per field, holding its value.
 */
public class KGUASDKPushProvider implements KGPushProvider, PPUserData
{
    @Override
    public Object init(Dictionary options)
    {
        // Airship normally takes off when the app starts; this makes sure it has.
        Autopilot.automaticTakeOff(Application.context());
        PPLog.Log("KGUASDKPushProvider: Airship %s", UAirship.isFlying() ? "is flying" : "did not take off");
        return this;
    }

    @Override
    public void saveUserData(final Dictionary userData, final RunnableWith<Exception> completion)
    {
        Exception error = null;
        try
        {
            TagGroupsEditor editor = UAirship.shared().getPushManager().editTagGroups();
            for (String field : userData.allKeys())
            {
                Object value = userData.objectForKey(field);
                editor.setTags(field, Collections.singleton(value != null ? value.toString() : ""));
            }
            editor.apply();
        }
        catch (RuntimeException e)
        {
            PPLog.Log("KGUASDKPushProvider: saveUserData: %s", e.getLocalizedMessage());
            error = e;
        }
        final Exception result = error;
        Dispatch.mainQueue().post(new Runnable()
        {
            @Override
            public void run()
            {
                completion.run(result);
            }
        });
    }
}
