package com.altero.pugpig.util;

/**
 * Shorthand for logging from the networking and authorisation code.
 */
public class Helper
{
    public static void Log(String format, Object... args)
    {
        PPLog.Log(format, args);
    }
}
