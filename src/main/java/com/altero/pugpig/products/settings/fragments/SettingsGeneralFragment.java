/*
 * Builds the general settings screen. init inflates the layout, fills its labels and shows or
 * hides each section (text size, night mode, archive cleanup, auto downloads, reset, help
 * slideshow, feedback) according to config. Each control writes its change straight to shared app
 * state. The cleanup button, its picker and the save path all map the stored day count onto the
 * configured durations plus a trailing "never" row through autoArchiveDurationIndex. Auto-download
 * rows are rebuilt on each resume and on reachability changes; the observer is registered in
 * onResume and removed in onPause. Ten quick taps on the version label open a hidden
 * feed-customisation dialog, and a long press shows build details with a log-sharing option.
 */
package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.pushnotification.KGPushProviderManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.PugpigProducts;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPNetworkUtils;
import com.altero.pugpig.util.PPSharingUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

/**
 * init is the override that builds and returns the root view; the fields keep the views that later
 * listeners and autoDownloadRefresh still need after init returns.
 */
public class SettingsGeneralFragment extends BaseFragment {
    private PPSegmentedControl _textSize;
    private LinearLayout _textSizeContinuous;
    /**
     * Assigned only when more than three font sizes are configured; textSizeChange uses null here
     * to read the segmented control instead.
     */
    private SeekBar _textSizeSeek;
    private Button cleanupDuration;
    private TextView _allowAutoDownloadsWarningCopy;
    private TextView _allowAutoDownloadsCopy;
    private TextView _allowAutoDownloadsLabel;
    /**
     * Counts version-label taps inside the current five-second window.
     */
    private int _internalSettingsTriggerCount = 0;
    private Switch _allowMobileDownloadsSwitch;
    private Switch _allowWifiDownloadsSwitch;

    /**
     * Start of the current tap window in epoch milliseconds, or 0 when no window is open.
     */
    private long _internalSettingsTriggerStartTime = 0;

    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching to container; the inflated root is what init hands back.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_general, container,false);
        PPTheme theme = PPTheme.currentTheme();
        PPConfig config = PPConfig.sharedConfig();

        // Labels get plain text first; the reset and feedback texts are written again below as
        // HTML.
        PPStringUtils.setTextView(R.string.pugpig_title_settings_general, (TextView)rootView.findViewById(R.id.settings_title));
        PPStringUtils.setTextView(R.string.pugpig_title_textresize, (TextView)rootView.findViewById(R.id.text_resize_label));
        PPStringUtils.setTextView(R.string.pugpig_title_nightmode, (TextView)rootView.findViewById(R.id.nightmodeLabel));
        PPStringUtils.setTextView(R.string.pugpig_title_cleanup, (TextView)rootView.findViewById(R.id.autoArchiveLabel));
        PPStringUtils.setTextView(R.string.pugpig_copy_cleanup, (TextView)rootView.findViewById(R.id.autoArchiveCopy));

        PPStringUtils.setTextView(R.string.pugpig_title_autodownloads, (TextView)rootView.findViewById(R.id.allowAutoDownloadsLabel));
        PPStringUtils.setTextView(R.string.pugpig_copy_autodownloads_nopush, (TextView)rootView.findViewById(R.id.allowAutoDownloadsWarningCopy));
        PPStringUtils.setTextView(R.string.pugpig_copy_autodownloads, (TextView)rootView.findViewById(R.id.allowAutoDownloadsCopy));
        PPStringUtils.setTextView(R.string.pugpig_title_mobiledownloads, (TextView)rootView.findViewById(R.id.allowMobileDownloadsSwitch));
        PPStringUtils.setTextView(R.string.pugpig_title_wifidownloads, (TextView)rootView.findViewById(R.id.allowWifiDownloadsSwitch));

        PPStringUtils.setTextView(R.string.pugpig_button_more_help, (TextView)rootView.findViewById(R.id.more_help));

        PPStringUtils.setTextView(R.string.pugpig_title_reset, (TextView)rootView.findViewById(R.id.reset_title));
        PPStringUtils.setTextView(R.string.pugpig_copy_reset, (TextView)rootView.findViewById(R.id.reset_copy));
        PPStringUtils.setTextView(R.string.pugpig_button_reset, (Button)rootView.findViewById(R.id.reset_button));

        PPStringUtils.setTextView(R.string.pugpig_title_feedback, (TextView)rootView.findViewById(R.id.feedback_title));
        PPStringUtils.setTextView(R.string.pugpig_copy_feedback, (TextView)rootView.findViewById(R.id.feedback_copy));
        PPStringUtils.setTextView(R.string.pugpig_button_feedback, (Button)rootView.findViewById(R.id.feedback_button));

        // Kept as a field because setCleanupDuration relabels it after each pick.
        cleanupDuration = (Button) rootView.findViewById(R.id.autoArchiveDuration);

        View textResizeLabel = rootView.findViewById(R.id.text_resize_label);

        // Shared background colour passed when styling the cleanup, reset, help and feedback
        // buttons.
        int buttonBg = theme.colorForKey("PrimaryButton.BackgroundColor");
        _textSize = (PPSegmentedControl) rootView.findViewById(R.id.text_resize);

        _textSizeContinuous = (LinearLayout)rootView.findViewById(R.id.text_resize_continuous);

        // The size count picks the control: 0 or 1 hides resizing, 2 or 3 use the segmented
        // control, 4 or more use the seek bar.
        int numFontSizes = PPConfig.sharedConfig().fontSizes().size();
        if(config.enableTextResize() && numFontSizes > 1) {
            textResizeLabel.setVisibility(View.VISIBLE);
            if (numFontSizes <= 3) {
                _textSize.setVisibility(View.VISIBLE);
                _textSizeContinuous.setVisibility(View.GONE);
                // Gap between segments, 32 scaled to the display.
                _textSize.spacerWidth = theme.scaleToDisplaySize(32.0f);
                ArrayList<Integer> items = new ArrayList<Integer>();
                items.add(R.drawable.small);
                // With two sizes the items are small and large at indices 0 and 1; with three,
                // medium sits between them, so the segment index equals the stored font size
                // index.
                if(numFontSizes > 2) {
                    items.add(R.drawable.medium);
                }
                items.add(R.drawable.large);
                _textSize.setItems(items);

                int normalColor = theme.colorForKey("Settings.SegmentedControl.NormalColor");
                // When the theme returns 65793 for this key, the normal colour is instead derived
                // from the settings background colour.
                if (normalColor == 65793) {
                    normalColor = PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor"));
                }

                int selectionColor = theme.colorForKey("Settings.SegmentedControl.SelectionColor");
                _textSize.setNormalColor(normalColor);
                _textSize.setHighlightedColor(selectionColor);
                _textSize.setSelectedColor(selectionColor);

                // The selection is seeded before the change action is registered.
                _textSize.setSelectedItem(PugpigProducts.contentFontSize());
                // The handler is named by a string, so this must be kept in step with the
                // textSizeChange method name.
                _textSize.addActionForControlEvents(this, "textSizeChange", PPSegmentedControl.UIControlEventValueChanged);
            }
            else {
                _textSize.setVisibility(View.GONE);
                _textSizeContinuous.setVisibility(View.VISIBLE);

                _textSizeSeek = (SeekBar)rootView.findViewById(R.id.text_resize_seekbar);
                // Progress runs from 0 to count minus 1, one step per size; five sizes give steps
                // 0 to 4.
                _textSizeSeek.setMax(numFontSizes - 1);
                _textSizeSeek.setProgress(PugpigProducts.contentFontSize());

                // Registered after setProgress, so seeding the bar does not save anything. Every
                // later change, whether or not fromUser is set, stores the new size.
                _textSizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        textSizeChange();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                int color = theme.colorForKey("Settings.Slider.TintColor");
                // A value of 65793 leaves the default progress tint; the thumb tint below uses the
                // same test.
                if (color != 65793) {
                    _textSizeSeek.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }

                color = theme.colorForKey("Settings.Slider.ThumbTintColor");
                // SeekBar.getThumb is available only from Jelly Bean on, hence the version check.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN &&
                    color != 65793) {
                    _textSizeSeek.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }

                // Change the icon color scheme
                color = theme.colorForKey("Settings.Slider.ImageTintColor", PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor")));
                ImageView textIcon = (ImageView)rootView.findViewById(R.id.text_resize_minimum);
                textIcon.setImageResource(R.drawable.small);
                PPTheme.setIconForegroundColor(textIcon, color);
                textIcon = (ImageView)rootView.findViewById(R.id.text_resize_maximum);
                textIcon.setImageResource(R.drawable.large);
                PPTheme.setIconForegroundColor(textIcon, color);
            }
        }
        else {
            textResizeLabel.setVisibility(View.GONE);
            _textSize.setVisibility(View.GONE);
            _textSizeContinuous.setVisibility(View.GONE);
        }

        View nightModeLabel = rootView.findViewById(R.id.nightmodeLabel);
        // A local despite its field-style name; after setup only its listener uses it.
        final Switch _nightModeSwitch = (Switch)rootView.findViewById(R.id.nightmodeSwitch);
        if (config.enableNightMode()) {
            nightModeLabel.setVisibility(View.VISIBLE);
            _nightModeSwitch.setVisibility(View.VISIBLE);
            _nightModeSwitch.setChecked(PugpigProducts.contentNightMode());
            _nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The switch stays disabled while the new value is stored and is re-enabled
                    // afterwards. The download switches below use the same pattern.
                    buttonView.setEnabled(false);
                    PugpigProducts.setContentNightMode(buttonView.isChecked());

                    buttonView.setEnabled(true);
                }
            });
        }
        else {
            nightModeLabel.setVisibility(View.GONE);
            _nightModeSwitch.setVisibility(View.GONE);
        }

        String cleanupTitle = PPStringUtils.get(R.string.pugpig_title_cleanup);
        int []autoArchiveLimits = config.autoArchiveDurations();
        // Cleanup is offered only when the doc picker is on, the cleanup title is non-empty and at
        // least one duration is configured; otherwise its label, button and copy are hidden.
        if (config.enableDocPicker() && cleanupTitle != null && cleanupTitle.length() > 0 && autoArchiveLimits != null && autoArchiveLimits.length > 0) {
            theme.styleButtonWithName(cleanupDuration, "Settings.AutoArchiveButton", buttonBg);
            // The label reflects the stored duration, mapped to a configured option by
            // autoArchiveDurationIndex.
            cleanupDuration.setText(autoArchiveDurationString());
            cleanupDuration.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    cleanupDurationChanged();
                }
            });
        } else {
            rootView.findViewById(R.id.autoArchiveLabel).setVisibility(View.GONE);
            rootView.findViewById(R.id.autoArchiveDuration).setVisibility(View.GONE);
            rootView.findViewById(R.id.autoArchiveCopy).setVisibility(View.GONE);
        }

        _allowMobileDownloadsSwitch = (Switch)rootView.findViewById(R.id.allowMobileDownloadsSwitch);
        _allowWifiDownloadsSwitch = (Switch)rootView.findViewById(R.id.allowWifiDownloadsSwitch);
        _allowAutoDownloadsLabel = (TextView)rootView.findViewById(R.id.allowAutoDownloadsLabel);
        _allowAutoDownloadsCopy = (TextView)rootView.findViewById(R.id.allowAutoDownloadsCopy);
        _allowAutoDownloadsWarningCopy = (TextView)rootView.findViewById(R.id.allowAutoDownloadsWarningCopy);

        // The delegate is cast to AppDelegate throughout this screen, so any other delegate type
        // fails here with a ClassCastException.
        theme.styleSwitch(_allowMobileDownloadsSwitch, "Settings");
        _allowMobileDownloadsSwitch.setChecked(((AppDelegate)Application.delegate()).allowMobileAutomaticDownloads());
        _allowMobileDownloadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setEnabled(false);
                ((AppDelegate)Application.delegate()).setAllowMobileAutomaticDownloads(buttonView.isChecked());
                buttonView.setEnabled(true);
            }
        });

        theme.styleSwitch(_allowWifiDownloadsSwitch, "Settings");
        _allowWifiDownloadsSwitch.setChecked(((AppDelegate)Application.delegate()).allowWifiAutomaticDownloads());
        _allowWifiDownloadsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonView.setEnabled(false);
                ((AppDelegate)Application.delegate()).setAllowWifiAutomaticDownloads(buttonView.isChecked());
                buttonView.setEnabled(true);
            }
        });

        // This copy is made visible only when system notifications are off (see
        // autoDownloadRefresh). Tapping it opens this app's system details settings page.
        _allowAutoDownloadsWarningCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package URI built from the running package name targets this app's own details
                // page.
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivity(intent);
            }
        });

        // When enabled, the title, copy and button are rewritten as HTML, replacing the plain text
        // set at the top of init.
        if(config.enableReset()){
            TextView resetTitle = (TextView)rootView.findViewById(R.id.reset_title);
            TextView resetCopy = (TextView)rootView.findViewById(R.id.reset_copy);
            resetTitle.setVisibility(View.VISIBLE);
            resetCopy.setVisibility(View.VISIBLE);

            Button resetButton = (Button)rootView.findViewById(R.id.reset_button);
            theme.styleButtonWithName(resetButton, "Settings.ResetButton", buttonBg);
            PPStringUtils.setHTML(R.string.pugpig_button_reset, resetButton);
            resetButton.setVisibility(View.VISIBLE);


            PPStringUtils.setHTML(R.string.pugpig_title_reset, resetTitle);
            PPStringUtils.setHTML(R.string.pugpig_copy_reset, resetCopy);
            resetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    resetButtonPressed();
                }
            });
        }else{
            rootView.findViewById(R.id.reset_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.reset_copy).setVisibility(View.GONE);
            rootView.findViewById(R.id.reset_button).setVisibility(View.GONE);
        }

        // The help button is set up only when slideshow asset images exist; otherwise it keeps the
        // visibility the layout gives it.
        if(SlideshowActivity.assetImages().length > 0) {
            Button moreHelp = (Button) rootView.findViewById(R.id.more_help);
            theme.styleButtonWithName(moreHelp, "Settings.SlideshowButton", buttonBg);
            PPStringUtils.setHTML(R.string.pugpig_button_more_help, moreHelp);
            moreHelp.setVisibility(View.VISIBLE);
            moreHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the slideshow from the application context, while startActivity runs
                    // on this fragment.
                    Intent intent = new Intent(Application.context(), SlideshowActivity.class);
                    startActivity(intent);
                }
            });
        }

        PPStringUtils.setHTML(R.string.pugpig_copy_feedback, (TextView)rootView.findViewById(R.id.feedback_copy));

        //
        // Set up the title and copy for the feedback button
        //
        TextView feedbackTitle = (TextView)rootView.findViewById(R.id.feedback_title);
        feedbackTitle.setText(PPStringUtils.get(R.string.pugpig_title_feedback));

        Button feedbackButton = (Button)rootView.findViewById(R.id.feedback_button);
        theme.styleButtonWithName(feedbackButton, "Settings.FeedbackButton", buttonBg);

        // Hide the feedback button completely if the user has not set it.
        feedbackButton.setVisibility (PPConfig.sharedConfig().hasCustomDebugLogEmailAddress() && feedbackButton.getText().length() > 0 ? View.VISIBLE : View.GONE);

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            emailDebugLogs();
            }
        });

        // Set after the visibility test, so that test measured the text applied earlier in init.
        feedbackButton.setText(PPStringUtils.get(R.string.pugpig_button_feedback));

        // Show the version information.
        String versionText = PPStringUtils.machineFormat("Version %s %s",
                PPConfig.appVersionName(false),
                !PPConfig.sharedConfig().hidePoweredByPugpig() ? "\nPowered by Pugpig " + PPConfig.versionString() : ""
        );
        // Shows the app version and, unless config hides it, a second line with the framework
        // version string.
        TextView versionView = (TextView)rootView.findViewById(R.id.version);
        versionView.setText(versionText);
        versionView.setAlpha(0.6f);
        versionView.setLongClickable(true);
        // A long press posts a notification with the fixed id 1111 that links to settings index 2,
        // then shows the build details with an option to email logs.
        versionView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                String appVersion = PPConfig.appVersionExpanded(false);
                String versionText = settingsVersionText();
                PPAppUtils.showNotification(1111, "Version Information", appVersion, null, Uri.parse("pugpig://settings?index=2"));
                new AlertDialog.Builder(Application.topActivity())
                    .setTitle("Version Information")
                    .setMessage(versionText)
                    .setCancelable(false)
                    .setPositiveButton("Close",  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Just close the dialog
                            }
                        })
                    .setNegativeButton("Share logs",  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                emailDebugLogs();
                            }
                        })
                    .show();

                return true;
            }
        });

        // Short taps feed the hidden-settings tap counter.
        versionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleVersionViewClick();
            }
        });

        return rootView;
    }

    /**
     * Trace: tap 1 at t=0 opens a window and counts 1, and ten taps within 5000 ms raise the count
     * to 10 and open the dialog. A tap at 5000 ms or later clears both fields without being
     * counted, so the next tap opens a fresh window.
     */
    private void handleVersionViewClick(){
        if(_internalSettingsTriggerStartTime == 0) {
            _internalSettingsTriggerStartTime = (new Date()).getTime();
        }
        if(_internalSettingsTriggerCount < 10) {
            long now = (new Date()).getTime();
            if(now - _internalSettingsTriggerStartTime < 5000) {
                _internalSettingsTriggerCount++;
            }
            else {
                _internalSettingsTriggerStartTime = 0;
                _internalSettingsTriggerCount = 0;
            }
        }
        // Once the count reaches 10 it is never reset, so every later tap reopens the dialog.
        if(_internalSettingsTriggerCount >= 10) {
            showInternalSettings();
        }
    }

    private void textSizeChange() {
        // Both sources give a font size index, either the seek bar progress or the selected
        // segment.
        PugpigProducts.setContentFontSize(_textSizeSeek == null ? _textSize.selectedItem() : _textSizeSeek.getProgress());
    }

    /**
     * Confirming closes settings first, then has the delegate run reset after a 1.0 delay;
     * cancelling does nothing.
     */
    private void resetButtonPressed() {
        new AlertDialog.Builder(getActivity())
                .setTitle(PPStringUtils.getCharSequence(R.string.pugpig_reset_alert_title))
                .setNegativeButton(PPStringUtils.getCharSequence(R.string.pugpig_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setPositiveButton(PPStringUtils.getCharSequence(R.string.pugpig_reset_alert_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dismissSettings();
                        // The delegate's reset is invoked by name, so that method must keep the
                        // name "reset".
                        PPDispatchUtils.performNewSelectorAfterDelay(Application.delegate(), "reset", null, 1.0);
                    }
                })
                .create()
                .show();
    }

    /**
     * Position 0 is "No forced location" and each ISO country sits at its array index plus 1. If
     * the forced code is at index 2 of getISOCountries, position 3 is checked.
     */
    private void showInternalSettings() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle("Feed Customisation");

        // Check current forced country
        int fidx = 0;
        String fcn = ((AppDelegate) Application.delegate()).activeForcedNetworkCountryCode();
        final String[] isoCountryCodes = Locale.getISOCountries();
        CharSequence[] options = new CharSequence[isoCountryCodes.length + 1];
        options[0] = "No forced location";
        for (int i = 0; i < isoCountryCodes.length; i++) {
            String cc = isoCountryCodes[i];
            // The fidx == 0 test keeps the first match; a null forced code leaves position 0
            // checked.
            if (fidx == 0 && fcn != null && cc.equals(fcn)) {
                fidx = i + 1;
            }
            Locale isoLocale = new Locale("", cc);
            String countryName = isoLocale.getDisplayCountry();
            options[i + 1] = countryName + " (" + cc + ")";
        }

        // The context is cast to Activity to reach its inflater, so the fragment must be attached
        // to an Activity here.
        ViewGroup feedConfigLayout = (ViewGroup) ((Activity) getContext()).getLayoutInflater().inflate( R.layout.feed_customisation, null );
        Switch previewConfiguration = (Switch)feedConfigLayout.findViewById(R.id.previewConfiguration);
        previewConfiguration.setChecked(PPDynamicBundleManager.previewMode());
        final EditText feedCodeText = (EditText) feedConfigLayout.findViewById(R.id.feedCodeText);
        final ListView countryListView = (ListView) feedConfigLayout.findViewById(R.id.countryListView);

        // Get the correct style for the list items
        int resId;
        Context context = getContext();
        // Reads the single-choice row layout from the dialog style so the rows look like a
        // standard choice list, falling back to the platform layout. The TypedArray is recycled
        // once read.
        TypedArray a =
                context.obtainStyledAttributes(null, R.styleable.AlertDialog, R.attr.alertDialogStyle, 0);
        resId = a.getResourceId(R.styleable.AlertDialog_singleChoiceItemLayout,
                android.R.layout.select_dialog_singlechoice);
        a.recycle();

        ArrayAdapter<CharSequence> adapter =  new ArrayAdapter<CharSequence>(getContext(), resId, Arrays.<CharSequence>asList(options));

        countryListView.setAdapter(adapter);
        countryListView.setItemChecked(fidx, true);

//
// Set up the view and modal for the dialog
//
        alert.setView(feedConfigLayout);

        // The dialog is created before the listeners are attached, so they can close it through
        // this final reference.
        final AlertDialog feedConfigDialog = alert.create();
        previewConfiguration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Preview mode is saved on each toggle and the dialog stays open.
                PPDynamicBundleManager.setPreviewMode(isChecked);
            }
        });

        feedCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action acts. A non-empty code is passed to the delegate as a
                // preview-feed deep link, and empty input just closes the dialog. Returning false
                // lets default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = feedCodeText.getText().toString();
                    if (text.length() > 0) {
                        ((AppDelegate) Application.delegate()).handleDeepLink(URLUtils.URLWithString(String.format("pugpig://previewfeed?code=%s", text)));
                    }

                    hideSoftKeyboard();
                    feedConfigDialog.dismiss();
                }
                return false;
            }
        });

        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the list position back to an ISO code; position 0 clears the forced country
                // by passing null.
                String cc = position == 0 ? null : isoCountryCodes[position - 1];
                ((AppDelegate) Application.delegate()).setActiveForcedNetworkCountryCode(cc);
                hideSoftKeyboard();
                feedConfigDialog.dismiss();
            }
        });

        feedConfigDialog.show();
    }

    private void hideSoftKeyboard() {
        PPWindowUtils.hideKeyboard(getActivity());
    }

    /**
     * The options are the configured durations in days, each turned into a readable duration, plus
     * a final "never" row at index durations.length. The preselected row comes from
     * autoArchiveDurationIndex.
     */
    private void cleanupDurationChanged() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(PPStringUtils.get(R.string.pugpig_copy_cleanup));
        int[] durations = PPConfig.sharedConfig().autoArchiveDurations();
        CharSequence[] options = new CharSequence[durations.length + 1];
        for (int i = 0; i < durations.length; i++) {
            // Cast to long before multiplying: 30 days is 2,592,000,000 ms, which exceeds the int
            // maximum of 2,147,483,647.
            options[i] = PPStringUtils.getDurationString((long)durations[i] * 1000 * 60 * 60 * 24);
        }
        options[durations.length] = PPStringUtils.get(R.string.pugpig_option_cleanup_never);
        alert.setSingleChoiceItems(options, autoArchiveDurationIndex(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is a row index into options, not a day count; setCleanupDuration maps it
                // back.
                setCleanupDuration(which);
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * The index durations.length (the never row) stores 0, and any other index stores that entry's
     * day count. The button label is then rebuilt from the stored value.
     */
    private void setCleanupDuration(int idx) {
        int []durations = PPConfig.sharedConfig().autoArchiveDurations();
        int archiveDuration = 0;                                // i.e. never
        if (idx < durations.length) {
            archiveDuration = durations[idx];
        }
        ((AppDelegate)Application.delegate()).setAutoArchiveDuration(archiveDuration);
        cleanupDuration.setText(autoArchiveDurationString());
    }

    private String autoArchiveDurationString() {
        int []durations = PPConfig.sharedConfig().autoArchiveDurations();
        int archiveDurationIndex = autoArchiveDurationIndex();
        // Uses the same days-to-milliseconds conversion as the picker, so the button and the
        // dialog rows read alike.
        return (archiveDurationIndex < durations.length) ? PPStringUtils.getDurationString((long)durations[archiveDurationIndex] * 1000 * 60 * 60 * 24) : PPStringUtils.get(R.string.pugpig_option_cleanup_never);
    }

    /**
     * Maps the stored day count to a picker row. 0 gives durations.length (never); otherwise the
     * first entry not smaller than the count wins, or the last entry if none is. With {7, 30, 90}:
     * 14 gives 1, 120 gives 2 and 0 gives 3. Rounding to the nearest larger option holds only if
     * the durations ascend.
     */
    private int autoArchiveDurationIndex() {
        int []durations = PPConfig.sharedConfig().autoArchiveDurations();
        int archiveDuration = ((AppDelegate)Application.delegate()).autoArchiveDuration();
        if (archiveDuration != 0) {
            // Round up to the first configured duration that covers the current one
            for (int i = 0; i < durations.length; i++) {
                if (archiveDuration <= durations[i]) {
                    return i;
                }
            }
            return durations.length - 1;
        }
        return durations.length;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume, so the rows match the current notification setting when the
        // user returns from system settings.
        autoDownloadRefresh();
        hideSoftKeyboard();
        // The observer calls autoDownloadRefresh by name on reachability changes. onPause removes
        // it, so each resume registers it once.
        NetworkReachability.addObserver(this, "autoDownloadRefresh");
    }

    @Override
    public void onPause() {
        super.onPause();
        NetworkReachability.removeObserver(this);
    }

    /**
     * Every call recomputes visibility from scratch. With notifications enabled, the copy and the
     * permitted switches show; with them disabled, only the warning copy shows, and the switches
     * stay hidden.
     */
    private void autoDownloadRefresh() {
        //
        // Hide all download options by default
        //
        _allowAutoDownloadsLabel.setVisibility(View.GONE);
        _allowAutoDownloadsWarningCopy.setVisibility(View.GONE);
        _allowAutoDownloadsCopy.setVisibility(View.GONE);
        _allowMobileDownloadsSwitch.setVisibility(View.GONE);
        _allowWifiDownloadsSwitch.setVisibility(View.GONE);
        String allowMobileTitle = PPStringUtils.get(R.string.pugpig_title_mobiledownloads);
        String allowWifiTitle = PPStringUtils.get(R.string.pugpig_title_wifidownloads);

        // A missing or empty title string hides its switch; the mobile switch also needs mobile
        // data hardware.
        boolean showMobileDownloadSwitch = allowMobileTitle != null && allowMobileTitle.length() > 0 && PPNetworkUtils.hasMobileDataCapability();
        boolean showWifiDownloadSwitch = allowWifiTitle != null && allowWifiTitle.length() > 0;

        //
        // Auto downloads are locked and not configurable unless:
        // 1) A provider is defined
        // 2) At least one of the mobile or wifi options can be shown
        //
        if (KGPushProviderManager.sharedInstance().hasProviders() && (showMobileDownloadSwitch || showWifiDownloadSwitch)) {
            _allowAutoDownloadsLabel.setVisibility(View.VISIBLE);

            // What is the state of PUSH in system settings?
            boolean systemNotificationEnabled = NotificationManagerCompat.from(Application.context()).areNotificationsEnabled();
            if (systemNotificationEnabled) {
                _allowAutoDownloadsCopy.setVisibility(View.VISIBLE);
                _allowMobileDownloadsSwitch.setVisibility(!showMobileDownloadSwitch ? View.GONE : View.VISIBLE);
                _allowWifiDownloadsSwitch.setVisibility(!showWifiDownloadSwitch ? View.GONE : View.VISIBLE);
            } else {
                _allowAutoDownloadsWarningCopy.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Logs every preference key in sorted order with the length of its value's text, not the value
     * itself. A key "theme" holding "dark" becomes " theme`4", and a null value leaves nothing
     * after the backtick. The email goes to the configured address with the log files attached.
     */
    protected void emailDebugLogs() {
        String appVersion = PPConfig.appVersionExpanded(false);
        String versionText = settingsVersionText();

        StringBuilder prefs = new StringBuilder();
        SharedPreferences settings = Application.preferences();
        TreeSet<String> keys = new TreeSet<String>(settings.getAll().keySet());
        for (String key : keys) {
            prefs.append(' ');
            prefs.append(key);
            prefs.append('`');
            prefs.append(settings.getAll().get(key) != null ? settings.getAll().get(key).toString().length() : "");
            // Comparing against the last key avoids a trailing newline, which is swapped for " | "
            // when logged.
            if (!keys.last().equals(key)) {
                prefs.append('\n');
            }
        }
        PPLog.Log("Shared preferences: [%d] %s", keys.size(), prefs.toString().replace("\n", " | "));

        PPLog.Log("---- Sharing log ----");
        // The subject is the expanded app version; the body is the log-sharing copy followed by
        // the settings version text.
        PPSharingUtils.composeEmail(new String[]{PPConfig.sharedConfig().debugLogEmailAddress()}, appVersion, PPStringUtils.get(R.string.pugpig_copy_email_log) + "\n\nVERSION INFO:\n" + versionText, Log.FileURIs());
    }

    /**
     * Fixed version and commit identifiers that settingsVersionText reports.
     */
    protected static final String PUGPIG_PRODUCTS_VERSION   = "2.2.3";
    protected static final String PUGPIG_PRODUCTS_COMMIT    = "546811f";
    protected static final String PUGPIG_VERSION            = "2.7.2";
    protected static final String PUGPIG_COMMIT             = "a3336e3";

    /**
     * Shared by the long-press dialog and the feedback email, so both report the same build
     * details, including the Android and WebView versions.
     */
    protected String settingsVersionText() {
        return PPStringUtils.machineFormat("Pugpig Products %s (%s)\nPugpig %s (%s)\nApp %s\n\nAndroid %s\n\n%s",
                PUGPIG_PRODUCTS_VERSION,
                PUGPIG_PRODUCTS_COMMIT,
                PUGPIG_VERSION,
                PUGPIG_COMMIT,
                PPConfig.appVersionExpanded(false),
                PPConfig.androidVersion (),
                PPConfig.webViewVersion());
    }
}
