// Stand-in for the Urban Airship SDK (the real SDK is not available here): see the class comment.
package com.urbanairship.push;

import android.os.Bundle;

import com.urbanairship.actions.ActionValue;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for Urban Airship's PushMessage: a push's payload, as the bundle of its extras. The
 * actions (e.g. "^d" a deep link, "^u" a URL) are a JSON object under EXTRA_ACTIONS.
 */
public class PushMessage
{
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_ACTIONS = "com.urbanairship.actions";
    public static final String EXTRA_METADATA = "com.urbanairship.metadata";

    private final Bundle _pushBundle;

    public PushMessage(Bundle pushBundle)
    {
        _pushBundle = new Bundle(pushBundle);
    }

    public String getAlert()
    {
        return _pushBundle.getString(EXTRA_ALERT);
    }

    public String getMetadata()
    {
        return _pushBundle.getString(EXTRA_METADATA);
    }

    // Empty when the push has no actions or they are not a JSON object.
    public Map<String, ActionValue> getActions()
    {
        Map<String, ActionValue> actions = new HashMap<>();
        String json = _pushBundle.getString(EXTRA_ACTIONS);
        if (json != null)
        {
            try
            {
                JSONObject object = new JSONObject(json);
                for (Iterator<String> keys = object.keys(); keys.hasNext(); )
                {
                    String key = keys.next();
                    actions.put(key, new ActionValue(object.get(key)));
                }
            }
            catch (JSONException e)
            {
                android.util.Log.e("UALib", "Push actions are not a JSON object: " + json);
            }
        }
        return actions;
    }

    public Bundle getPushBundle()
    {
        return new Bundle(_pushBundle);
    }

    @Override
    public String toString()
    {
        return "PushMessage{alert=" + getAlert() + ", actions=" + _pushBundle.getString(EXTRA_ACTIONS) + "}";
    }
}
