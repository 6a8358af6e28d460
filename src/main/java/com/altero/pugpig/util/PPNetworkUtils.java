package com.altero.pugpig.util;

import android.content.pm.PackageManager;

import com.altero.pugpig.app.Application;

/**
 * What the device's networking can do.
 */
public class PPNetworkUtils
{
    // True when the device has a mobile (telephony) data connection at all.
    public static boolean hasMobileDataCapability()
    {
        return Application.context().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
