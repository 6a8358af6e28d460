package com.altero.pugpig.products.settings;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Account screen that reuses the settings layout and list but builds its own menu by overriding
 * setup().
 */
public class AccountViewController extends SettingsViewController {
    @Override
    public void init() {
        super.init();

    }

    @Override
    void setup() {
        // Runs from the base init() before the view exists, so it must only fill menuOptions and
        // not touch views.
        populateMenu(menuOptions);
    }

    /**
     * Populate the settings menu using the options available on this app
     */
    public static void populateMenu(MenuOptions menuOptions) {
        boolean success = true;

        PPPurchasesManager pm = PPPurchasesManager.sharedManager();

        // Clearing first lets the auth change handler rebuild the menu in place without
        // duplicating entries.
        menuOptions.clear();

        // Create a cloned list. We want to cross reference this
        // with the pugpig authentication manager
        ArrayList<Dictionary> accountProviders = PPConfig.sharedConfig().accountProviders();
        // Cloned because matched providers are removed below, and the shared config list must keep
        // all its entries.
        if (accountProviders != null)
            accountProviders = (ArrayList<Dictionary>) accountProviders.clone();

        // Add any account providers that have been setup in the Pugpig Authentication Manager
        for (int i = 0; i < pm.pugpigAuths.size(); i++) {

            boolean addAuth = false;
            PPPugpigAuthorisation auth = pm.pugpigAuths.get(i);

            if (accountProviders != null) {
                // Check if it's a custom one located

                for (Dictionary ap : accountProviders) {

                    addAuth = addCustomAuthorisation(menuOptions,ap, auth.name(), i, auth.hasLoggedIn());
                    if (addAuth) {
                        // The break right after removal is required; continuing the for-each loop
                        // over a list just modified would throw ConcurrentModificationException.
                        accountProviders.remove(ap);
                        break;
                    }
                }
            }

            // Title fallback order is logged-in indexed title, then indexed title, then the plain
            // third party title.
            if (!addAuth) {
                // No custom provider matched, so use the default third party title
                String title = null;
                if (auth.hasLoggedIn()) {
                    title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_loggedinthirdparty, i + 1);
                }
                if (title == null || title.isEmpty())
                    title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_thirdparty, i + 1);

                if (title == null || title.length() == 0)
                    title = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);

                // The id keeps the zero-based auth index while titles use i + 1, so the second
                // auth gets id suffix ":1" and title index 2.
                menuOptions.add(PPStringUtils.machineFormat("account_existing_subscribers:%d", i), title);
            }


        }

        // Add the the appStore subscription option if setup for this device
        if (pm.canBuySubscription()) {
            String title = PPStringUtils.get(R.string.pugpig_title_account_appstore);
            menuOptions.add("account_inapp_purchases", title);
        }


        // Add any remaining account providers not accounted for above.
        if (accountProviders != null)
        {
            // Leftover providers are numbered after the existing auths, so with 2 auths the first
            // one added gets 3; unresolvable providers use no number.
            int start = pm.pugpigAuths.size() + 1;
            for (Dictionary ap : accountProviders) {
                // Passing the provider's own name means the name check always matches, even when
                // both are null; logged-out state selects the plain Title.
                boolean added = addCustomAuthorisation(menuOptions, ap, (String) ap.objectForKey("Authorisation Provider"), start, false);
                if (added)
                    start ++;
            }
        }

        // Probes account_1.html, account_2.html and so on, stopping at the first missing file, so
        // a gap hides every later file.
        int i = 1;
        success = true;
        while (success) {

            // Setup the filename we're trying to load
            String fileName = PPStringUtils.machineFormat("account_%d.html", i);

            try {
                // Try to open the file from the assets location
                Application.assets().open(fileName).close();

                // Add the menu option to the list
                String filePunchout = PPStringUtils.machineFormat("account_webcontent_%d", i);

                menuOptions.add(filePunchout, PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account, i));

            } catch (IOException e) {
                success = false;
            }

            i++;
        }
    }

    /**
     * Helper method to add a custom authorization from a config dictionary.
     *
     * @param loggedInState True if there is logged in content to display
     * @return True if an option was added to the menu.
     */
    private static boolean addCustomAuthorisation(MenuOptions menuOptions, Dictionary accountDef, String auth, int idx, boolean loggedInState) {
        String authProvider = (String) accountDef.objectForKey("Authorisation Provider");

        // A provider with no name matches only an auth with no name; otherwise names must be
        // equal.
        if (( authProvider == null && auth == null) || (authProvider != null && authProvider.equals(auth))) {
            String className = (String) accountDef.objectForKey("Class");
            if (className != null) {
                className = className.trim();

                // The class must resolve to a BaseFragment subclass; if it doesn't, nothing is
                // added and the caller falls back to a default entry.
                Class c = PPCustomClassHelper.classFromName(className, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);

                if (c != null) {
                    String title = null;

                    if (loggedInState)
                        title = (String) accountDef.objectForKey("Logged In Title");

                    // An empty or missing logged-in title falls back to Title, which may itself be
                    // null.
                    if (title == null || title.isEmpty())
                        title = (String) accountDef.objectForKey("Title");

                    // Gives ids like "settings_custom_Foo:2"; the index is formatted with %s, so
                    // it appears as its decimal text.
                    menuOptions.add(PPStringUtils.machineFormat("settings_custom_%s:%s", className, idx), title);

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    String screenTitle() { return PPStringUtils.get(R.string.pugpig_title_account); }

    @Override
    public MenuOptions menuOptions() {
        return menuOptions;
    }

    @Override
    protected String screenName() { return "/" + PPStringUtils.get(R.string.pugpig_title_account); }

    ///////////////////////////////////////////////////////////////////
    // Notifications
    ///////////////////////////////////////////////////////////////////

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        // The observer is registered per view load and removed in viewDidUnload. The method name
        // string must stay in step with authChangeNotification below.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
    }

    @Override
    public void viewDidUnload() {
        super.viewDidUnload();
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    /**
     * Rebuilds the same MenuOptions in place, then asks the list to redraw from it.
     */
    private void authChangeNotification() {
        setup();
        ((ListFragment)getSupportFragmentManager().findFragmentById(R.id.settings_list)).dataChanged();
    }
}
