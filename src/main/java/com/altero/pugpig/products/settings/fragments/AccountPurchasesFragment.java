/*
 * Builds the subscribe screen that starts an in-app subscription purchase. `init` inflates the
 * layout and fills the title, copy and footnote from string resources. It styles the purchase
 * button with the current theme's primary background colour. A click first closes settings and
 * then, after a 0.5 delay, invokes `buySubscription` by name on the shared `PPPurchasesManager`.
 */
package com.altero.pugpig.products.settings.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;

public class AccountPurchasesFragment extends BaseFragment {
	
	@Override
	protected ViewGroup init (LayoutInflater inflater, ViewGroup container) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_inapp_purchases, container, false);
	    
        PPStringUtils.setHTML(R.string.pugpig_title_settings_subscribe, (TextView) rootView.findViewById(R.id.settings_title));
        PPStringUtils.setHTML(R.string.pugpig_copy_settings_subscribe, (TextView) rootView.findViewById(R.id.pugpig_copy_settings_subscribe));

        Button purchase = (Button) rootView.findViewById(R.id.purchaseButton);
        // The button gets the theme style named for the subscribe button, with the primary button
        // background colour as the colour to apply.
        PPTheme.currentTheme().styleButtonWithName(purchase, "Settings.SubscribeButton", PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
        PPStringUtils.setHTML(R.string.pugpig_button_settings_subscribe, purchase);
        PPStringUtils.setTextView(R.string.pugpig_button_settings_subscribe, purchase);
        
        PPStringUtils.setTextView(R.string.pugpig_copy_settings_subscribe_footnote, rootView.findViewById(R.id.pugpig_copy_settings_subscribe_footnote));
        
        // Settings is dismissed first and the purchase is triggered only later. Because
        // `performNewSelectorAfterDelay` runs the call after the delay, the purchase flow starts
        // after this screen has begun closing, not from inside this click.
        purchase.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
		    	 dismissSettings();
		    	 PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5);
			}
        });
        
        return rootView;
	}
}
