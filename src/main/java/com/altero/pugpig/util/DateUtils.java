package com.altero.pugpig.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of HTTP headers.
 */
public class DateUtils
{
    // RFC 1123, RFC 850 and asctime, the three forms HTTP allows.
    private static final String[] kHTTPDateFormats = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy"
    };

    // The date of an HTTP date header value, or null when it is none.
    public static Date dateWithHTTPDTFString(String string)
    {
        if (string == null)
        {
            return null;
        }
        for (String pattern : kHTTPDateFormats)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try
            {
                return format.parse(string.trim());
            }
            catch (ParseException e)
            {
                // try the next form
            }
        }
        return null;
    }
}
