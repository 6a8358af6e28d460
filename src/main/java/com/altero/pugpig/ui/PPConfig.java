package com.altero.pugpig.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.BuildConfig;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's configuration: assets/Config.plist, or its copy in the active configuration bundle
 * (PPDynamicBundleManager), read once and kept until reloadConfig. Also the versions of the
 * framework (BuildConfig) and of the app (its package), and details of the device.
 */
public class PPConfig
{
    private static final String kConfigResource = "assets/Config.plist";
    private static final Pattern kLeadingVersion = Pattern.compile("^[0-9]+(\\.[0-9]+)*");

    private static PPConfig _sharedConfig;

    private final Dictionary _config;

    private PPConfig()
    {
        _config = dictionaryWithContentsOfResource(kConfigResource);
    }

    public static synchronized PPConfig sharedConfig()
    {
        if (_sharedConfig == null)
        {
            _sharedConfig = new PPConfig();
        }
        return _sharedConfig;
    }

    // Reads the file again, e.g. once a configuration bundle has been applied.
    public static synchronized void reloadConfig()
    {
        _sharedConfig = new PPConfig();
    }

    // === Values by key ===

    public String stringForKey(String key)
    {
        Object value = _config.objectForKey(key);
        return (value instanceof String) ? (String) value : null;
    }

    public boolean booleanForKey(String key)
    {
        return _config.boolForKey(key);
    }

    // An empty dictionary when the key is missing.
    public Dictionary dictionaryForKey(String key)
    {
        Object value = _config.objectForKey(key);
        return (value instanceof Dictionary) ? (Dictionary) value : new Dictionary();
    }

    private boolean booleanForKey(String key, boolean defaultValue)
    {
        return (_config.objectForKey(key) != null) ? _config.boolForKey(key) : defaultValue;
    }

    private int intForKey(String key, int defaultValue)
    {
        return (_config.objectForKey(key) != null) ? _config.integerForKey(key) : defaultValue;
    }

    @SuppressWarnings("unchecked")
    private <T> ArrayList<T> arrayForKey(String key)
    {
        Object value = _config.objectForKey(key);
        return (value instanceof ArrayList) ? (ArrayList<T>) value : null;
    }

    // === Feeds and providers ===

    // The OPDS feeds, each a Dictionary with "Name" and "URL"; null when none are configured.
    public ArrayList endpoints()
    {
        return arrayForKey("OPDS Feeds");
    }

    // Each a Dictionary with "Class" (a BaseFragment) and "Title", and for account providers
    // "Authorisation Provider" and "Logged In Title".
    public ArrayList<Dictionary> accountProviders()
    {
        return arrayForKey("Account Providers");
    }

    public ArrayList<Dictionary> settingsProviders()
    {
        return arrayForKey("Settings Providers");
    }

    // Each a Dictionary with "Class" (a PPDocumentFilter) and its parameters; null when the
    // library is to use the standard filters.
    public ArrayList<Dictionary> filterProviders()
    {
        return arrayForKey("Filter Providers");
    }

    // Table of contents type (a toc_style category's "type") to provider class name.
    public Dictionary tocProviders()
    {
        return dictionaryForKey("TableOfContents Providers");
    }

    // Analytics class name to its parameters.
    public Dictionary analyticsDictionary()
    {
        return dictionaryForKey("Analytics");
    }

    // The push provider's "Class" and parameters, a copy the caller may change.
    public Dictionary pushProviderDictionary()
    {
        Dictionary copy = new Dictionary();
        Dictionary push = dictionaryForKey("Push Provider");
        for (String key : push.allKeys())
        {
            copy.setObject(push.objectForKey(key), key);
        }
        return copy;
    }

    // "Fields" (specs "behaviour:name:label"), "Allow Skip" and "Rules".
    public Dictionary userDetails()
    {
        return dictionaryForKey("User Details");
    }

    // === Features ===

    public static boolean isDevelopmentMode()
    {
        return sharedConfig().booleanForKey("Development Mode");
    }

    public boolean enableDocPicker()
    {
        return booleanForKey("Enable Doc Picker", true);
    }

    public boolean enableAutoDocumentOpen()
    {
        return booleanForKey("Enable Auto Document Open", false);
    }

    public boolean enableAutoOpenToC()
    {
        return booleanForKey("Enable Auto Open ToC", false);
    }

    public boolean enableCanZoomPages()
    {
        return booleanForKey("Enable Can Zoom Pages", false);
    }

    public boolean enableDownloadNotifications()
    {
        return booleanForKey("Enable Download Notifications", true);
    }

    public boolean enableNightMode()
    {
        return booleanForKey("Enable Night Mode", false);
    }

    public boolean enableOnlineSearch()
    {
        return booleanForKey("Enable Online Search", false);
    }

    public boolean enableReset()
    {
        return booleanForKey("Enable Reset", false);
    }

    public boolean enableScrapbooking()
    {
        return booleanForKey("Enable Scrapbooking", false);
    }

    public boolean enableTextResize()
    {
        return booleanForKey("Enable Text Resize", true);
    }

    public boolean enableAnalyticsOptOut()
    {
        return booleanForKey("Enable Analytics Opt Out", false);
    }

    public boolean hidePoweredByPugpig()
    {
        return booleanForKey("Hide Powered By Pugpig", false);
    }

    public boolean openLinksInExternalBrowser()
    {
        return booleanForKey("Open Links In External Browser", false);
    }

    // "Always", "Auto" or "AutoTop"; Auto when not set.
    public PPToolbarVisibility toolbarVisibility()
    {
        String name = stringForKey("Toolbar Visibility");
        for (PPToolbarVisibility visibility : PPToolbarVisibility.values())
        {
            if (visibility.name().equalsIgnoreCase(name))
            {
                return visibility;
            }
        }
        return PPToolbarVisibility.Auto;
    }

    // The content text sizes offered, as scales of the normal size; [1] when not set.
    public ArrayList<Float> fontSizes()
    {
        ArrayList<Float> sizes = new ArrayList<>();
        ArrayList<Object> values = arrayForKey("Font Sizes");
        if (values != null)
        {
            for (Object value : values)
            {
                if (value instanceof Number)
                {
                    sizes.add(((Number) value).floatValue());
                }
            }
        }
        if (sizes.isEmpty())
        {
            sizes.add(1.0f);
        }
        return sizes;
    }

    // The archiving periods offered, in days.
    public int[] autoArchiveDurations()
    {
        ArrayList<Integer> days = new ArrayList<>();
        ArrayList<Object> values = arrayForKey("Auto Archive Durations");
        if (values != null)
        {
            for (Object value : values)
            {
                if (value instanceof Number)
                {
                    days.add(((Number) value).intValue());
                }
            }
        }
        int[] durations = new int[days.size()];
        for (int i = 0; i < durations.length; i++)
        {
            durations[i] = days.get(i);
        }
        return durations;
    }

    // In days; 0 is never.
    public int defaultAutoArchiveDuration()
    {
        return intForKey("Default Auto Archive Duration", 0);
    }

    // After this long away an issue opens at its first page again; 0 is never.
    public int returnToFrontPageTimeoutInSeconds()
    {
        return intForKey("Return To Front Page Timeout", 0);
    }

    // How the pages of the document are split into panes, by its pane_model category.
    public Class paneManagerClassForDocument(Document document)
    {
        String model = (document != null) ? document.categoryWithScheme("http://schema.pugpig.com/pane_model") : null;
        if ("horizontal".equalsIgnoreCase(model))
        {
            return VariablePanePartitioning.class;
        }
        if ("vertical".equalsIgnoreCase(model))
        {
            return VerticalVariablePanePartitioning.class;
        }
        return SinglePanePartitioning.class;
    }

    // The store the app is published in, as the configuration server names it ("google",
    // "amazon").
    public String storeName()
    {
        String name = stringForKey("Store Name");
        return (name != null && name.length() > 0) ? name : "google";
    }

    // The key that Google Play purchases are checked with; null when none is configured.
    public String googlePlayPublicKey()
    {
        return stringForKey("Google Play Public Key");
    }

    public String debugLogEmailAddress()
    {
        return stringForKey("Debug Log Email Address");
    }

    public boolean hasCustomDebugLogEmailAddress()
    {
        String address = debugLogEmailAddress();
        return address != null && address.trim().length() > 0;
    }

    // === Versions and device ===

    // The framework's version and revision, e.g. "2.7.2 (a3336e3)".
    public static String versionName()
    {
        return versionString() + " (" + versionBuild() + ")";
    }

    public static String versionString()
    {
        return BuildConfig.KG_VERSION_NAME;
    }

    public static String versionBuild()
    {
        return BuildConfig.KG_GIT_HASH;
    }

    /**
     * The app's version name; numericOnly keeps only its leading dotted number (e.g. "1.4.2" of
     * "1.4.2-beta"), "0" when it has none, for comparing versions.
     */
    public static String appVersionName(boolean numericOnly)
    {
        PackageInfo info = packageInfo();
        String name = (info != null && info.versionName != null) ? info.versionName : "";
        if (numericOnly)
        {
            Matcher m = kLeadingVersion.matcher(name.trim());
            return m.find() ? m.group() : "0";
        }
        return name;
    }

    // The app's name, version name and version code, e.g. "Physics World 1.4.2 (142)".
    public static String appVersionExpanded(boolean numericOnly)
    {
        PackageInfo info = packageInfo();
        Context context = Application.context();
        String appName = (context != null) ? context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() : PPAppUtils.packageName();
        return String.format(Locale.US, "%s %s (%d)", appName, appVersionName(numericOnly), info != null ? info.versionCode : 0);
    }

    // The application's meta-data, "key=value" pairs.
    public static String appMetaData()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            Context context = Application.context();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null)
            {
                for (String key : metaData.keySet())
                {
                    sb.append(sb.length() > 0 ? ", " : "").append(key).append('=').append(metaData.get(key));
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            sb.append("unavailable");
        }
        return sb.toString();
    }

    // e.g. "15 (API 35)".
    public static String androidVersion()
    {
        return String.format(Locale.US, "%s (API %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }

    // e.g. "Google Pixel 7, 1080x2400 at 2.6x, phone".
    public static String deviceInfo()
    {
        DisplayMetrics metrics = Application.context().getResources().getDisplayMetrics();
        return String.format(Locale.US, "%s %s, %dx%d at %.1fx, %s", Build.MANUFACTURER, Build.MODEL,
                metrics.widthPixels, metrics.heightPixels, metrics.density, PPTheme.isTablet() ? "tablet" : "phone");
    }

    // The system web view's package and version.
    public static String webViewVersion()
    {
        PackageInfo info = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WebView.getCurrentWebViewPackage() : null;
        return (info != null) ? info.packageName + " " + info.versionName : "unknown";
    }

    private static PackageInfo packageInfo()
    {
        try
        {
            Context context = Application.context();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    // === Reading the property lists (Config.plist, Theme.plist) ===

    /**
     * The dictionary of the property list at the resource path (e.g. "assets/Config.plist") in
     * the active configuration bundle, or else in the app's assets; empty when neither reads.
     */
    static Dictionary dictionaryWithContentsOfResource(String resource)
    {
        String path = bundlePathForResource(resource);
        URL url = (path != null) ? URLUtils.fileURLWithPath(path) : assetURL(resource.substring(resource.indexOf('/') + 1));
        Object plist = PropertyList.withContentsOfURL(url);
        return (plist instanceof Dictionary) ? (Dictionary) plist : new Dictionary();
    }

    // The file's path in the active configuration bundle, or null.
    static String bundlePathForResource(String resource)
    {
        try
        {
            return PPDynamicBundleManager.pathForResource(resource);
        }
        catch (NullPointerException e)
        {
            // The bundle manager has not loaded yet (early in the start): the app's own file counts.
            return null;
        }
    }

    // A URL whose stream is the app's asset.
    private static URL assetURL(final String name)
    {
        try
        {
            return new URL("file", "", -1, "/android_asset/" + name, new URLStreamHandler()
            {
                @Override
                protected URLConnection openConnection(URL url)
                {
                    return new URLConnection(url)
                    {
                        @Override
                        public void connect()
                        {
                            connected = true;
                        }

                        @Override
                        public InputStream getInputStream() throws IOException
                        {
                            return Application.assets().open(name);
                        }
                    };
                }
            });
        }
        catch (MalformedURLException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
