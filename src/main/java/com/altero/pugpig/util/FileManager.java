package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File system helpers with the app's standard places: the bundle path is the app's files
 * directory, and caches live under its Library/Caches (which FileProvider may share from).
 */
public class FileManager
{
    public static String bundlePath()
    {
        return Application.context().getFilesDir().getAbsolutePath();
    }

    public static String cachesDirectoryPath()
    {
        File caches = new File(new File(Application.context().getFilesDir(), "Library"), "Caches");
        caches.mkdirs();
        return caches.getAbsolutePath();
    }

    // The names of the directory's entries; empty when it is no directory.
    public static List<String> contentsOfDirectoryAtPath(String path)
    {
        String[] names = new File(path).list();
        return names != null ? new ArrayList<>(Arrays.asList(names)) : new ArrayList<String>();
    }

    // True when the directory exists afterwards.
    public static boolean createDirectoryAtPath(String path, boolean withIntermediateDirectories)
    {
        File directory = new File(path);
        if (!directory.isDirectory())
        {
            if (withIntermediateDirectories)
            {
                directory.mkdirs();
            }
            else
            {
                directory.mkdir();
            }
        }
        return directory.isDirectory();
    }

    public static boolean fileExistsAtPath(String path)
    {
        return path != null && new File(path).exists();
    }

    // The size in bytes; 0 when there is no such file.
    public static int fileSize(String path)
    {
        return path != null ? (int) new File(path).length() : 0;
    }

    // Renames the file or directory; an existing file at the destination is replaced.
    public static boolean moveItemAtPath(String fromPath, String toPath)
    {
        return new File(fromPath).renameTo(new File(toPath));
    }

    // Deletes the file, or the directory with everything in it.
    public static void removeItemAtPath(String path)
    {
        if (path != null)
        {
            delete(new File(path));
        }
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child);
            }
        }
        file.delete();
    }
}
