package com.altero.pugpig.util;

import java.util.UUID;

/**
 * An identifier of this installation of the app, made once and kept in the settings; the stores'
 * authorisations send it to the publisher's server.
 */
public class DeviceIdentity
{
    private static final String kDeviceIdentityKey = "PPDeviceIdentity";

    public static synchronized String deviceIdentity()
    {
        UserDefaults defaults = new UserDefaults();
        String identity = defaults.stringForKey(kDeviceIdentityKey);
        if (identity == null)
        {
            identity = UUID.randomUUID().toString();
            defaults.setObject(identity, kDeviceIdentityKey);
            defaults.synchronize();
        }
        return identity;
    }
}
