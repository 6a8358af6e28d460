package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPColorUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The framework's toolbar: a title or logo, a navigation icon and a row of icons, all named by
 * string. Taps on them go to the delegate's handleIconClick(name). The icons a toolbar carries
 * follow from its view id (see iconNamesForToolbar); each can be made invalid (left out at the
 * next resetIcons), disabled, selected, or given a text or a drawable. An icon shows a drawable
 * named like it when the app has one, else its text; icons that do not fit go to the overflow
 * menu. Colours come from the theme's "<Area>.Toolbar.BackgroundColor" and
 * "<Area>.Toolbar.TintColor" (65793 derives the tint from the background).
 */
public class PPToolbar extends Toolbar
{
    private static final int NotSetColor = 65793;

    private static final HashMap<String, String> DefaultLabels = new HashMap<String, String>();

    static
    {
        String[] labels = {
                "back", "Back",
                "home", "Home",
                "tableofcontents", "Contents",
                "search", "Search",
                "globalsearch", "Search all",
                "audio", "Audio",
                "share", "Share",
                "scrapbooktoggle", "Scrapbook",
                "scrapbookdirecttoggle", "Save",
                "thumbnails", "Pages",
                "textresize", "Text size",
                "nightmodetoggle", "Night",
                "update", "Update",
                "archive", "Archive",
                "wishlist", "Wishlist",
                "reorder", "Edit",
                "filtermenu", "Filters",
                "mediaprevious", "Previous",
                "mediaplay", "Play",
                "medianext", "Next"};
        for (int i = 0; i < labels.length; i += 2)
        {
            DefaultLabels.put(labels[i], labels[i + 1]);
        }
    }

    /**
     * Icons that act on the current document or on its pages: updateToolbarIconsWithContext
     * enables them only when its context holds a document ("KGDocument") or a page control
     * ("KGPagedDocControl").
     */
    private static final List<String> DocumentIcons = Arrays.asList("update", "archive");
    private static final List<String> PageIcons = Arrays.asList("share", "scrapbooktoggle", "scrapbookdirecttoggle",
            "thumbnails", "search", "textresize", "nightmodetoggle", "audio");

    private static class Icon
    {
        final String name;
        boolean valid = true;
        boolean enabled = true;
        boolean selected = false;
        String text;
        Drawable drawable;
        TextView view;
        MenuItem item;

        Icon(String name)
        {
            this.name = name;
        }
    }

    private final LinkedHashMap<String, Icon> _icons = new LinkedHashMap<String, Icon>();
    private PPToolbarDelegate _delegate;
    private String _navigationIconName;
    private int _backgroundColor;
    private int _tintColor;
    private HashMap<String, Object> _iconContext;

    public PPToolbar(Context context)
    {
        super(context);
        initToolbar();
    }

    public PPToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initToolbar();
    }

    public PPToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initToolbar();
    }

    private void initToolbar()
    {
        String toolbarName = "";
        if (getId() != NO_ID)
        {
            try
            {
                toolbarName = getResources().getResourceEntryName(getId());
            }
            catch (android.content.res.Resources.NotFoundException e)
            {
                // An id made in code has no name: the toolbar starts bare.
            }
        }
        String area = themeAreaForToolbar(toolbarName);

        int defaultBackground = (getBackground() instanceof ColorDrawable)
                ? ((ColorDrawable)getBackground()).getColor() : themeColorPrimary();
        int background = defaultBackground;
        int tint = NotSetColor;
        if (!isInEditMode())
        {
            PPTheme theme = PPTheme.currentTheme();
            background = theme.colorForKey(area + ".Toolbar.BackgroundColor", defaultBackground);
            tint = theme.colorForKey(area + ".Toolbar.TintColor", NotSetColor);
        }
        if (background == NotSetColor)
        {
            background = defaultBackground;
        }
        setBackgroundColor(background);
        _tintColor = (tint != NotSetColor) ? tint : PPColorUtils.textColorForBackgroundColor(background);
        setTitleTextColor(_tintColor);

        for (String name : iconNamesForToolbar(toolbarName))
        {
            _icons.put(name, new Icon(name));
        }
        // Pages (thumbnails) only where the reader has a thumbnail view: the strip without the
        // library, the zoomed-out pages with it
        if (PPConfig.sharedConfig().enableDocPicker() && !PPConfig.sharedConfig().enableCanZoomPages())
        {
            _icons.remove("thumbnails");
        }

        setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_navigationIconName != null)
                {
                    iconClicked(_navigationIconName);
                }
            }
        });
        setOnMenuItemClickListener(new OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // Reached for icons in the overflow menu; icons shown on the bar take their taps.
                for (Icon icon : _icons.values())
                {
                    if (icon.item == item)
                    {
                        return iconClicked(icon.name);
                    }
                }
                return false;
            }
        });

        String navigation = navigationIconNameForToolbar(toolbarName);
        if (navigation != null)
        {
            setNavigationIcon(navigation);
        }
        resetIcons();
    }

    /**
     * The theme area whose toolbar colours this toolbar takes.
     */
    private static String themeAreaForToolbar(String toolbarName)
    {
        switch (toolbarName)
        {
            case "documentPickerToolbar":
            case "filtersMenuToolbar":
                return "Picker";
            case "tableOfContentsToolbar":
                return "TableOfContents";
            case "settings_toolbar":
                return "Settings";
            default:
                return "Document";
        }
    }

    /**
     * The icons of each of the app's toolbars, in the order they show, as their screens handle
     * them.
     */
    private static String[] iconNamesForToolbar(String toolbarName)
    {
        switch (toolbarName)
        {
            case "documentToolbar":
                return new String[] {"search", "audio", "share", "scrapbookdirecttoggle", "scrapbooktoggle",
                        "thumbnails", "textresize", "nightmodetoggle", "update", "archive", "wishlist"};
            case "documentPickerToolbar":
                return new String[] {"search", "globalsearch", "wishlist"};
            case "tableOfContentsToolbar":
                return new String[] {"reorder"};
            case "soundsToolbar":
                return new String[] {"mediaprevious", "mediaplay", "medianext"};
            default:
                return new String[0];
        }
    }

    /**
     * The navigation icon a toolbar starts with (the reader sets its own). The library's toolbar
     * opens the filters drawer when the theme uses it instead of the filter bar.
     */
    protected String navigationIconNameForToolbar(String toolbarName)
    {
        switch (toolbarName)
        {
            case "soundsToolbar":
            case "searchToolbar":
            case "settings_toolbar":
                return "back";
            case "documentPickerToolbar":
                return (!isInEditMode() && !PPTheme.currentTheme().booleanForKey("Picker.ShowFilterBar", true)) ? "filtermenu" : null;
            default:
                return null;
        }
    }

    private int themeColorPrimary()
    {
        TypedArray a = getContext().obtainStyledAttributes(new int[] {android.support.v7.appcompat.R.attr.colorPrimary});
        int color = a.getColor(0, 0xff212121);
        a.recycle();
        return color;
    }

    public void setDelegate(PPToolbarDelegate delegate)
    {
        _delegate = delegate;
    }

    private boolean iconClicked(String name)
    {
        return _delegate != null && _delegate.handleIconClick(name);
    }

    // Colours

    @Override
    public void setBackgroundColor(int color)
    {
        _backgroundColor = color;
        super.setBackgroundColor(color);
    }

    public int backgroundColor()
    {
        return _backgroundColor;
    }

    public int tintColor()
    {
        return _tintColor;
    }

    public void setTintColor(int tintColor)
    {
        _tintColor = tintColor;
        setTitleTextColor(tintColor);
        if (_navigationIconName != null)
        {
            setNavigationIcon(_navigationIconName);
        }
        Drawable overflow = getOverflowIcon();
        if (overflow != null)
        {
            overflow.mutate().setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        }
        for (Icon icon : _icons.values())
        {
            applyIcon(icon);
        }
    }

    // Logo and navigation

    /**
     * Shows the logo drawable; 0 removes the logo.
     */
    @Override
    public void setLogo(int resId)
    {
        if (resId == 0)
        {
            setLogo((Drawable)null);
        }
        else
        {
            super.setLogo(resId);
        }
    }

    /**
     * Shows the named navigation icon, whose taps go to the delegate under that name; null removes
     * it.
     */
    public void setNavigationIcon(String name)
    {
        _navigationIconName = name;
        if (name == null)
        {
            setNavigationIcon((Drawable)null);
            return;
        }
        Drawable drawable = drawableNamed(name);
        setNavigationIcon((drawable != null) ? drawable : new LabelDrawable(labelFor(name), _tintColor,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
        setNavigationContentDescription(labelFor(name));
    }

    // Icons

    public void setIconValidity(String name, boolean valid)
    {
        Icon icon = _icons.get(name);
        if (icon != null)
        {
            icon.valid = valid;
        }
    }

    public void setIconEnabledState(String name, boolean enabled)
    {
        Icon icon = _icons.get(name);
        if (icon != null)
        {
            icon.enabled = enabled;
            applyIcon(icon);
        }
    }

    public void setIconSelectedState(String name, boolean selected)
    {
        Icon icon = _icons.get(name);
        if (icon != null)
        {
            icon.selected = selected;
            applyIcon(icon);
        }
    }

    public void setIconText(String name, String text)
    {
        Icon icon = _icons.get(name);
        if (icon != null)
        {
            icon.text = text;
            applyIcon(icon);
        }
    }

    /**
     * Shows the drawable for the icon in place of its text or its default image; it is drawn as
     * given (a PPStateDrawable brings its own colours).
     */
    public void setIconDrawable(String name, PPStateDrawable drawable)
    {
        Icon icon = _icons.get(name);
        if (icon != null)
        {
            icon.drawable = drawable;
            applyIcon(icon);
        }
    }

    /**
     * Rebuilds the row of icons: the valid icons show, in their order, with their states.
     */
    public void resetIcons()
    {
        Menu menu = getMenu();
        menu.clear();
        int order = 0;
        for (final Icon icon : _icons.values())
        {
            icon.item = null;
            icon.view = null;
            if (!icon.valid)
            {
                continue;
            }
            icon.item = menu.add(Menu.NONE, Menu.NONE, order++, labelFor(icon.name));
            icon.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            icon.view = new TextView(getContext());
            icon.view.setGravity(Gravity.CENTER);
            icon.view.setSingleLine(true);
            int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
            icon.view.setPadding(padding, 0, padding, 0);
            icon.view.setMinHeight(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics())));
            icon.view.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    iconClicked(icon.name);
                }
            });
            icon.item.setActionView(icon.view);
            applyIcon(icon);
        }
    }

    /**
     * Refreshes the icons for the reader's current state: icons that act on the document or its
     * pages are enabled only while the context holds them.
     */
    public void updateToolbarIconsWithContext(HashMap<String, Object> context)
    {
        _iconContext = context;
        for (Icon icon : _icons.values())
        {
            applyIcon(icon);
        }
    }

    private boolean contextAllows(Icon icon)
    {
        if (_iconContext == null)
        {
            return true;
        }
        if (DocumentIcons.contains(icon.name))
        {
            return _iconContext.get("KGDocument") != null;
        }
        if (PageIcons.contains(icon.name))
        {
            return _iconContext.get("KGPagedDocControl") != null;
        }
        return true;
    }

    private void applyIcon(Icon icon)
    {
        if (icon.view == null)
        {
            return;
        }
        String label = labelFor(icon.name);
        String text = (icon.text != null) ? icon.text : label;
        boolean enabled = icon.enabled && contextAllows(icon);

        Drawable drawable = icon.drawable;
        if (drawable == null && icon.text == null)
        {
            drawable = drawableNamed(icon.name);
        }
        TextView view = icon.view;
        if (drawable != null)
        {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            view.setCompoundDrawables(drawable, null, null, null);
            view.setText(null);
        }
        else
        {
            view.setCompoundDrawables(null, null, null, null);
            view.setText(text);
        }
        view.setContentDescription(text);
        view.setTextColor(new ColorStateList(
                new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                new int[] {(_tintColor & 0x00ffffff) | 0x66000000, _tintColor}));
        view.setBackground(selectionBackground());
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1.0f : 0.4f);
        view.setSelected(icon.selected);

        icon.item.setTitle(text);
        icon.item.setEnabled(enabled);
        icon.item.setCheckable(icon.selected);
        icon.item.setChecked(icon.selected);
    }

    /**
     * A faint tint behind a selected or pressed icon.
     */
    private Drawable selectionBackground()
    {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable((_tintColor & 0x00ffffff) | 0x22000000));
        background.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable((_tintColor & 0x00ffffff) | 0x33000000));
        background.addState(new int[] {}, new ColorDrawable(0));
        return background;
    }

    /**
     * The app's drawable named like the icon, tinted, or null when it has none.
     */
    private Drawable drawableNamed(String name)
    {
        int resId = isInEditMode() ? 0 : PPTheme.currentTheme().imageForResourceName(name);
        if (resId == 0)
        {
            return null;
        }
        Drawable drawable = getContext().getDrawable(resId).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(_tintColor, PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    private static String labelFor(String name)
    {
        String label = DefaultLabels.get(name);
        return (label != null) ? label : name;
    }

    /**
     * A navigation icon drawn as its text label.
     */
    private static class LabelDrawable extends Drawable
    {
        private final String _text;
        private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        LabelDrawable(String text, int color, float textSize)
        {
            _text = text;
            _paint.setColor(color);
            _paint.setTextSize(textSize);
            _paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public int getIntrinsicWidth()
        {
            return Math.round(_paint.measureText(_text));
        }

        @Override
        public int getIntrinsicHeight()
        {
            return Math.round(_paint.getFontSpacing());
        }

        @Override
        public void draw(Canvas canvas)
        {
            android.graphics.Rect b = getBounds();
            Paint.FontMetrics fm = _paint.getFontMetrics();
            canvas.drawText(_text, b.exactCenterX(), b.exactCenterY() - (fm.ascent + fm.descent) / 2, _paint);
        }

        @Override
        public void setAlpha(int alpha)
        {
            _paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter)
        {
            _paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
