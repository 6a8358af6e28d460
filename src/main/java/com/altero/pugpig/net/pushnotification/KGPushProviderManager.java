/*
 * Holds push providers in a list that is created on first use and reached through one instance,
 * which is also created on first use. Callers can add providers and ask whether any have been
 * added.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

public class KGPushProviderManager implements KGPushProvider
{
    private ArrayList<KGPushProvider> _delegates;

    private ArrayList<KGPushProvider> delegates()
    {
        if (_delegates == null)
            _delegates = new ArrayList<KGPushProvider>();

        return _delegates;
    }

    private static KGPushProviderManager sharedInstance;
    /**
     * init(null) returns the same object, so the cast always holds.
     */
    public static KGPushProviderManager sharedInstance()
    {
        if (sharedInstance == null)
            sharedInstance = (KGPushProviderManager)new KGPushProviderManager().init(null);

        return sharedInstance;
    }

    // Init
    @Override
    public Object init(Dictionary options)
    {
        return this;
    }

    // Add a new push provider
    public void addPushProvider(KGPushProvider delegate)
    {
        delegates().add(delegate);
    }

    // Check if any push providers are available
    public boolean hasProviders()
    {
        // Providers are only counted here. Nothing in this class calls them.
        return delegates().size() > 0;
    }
}
