// Stand-in for the Fabric SDK (the real SDK is not available here): see the class comment.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Fabric: starts the kits given to with(), once each, with the application context.
 */
public class Fabric
{
    private static final List<Kit> kits = new ArrayList<>();

    public static synchronized void with(Context context, Kit... newKits)
    {
        Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (Kit kit : newKits)
        {
            if (!kits.contains(kit))
            {
                kits.add(kit);
                kit.onStart(applicationContext);
            }
        }
    }
}
