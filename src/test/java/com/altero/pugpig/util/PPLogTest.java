/*
 * Checks where PPLog writes. Each message goes into Library/Logs/log.txt under the app's files
 * directory. It also goes to the system log, under the tag Pugpig, only when the configuration
 * turns development mode on. PPLog reads the mode once and keeps it behind a private static flag,
 * so the test resets that flag by reflection to act like a new process.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.*;

/**
 * PPLog writes the app's log file, and also the system log in development mode (Config.plist's
 * "Development Mode", which a configuration bundle may change).
 */
@RunWith(RobolectricTestRunner.class)
public class PPLogTest
{
    /**
     * Runs before and after each test, and is called again mid-test, so a cached mode never leaks
     * from one run to the next.
     */
    @Before
    @After
    public void newProcess() throws Exception
    {
        AppHost.configure();
        Field initialised = PPLog.class.getDeclaredField("initialised");
        initialised.setAccessible(true);
        // A static field, hence the null target; cleared, it makes the next Log call read the
        // configuration again.
        initialised.setBoolean(null, false);
    }

    private static boolean inSystemLog(String tag, String text)
    {
        // ShadowLog collects android.util.Log calls; a message matches by substring.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
        {
            if (item.msg.contains(text))
            {
                return true;
            }
        }
        return false;
    }

    private static String logFile() throws Exception
    {
        return new String(Files.readAllBytes(new File(Application.context().getFilesDir(), "Library/Logs/log.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void developmentModeEchoesTheLogToTheSystemLog() throws Exception
    {
        PPLog.Log("Release build %d", 1);
        assertTrue(logFile().contains("Release build 1"));
        assertFalse(inSystemLog("Pugpig", "Release build 1"));

        newProcess();
        AppHost.configure("Development Mode", "<true/>");
        PPLog.Log("Development build %d", 2);
        assertTrue(logFile().contains("Development build 2"));
        assertTrue(inSystemLog("Pugpig", "Development build 2"));

        // The mode is read once a run
        AppHost.configure();
        // The configuration is back to its default but the flag was not reset, so the cached
        // development mode still echoes.
        PPLog.Log("Still %d", 3);
        assertTrue(inSystemLog("Pugpig", "Still 3"));
    }

    @Test
    public void aFormatThatDoesNotFitIsReportedNotThrown() throws Exception
    {
        // The %d is given a String; the failure goes to the system log under another tag, carrying
        // the format, and nothing is thrown.
        PPLog.Log("%d issues", "three");

        assertTrue(inSystemLog("PugpigProducts", "%d issues"));
    }
}
