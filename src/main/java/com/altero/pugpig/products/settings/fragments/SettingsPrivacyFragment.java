/*
 * Builds the privacy settings screen: the policy heading and text, and an optional analytics
 * opt-out switch. The policy views are hidden when their strings are empty. The analytics section
 * appears only when the config enables opt-out and its analytics dictionary has at least one key.
 * The switch reads, and writes through `UserDefaults`, the inverted flag
 * "KGAnalyticsManagerDisabled", and reports each change as an analytics event.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

public class SettingsPrivacyFragment extends BaseFragment {
	
	@Override
	protected ViewGroup init (LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_privacy, container, false);
	    
        PPStringUtils.setTextView(R.string.pugpig_title_settings_privacy, rootView
                .findViewById(R.id.settings_title));

        TextView policyLabel = (TextView) rootView.findViewById(R.id.policy_label);
        PPStringUtils.setTextView(R.string.pugpig_title_privacy, policyLabel);
        if (policyLabel.getText() == null || policyLabel.getText().equals(""))
            policyLabel.setVisibility(View.GONE);

        TextView policyCopy = (TextView) rootView.findViewById(R.id.policy_copy);
        PPStringUtils.setHTML(R.string.pugpig_copy_privacy, policyCopy);
        if (policyCopy.getText() == null || policyCopy.getText().length() == 0)
            policyCopy.setVisibility(View.GONE);

        Dictionary analyticsSettings = PPConfig.sharedConfig().analyticsDictionary();
        // The analytics views are made visible only inside this branch. Without opt-out enabled,
        // or with an empty analytics dictionary, they keep their layout visibility.
        if (PPConfig.sharedConfig().enableAnalyticsOptOut() && analyticsSettings.allKeys().size() > 0) {

            TextView analyticsTitle = (TextView) rootView.findViewById(R.id.analytics_label);
            PPStringUtils.setTextView(R.string.pugpig_title_analytics, analyticsTitle);
            analyticsTitle.setVisibility(View.VISIBLE);

            Switch toggle = (Switch) rootView.findViewById(R.id.analytics_toggle);
            toggle.setVisibility(View.VISIBLE);
            // The initial checked state is set before the listener is attached, so loading the
            // saved value does not record a change or send an event.
            toggle.setChecked(savedAnalyticsIsEnabled());
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                	analyticsSwitched(isChecked);
                }
            });

            toggle.setTextOn(PPStringUtils.get(R.string.app_yes));
            toggle.setTextOff(PPStringUtils.get(R.string.app_no));

            TextView analyticsCopy = (TextView) rootView.findViewById(R.id.analytics_copy);
            PPStringUtils.setHTML(R.string.pugpig_copy_analytics, analyticsCopy);
            analyticsCopy.setVisibility(View.VISIBLE);

        }
		
		return rootView;
	}
	
	
	/**
	 * Turning analytics on enables the manager immediately. Turning it off only stores the flag
	 * here. The stored value is the inverse of the switch, so on saves `false` under the disabled
	 * key.
	 */
	private void analyticsSwitched(boolean enableAnalytics) {
        // if you turn it on, turn it on now.
        if (enableAnalytics) {
            KGAnalyticsManager.sharedInstance().setEnabled(true);
        }

        // save the state
        UserDefaults settings = new UserDefaults();
        settings.setBool(!enableAnalytics, "KGAnalyticsManagerDisabled");
        settings.synchronize();

        ArrayList<String> params = new ArrayList<String>();
        // The event is sent in both directions, with "State:Opted In" or "State:Opted Out" as its
        // parameter.
        params.add(enableAnalytics ? "State:Opted In" : "State:Opted Out");
        KGAnalyticsManager.sharedInstance().trackCurrentScreenEvent("AnalyticsTracking", params);
    }
	
	
	/**
	 * Reads the stored disabled flag and inverts it, matching the inverted value
	 * `analyticsSwitched` writes.
	 */
	private boolean savedAnalyticsIsEnabled() {
        boolean disabled = new UserDefaults().boolForKey("KGAnalyticsManagerDisabled");
        return !disabled;
    }
}
