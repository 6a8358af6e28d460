/*
 * A read-only content provider that exposes files under the app's files directory, in the Library
 * folder, as content URIs. It only exposes files whose extension appears in the provider's
 * "allowedExtensions" manifest meta-data. externalUriForURL maps a file URL to a content URI, and
 * openFile maps the URI back and repeats the same checks. The base path is set in onCreate, while
 * the authority and extension whitelist are looked up lazily from the package manager. Until all
 * three are known, canShareURL refuses everything.
 */
package com.altero.pugpig.sharing;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileProvider extends ContentProvider {

    // Internal URL = file://<files dir>/Library/<relative path>
    // External content URI = content://<authority>/<relative path>

    private static String docBasePath;
    /**
     * Stays null until the provider entry is found, so the lookup is retried on each call until it
     * succeeds.
     */
    private static String cachedAuthority = null;
    /**
     * Filled in the same lookup as cachedAuthority; it holds trimmed, non-empty extensions exactly
     * as written in the meta-data.
     */
    private static Set<String> cachedWhitelist = null;

    @Override
    public boolean onCreate() {
        try {
            // The canonical path is used because all prefix checks compare against it. If it
            // throws, docBasePath stays null and canShareURL refuses every URL.
            docBasePath = StringUtils.stringByAppendingPathComponent(getContext().getFilesDir().getCanonicalPath(), "Library");
        } catch (IOException e) { }
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // The provider must be unexported and allow URI grants, so other apps can reach files only
        // through permission grants on individual URIs.
        if (info.exported)
            throw new SecurityException("Provider " + info.name + " must not be exported");
        if (!info.grantUriPermissions)
            throw new SecurityException("Provider " + info.name + " must grant uri permissions");
    }

    @Override
    public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        // Returns null for a foreign scheme or authority, and canShareURL(null) is false, so such
        // URIs end in FileNotFoundException.
        URL fileURL = internalURLForUri(uri);
        if (!canShareURL(fileURL))
            throw new FileNotFoundException();
        String fileName = fileURL.getPath();
        // The file is opened read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No metadata cursor is offered; clients get only the stream from openFile.
        return null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // MIME type of the pointed-to document, guessed from its name.
        return URLConnection.guessContentTypeFromName(uri.toString());
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Inserts, deletes and updates all throw, so the provider cannot be changed from outside.
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    // === Generally useful methods ===

    public static Uri externalUriForURL(URL url) {
        Uri uri = null;
        if (canShareURL(url)) {
            String path = url.getPath();
            if (!path.startsWith(docBasePath))
                return null;
            String relPath = path.substring(docBasePath.length());
            uri = Uri.parse("content://" + StringUtils.stringByAppendingPathComponent(authority(), relPath));
            // Drops a URI that no activity could open, so callers never offer a dead link.
            if (!canLaunchUri(uri))
                uri = null;
        }
        return uri;
    }

    private static URL internalURLForUri(Uri uri) {
        URL url = null;
        // The authority must equal this provider's own, so URIs for other providers are not
        // mapped.
        if (uri.getScheme().equals("content") && uri.getHost().equals(authority())) {
            String relPath = uri.getPath();
            // Rebuilds the absolute file path by joining the URI path onto the base directory,
            // which reverses externalUriForURL.
            url = URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(docBasePath, relPath));
        }
        return url;
    }

    /**
     * A URL passes only when the authority lookup succeeded, the base path is known, the protocol
     * is file (in any case), the path lies under the base, and its extension is in the whitelist.
     */
    public static boolean canShareURL(URL url) {
        if (url == null || authority() == null || docBasePath == null)
            return false;

        String protocol = url.getProtocol();
        if (protocol != null && protocol.equalsIgnoreCase("file")) {
            String path = url.getPath();
            if (path.startsWith(docBasePath)) {
                String ext = StringUtils.stringPathExtension(path);
                // This is an exact set lookup on the extension string, with no case folding.
                return whitelist().contains(ext);
            }
        }
        return false;
    }

    /**
     * Asks whether any activity would accept a VIEW intent for this URI, using the MIME type
     * guessed from its name; true if at least one resolves.
     */
    private static boolean canLaunchUri(Uri uri) {
        String mimeType = URLConnection.guessContentTypeFromName(uri.toString());

        Intent intent = new Intent();
        intent.setComponent(null);
        intent.setDataAndType(uri, mimeType);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        List<ResolveInfo> activities = Application.context().getPackageManager().
                queryIntentActivities(intent, 0);
        return (activities != null && activities.size() != 0);
    }

    // Finds this provider's authority and allowed extensions from the manifest meta-data
    private static String authority(){
        // A failed lookup leaves cachedAuthority null, and the next call starts again with a new,
        // empty whitelist.
        if (cachedAuthority == null && Application.context() != null) {
            cachedWhitelist = new HashSet<>();

            // Stays empty if this process is not found in the running list.
            String packageName = "";
            ActivityManager manager = (ActivityManager) Application.context().getSystemService(Context.ACTIVITY_SERVICE);

            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> procList = manager.getRunningAppProcesses();
                if (procList != null) {
                    for (ActivityManager.RunningAppProcessInfo procRecord : procList) {
                        // Finds this process by pid, so that only providers running in it are
                        // queried.
                        if (procRecord.pid == android.os.Process.myPid()) {
                            packageName = procRecord.processName;
                            break;
                        }
                    }
                    // Without GET_META_DATA, provider.metaData would be null and no extensions
                    // would be loaded.
                    int flags = PackageManager.GET_META_DATA;
                    int currentUserkey = android.os.Process.myUid();

                    List<ProviderInfo> providers = Application.context().getPackageManager().queryContentProviders(packageName, currentUserkey, flags);
                    if (providers != null && providers.size() > 0) {
                        for (ProviderInfo provider : providers) {
                            // Matches on the fully qualified class name, so the manifest entry
                            // must name this exact class.
                            if (provider.name.equals("com.altero.pugpig.sharing.FileProvider")) {
                                cachedAuthority = provider.authority;
                                if (provider.metaData != null) {
                                    String allowedExtensions = provider.metaData.getString("allowedExtensions");
                                    if (allowedExtensions != null) {
                                        // Example: "pdf, epub,," gives the whitelist {"pdf",
                                        // "epub"}, because pieces are trimmed and empty ones are
                                        // skipped.
                                        String[] whitelistArray = allowedExtensions.split(",");
                                        for (String ext : whitelistArray) {
                                            ext = StringUtils.stringByTrimmingWhitespaceCharacters(ext);
                                            if (ext.length() > 0)
                                                cachedWhitelist.add(ext);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return cachedAuthority;
    }

    private static Set<String> whitelist(){
        // Forces the shared lookup that fills both caches.
        if (cachedWhitelist == null)
            authority();
        return cachedWhitelist;
    }

}
