/*
 * Shows a themed form that collects user details from fields described in the shared config, and
 * saves them through the app's push provider. viewDidLoad themes the header, copy and buttons,
 * then buildUserDetailsFields turns each field spec into an EditText followed by a hidden one-line
 * error label, tagging each field with its spec index. Submitting runs validateUserDetails over
 * those field/label pairs, then dictionaryFromUserDetails maps each field name to its text and
 * passes the result to saveUserData. Success tracks analytics and dismisses the screen, while
 * failure shows a dialog. Skipping tracks the skip and dismisses.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.net.userdata.PPUserData;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserDetailsViewController extends AppCompatViewController {
    /**
     * Raw "behaviour:name:label" strings from config. Field views store their index in this list
     * as a tag, so the list must not be reordered or replaced once the fields are built.
     */
    private ArrayList<String> fieldSpecs = new ArrayList<String>();
    /**
     * True only when the config has an "Allow Skip" key whose boolean value is true. A missing key
     * means the skip button stays hidden.
     */
    private boolean canSkip;

    public UserDetailsViewController () {
        super(R.layout.userdetails);
    }

    @Override
    public void init() {
    }

    @Override
    public void viewDidLoad() {
        // Theme the background
        PPTheme theme = PPTheme.currentTheme();
        int backgroundColor = theme.colorForKey("UserDetails.BackgroundColor");
        View containerView = this.findViewById(R.id.container);
        containerView.setBackgroundColor(backgroundColor);

        // Get the fieldSpecs
        Dictionary userDetails = PPConfig.sharedConfig().userDetails();
        // Unchecked cast of the config value. A missing "Fields" entry becomes an empty list
        // below, so the form shows no fields and validation passes trivially.
        fieldSpecs = (ArrayList<String>) userDetails.objectForKey("Fields");
        if (fieldSpecs == null) {
            fieldSpecs = new ArrayList<String>();
        }

        // See if the user is allowed to skip
        canSkip = userDetails.objectForKey("Allow Skip") != null && userDetails.boolForKey("Allow Skip");

        // Theme text
        int headerBackgroundColor = theme.colorForKey("UserDetails.Header.BackgroundColor");
        View headerTitleContainer = view().findViewById(R.id.userdetails_title_container);
        headerTitleContainer.setBackgroundColor(headerBackgroundColor);
        TextView titleView = (TextView) view().findViewById(R.id.userdetails_title);
        // getIdentifier returns 0 when no drawable of that name is bundled. In that case the text
        // title is styled and shown instead of the logo image.
        int imageId = getResources().getIdentifier("userdetailslogo", "drawable", getPackageName());
        if (imageId != 0) {
            titleView.setVisibility(View.GONE);
            ImageView imageView = (ImageView) view().findViewById(R.id.userdetails_title_image);
            imageView.setImageResource(imageId);
            imageView.setVisibility(View.VISIBLE);
            // The image replaces the heading text, so the heading string is kept as its content
            // description for accessibility.
            imageView.setContentDescription(PPStringUtils.get(R.string.pugpig_heading_userdetails));
        } else {
            theme.styleTextViewWithName(titleView, "UserDetails.Header", 16, headerBackgroundColor);
            PPStringUtils.setTextView(R.string.pugpig_heading_userdetails, titleView);
        }

        TextView introCopy = (TextView) view().findViewById(R.id.userdetails_copy);
        PPStringUtils.setTextView(R.string.pugpig_copy_userdetails, introCopy);
        // An empty string resource hides the intro copy entirely rather than leaving an empty
        // styled block. The two help views below follow the same rule.
        if (introCopy.getText().length() == 0) {
            introCopy.setVisibility(View.GONE);
        } else {
            theme.styleTextViewWithName(introCopy, "UserDetails.Copy");
        }

        TextView helpTitle = (TextView) view().findViewById(R.id.userdetails_help_title);
        PPStringUtils.setTextView(R.string.pugpig_heading_userdetailshelp, helpTitle);
        if (helpTitle.getText().length() == 0) {
            helpTitle.setVisibility(View.GONE);
        } else {
            theme.styleTextViewWithName(helpTitle, "UserDetails.HelpTitle", 16, backgroundColor);
        }
        TextView helpCopy = (TextView) view().findViewById(R.id.userdetails_help_copy);
        PPStringUtils.setTextView(R.string.pugpig_copy_userdetailshelp, helpCopy);
        if (helpCopy.getText().length() == 0) {
            helpCopy.setVisibility(View.GONE);
        } else {
            theme.styleTextViewWithName(helpCopy, "UserDetails.Help");
        }

        // Theme buttons
        Button submit = (Button)view().findViewById(R.id.userdetails_submitbutton);
        PPStringUtils.setTextView(R.string.pugpig_button_userdetailssubmit, submit);
        PPTheme.currentTheme().styleButtonWithName(submit, "UserDetails.SubmitButton", backgroundColor);
        Button skip = (Button)view().findViewById(R.id.userdetails_skipbutton);
        PPStringUtils.setTextView(R.string.pugpig_button_userdetailsskip, skip);
        PPTheme.currentTheme().styleButtonWithName(skip, "UserDetails.SkipButton", backgroundColor);
        // The skip button is removed from layout (GONE) when skipping is not allowed, so the
        // submit button takes the space.
        skip.setVisibility(canSkip ? View.VISIBLE : View.GONE);

        // Theme fields
        View fields = view().findViewById(R.id.userdetails_fields);
        ((View)fields.getParent()).setBackgroundColor(theme.colorForKey("UserDetails.Fields.BackgroundColor"));

        // Add the fields
        buildUserDetailsFields((LinearLayout) fields);
        prepopulateUserDetailFields();

        // Handle onClicks
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitUserDetails();
            }
        });

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipUserDetails();
            }
        });
    }

    /**
     * Adds two children per usable spec: the input view, then its error label. validateUserDetails
     * and dictionaryFromUserDetails both walk the container in steps of two and rely on this
     * pairing and order.
     */
    private void buildUserDetailsFields(LinearLayout container) {
        int fieldIndex = 0;
        int padding = PPTheme.currentTheme().scaleToDisplayDensity(8);
        for (String fieldSpec : fieldSpecs) { // TODO Handle failure to construct a field
            View newField = fieldFromFieldSpec(fieldSpec);
            if (newField != null) {
                // The tag is the spec's position in fieldSpecs, not the child position. This lets
                // later code find the spec even when earlier specs produced no view.
                newField.setTag(fieldIndex);
                newField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                container.addView(newField);
                // The error label uses the fields background colour and starts INVISIBLE rather
                // than GONE. It therefore already reserves its line, and showing an error does not
                // shift the fields below.
                TextView errorView = PPTheme.currentTheme().labelWithName("UserDetails.Fields", 12, PPTheme.currentTheme().colorForKey("UserDetails.Fields.BackgroundColor"));
                errorView.setTextColor(PPTheme.currentTheme().colorForKey("UserDetails.Fields.TextErrorColor"));
                errorView.setLines(1);
                errorView.setVisibility(View.INVISIBLE);
                errorView.setPadding(0, 0, 0, padding);
                container.addView(errorView);
            }
            // Incremented for skipped specs too. For example, if spec 0 is malformed and spec 1 is
            // valid, the only field gets tag 1.
            fieldIndex++;
        }
    }

    private void prepopulateUserDetailFields() { }

    private View fieldFromFieldSpec(String fieldSpec) {
        // Exactly three parts are required. For example, "email:userEmail:Your email" gives
        // behaviour "email", name "userEmail" and hint "Your email". A label containing a colon
        // yields four parts, so that spec returns null.
        String[] fieldInfo = fieldSpec.split(":");
        if (fieldInfo.length == 3) {
            String label = fieldInfo[2];
            // Lowercasing with Locale.ROOT lets "Email" or "EMAIL" match regardless of the device
            // language.
            String behaviour = fieldInfo[0].toLowerCase(Locale.ROOT);

            if (Arrays.asList(new String[]{"text","email", "password", "number", "phone"}).contains(behaviour)) {
                EditText text = new EditText(getContext());
                PPTheme.styleEditText(text, "UserDetails.Fields.",0,12, Color.WHITE);
                text.setSingleLine();
                text.setHint(label);
                switch (behaviour) {
                    default:
                        // Plain text fields keep the default input type
                        break;
                    case "email":
                        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    case "password":
                        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        break;
                    case "number":
                        text.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case "phone":
                        text.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                }
                return text;
            } else if (behaviour.equals("checkbox")) {
                // TODO
            }
        }
        return null;
    }

    /**
     * The instanceof test alone already rejects null. Returns null when the configured push
     * provider cannot store user data.
     */
    private PPUserData getUserDetailsDataProvider() {
        KGPushProvider pushProvider = ((AppDelegate)Application.delegate()).pushProvider;
        return pushProvider != null && pushProvider instanceof PPUserData ? (PPUserData)pushProvider : null;
    }

    private void submitUserDetails() {
        if (validateUserDetails()) {
            Dictionary userData = dictionaryFromUserDetails();
            PPUserData dataProvider = getUserDetailsDataProvider();
            if (dataProvider != null) {
                // The result arrives through the callback: a non-null exception shows the error
                // dialog, and null counts as success, which is tracked before the screen is
                // dismissed.
                dataProvider.saveUserData(userData, new RunnableWith<Exception>() {
                    @Override
                    public void run(Exception error) {
                        if (error != null) {
                            UserDetailsViewController.this.showUserDetailsError(error);
                        } else {
                            KGAnalyticsManager.sharedInstance().trackUserDataCapture();
                            UserDetailsViewController.this.dismissViewController();
                        }
                    }
                });
            }
        }
    }

    private void skipUserDetails() {
        KGAnalyticsManager.sharedInstance().trackUserDataCaptureSkipped();
        dismissViewController();
    }

    private void showUserDetailsError(final Exception error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(PPStringUtils.get(R.string.pugpig_title_userdetails_failed));
        builder.setMessage(PPStringUtils.get(R.string.pugpig_error_userdetails_failed));
        // The retry button does nothing itself. The dialog closes and the form keeps its entered
        // values, so the user can edit them and press submit again.
        builder.setPositiveButton(PPStringUtils.get(R.string.pugpig_button_userdetailsretry),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing, this will auto cancel
            }
        });
        if (!canSkip) {
            builder.setNegativeButton(PPStringUtils.get(R.string.pugpig_button_userdetailsskip), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The failure is recorded with the original save error before the screen is
                    // dismissed.
                    KGAnalyticsManager.sharedInstance().trackUserDataCaptureFailedWithError(error);
                    dismissViewController();
                }
            });
        }
        builder.show();
    }

    /**
     * Only email and password fields are checked. Text, number and phone fields always pass. Each
     * field's error label is updated on every call, so messages from an earlier attempt are
     * cleared once the field becomes valid.
     */
    private boolean validateUserDetails() {
        boolean isValid = true;
        Pattern emailPattern = Pattern.compile("^[A-Za-z0-9._%+-]+@([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])(\\.([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9]))+$");
        if (view() != null) {
            ViewGroup fields = (ViewGroup) view().findViewById(R.id.userdetails_fields);
            if (fields != null) {
                // Even child positions hold inputs and the following odd position holds their
                // error label, as laid out by buildUserDetailsFields.
                for (int fi = 0; fi < fields.getChildCount(); fi += 2) {
                    String errorMessage = null;
                    View field = fields.getChildAt(fi);
                    // The tag is cast back to an int index into fieldSpecs. This works only
                    // because the tags were set from fieldIndex when the fields were built.
                    String[] fieldInfo = fieldSpecs.get((int)field.getTag()).split(":");
                    if (fieldInfo.length == 3) {
                        String behaviour = fieldInfo[0].toLowerCase(Locale.ROOT);
                        if (behaviour.equals("email")) {
                            Matcher emailTest = emailPattern.matcher(((EditText)field).getText());
                            if (!emailTest.matches()) {
                                errorMessage = PPStringUtils.get(R.string.pugpig_error_userdetails_bad_email);
                            }
                        } else if (behaviour.equals("password")) {
                            if (((EditText)field).getText().length() == 0) {
                                errorMessage = PPStringUtils.get(R.string.pugpig_error_userdetails_bad_password);
                            }
                        }
                    }
                    TextView errorField = (TextView)fields.getChildAt(fi+1);
                    errorField.setText(errorMessage != null ? errorMessage : "");
                    errorField.setVisibility(errorMessage != null ? View.VISIBLE : View.INVISIBLE);
                    // Uses &= instead of returning early, so every field is checked and all error
                    // labels are shown at once.
                    isValid &= errorMessage == null;
                }
            }
        }
        return isValid;
    }


    /**
     * Builds the submission payload keyed by the middle part of each spec. For example,
     * "email:userEmail:Your email" stores the typed text under "userEmail".
     */
    private Dictionary dictionaryFromUserDetails() {
        Dictionary details = new Dictionary();
        if (view() != null) {
            ViewGroup fields = (ViewGroup) view().findViewById(R.id.userdetails_fields);
            if (fields != null) {
                for (int fi = 0; fi < fields.getChildCount(); fi += 2) {
                    View field = fields.getChildAt(fi);
                    String[] fieldInfo = fieldSpecs.get((int)field.getTag()).split(":");
                    if (fieldInfo.length == 3) {
                        String behaviour = fieldInfo[0].toLowerCase(Locale.ROOT);
                        String fieldName = fieldInfo[1];
                        if (Arrays.asList(new String[]{"text", "email", "password", "number", "phone"}).contains(behaviour)) {
                            String fieldValue = ((EditText) field).getText().toString();
                            // Stores the raw text, with no trimming, so an empty text field is
                            // sent as an empty string.
                            details.setObject(fieldValue, fieldName);
                        }
                    }
                }
            }
        }
        return details;
    }

    /**
     * Hides the soft keyboard on every touch that reaches this screen, then passes the event on
     * unchanged so buttons and fields still receive it.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        PPWindowUtils.hideKeyboard(this);
        return super.dispatchTouchEvent(ev);
    }
}
