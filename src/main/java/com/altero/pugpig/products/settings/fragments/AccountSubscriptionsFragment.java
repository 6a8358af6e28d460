/*
 * Lets an existing subscriber log in to, or log out of, one of the `PPPugpigAuthorisation` entries
 * held by the shared `PPPurchasesManager`. `init` picks the entry from the number after the last
 * colon of `mItemId` and builds the views. It then moves the fragment from its initial Authorizing
 * state to LoggedIn or LoggedOut. Every state change goes through `setState`, which calls
 * `updateState` to redraw fields, button title and copy. `updateState` also runs from
 * `NetworkReachability` notifications. Text edits refresh the login button's enabled look. A click
 * either logs out or sends the credentials, and the completion handler `showLoginResult` sets the
 * final state and any error message.
 */
package com.altero.pugpig.products.settings.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.AccountViewController;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.products.settings.MenuOptions;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Registered as the `TextWatcher` for both input fields, so every edit re-evaluates whether the
 * login button can be pressed.
 */
public class AccountSubscriptionsFragment extends  BaseFragment implements TextWatcher {
	protected EditText userID;
	protected EditText password;
	protected TextView errorMessage;
	
	protected Button loginButton;
	protected int loginTextColor = Color.WHITE;
	protected LinearLayout userIDRow;
	protected LinearLayout passwordRow;
	
	protected TextView subsTitle;
	protected TextView subsCopy;
	protected TextView helpTitle;
	protected TextView helpCopy;

	/**
	 * Three states drive the button title and which inputs and copy `updateState` shows. Each
	 * state maps to a key in `buttonTitles`.
	 */
	private enum PPExistingSubsStates {
		PPExistingSubsStateLoggedOut,
		PPExistingSubsStateAuthorizing,
		PPExistingSubsStateLoggedIn
	};
	
	protected PPPugpigAuthorisation pugpigAuth;
	/**
	 * Zero-based index of the authorisation entry this screen handles. It also picks the `_N`
	 * suffix used by `indexedKey`, where N is `itemNumber` plus 1.
	 */
	protected int itemNumber = 0;
	/**
	 * Records whether the reachability observer was registered, so `onDestroy` removes it only if
	 * `init` added it.
	 */
	private boolean addedNetworkObserver = false;
	
	protected HashMap<PPExistingSubsStates, String> buttonTitles = new HashMap<PPExistingSubsStates, String>();
	
	/**
	 * Starts as Authorizing so that the first `setState` in `init` is always a real change.
	 * Whether that call sets LoggedIn or LoggedOut, `updateState` runs once to fill the views. If
	 * no authorisation entry is found, `setState` is never called and the views keep their initial
	 * texts.
	 */
	protected PPExistingSubsStates state = PPExistingSubsStates.PPExistingSubsStateAuthorizing;
		
	@Override
	protected ViewGroup init (LayoutInflater inflater, ViewGroup container) {     
        // The item number comes from the last colon-separated part. For example, "subs:2" gives
        // `itemNumber` 2, and an id with no colon leaves it 0. A non-numeric last part makes
        // `parseInt` throw.
        if (mItemId != null) {
			String [] parts = mItemId.split(":");
			if (parts.length > 1) {
            	itemNumber = Integer.parseInt(parts [parts.length - 1]);
			}
			if (Application.context() != null) {
				// `updateState` is registered by name, so it is called again when reachability
				// changes. That shows or hides the input rows when the network comes and goes.
				NetworkReachability.addObserver(this,"updateState");
				addedNetworkObserver = true;
			}
		}
        
        // Button titles are stored as resolved resource key names, not text. `updateState` passes
        // them to `setLocalizedHTML` for the current state.
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedOut, indexedKey(R.string.pugpig_button_subscriberlogin));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateAuthorizing, indexedKey(R.string.pugpig_button_subscriberauthorising));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedIn, indexedKey(R.string.pugpig_button_subscriberlogout));
        
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_existing_subscribers, container, false);
       
        PPStringUtils.setTextView(R.string.pugpig_heading_existingsubscriber, rootView.findViewById(R.id.settings_title));

        userID = (EditText) rootView.findViewById(R.id.userID);
        userID.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_userID),"Username"));
        password = (EditText) rootView.findViewById(R.id.password);
        password.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_password),"Password"));
        userIDRow = (LinearLayout) rootView.findViewById(R.id.userIDRow);
        passwordRow = (LinearLayout) rootView.findViewById(R.id.passwordRow);
        
        loginButton = (Button) rootView.findViewById(R.id.loginButton);
        PPTheme.currentTheme().styleButtonWithName(loginButton, "Settings.LoginButton", PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
        // The colour is captured after theme styling, so `afterTextChanged` restores the theme's
        // text colour when the button is re-enabled.
        loginTextColor = loginButton.getCurrentTextColor();
        errorMessage = (TextView) rootView.findViewById(R.id.errorMessage);
        // set message text later
        
        subsTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriber),(TextView) rootView.findViewById(R.id.settings_title));     
        subsCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriber), (TextView) rootView.findViewById(R.id.subsCopy));
        
        helpTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriberhelp),(TextView) rootView.findViewById(R.id.helpTitle));
        helpCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp), (TextView) rootView.findViewById(R.id.helpCopy));
       
        loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handleLoginClick();
			}
        });
        
        userID.addTextChangedListener(this);
        password.addTextChangedListener(this);
	     
		// `pugpigAuth` is read before any `setState` call, because `updateState`,
		// `afterTextChanged` and `handleLoginClick` all dereference it.
		pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
		
		if (pugpigAuth != null) {
			// A valid token means the subscriber is treated as already logged in, so the screen
			// opens in the logout form.
			setState(pugpigAuth.hasValidToken() ? PPExistingSubsStates.PPExistingSubsStateLoggedIn : PPExistingSubsStates.PPExistingSubsStateLoggedOut);
		}
		return rootView;
	}
	
	@Override
	void postStyling(ViewGroup container) {
		// Hides each of these text views when its text is empty, so no blank rows take up space.
		errorMessage.setVisibility(TextUtils.isEmpty(errorMessage.getText()) ? View.GONE : View.VISIBLE );
        subsTitle.setVisibility(TextUtils.isEmpty(subsTitle.getText()) ? View.GONE : View.VISIBLE );
        subsCopy.setVisibility(TextUtils.isEmpty(subsCopy.getText()) ? View.GONE : View.VISIBLE );
        helpTitle.setVisibility(TextUtils.isEmpty(helpTitle.getText()) ? View.GONE : View.VISIBLE );
        helpCopy.setVisibility(!TextUtils.isEmpty(helpCopy.getText()) ? View.VISIBLE : View.GONE );
        
	}
	
	/**
	 * Resolves the resource key to use for entry `itemNumber`. It tries the resource name with
	 * suffix `_(itemNumber+1)`, then `_1`, then the bare name. A candidate is used only if its
	 * localized text is non-empty. For example, with `itemNumber` 2 it tries "name_3", then
	 * "name_1", then "name". With `itemNumber` 0 the `_1` candidate is the first try, so the
	 * second branch is skipped.
	 */
	private String indexedKey(@StringRes int id) {
	    String key = PPStringUtils.stringName(id);
	    String iKey = PPStringUtils.machineFormat("%s_%d", key, (itemNumber+1));
	    CharSequence iMessage = PPStringUtils.getLocalizedCharSequence(iKey);
	    if (iMessage != null && iMessage.length() > 0) {
	    	key = iKey;
	    } else if (itemNumber != 0) {
	    	iKey = PPStringUtils.machineFormat("%s_1", key);
	    	iMessage = PPStringUtils.getLocalizedCharSequence(iKey);
	    	if (iMessage != null && iMessage.length() > 0) {
	    		key = iKey;
	    	}
	    }
	    return key;
	}


	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	/**
	 * Also called with null from `updateState`, purely to refresh the button. The argument is
	 * never read. Nothing happens until both the button and the authorisation exist.
	 */
	public void afterTextChanged(Editable s) {
		if (loginButton != null && pugpigAuth != null) {
			loginIsReady();
			if (loginButton.isEnabled()) {
				loginButton.getBackground().setColorFilter(null);
				loginButton.setTextColor(loginTextColor);
			} else {
				// A disabled button is shown by lightening its background toward grey and greying
				// its text. Enabling clears the filter and restores the captured theme colour.
				loginButton.getBackground().setColorFilter(0xFF888888, PorterDuff.Mode.LIGHTEN);
				loginButton.setTextColor(Color.LTGRAY);
			}
		}
	}
	
	/**
	 * With a valid token the button always stays enabled, because it then acts as logout.
	 * Otherwise it needs a non-empty user ID, and also a non-empty password when the authorisation
	 * defines a password parameter. An enabled button hides any earlier error message.
	 */
	protected void loginIsReady() {
		boolean enableLogin;
		if (pugpigAuth.hasValidToken()) {
			enableLogin = true;
		} else {
			enableLogin = (userID != null && userID.getText().length() > 0);
			if (pugpigAuth.passwordParameter != null) { //only if there is a password parameter send must have a password too
				enableLogin &= (password != null && password.getText().length() > 0);
			}
		}
		loginButton.setEnabled(enableLogin);
		if (enableLogin) {
			errorMessage.setVisibility(View.GONE);
		}
	}
	
	protected void handleLoginClick() {
		PPWindowUtils.hideKeyboard(getActivity());
		// Uses `hasLoggedIn` rather than the token check to decide between logout and login.
		if (pugpigAuth.hasLoggedIn()) {
			pugpigAuth.logout();
			KGAnalyticsManager.sharedInstance().trackLogout();
			setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
		} else {
			// The state is set to Authorizing and the button disabled before the asynchronous
			// login, which stops a second submission while the request is pending.
			// `showLoginResult` moves the state on when the handler runs.
			setState(PPExistingSubsStates.PPExistingSubsStateAuthorizing);
			loginButton.setEnabled(false);
			Dictionary credentials = loginCredentials(pugpigAuth);
			pugpigAuth.loginWithSubscriberData(credentials, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
				public void run(AuthError error) {
					showLoginResult(error);
				}
			});
		}
	}
	
	/**
	 * Builds a dictionary keyed by the authorisation's own parameter names, with the typed text as
	 * values. A field whose parameter is null is left out, so a user-ID-only scheme sends no
	 * password.
	 */
	protected Dictionary loginCredentials(PPPugpigAuthorisation pugpigAuthorisation) {
		Dictionary	credentials = new Dictionary();
		
		boolean showUserID = pugpigAuthorisation.userIDParameter != null;
		boolean showPassword = pugpigAuthorisation.passwordParameter != null;
		if (showUserID) {
			credentials.setObject(userID.getText().toString(), pugpigAuthorisation.userIDParameter);
		}
		if (showPassword) {
			credentials.setObject(password.getText().toString(), pugpigAuthorisation.passwordParameter);
		}
		return credentials;
	}
	
	
	/**
	 * Maps the error code to a message. Codes not listed here produce no message. For Unknown, the
	 * wrapped exception's localized message is inserted into the detailed template when present,
	 * and the generic text is used otherwise. The final state depends on `hasLoggedIn`, not on
	 * whether an error was passed.
	 */
	private void showLoginResult(AuthError error) {
		CharSequence msg = null;
    	if (error == null) {
    		msg = null;
    	} else if (error.code() == AuthError.SignInFailed) {
    	    msg = PPStringUtils.getCharSequence(R.string.pugpig_autherror_signin);
    	} else if (error.code() == AuthError.NetworkFailure) {
    	    msg = PPStringUtils.getCharSequence(R.string.pugpig_autherror_networkfailure);
    	} else if (error.code() == AuthError.SubscriptionExpired) {
    	    msg = PPStringUtils.getCharSequence(R.string.pugpig_autherror_subscriptionexpired);
    	} else if (error.code() == AuthError.NoInternetConnection) {
    	    msg = PPStringUtils.getCharSequence(R.string.pugpig_error_no_internet_connection);
    	} else if (error.code() == AuthError.Unknown) {
    		if (error.originalError() != null) msg = error.originalError().getLocalizedMessage();

    		if (msg != null) {
    			msg = PPStringUtils.processIfHTML(PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_autherror_unknown_detailed), msg));
    		} else {
    			msg = PPStringUtils.getCharSequence(R.string.pugpig_autherror_unknown);
    		}
    	}
    
    	if (pugpigAuth.hasLoggedIn()) {
    		KGAnalyticsManager.sharedInstance().trackLogin();
    		setState(PPExistingSubsStates.PPExistingSubsStateLoggedIn);
    	} else {
    		// A failed login with no error object is still tracked, as an Unknown error.
    		if (error == null) error = new AuthError(AuthError.Unknown);
    		KGAnalyticsManager.sharedInstance().trackLoginFailedWithError(error);
    		setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
    	}
    
    	// The error view is shown only when there is text. An empty message leaves the view as it
    	// was.
    	if (!TextUtils.isEmpty(msg)) {
    		errorMessage.setVisibility(View.VISIBLE);
			PPStringUtils.setHTML(errorMessage, msg.toString());
    	}
    
    	if (pugpigAuth.hasPurchasedSubscription()) {
			// Settings closes after a purchased subscription is confirmed. The delay is 0.0 when
			// there is no subscription message and 1.0 when there is one.
			Dispatch.performSelectorAfterDelay(this, "dismissSettings", null, TextUtils.isEmpty(pugpigAuth.subscriptionMessage())? 0.0: 1.0);
    	}
	}
	
	/**
	 * Calls `updateState` only on an actual change, so repeating the same state does not redraw
	 * the views.
	 */
	protected void setState(PPExistingSubsStates state) {
		if (this.state != state) {
			this.state = state;
			updateState();
		}
	}
	
	protected void updateState() {
		boolean isLoggedIn = state == PPExistingSubsStates.PPExistingSubsStateLoggedIn;
		// Input rows are shown only while the network is reachable, the user is not logged in and
		// the authorisation defines that parameter.
		boolean showUserID = NetworkReachability.isNetworkReachable() && !isLoggedIn && pugpigAuth.userIDParameter != null;
		boolean showPassword = NetworkReachability.isNetworkReachable() && !isLoggedIn && pugpigAuth.passwordParameter != null;
		String userIDBehaviour = null;
    	String passwordBehaviour = "P";
    	
    	// `parameterFormatting` has the form "user:password", and each side is a set of behaviour
    	// letters. For example, "E:PC" gives an email-style user ID and a masked, all-caps
    	// password. An empty side keeps the default: no change for the user ID and "P" (masked)
    	// for the password.
    	if (pugpigAuth.parameterFormatting != null) {
    		String [] paramFormatting = pugpigAuth.parameterFormatting.split(":");
    		if (paramFormatting.length > 0 && paramFormatting[0].length() > 0) userIDBehaviour = paramFormatting[0];
    		if (paramFormatting.length > 1 && paramFormatting[1].length() > 0) passwordBehaviour = paramFormatting[1];
    	}
    	setBehaviourForEditText(userID, userIDBehaviour);
    	setBehaviourForEditText(password, passwordBehaviour);
    	
    	userIDRow.setVisibility(showUserID ? View.VISIBLE : View.GONE);
		passwordRow.setVisibility(showPassword ? View.VISIBLE : View.GONE);
		
		// Re-runs the button enablement check, because the logged-in state and the shown fields
		// may have changed.
		afterTextChanged(null);
		
    	PPStringUtils.setLocalizedHTML(buttonTitles.get(state), loginButton);
    	 
		if (isLoggedIn) {
			// Clears any earlier login error once logged in. `postStyling` hides the view when its
			// text is empty.
			errorMessage.setText("");
			   
			subsTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_loggedinsubscriber)));
			CharSequence subsCopyText;
			// A subscription message from the authorisation takes priority. Otherwise the copy
			// states active or inactive according to `hasPurchasedSubscription`, with English
			// fallbacks.
			if (!TextUtils.isEmpty(pugpigAuth.subscriptionMessage())) {
				subsCopyText = pugpigAuth.subscriptionMessage();
			} else if (pugpigAuth.hasPurchasedSubscription()) {
				subsCopyText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_loggedinsubscriber), "Your subscription is active.");
			} else {
				subsCopyText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_expiredsubscriber), "Your subscription is inactive.");
			}
			subsCopy.setText(subsCopyText);	
							
			CharSequence helpTitleText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriberhelp));
			// The logged-in help heading and copy fall back to the general subscriber help keys
			// when the existing-subscriber ones are empty.
			if (TextUtils.isEmpty(helpTitleText)) helpTitleText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp));
			helpTitle.setText(helpTitleText);
				
			CharSequence helpCopyText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriberhelp));
			if (TextUtils.isEmpty(helpCopyText)) helpCopyText = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_subscriberhelp));
			PPStringUtils.setLocalizedHTML(helpCopyText, helpCopy);
		} else {
			subsTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriber)));
			subsCopy.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriber)));
				
			helpTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp)));
			PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp), helpCopy);
		} 
		// When hosted in a `DetailViewController` with an id, the toolbar title is refreshed from
		// the menu entry for that id. The menu options are rebuilt each time.
		if (getActivity() instanceof DetailViewController) {
			DetailViewController detailViewController = (DetailViewController) getActivity();
			if (detailViewController.id() != null) {
				MenuOptions menuOptions = new MenuOptions();
	    		AccountViewController.populateMenu(menuOptions);
	    		detailViewController.toolbar().setTitle(menuOptions.get(detailViewController.id()).content);
	    	}
		}	
	}
			
	/**
	 * Applies behaviour letters, case-insensitively: P masks the text, A allows suggestions and
	 * cancels masking even if P is present, C capitalises all characters, and E adds the
	 * email-address variation. A null behaviour leaves the field unchanged.
	 */
	private void setBehaviourForEditText(EditText textField, String behaviour) {		
		if (behaviour != null && textField != null) {
			int textFlags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			TransformationMethod passwordTransformation = null;
			String s = behaviour.toUpperCase(Locale.getDefault());
			if (s.contains("P")) passwordTransformation = PasswordTransformationMethod.getInstance();
			if (s.contains("A")) {
				textFlags &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				passwordTransformation = null;
			}
			if (s.contains("C")) textFlags |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			if (s.contains("E")) textFlags |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			textField.setInputType(textFlags);
			textField.setTransformationMethod(passwordTransformation);
		}
			
	}
	
	public void onStop() {
		// The keyboard is hidden before the fragment stops, so it does not stay open over the next
		// screen.
		PPWindowUtils.hideKeyboard(getActivity());
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the reachability observer only if `init` registered it. The flag is reset so
		// removal happens at most once.
		if (Application.context() != null && addedNetworkObserver) {
			NetworkReachability.removeObserver(this);
			addedNetworkObserver = false;
		}
	}
}
