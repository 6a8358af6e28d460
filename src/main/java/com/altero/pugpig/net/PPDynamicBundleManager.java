/*
 * Manages a downloadable configuration bundle whose files (config, theme, strings) stand in for
 * the app's built-in ones. loadDynamicBundle builds the shared instance, reads the persisted
 * active version and applies it. updateBundle fetches a properties JSON from the remote domain and
 * picks a version. If that version differs, it downloads a zip, unpacks it into a working folder,
 * validates it and moves it into a per-version folder under the caches directory.
 * isUpdatingBundle, guarded by lock, allows one update chain at a time and blocks applying during
 * one. Every static method except revertToDefaultBundle dereferences the shared instance, so
 * loadDynamicBundle must run first.
 */
package com.altero.pugpig.net;

import android.content.Context;
import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class PPDynamicBundleManager
{
    /**
     * Paths relative to a bundle folder; each file is optional, is checked by validateBundle when
     * present, and the strings file also feeds loadLocalizingBundle.
     */
    private final static String STRINGS_XML_PATH = "res/values/strings.xml";
    private final static String CONFIG_PLIST_PATH = "assets/Config.plist";
    private final static String THEME_PLIST_PATH = "assets/Theme.plist";

    /**
     * Rooted at basePath; holds the properties JSON and config zips keyed by URL and decides
     * whether a URL is stale.
     */
    private PPFileURLCache cache;
    
    /**
     * Version to use, persisted in the bundleconfig file; 0 means the built-in resources.
     */
    private long activeBundleVersion;
    /**
     * Version last applied in this process; applyActiveBundleImpl compares it with
     * activeBundleVersion, and clearOldBundles keeps both folders.
     */
    private long loadedBundleVersion;
    
    /**
     * When set, the properties fetch skips the staleness check and reads "latest_version".
     */
    private boolean previewMode;
    /**
     * True from the moment an update starts until the last callback of its download chain
     * finishes; read and written only under lock.
     */
    private boolean isUpdatingBundle;
    /**
     * Raised when a bundle is applied or installed; loadLocalizingBundle consumes and clears it.
     */
    private boolean newContentsAvailable;
    /**
     * Host for all remote URLs; null disables updateBundle.
     */
    private String domain;
    
    /**
     * Guards only isUpdatingBundle.
     */
    private final Object lock = new Object();

    // C-tor
    private PPDynamicBundleManager()
    {
        previewMode = false;
        isUpdatingBundle = false;
        newContentsAvailable = false;
        domain = null;
        
        Context context = Application.context();
        // An empty resource becomes null, so the single null check in updateBundle covers both a
        // missing and an empty domain.
        domain = context.getString(R.string.pugpig_remote_config_domain);
        if (TextUtils.isEmpty(domain))
        {
            domain = null;
        }
        // Directories are created before the cache is initialised on basePath.
        FileManager.createDirectoryAtPath(bundlePath(), true);
        FileManager.createDirectoryAtPath(basePath(), true);
        cache = new PPFileURLCache().initWithPath(basePath());
    }
    
    // Global instance
    private static PPDynamicBundleManager PPSharedDynamicBundleManager = null;
    
    // Init call
    private void init()
    {
        // The persisted version must be loaded first; force makes applyActiveBundleImpl apply it
        // whatever loadedBundleVersion holds.
        loadConfig();
        applyActiveBundle(true);
    }

    // On incipient startup
    public static void loadDynamicBundle()
    {
        // Any earlier instance is replaced, and the new one starts with loadedBundleVersion 0.
        PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPSharedDynamicBundleManager.init();
    }

    // Set a flag that will force the fetched properties to use the latest pending version and always fetch
    public static void setPreviewMode(boolean previewMode)
    {
        // If the mode has changed force an update immediately
        if (previewMode != PPSharedDynamicBundleManager.previewMode)
        {
            // Stored before updateBundle so that updateProperties reads the new mode; turning it
            // on with active 5 and latest 7 leads to a fetch of version 7.
            PPSharedDynamicBundleManager.previewMode = previewMode;
            PPDynamicBundleManager.updateBundle();
        }
    }

    public static boolean previewMode()
    {
        return PPSharedDynamicBundleManager.previewMode;
    }

    public static void updateBundle()
    {
        // Without a domain the call does nothing.
        if (PPSharedDynamicBundleManager.domain != null)
        {
            // Test-and-set under the lock, so a second caller during a running update returns at
            // once.
            synchronized(PPSharedDynamicBundleManager.lock)
            {
                if (PPSharedDynamicBundleManager.isUpdatingBundle)
                {
                    return;
                }
                PPSharedDynamicBundleManager.isUpdatingBundle = true;
            }
            
            // False means no download was started (properties fresh and not in preview), so the
            // flag is released here; otherwise the download callbacks release it.
            if (!PPSharedDynamicBundleManager.updateProperties())
            {
                synchronized(PPSharedDynamicBundleManager.lock)
                {
                    PPSharedDynamicBundleManager.isUpdatingBundle = false;
                }
            }
        }
    }

    // === Implementation ===
    
    public static boolean applyActiveBundle(boolean force)
    {
        synchronized(PPSharedDynamicBundleManager.lock)
        {
            // While an update runs, the active version and the bundle folders may change, so
            // nothing is applied and false is returned.
            if (PPSharedDynamicBundleManager.isUpdatingBundle)
            {
                return false;
            }
        }
        return PPSharedDynamicBundleManager.applyActiveBundleImpl(force);
    }
    
    public static void revertToDefaultBundle()
    {
        // Replaces the shared instance with default values and clears down
        // any dynamic bundles we may have downloaded.
        PPLog.Log("Forced reset to internal bundle");
        // The fresh instance has both versions at 0, previewMode off and no pending flags.
        PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPSharedDynamicBundleManager.activeBundleVersion = 0;
        // With version 0, synchronize deletes the persisted config file.
        PPSharedDynamicBundleManager.synchronize();
        // With both versions 0, only a folder named "0" would be kept, so each version folder and
        // its cached zip entry are removed.
        PPSharedDynamicBundleManager.clearOldBundles();
    }

    public static String pathForResource(String resource)
    {
        // Resolves against the active version, not the loaded one; with active 12 and
        // "assets/Theme.plist" the result is <caches>/PPAppBundles/Bundles/12/assets/Theme.plist,
        // or null if that file is absent.
        String bundlePath = StringUtils.stringByAppendingPathComponent(PPSharedDynamicBundleManager.bundlePathForVersion(PPSharedDynamicBundleManager.activeBundleVersion), resource);
        return !TextUtils.isEmpty(bundlePath) && FileManager.fileExistsAtPath(bundlePath) ? bundlePath : null;
    }
    
    // === Private methods ===

    private boolean applyActiveBundleImpl(boolean force)
    {
        // Applies only a positive version, and then only when forced or when it differs from the
        // version already loaded.
        if (activeBundleVersion > 0 && (force || loadedBundleVersion != activeBundleVersion))
        {
            String bundlePath = bundlePathForVersion(activeBundleVersion);
            
            if (bundlePath != null)
            {
                // The folder is validated again before use.
                if (validateBundle(bundlePath))
                {
                    // Raised so that loadLocalizingBundle, which checks and clears it, installs
                    // the string overrides.
                    newContentsAvailable = true;
                    loadLocalizingBundle();
                    PPLog.Log("PPDynamicBundleManager: Dynamic bundle %s loaded on startup", activeBundleVersion);
                    // Recorded after loading so that later unforced calls with the same version do
                    // nothing.
                    loadedBundleVersion = activeBundleVersion;
                    return true;
                }
                else
                {
                    PPLog.Log("PPDynamicBundleManager: WARNING: Dynamic bundle %s failed to load on startup; falling back to defaults", activeBundleVersion);
                    // Falls back to the loaded version and persists it; with loaded 0 and an
                    // invalid active 9, active becomes 0 and the config file is deleted.
                    activeBundleVersion = loadedBundleVersion;
                    synchronize();
                }
            }
        }
        return false;
    }

    // Download the dynamic bundle in a non-blocking fashion.
    @SuppressWarnings("unchecked")
    private boolean updateProperties()
    {
        // True means a download was started and its callback now owns clearing isUpdatingBundle.
        boolean result = false;

        URL url = URLUtils.URLWithString(PPStringUtils.machineFormat("https://%s/Publish_properties.json", domain));
        // Preview mode always refetches; otherwise the cache decides by staleness.
        if (previewMode ||
            PPSharedDynamicBundleManager.cache.isURLStale(url))
        {
            PPSharedDynamicBundleManager.cache.downloadURL(url, new RunnableWith<Boolean>()
            {
                @Override
                public void run(Boolean succeeded)
                { 
                    // Becomes true only when updateConfigurationWithVersion started a zip
                    // download; that download's callback then clears the flag instead of this one.
                    boolean wouldUpdateBundle = false;
                    
                    if (!succeeded)
                    {
                        // On failure don't change anything
                        PPLog.Log("PPDynamicBundleManager: Properties update failed: fetch");
                    }
                    else
                    {
                        String propsPath = PPSharedDynamicBundleManager.cache.filePathForURL(url);
                        // A missing path or zero-byte file counts as no data and changes nothing.
                        if (TextUtils.isEmpty(propsPath) || FileManager.fileSize(propsPath) == 0)
                        {
                            // The URL probably didn't exist in the cache. Make no changes.
                            PPLog.Log("PPDynamicBundleManager: Properties update failed: empty");
                        }
                        else
                        {
                            byte[] data = DataUtils.dataWithContentsOfFile(propsPath);
                            if (data != null)
                            {
                                // {"min_supported_build_versions": {"min_build_version_ANDROIDTEST": "1"},
                                //  "latest_version": 0,
                                //  "active_version": 0}
                                
                                // "active_version" is the one that we care most about. In preview mode we'll
                                // use "latest_version" instead. 
                                String jsonText = StringUtils.stringWithData(data, "UTF-8");
                                
                                try
                                {
                                    JSONObject json = new JSONObject(jsonText);
                                    // When the object is present, the entry for this store name
                                    // (empty string if missing) is saved to user defaults and the
                                    // app is asked to show its update request.
                                    JSONObject bundleVersions = json.optJSONObject("min_supported_build_versions");
                                    if (bundleVersions != null)
                                    {
                                        String name = "min_build_version_" + PPConfig.sharedConfig().storeName();
                                        String minSupportedVersion = bundleVersions.optString(name, "");
                                        
                                        UserDefaults settings = new UserDefaults();
                                        settings.setObject(minSupportedVersion, "PPMinSupportedVersion");
                                        settings.synchronize();
                                        
                                        PPLog.Log("Properties update set minimum supported version to %s", minSupportedVersion);
                                        
                                        ((AppDelegate)Application.delegate()).showApplicationUpdateRequest();
                                    }
                                    
                                    String key = previewMode ? "latest_version" : "active_version";
                                    // A missing or non-numeric value reads as 0, which takes the
                                    // reset branch.
                                    long jsonActiveBundleVersion = json.optLong(key, 0);
                                    
                                    if (jsonActiveBundleVersion > 0)
                                    {
                                        wouldUpdateBundle = updateConfigurationWithVersion(jsonActiveBundleVersion);
                                    }
                                    else
                                    {
                                        // A zero or missing bundle reverts to the internal bundles
                                        PPLog.Log("PPDynamicBundleManager: Properties update forcing reset to internal bundle");
                                        // Only the pointer is reset and persisted; folders stay
                                        // until clearOldBundles runs, and loadedBundleVersion is
                                        // unchanged.
                                        PPSharedDynamicBundleManager.activeBundleVersion = 0;
                                        PPSharedDynamicBundleManager.synchronize();
                                    }
                                }
                                catch (JSONException e)
                                {
                                    // Malformed JSON leaves every state unchanged.
                                    PPLog.Log("PPDynamicBundleManager: Properties update failed: malformed %s", e.getLocalizedMessage());
                                }
                            }
                        }
                    }
                    
                    synchronized(PPSharedDynamicBundleManager.lock)
                    {
                        // Ends the chain here unless a zip download is still pending.
                        if (!wouldUpdateBundle)
                        {
                            PPSharedDynamicBundleManager.isUpdatingBundle = false;
                        }
                    }
                }
            });
            result = true;
        }
        
        return result;
    }

    // Fetch and install new config
    private boolean updateConfigurationWithVersion(final long bundleVersion)
    {
        // True only when a zip download was started.
        boolean result;
        
        // Requesting the version already active downloads nothing.
        if (activeBundleVersion == bundleVersion)
        {
            // The active bundle is already the latest
            PPLog.Log("PPDynamicBundleManager: NOT updating bundle %s (it's already active)", bundleVersion);
            result = false;
        }
        else
        {
            // Request config download and cache
            String path = "publish/config/%s/%s/config.zip";
            final URL url = URLUtils.URLWithString(PPStringUtils.machineFormat("https://%s/" + path, domain, bundleVersion, PPConfig.sharedConfig().storeName()));
            // A fresh cached entry means no download, and false lets the properties callback clear
            // the flag.
            result = PPSharedDynamicBundleManager.cache.isURLStale(url);
            if (result)
            {
                PPLog.Log("PPDynamicBundleManager: Updating bundle %s from %s", bundleVersion, url.toExternalForm());
                
                PPSharedDynamicBundleManager.cache.downloadURL(url, new RunnableWith<Boolean>()
                {
                    @Override
                    public void run(Boolean succeeded)
                    {
                        // On failure only the cleanup at the end runs.
                        if (!succeeded)
                        {
                            // Do nothing if the fetch failed
                            // The model will be updated only if the download succeeded
                        }
                        else
                        {
                            String zipPath = PPSharedDynamicBundleManager.cache.filePathForURL(url);
                            
                            // A zero size means an earlier run of this callback already unpacked
                            // and emptied this zip, so only the pointer moves.
                            if (FileManager.fileSize(zipPath) > 0)
                            {
                                // Unzip
                                String bundlePath = PPSharedDynamicBundleManager.workingPath();
                                // The working folder is recreated empty so files left by an
                                // earlier unpack cannot mix into this bundle.
                                FileManager.removeItemAtPath(bundlePath);
                                FileManager.createDirectoryAtPath(bundlePath, true);
                                
                                if (!PPSharedDynamicBundleManager.cache.unzipURL(url, bundlePath))
                                {
                                    PPLog.Log("PPDynamicBundleManager: Bundle update %s failed: bad zip", bundleVersion);
                                }
                                else
                                {
                                    // Ensure the unpacked directory will be valid
                                    if (PPSharedDynamicBundleManager.validateBundle(bundlePath))
                                    {
                                        // Move the unzipped folder
                                        String versionPath = PPSharedDynamicBundleManager.bundlePathForVersion(bundleVersion);
                                        // The folder is moved before the version is persisted, so
                                        // the stored version points to an existing folder.
                                        FileManager.moveItemAtPath(bundlePath, versionPath);
                                        PPSharedDynamicBundleManager.activeBundleVersion = bundleVersion;
                                        PPSharedDynamicBundleManager.synchronize();
                                        // The outer instance is the shared one unless
                                        // revertToDefaultBundle replaced it in the meantime.
                                        PPDynamicBundleManager.this.newContentsAvailable = true;
                                        PPLog.Log("PPDynamicBundleManager: Bundle update %s installed and will be used on next restart", bundleVersion);
                                    }
                                    else
                                    {
                                        PPLog.Log("PPDynamicBundleManager: Bundle update %s failed with invalid bundle", bundleVersion);
                                    }
                                }
                                // Empty the cached zip once it has been processed
                                PPSharedDynamicBundleManager.cache.setData(new byte[]{}, url);
                            }
                            else
                            {
                                // There was no bundled payload. Simply move the active pointer to the
                                // given bundle.
                                    
                                PPSharedDynamicBundleManager.activeBundleVersion = bundleVersion;
                                PPSharedDynamicBundleManager.synchronize();
                                PPDynamicBundleManager.this.newContentsAvailable = true;
                                PPLog.Log("PPDynamicBundleManager: Bundle update %s already available and will be used on next restart", bundleVersion);
                            }
                        }
                        // whether successful or not, delete any old bundles if they exist
                        PPDynamicBundleManager.this.clearOldBundles();
                        
                        synchronized(PPSharedDynamicBundleManager.lock)
                        {
                            // The download chain ends here, so the next updateBundle may start.
                            PPSharedDynamicBundleManager.isUpdatingBundle = false;
                        }
                    }
                });
            }
        }
        return result;
    }

    /* on completion of an unzip, we have a bundle of config-files within the cache directory.
     this method does a quick sanity check of those files to ensure some properties are correctly
     set. Each file is optional, but must be valid if present. */
    @SuppressWarnings("unchecked")
    private boolean validateBundle(String bundlePath)
    {
        // Checks run in order (config, theme, strings), and each is skipped once one has failed; a
        // null path fails at once.
        boolean foundFail = false;
        
        if (bundlePath != null)
        {
            String configPlistPath = StringUtils.stringByAppendingPathComponent(bundlePath, CONFIG_PLIST_PATH);
            if (FileManager.fileExistsAtPath(configPlistPath))
            {
                /* check if the domain of the OPDS URL is correctly set */
                try
                {
                    // Only the first feed is checked; a missing key, wrong type, empty list or bad
                    // URL throws, is caught below and fails the bundle.
                    Dictionary configPlist = (Dictionary)PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + configPlistPath));
                    ArrayList<Dictionary> feedsList = (ArrayList<Dictionary>)configPlist.objectForKey("OPDS Feeds");
                    Dictionary feed = feedsList.get(0);
                    String opdsUrl = (String)(feed.objectForKey("URL"));

                    URL url = URLUtils.URLWithString(opdsUrl);
                    // This local shadows the domain field.
                    String domain = url.getHost();
                    // A URL with no host, such as a relative one, fails.
                    if (domain == null || domain.isEmpty())
                    {
                        foundFail = true;
                    }
                }
                catch (Exception e)
                {
                    PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", configPlistPath, e.getLocalizedMessage());
                    foundFail = true;
                }
            }
            if (!foundFail)
            {
                String themePlistPath = StringUtils.stringByAppendingPathComponent(bundlePath, THEME_PLIST_PATH);
                if (FileManager.fileExistsAtPath(themePlistPath))
                {
                    /* reject bundles whose publication theme color is set to 0x010101 */
                    try
                    {
                        Dictionary themePlist = (Dictionary)PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + themePlistPath));
                        String primaryColor = (String)(themePlist.objectForKey("PrimaryColor"));
                        // The parsed colour value is compared as a number.
                        long value = PPColorUtils.colorFromString(primaryColor);
                        if (value == 0x010101)
                        {
                            foundFail = true;
                        }
                    }
                    catch (Exception e)
                    {
                        PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", themePlistPath, e.getLocalizedMessage());
                        foundFail = true;
                    }
                }
            }
            if (!foundFail)
            {
                String stringsXmlPath = StringUtils.stringByAppendingPathComponent(bundlePath, STRINGS_XML_PATH);
                if (FileManager.fileExistsAtPath(stringsXmlPath))
                {
                    // The table of contents header string must be present and non-empty
                    Map<String, String> localizedStrings = loadLocalizedStringsFromFile(stringsXmlPath);
                    // A null map, or no non-empty entry under the table of contents header's
                    // resource name, fails the bundle.
                    if (localizedStrings == null || TextUtils.isEmpty(localizedStrings.get(PPStringUtils.stringName(R.string.pugpig_label_tableofcontents_header))))
                    {
                        foundFail = true;
                    }
                }
            }
        }
        else
        {
            foundFail = true;
        }
        
        return !foundFail;
    }

    // Delete all old bundles
    private void clearOldBundles()
    {
        // Inspect all folders in the bundle cache directory. Work out if each is needed or stale
        String activePath = bundlePathForVersion(activeBundleVersion);
        // Both paths are built the same way as the listed folder paths, so string equality matches
        // them.
        String loadedPath = bundlePathForVersion(loadedBundleVersion);
        
        // Example: with active 9, loaded 7 and folders 5, 7, 9, only 5 is removed.
        for (String path : FileManager.contentsOfDirectoryAtPath(bundlePath()))
        {
            String fullPath = StringUtils.stringByAppendingPathComponent(bundlePath(), path);
            
            // Check it's not the active or loaded bundle file
            if (!TextUtils.equals(fullPath, activePath) && !TextUtils.equals(fullPath, loadedPath))
            {
                FileManager.removeItemAtPath(fullPath);
                
                // Remove the cache entry for bundles that aren't active.
                String versionString = StringUtils.stringLastPathComponent(fullPath);
                String pathTemplate = "publish/config/%s/%s/config.zip";
                URL url = URLUtils.URLWithString(PPStringUtils.machineFormat("https://%s/" + pathTemplate, domain, versionString, PPConfig.sharedConfig().storeName()));
                PPSharedDynamicBundleManager.cache.removeURL(url);
                PPLog.Log("PPDynamicBundleManager: Clearing unused bundle %s", versionString);
            }
        }
    }

    // === Local persistence ===

    // Load the cached config, which contains the active bundle version
    private void loadConfig()
    {
        Dictionary config = Dictionary.withContentsOfFile(configPath());
        
        if (config != null)
        {
            // A missing or non-positive value leaves activeBundleVersion at 0.
            Long versionLong = (Long)config.objectForKey("activeBundleVersion");
            
            if (versionLong != null)
            {
                long version = versionLong.longValue();
                if (version > 0)
                {
                    activeBundleVersion = version;
                }
            }
        }
    }

    // Save the cached config, which will contain just the active bundle version
    private void synchronize()
    {
        // A positive version is written as a one-key dictionary; otherwise the file is deleted, so
        // its absence means built-in resources.
        if (activeBundleVersion > 0)
        {
            Dictionary config = new Dictionary();
            config.setObject(Long.valueOf(activeBundleVersion), "activeBundleVersion");
            config.writeToFile(configPath());
        }
        else
        {
            FileManager.removeItemAtPath(configPath());
        }
    }

    private String basePath()
    {
        // Root of all stored data: bundleconfig, Bundles/<version>, Working and the cache files.
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "PPAppBundles");
    }

    private String configPath()
    {
        return StringUtils.stringByAppendingPathComponent(basePath(), "bundleconfig");
    }

    private String bundlePath()
    {
        return StringUtils.stringByAppendingPathComponent(basePath(), "Bundles");
    }

    private String bundlePathForVersion(long version)
    {
        // The version is formatted as its decimal string, which clearOldBundles reads back from
        // folder names.
        return StringUtils.stringByAppendingPathComponent(bundlePath(), PPStringUtils.machineFormat("%s", version));
    }

    // Temporary directory when reading downloaded config
    private String workingPath()
    {
        // Kept outside Bundles so that clearOldBundles never lists it.
        return StringUtils.stringByAppendingPathComponent(basePath(), "Working");
    }

    // === Strings ===

    // Applies the dynamic string overrides from the active bundle when new contents are available.
    public static boolean loadLocalizingBundle()
    {
        boolean result = false;
        
        // The flag is consumed, so overrides are installed once per new content.
        if (PPSharedDynamicBundleManager.newContentsAvailable)
        {
            PPSharedDynamicBundleManager.newContentsAvailable = false;
            
            // pathForResource gives null when the active bundle has no strings file.
            Map<String, String> stringsMap = PPSharedDynamicBundleManager.loadLocalizedStringsFromFile(pathForResource(STRINGS_XML_PATH));
            
            // A null or empty map keeps the previous overrides.
            if (stringsMap != null && stringsMap.size() > 0)
            {
                StringUtils.localizedOverrides = stringsMap;
            }
            // Returns true whenever the flag was set, even if no overrides were installed.
            result = true;
        }
        
        return result;
    }

    private Map<String, String> loadLocalizedStringsFromFile(String path)
    {
        Map<String, String> stringsMap = null;
        
        XMLDOMParser parser = new XMLDOMParser();
        
        parser.initWithData(DataUtils.dataWithContentsOfFile(path));
        
        // Each string element under resources maps its name attribute to its text; a later
        // duplicate name overwrites an earlier one.
        Node[] nodes = parser.nodesFromQuery("resources/string");
        // No matches give a null map, which callers treat as failure or as nothing to install.
        if (nodes != null)
        {
            stringsMap = new HashMap<String, String>();
            for (Node node : nodes)
            {
                String name = node.getAttributes().getNamedItem("name").getTextContent();
                String value  = node.getTextContent();
                stringsMap.put(name, value);
            }
        }
        return stringsMap;
    }
}
