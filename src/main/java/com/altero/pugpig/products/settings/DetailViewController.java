package com.altero.pugpig.products.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.FragmentHelper;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.PPWindowUtils;

/**
 * An activity representing a single item (detail screen). This
 * activity is only used narrow width devices.
 */
public class DetailViewController extends AppCompatViewController {
    private View _container;
    private String id = null;

    private PPToolbar _toolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PPTheme.currentTheme().setOrientation(this, "Settings.LockOrientation");

        // finish() does not end onCreate, so the rest of the setup below still runs for a restored
        // instance.
        if (savedInstanceState != null) {
            finish();
        }

        setContentView(R.layout.settings_detail);
        _container = findViewById(R.id.container);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        // For more information, see the Fragments API guide at:
        //
        // http://developer.android.com/guide/components/fragments.html
        //
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Fragment fragment = FragmentHelper.createFragment(getIntent().getStringExtra("item_id"));

            // The fragment is chosen from the "item_id" extra that startDetailActivity puts on the
            // intent.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.settings_detail_container, fragment)
                    .commit();
        }

        PPTheme theme = PPTheme.currentTheme();

        // Configure the colors of the activity based on theme
        View v = findViewById(R.id.settings_detail_container);
        if (v != null) {
            v.setBackgroundColor(theme.settingsBackgroundColor());
            v.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
        }

        _toolbar = (PPToolbar) findViewById(R.id.settings_toolbar);

        // Update the UI based on intent parameters
        if (getIntent().getExtras().containsKey("Id"))
            id = getIntent().getExtras().getString("Id");

        // The "Id" and "Title" extras come from startDetailActivity. getExtras() is expected to be
        // non-null, so this screen is only started with extras.
        if (getIntent().getExtras().containsKey("Title"))
            _toolbar.setTitle(getIntent().getExtras().getString("Title"));


        if (_toolbar != null) {
            // On tablets this toolbar is hidden; on phones it handles the back icon.
            if (PPTheme.isTablet()) {
                // Tablet - Hide the parent toolbar
                _toolbar.setVisibility(View.GONE);
            } else {
                // Focus on the Phone - Use the parent toolbar
                _toolbar.setDelegate(new PPToolbarDelegate() {
                    @Override
                    public boolean handleIconClick(String icon) {
                        boolean result = false;
                        // Only "back" is handled; any other icon is reported as not handled.
                        switch (icon) {
                            case ("back"):
                                finish();
                                result = true;
                                break;
                        }
                        return result;
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Keeps the container clear of the system bars after a rotation.
        PPWindowUtils.resizeContainerForSystemBars(_container, newConfig.orientation);
    }

    public String id() {
        return id;
    }

    public PPToolbar toolbar() { return _toolbar; }
}
