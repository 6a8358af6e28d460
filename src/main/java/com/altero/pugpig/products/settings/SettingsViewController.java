/*
 * Builds and shows the settings menu, either as a list with a detail pane on tablets or as a list
 * that opens a separate detail screen on phones. init creates menuOptions and fills it through
 * setup, so init must run before viewDidLoad reads the list. viewDidLoad lays out the panes and
 * toolbar, then passes the launch intent through setIntent to choose the first option.
 * onItemSelected either swaps the detail fragment in place or starts DetailViewController.
 * ListFragment reads menuOptions and mTwoPane through the Callbacks methods and the
 * package-private fields.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class SettingsViewController extends AppCompatViewController implements
                                        Callbacks,
                                        AppCompatViewController.OnBackPressedHandler {

    /**
     * Intent extra keys read by setIntent, where a matching title takes priority over the index.
     */
    public static final String MENU_OPTION_INDEX = "MENU_OPTION_INDEX";
    public static final String MENU_OPTION_TITLE = "MENU_OPTION_TITLE";

    /**
     * Shared with ListFragment through menuOptions(). AccountViewController overrides setup so
     * that it fills this same object with account entries instead.
     */
    MenuOptions menuOptions;
    /**
     * Set from PPTheme.isTablet in viewDidLoad and read directly by ListFragment, so it is false
     * until viewDidLoad has run.
     */
    boolean mTwoPane;

    private View _container;

    @Override
    public void init() {
        super.init();

        // Created before setup is called, because setup and any override clear and fill this
        // object rather than allocate it.
        menuOptions = new MenuOptions();

        setup();

        PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

        setOnBackPressedHandler(this);
    }

    /**
     * Populate the settings menu using the options available on this app
     */
    void setup() {
        // Clearing first makes a repeated call rebuild the list instead of appending duplicates.
        menuOptions.clear();

        menuOptions.add("settings_general", PPStringUtils.get(R.string.pugpig_title_settings_general));

        ArrayList<Dictionary> settingsProviders = PPConfig.sharedConfig().settingsProviders();
        if (settingsProviders != null) {

            // Add iterator that checks for the custom views
            Iterator<Dictionary> it = settingsProviders.iterator();
            while (it.hasNext()) {
                Dictionary item = it.next();

                String className = (String) item.objectForKey("Class");

                if (className != null) {
                    className = className.trim();

                    // Only entries for which the helper returns a class are added; the short
                    // package name and BaseFragment are passed to it for the lookup.
                    Class c = PPCustomClassHelper.classFromName(className, "com.altero.pugpig.products.settings.fragments", BaseFragment.class);

                    if (c != null) {
                        String title = (String) item.objectForKey("Title");

                        // For example, a Class value of " MyFragment " is trimmed to give the id
                        // "settings_custom_MyFragment", with the config Title as its label.
                        menuOptions.add(PPStringUtils.machineFormat("settings_custom_%s", className), title);
                    }
                }
            }
        }


        // Probes settings_1.html, settings_2.html and so on, stopping at the first one missing. If
        // files 1, 2 and 4 exist, only entries 1 and 2 are added, because the gap at 3 ends the
        // loop.
        int i = 1;
        boolean success = true;
        while (success) {

            // Setup the filename we're trying to load
            String fileName = PPStringUtils.machineFormat("settings_%d.html", i);

            // Opening and closing the asset only tests that it exists; the IOException from a
            // missing file is what ends the loop.
            try {
                // Try to open the file from the assets location
                Application.assets().open(fileName).close();

                // Add the menu option to the list
                String filePunchout = PPStringUtils.machineFormat("settings_webcontent_%d", i);
                menuOptions.add(filePunchout, PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, i));

            } catch (IOException e) {
                success = false;
            }

            i++;
        }

        //Add the privacy settings if analytics are enabled
        boolean addPrivacy = !PPConfig.sharedConfig().analyticsDictionary().allKeys().isEmpty();
        // The privacy entry always comes last and is added only when the analytics dictionary has
        // at least one key.
        if (addPrivacy) {
            menuOptions.add("settings_privacy", PPStringUtils.get(R.string.pugpig_title_settings_privacy));
        }

    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // In case this controller is being reloaded without being setup, return to the splash screen
        // and load from there.
        if (menuOptions.list().size() == 0) {
             ((AppDelegate) Application.delegate()).showSplashScreen();
        }

        setContentView(R.layout.settings);
        _container = findViewById(R.id.container);

        // Tablet detection alone decides two-pane mode; nothing here checks the layout for a
        // second pane.
        mTwoPane = PPTheme.isTablet();

        if (mTwoPane) {
            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            ((ListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.settings_list))
                    .setActivateOnItemClick(true);

        }
        else {
            // On phones the detail container is hidden and the list container is widened to the
            // full width, so the list fills the screen.
            findViewById(R.id.settings_detail_container).setVisibility(View.GONE);

            ViewGroup listContainer = (ViewGroup) findViewById(R.id.settings_list_container);

            ViewGroup.LayoutParams p = listContainer.getLayoutParams();

            p.width = ViewGroup.LayoutParams.MATCH_PARENT;
            listContainer.setLayoutParams(p);
        }

        PPTheme theme = PPTheme.currentTheme();

        // Configure the colors of the activity based on theme
        if (_container != null) {
            _container.setBackgroundColor(theme.settingsBackgroundColor());
            _container.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
        }

        PPToolbar toolbar = (PPToolbar) findViewById(R.id.settings_toolbar);

        toolbar.setTitle(screenTitle());

        toolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String icon) {
                boolean result = false;

                switch (icon) {
                    case("back"):
                        finish();
                        result = true;
                        break;
                }

                return result;
            }
        });

        // Runs the selection logic again once the views exist, because in two-pane mode
        // onItemSelected needs the settings_list fragment and the detail container.
        setIntent(getIntent());
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);

        // Select a menu option via the following criteria
        // 1. By the MENU_OPTION_TITLE parameter
        // 2. By the MENU_OPTION_INDEX
        // 3. Default to first item.

        int index = newIntent.getIntExtra(MENU_OPTION_INDEX, -1);
        String title = newIntent.getStringExtra(MENU_OPTION_TITLE);

        if (title != null && !title.isEmpty()) {
            for (MenuOptions.Item item : menuOptions.list()) {
                if (title.equalsIgnoreCase(item.content)) {
                    onItemSelected(item.id);
                    return;
                }
            }
        }

        // Select first item by default where 2 pane mode
        if (index >= menuOptions.list().size() || (PPTheme.isTablet() && index == -1 && menuOptions.list().size() > 0) || menuOptions.list().size() == 1 )
            index = 0;

        // For example, with three items, an index of 5 becomes 0, and a tablet with no index also
        // gets 0. A phone with no index keeps -1 and opens nothing. A list of one item always
        // opens that item.
        if (index >= 0 && index < menuOptions.list().size() ) {

            MenuOptions.Item item = menuOptions.get(index);
            if (item != null)
                onItemSelected(item.id);
        }
    }

    String screenTitle() { return PPStringUtils.get(R.string.pugpig_title_settings);  }

    /**
     * Callback method from {@link Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {
        // Both branches take the same id strings that FragmentHelper.createFragment turns into a
        // fragment.
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Fragment fragment = FragmentHelper.createFragment(id);

            getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail_container, fragment).commit();

            ((ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list)).setActivatedItemId(id);
        }
        else {
            startDetailActivity(id);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startDetailActivity(String id) {
        Intent detailIntent = new Intent(this, DetailViewController.class);

        detailIntent.putExtra("item_id", id);

        String parentActivity;

        // The order of checks matters. "settings_general" maps to the settings title and
        // "account_existing_subscribers:0" maps to the account title. An AccountViewController id
        // such as "settings_custom_X:1" contains "settings", so it also maps to the settings
        // title.
        if (id.contains("settings"))
            parentActivity = "/" + PPStringUtils.get(R.string.pugpig_title_settings);
        else if (id.contains("account"))
            parentActivity = "/" + PPStringUtils.get(R.string.pugpig_title_account);
        else
            parentActivity = "/Unknown";

        detailIntent.putExtra("parent_activity", parentActivity);

        detailIntent.putExtra("Id", id);

        // The label of the matching menu item becomes the Title extra, which DetailViewController
        // puts on its toolbar.
        detailIntent.putExtra("Title", menuOptions().get(id).content);

        // Request code 0 is the value that onActivityResult checks.
        startActivityForResult(detailIntent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code or result leaves this screen open.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // The detail screen finished with RESULT_OK, so close this screen too
            finish();
        }
    }

    @Override
    public MenuOptions menuOptions() {
        return  menuOptions;
    }

    @Override
    public boolean isTwoPaneMode() {
        return mTwoPane;
    }

    @Override
    public boolean hasHandledBackPress() {
        // Back always closes the screen and reports the press as handled.
        this.finish();

        return true;
    }

    @Override
    public void willRotateToInterfaceOrientation(int toOrientation) {
        super.willRotateToInterfaceOrientation(toOrientation);

        // Resizes the container for the system bars when the screen rotates, as
        // DetailViewController does in onConfigurationChanged.
        PPWindowUtils.resizeContainerForSystemBars(_container, toOrientation);
    }

    /**
     * Does not call super to restore state; it shows the splash screen through AppDelegate
     * instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ((AppDelegate)Application.delegate()).showSplashScreen();
    }

    /**
     * ListFragment reports this name to analytics on phones when it resumes.
     */
    protected String screenName() { return "/" + PPStringUtils.get(R.string.pugpig_title_settings);  }
}
