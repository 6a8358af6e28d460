/*
 * log() formats each message, optionally echoes it to the system log, and passes a timestamped
 * line to the synchronized write(). write() rotates log.txt once it exceeds the size limit and
 * then appends, so at most two files exist at once. FileURIs() reads the same directory and turns
 * whichever files exist into FileProvider URIs. Nothing is written or listed while the application
 * has no context.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.sharing.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: formatted lines with a timestamp, appended to Library/Logs/log.txt in the app's
 * files directory (the file before it is kept as log-previous.txt once it grows past its limit),
 * and echoed to android.util.Log when asked. FileURIs() gives the files as shareable URIs, for
 * mailing them.
 */
public class Log
{
    private static final String kTag = "Pugpig";
    private static final String kLogFileName = "log.txt";
    private static final String kPreviousLogFileName = "log-previous.txt";
    /**
     * 524288 bytes. The size is checked before appending, so the file can exceed this by one line
     * before it rotates.
     */
    private static final long kMaxLogFileSize = 512 * 1024;

    private static boolean _echoToSystemLogs = false;

    public static void echoToSystemLogs(boolean echo)
    {
        _echoToSystemLogs = echo;
    }

    public static void log(String format, Object... args)
    {
        // Without arguments the format is used verbatim, so a message such as "100%" is not parsed
        // as a format string.
        String message = (args == null || args.length == 0) ? format : String.format(Locale.US, format, args);
        if (_echoToSystemLogs)
        {
            android.util.Log.i(kTag, message);
        }
        // A new SimpleDateFormat is built on each call because that class is not thread-safe and
        // log() takes no lock.
        write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message + "\n");
    }

    // The log files, oldest first, as URIs that FileProvider serves.
    public static ArrayList<Uri> FileURIs()
    {
        ArrayList<Uri> uris = new ArrayList<>();
        File directory = logDirectory();
        if (directory != null)
        {
            // The previous file is listed first so the URIs come oldest first. Missing files and
            // null URIs are skipped.
            for (String name : new String[] { kPreviousLogFileName, kLogFileName })
            {
                File file = new File(directory, name);
                if (file.exists())
                {
                    try
                    {
                        Uri uri = FileProvider.externalUriForURL(URLUtils.fileURLWithPath(file.getCanonicalPath()));
                        if (uri != null)
                        {
                            uris.add(uri);
                        }
                    }
                    catch (IOException e)
                    {
                        android.util.Log.w(kTag, "Log file " + file + ": " + e);
                    }
                }
            }
        }
        return uris;
    }

    /**
     * Synchronized so that rotation and appends from concurrent threads do not interleave.
     */
    private static synchronized void write(String line)
    {
        File directory = logDirectory();
        if (directory == null)
        {
            return;
        }
        directory.mkdirs();
        File file = new File(directory, kLogFileName);
        // For example, once log.txt reaches 600 KiB, the old log-previous.txt is deleted, log.txt
        // becomes log-previous.txt, and the append below creates a fresh log.txt.
        if (file.length() > kMaxLogFileSize)
        {
            File previous = new File(directory, kPreviousLogFileName);
            // The existing file is deleted first because File.renameTo onto an existing file
            // behaves differently across platforms.
            previous.delete();
            file.renameTo(previous);
        }
        try (OutputStream out = new FileOutputStream(file, true))
        {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            // Failures go only to the system log, so a log call never throws to its caller.
            android.util.Log.w(kTag, "Cannot write the log: " + e);
        }
    }

    // Null until the application has a context.
    private static File logDirectory()
    {
        Context context = Application.context();
        return context != null ? new File(new File(context.getFilesDir(), "Library"), "Logs") : null;
    }
}
