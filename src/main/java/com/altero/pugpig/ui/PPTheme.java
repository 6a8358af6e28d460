package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * The app's look: assets/Theme.plist (or its copy in the active configuration bundle), read once
 * and kept until reloadTheme. Its values go by key ("Area.Element.Property"): colours as strings
 * ("#RRGGBB", "#AARRGGBB", "rgb(...)"), fonts as dictionaries with "Name" (a font file in
 * assets/fonts, or a system family such as "sans-serif-medium") and "Size" in points, images as
 * drawable names, orientation locks as "portrait" or "landscape", and booleans and numbers. A
 * colour that is not set is 65793 (0x010101), which callers take as "derive it". Also the
 * app's sizes, scaled to the display, and the styling of its standard views.
 */
public class PPTheme
{
    private static final int NotSetColor = 65793;
    private static final float kDefaultFontSize = 14;
    private static final String kThemeResource = "assets/Theme.plist";

    private static PPTheme _currentTheme;

    private final Dictionary _theme;
    private final HashMap<String, Typeface> _typefaces = new HashMap<>();

    private PPTheme()
    {
        _theme = PPConfig.dictionaryWithContentsOfResource(kThemeResource);
    }

    public static synchronized PPTheme currentTheme()
    {
        if (_currentTheme == null)
        {
            _currentTheme = new PPTheme();
        }
        return _currentTheme;
    }

    // Reads the file again, e.g. once a configuration bundle has been applied.
    public static synchronized void reloadTheme()
    {
        _currentTheme = new PPTheme();
    }

    // === Values by key ===

    // 65793 when not set.
    public int colorForKey(String key)
    {
        return colorForKey(key, NotSetColor);
    }

    public int colorForKey(String key, int defaultColor)
    {
        Object value = _theme.objectForKey(key);
        int color = (value instanceof String) ? PPColorUtils.colorFromString((String) value) : NotSetColor;
        return (color != NotSetColor) ? color : defaultColor;
    }

    public boolean booleanForKey(String key, boolean defaultValue)
    {
        return (_theme.objectForKey(key) != null) ? _theme.boolForKey(key) : defaultValue;
    }

    public int intForKey(String key, int defaultValue)
    {
        return (_theme.objectForKey(key) != null) ? _theme.integerForKey(key) : defaultValue;
    }

    public Font fontForKey(String key)
    {
        return fontForKey(key, kDefaultFontSize);
    }

    // The size is in points; the theme's own size, if it gives one, wins.
    public Font fontForKey(String key, float size)
    {
        Object value = _theme.objectForKey(key);
        Dictionary font = (value instanceof Dictionary) ? (Dictionary) value : null;
        String name = (font != null) ? (String) font.objectForKey("Name") : null;
        Object themeSize = (font != null) ? font.objectForKey("Size") : null;
        float points = (themeSize instanceof Number) ? ((Number) themeSize).floatValue() : size;
        return new Font(typefaceNamed(name), points * metrics().scaledDensity);
    }

    // The drawable that the theme names under the key, or 0.
    public int imageForKey(Object key)
    {
        Object name = (key instanceof String) ? _theme.objectForKey((String) key) : null;
        if (!(name instanceof String))
        {
            return 0;
        }
        String resourceName = (String) name;
        int dot = resourceName.lastIndexOf('.');
        return imageForResourceName(dot > 0 ? resourceName.substring(0, dot) : resourceName);
    }

    // The app's drawable of that name, or 0.
    public int imageForResourceName(String name)
    {
        return (name != null && name.length() > 0) ? getResourceID(name, "drawable") : 0;
    }

    public static int getResourceID(String name, String type)
    {
        Context context = Application.context();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    // Loads the typefaces that the theme's fonts name, so that the screens find them ready.
    public void registerContentFonts()
    {
        for (String key : _theme.allKeys())
        {
            Object value = _theme.objectForKey(key);
            if (key.endsWith(".Font") && value instanceof Dictionary)
            {
                typefaceNamed((String) ((Dictionary) value).objectForKey("Name"));
            }
        }
    }

    private synchronized Typeface typefaceNamed(String name)
    {
        if (name == null || name.length() == 0)
        {
            return Typeface.DEFAULT;
        }
        Typeface typeface = _typefaces.get(name);
        if (typeface == null)
        {
            typeface = loadTypeface(name);
            _typefaces.put(name, typeface);
        }
        return typeface;
    }

    // assets/fonts/<name>.ttf or .otf, from the configuration bundle or the app; else the system
    // family of that name (the default one when there is none).
    private static Typeface loadTypeface(String name)
    {
        for (String extension : new String[] {".ttf", ".otf"})
        {
            String file = "fonts/" + name + extension;
            String path = PPConfig.bundlePathForResource("assets/" + file);
            if (path != null)
            {
                return Typeface.createFromFile(path);
            }
            try
            {
                Application.assets().open(file).close();
                return Typeface.createFromAsset(Application.assets(), file);
            }
            catch (IOException e)
            {
                // not in the app's assets with this extension
            }
        }
        return Typeface.create(name, Typeface.NORMAL);
    }

    // === Display ===

    public static boolean isTablet()
    {
        return Application.context().getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone()
    {
        return !isTablet();
    }

    private static DisplayMetrics metrics()
    {
        return Application.context().getResources().getDisplayMetrics();
    }

    public static int dimenResourceValueInPixels(int resourceId)
    {
        return Application.context().getResources().getDimensionPixelSize(resourceId);
    }

    // Pixels per density-independent pixel, rounded.
    public int displayDensity()
    {
        return Math.round(metrics().density);
    }

    // Density-independent pixels to pixels.
    public int scaleToDisplayDensity(int dp)
    {
        return Math.round(dp * metrics().density);
    }

    // A length given for a 768-point-wide screen, scaled to this display's shorter side.
    public int scaleToDisplaySize(float size)
    {
        DisplayMetrics m = metrics();
        return Math.round(size * Math.min(m.widthPixels, m.heightPixels) / 768f);
    }

    // Locks the screen's orientation as the theme says under the key ("portrait", "landscape").
    public void setOrientation(Activity activity, String key)
    {
        Object value = _theme.objectForKey(key);
        String orientation = (value instanceof String) ? ((String) value).toLowerCase(Locale.US) : "";
        switch (orientation)
        {
            case "portrait":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    // === Sizes ===

    public float gridGutter()
    {
        return scaleToDisplayDensity(16);
    }

    public int outerGutter()
    {
        return scaleToDisplayDensity(16);
    }

    public int documentNameLabelHeight()
    {
        return scaleToDisplayDensity(24);
    }

    public int buttonHeight()
    {
        return dimenResourceValueInPixels(R.dimen.cover_button_height);
    }

    // Room under a document's cover for its buttons.
    public int documentButtonsSpace()
    {
        return scaleToDisplayDensity(44);
    }

    public float tocGutter()
    {
        return scaleToDisplayDensity(12);
    }

    public int tocIconMargin()
    {
        return scaleToDisplayDensity(8);
    }

    public int tocIconSize()
    {
        return scaleToDisplayDensity(32);
    }

    public int toolbarHeight()
    {
        return scaleToDisplayDensity(56);
    }

    public int settingsBackgroundColor()
    {
        return colorForKey("Settings.BackgroundColor", Color.WHITE);
    }

    // === Views ===

    // A colour to derive from, for a background that is not set (the screens are white).
    private static int backgroundOrWhite(int color)
    {
        return (color == NotSetColor) ? Color.WHITE : color;
    }

    public Label labelWithName(String name, float size, int backgroundColor)
    {
        Label label = new Label(Application.context());
        styleTextViewWithName(label, name, size, backgroundColor);
        return label;
    }

    // The view's own text size and background are the defaults.
    public void styleTextViewWithName(TextView textView, String name)
    {
        Drawable background = textView.getBackground();
        int color = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : NotSetColor;
        styleTextViewWithName(textView, name, textView.getTextSize() / metrics().scaledDensity, color);
    }

    /**
     * Font name.Font (size in points by default), background name.BackgroundColor when set, text
     * name.TextColor or else black or white against the background (backgroundColor by default).
     */
    public void styleTextViewWithName(TextView textView, String name, float size, int backgroundColor)
    {
        fontForKey(name + ".Font", size).applyToTextView(textView);
        int background = colorForKey(name + ".BackgroundColor");
        if (background != NotSetColor)
        {
            textView.setBackgroundColor(background);
        }
        else
        {
            background = backgroundOrWhite(backgroundColor);
        }
        textView.setTextColor(colorForKey(name + ".TextColor", PPColorUtils.textColorForBackgroundColor(background)));
    }

    public Button buttonWithName(String name, Rect frame, int backgroundColor)
    {
        Button button = new Button(Application.context());
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        int padding = scaleToDisplayDensity(4);
        button.setPadding(padding, 0, padding, 0);
        button.setLayoutParams(new ViewGroup.LayoutParams(Math.round(frame.size.width), Math.round(frame.size.height)));
        styleButtonWithName(button, name, backgroundColor);
        return button;
    }

    /**
     * Background name.BackgroundColor, else PrimaryButton.BackgroundColor, else PrimaryColor, else
     * a contrast to what it stands on (backgroundColor); text name.TextColor, else
     * PrimaryButton.TextColor, else black or white; font name.Font. Pressed and disabled states
     * show lighter.
     */
    public void styleButtonWithName(Button button, String name, int backgroundColor)
    {
        int contrast = PPColorUtils.textColorForBackgroundColor(backgroundOrWhite(backgroundColor));
        int background = colorForKey(name + ".BackgroundColor", colorForKey("PrimaryButton.BackgroundColor", colorForKey("PrimaryColor", contrast)));
        int text = colorForKey(name + ".TextColor", colorForKey("PrimaryButton.TextColor", PPColorUtils.textColorForBackgroundColor(background)));

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, roundedRect(PPColorUtils.highlightColorForColor(background)));
        states.addState(new int[] {-android.R.attr.state_enabled}, roundedRect((background & 0x00ffffff) | 0x60000000));
        states.addState(new int[] {}, roundedRect(background));
        button.setBackground(states);
        button.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                new int[] {(text & 0x00ffffff) | 0x80000000, text}));
        fontForKey(name + ".Font", 16).applyToTextView(button);
        button.setAllCaps(false);
    }

    private GradientDrawable roundedRect(int color)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(scaleToDisplayDensity(4));
        return drawable;
    }

    /**
     * A field of the given background colour, with prefix+"TextColor" (or black or white against
     * it) and prefix+"Font" at fontSize points; borderStyle 0 is no border, any other a line round
     * the field.
     */
    public static void styleEditText(EditText editText, String prefix, int borderStyle, int fontSize, int backgroundColor)
    {
        PPTheme theme = currentTheme();
        int text = theme.colorForKey(prefix + "TextColor", PPColorUtils.textColorForBackgroundColor(backgroundColor));
        theme.fontForKey(prefix + "Font", fontSize).applyToTextView(editText);
        editText.setTextColor(text);
        editText.setHintTextColor((text & 0x00ffffff) | 0x80000000);
        GradientDrawable background = theme.roundedRect(backgroundColor);
        if (borderStyle != 0)
        {
            background.setStroke(theme.scaleToDisplayDensity(1), (text & 0x00ffffff) | 0x60000000);
        }
        editText.setBackground(background);
        int padding = theme.scaleToDisplayDensity(8);
        editText.setPadding(padding, padding, padding, padding);
    }

    public void styleSwitch(Switch aSwitch, String prefix)
    {
        int background = settingsBackgroundColor();
        int on = colorForKey(prefix + ".Switch.TintColor", colorForKey("PrimaryColor", PPColorUtils.textColorForBackgroundColor(background)));
        int off = Color.rgb(0xbd, 0xbd, 0xbd);
        int[][] states = new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}};
        aSwitch.setThumbTintList(new ColorStateList(states, new int[] {on, Color.rgb(0xf5, 0xf5, 0xf5)}));
        aSwitch.setTrackTintList(new ColorStateList(states, new int[] {(on & 0x00ffffff) | 0x80000000, off}));
        aSwitch.setTextColor(colorForKey(prefix + ".TextColor", PPColorUtils.textColorForBackgroundColor(background)));
    }

    // A settings menu row, in the selection's colours when it is the selected row of two panes.
    public void styleSettingsMenuItems(TextView textView, TextView selectedView, boolean twoPaneMode, String prefix)
    {
        boolean selected = twoPaneMode && textView == selectedView;
        int background = selected
                ? colorForKey(prefix + ".SelectionBackgroundColor", PPColorUtils.highlightColorForColor(settingsBackgroundColor()))
                : colorForKey(prefix + ".BackgroundColor", settingsBackgroundColor());
        int text = colorForKey(prefix + (selected ? ".SelectionTextColor" : ".TextColor"), PPColorUtils.textColorForBackgroundColor(background));
        fontForKey(prefix + ".Font", 18).applyToTextView(textView);
        textView.setBackgroundColor(background);
        textView.setTextColor(text);
    }

    public void styleTableOfContentsRefresh(Label label)
    {
        int background = backgroundOrWhite(colorForKey("TableOfContents.BackgroundColor"));
        label.setFont(fontForKey("TableOfContents.Refresh.Font", 12));
        label.setTextColor(colorForKey("TableOfContents.Refresh.TextColor", PPColorUtils.textColorForBackgroundColor(background)));
        label.setGravity(Gravity.CENTER);
    }

    public void styleSearchControl(SearchControl searchControl, String prefix)
    {
        searchControl.setBackgroundColor(colorForKey(prefix + ".Search.BackgroundColor", Color.WHITE));
    }

    public void styleSoundPlayer(SoundPlayerControl soundPlayer, String prefix)
    {
        soundPlayer.setBackgroundColor(colorForKey(prefix + ".Audio.BackgroundColor", Color.WHITE));
    }

    public void styleFullscreenImageView(ImageViewController imageViewController)
    {
        imageViewController.getWindow().setBackgroundDrawable(new ColorDrawable(colorForKey("ImageViewer.BackgroundColor", Color.BLACK)));
    }

    // Adds the theme's text and link colours for prefix to the page (settings web pages).
    public static StringBuilder styleHtmlString(StringBuilder html, String prefix)
    {
        PPTheme theme = currentTheme();
        int background = theme.colorForKey(prefix + ".BackgroundColor", Color.WHITE);
        int text = theme.colorForKey(prefix + ".TextColor", PPColorUtils.textColorForBackgroundColor(background));
        int link = theme.colorForKey(prefix + ".LinkColor", theme.colorForKey("PrimaryColor", text));
        String style = String.format(Locale.US, "<style>body{color:#%06x;} a{color:#%06x;}</style>", text & 0xffffff, link & 0xffffff);
        int head = html.indexOf("</head>");
        html.insert(head >= 0 ? head : 0, style);
        return html;
    }

    // Tints the icon: its shape in the colour.
    public static void setIconForegroundColor(ImageView imageView, int color)
    {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // The colour as the view's background, under a touch ripple (the view's own, if it has one).
    public static void setMaterialBackgroundColor(View view, int color)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            view.setBackgroundColor(color);
            return;
        }
        Drawable background = view.getBackground();
        Drawable layer = (background instanceof RippleDrawable) ? ((RippleDrawable) background).findDrawableByLayerId(android.R.id.background) : null;
        if (layer instanceof ColorDrawable)
        {
            ((ColorDrawable) layer.mutate()).setColor(color);
            background.invalidateSelf();
        }
        else
        {
            int ripple = (PPColorUtils.textColorForBackgroundColor(color) & 0x00ffffff) | 0x33000000;
            view.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), new ColorDrawable(color), null));
        }
    }
}
