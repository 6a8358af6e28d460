package com.altero.pugpig.sharing;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.IOException;

/**
 * The one image file that sharing hands to other apps, under the files that FileProvider serves
 * (<files dir>/Library), and its content URI through FileProvider. FileProvider serves it only
 * when "png" is among its allowedExtensions.
 */
public class FileSharingProvider
{
    private static final String kSharingFolder = "Sharing";
    private static final String kSharedFileName = "shared_image.png";

    /**
     * The file's path, its folder made if needed; null without an application context.
     */
    public static String getSharedFilePath()
    {
        Context context = Application.context();
        if (context == null)
        {
            return null;
        }
        try
        {
            // Canonical, as FileProvider compares it with its own canonical base path
            String library = StringUtils.stringByAppendingPathComponent(context.getFilesDir().getCanonicalPath(), "Library");
            String folder = StringUtils.stringByAppendingPathComponent(library, kSharingFolder);
            FileManager.createDirectoryAtPath(folder, true);
            return StringUtils.stringByAppendingPathComponent(folder, kSharedFileName);
        }
        catch (IOException e)
        {
            PPLog.Log("FileSharingProvider: no files folder: %s", e.getMessage());
            return null;
        }
    }

    // Null when there is no file path or FileProvider will not serve it
    public static Uri getSharedFileUri()
    {
        String path = getSharedFilePath();
        return (path != null) ? FileProvider.externalUriForURL(URLUtils.fileURLWithPath(path)) : null;
    }
}
