package com.altero.pugpig.products.settings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;

/**
 * Makes the page for a settings or account menu item id, and gives it the id as its argument:
 * "settings_general", "settings_privacy", "<type>_webcontent_<n>", "account_existing_subscribers:<i>",
 * "account_inapp_purchases" and "settings_custom_<Class>[:<i>]" (a BaseFragment subclass named in
 * the configuration).
 */
public class FragmentHelper
{
    private static final String kCustomPrefix = "settings_custom_";

    // Null for an id that names no page.
    public static Fragment createFragment(String id)
    {
        if (id == null)
        {
            return null;
        }

        BaseFragment fragment = null;

        if (id.startsWith(kCustomPrefix))
        {
            // The class name runs up to the ':' that starts the index, if there is one.
            String className = id.substring(kCustomPrefix.length());
            int indexStart = className.indexOf(':');
            if (indexStart >= 0)
            {
                className = className.substring(0, indexStart);
            }
            fragment = PPCustomClassHelper.instanceFromName(className, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);
        }
        else if (id.equals("settings_general"))
        {
            fragment = new SettingsGeneralFragment();
        }
        else if (id.equals("settings_privacy"))
        {
            fragment = new SettingsPrivacyFragment();
        }
        else if (id.contains("_webcontent_"))
        {
            fragment = new SettingsWebContentFragment();
        }
        else if (id.startsWith("account_existing_subscribers"))
        {
            fragment = new AccountSubscriptionsFragment();
        }
        else if (id.equals("account_inapp_purchases"))
        {
            fragment = new AccountPurchasesFragment();
        }

        if (fragment != null)
        {
            Bundle arguments = new Bundle();
            arguments.putString(BaseFragment.ARG_ITEM_ID, id);
            fragment.setArguments(arguments);
        }
        else
        {
            PPLog.Log("FragmentHelper: no page for item %s", id);
        }

        return fragment;
    }
}
