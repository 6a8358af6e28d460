package com.altero.pugpig.util;

import com.altero.pugpig.ui.PPConfig;

// Wrapper around Log that never throws on formatting errors
// Use PPLog.Log as a drop-in replacement for Log.log
public class PPLog
{
    private static boolean initialised = false;

    public static void Log(String format, Object... args)
    {
        try
        {
            if (!initialised)
            {
                // The flag is set before echoToSystemLogs runs, so a failure there is not retried.
                // The development-mode setting is read only once.
                initialised = true;
                com.altero.pugpig.util.Log.echoToSystemLogs(PPConfig.isDevelopmentMode());
            }

            com.altero.pugpig.util.Log.log(format, args);
        }
        catch (Exception e)
        {
            // Print the exception message and the unformatted format string
            android.util.Log.w("PugpigProducts", PPStringUtils.machineFormat("Log exception: %s : %s", e.getLocalizedMessage(), format));
        }
    }
}
