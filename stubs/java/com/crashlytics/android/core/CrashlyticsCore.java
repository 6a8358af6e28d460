// Stand-in for the Crashlytics SDK (the real SDK is not available here): see the class comment.
package com.crashlytics.android.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Crashlytics' core kit. Started, it chains an uncaught-exception handler that
 * writes the crash (its keys and stack trace) to files/.crashlytics-standin/crash.txt before the
 * previous handler runs; at the next start it finds that file, removes it and tells the listener
 * that the previous run crashed. No report is sent anywhere.
 */
public class CrashlyticsCore
{
    static final String TAG = "CrashlyticsCore";

    private final CrashlyticsListener _listener;
    private final Map<String, String> _keys = new LinkedHashMap<>();
    private File _crashFile;

    private CrashlyticsCore(CrashlyticsListener listener)
    {
        _listener = listener;
    }

    public void start(Context context)
    {
        File directory = new File(context.getFilesDir(), ".crashlytics-standin");
        _crashFile = new File(directory, "crash.txt");
        boolean crashedBefore = _crashFile.isFile();
        if (crashedBefore && !_crashFile.delete())
        {
            Log.w(TAG, "Could not remove " + _crashFile);
        }

        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {
                recordCrash(thread, throwable);
                if (previousHandler != null)
                {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });

        if (crashedBefore && _listener != null)
        {
            _listener.crashlyticsDidDetectCrashDuringPreviousExecution();
        }
    }

    public synchronized void setString(String key, String value)
    {
        _keys.put(key, value);
    }

    private synchronized void recordCrash(Thread thread, Throwable throwable)
    {
        File directory = _crashFile.getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs())
        {
            Log.w(TAG, "Could not make " + directory);
            return;
        }
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(_crashFile), StandardCharsets.UTF_8)))
        {
            for (Map.Entry<String, String> key : _keys.entrySet())
            {
                writer.println(key.getKey() + ": " + key.getValue());
            }
            writer.println("Thread: " + thread.getName());
            throwable.printStackTrace(writer);
        }
        catch (IOException e)
        {
            Log.w(TAG, "Could not record the crash", e);
        }
    }

    public static class Builder
    {
        private CrashlyticsListener _listener;

        public Builder listener(CrashlyticsListener listener)
        {
            _listener = listener;
            return this;
        }

        public CrashlyticsCore build()
        {
            return new CrashlyticsCore(_listener);
        }
    }
}
