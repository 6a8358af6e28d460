/*
 * Static string helpers for the app: localized lookups keyed by a string resource's entry name,
 * text sizing passed through to StringUtils, parsing of "key: value; ..." property strings into a
 * Dictionary, HTML text on TextViews, lenient number parsing, MD5 hex digests, relative-time and
 * duration wording, and version comparison. Every resource-ID lookup first goes through
 * stringName, which also records the name in lastStringRes. userFormat reads that shared field
 * only to report which resource a broken format string probably came from. Locale-independent
 * formatting uses machineFormat, and user-facing formatting uses userFormat.
 */
package com.altero.pugpig.util;

import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UnknownFormatConversionException;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PPStringUtils {
    /**
     * Compiled once and reused for every component that dictionaryFromPugpigPropertyString splits.
     */
    private final static Pattern _colonSplit = Pattern.compile(":");
    /**
     * Holds the entry name from the most recent stringName call. It is read only when userFormat
     * reports a malformed format, so it names the right resource only if that format came from the
     * latest lookup.
     */
    private static String lastStringRes = "";

    public static Size stringSizeWithLabel(String string, Label label, Size maximumSize) {
        return StringUtils.stringSizeWithLabel(string, label, maximumSize);
    }

    public static Size stringSizeWithLabel(Label label) {
        // Measures the label's own current text with no effective width or height bound.
        return StringUtils.stringSizeWithLabel(label.getText(), label, new Size(Integer.MAX_VALUE, Integer.MAX_VALUE));
    }

    public static Size stringSizeWithFont(String string, Font aFont, Size maximumSize) {
        return StringUtils.stringSizeWithFont(string, aFont, maximumSize);
    }

    @NonNull
    private static String getLocalizedString(String key, String defaultValue) {
        String retVal = StringUtils.getLocalizedString(key, defaultValue);
        // A null result from StringUtils becomes "", so the @NonNull contract holds for every
        // caller in this class.
        return (retVal != null ? retVal : "");
    }

    /**
     * Turns a resource ID into its entry name, so R.string.foo gives "foo". It returns "" when
     * there is no application context or the ID is unknown. Either way, the result is also stored
     * in lastStringRes.
     */
    @NonNull
    public static String stringName(@StringRes int stringResId) {
        String value = "";

        if (Application.context() != null) {
            try {
                value = Application.context().getResources().getResourceEntryName(stringResId);
            } catch(Resources.NotFoundException e) { }
        }
        // Guards against a null entry name so that lastStringRes and the return value are never
        // null.
        if (value == null) { value = ""; }
        lastStringRes = value;

        return lastStringRes;
    }


    /**
     * A drop in method to replace getString(id), looking the string up by its resource name
     * @param stringResId - ID of the string resource
     * @return String - The localized string value, or "" if none is found
     */
    @NonNull
    public static String get(@StringRes int stringResId) {
        // The key passed on is the resource's entry name, not its Android string value, so the
        // text comes from whatever StringUtils.getLocalizedString maps that name to.
        return getLocalizedString(stringName(stringResId), "");
    }


    /**
     * Helper to look up the string by resource name and set it to a label.
     * @param stringResId - ID of the string resource
     * @param tv - TextView
     */
    public static void setTextView(@StringRes int stringResId, View tv) {
        // Views that are not TextViews are left untouched without an error.
        if (tv instanceof TextView) {
            ((TextView)tv).setText(get(stringResId));
        }
    }

    public static void setHTML(@StringRes int stringResId, @NonNull TextView tv){
        // Goes through setLocalizedHTML, so the view is also hidden when the localized text is
        // empty.
        setLocalizedHTML(stringName(stringResId), tv);
    }

    public static String getLocalizedStringIndexed(@StringRes int stringResId, Object index) {
        // Builds the key as "<entryName>_<index>", so a resource named tab_title with index 2
        // looks up "tab_title_2". machineFormat keeps the index in ASCII digits whatever the
        // device locale.
        return getLocalizedString(machineFormat("%s_%s", stringName(stringResId), index), "");
    }

    @NonNull
    public static CharSequence getCharSequence(@StringRes int stringResId){
        return getLocalizedCharSequence(stringName(stringResId),"");
    }

    public static CharSequence getLocalizedCharSequence(String key, String defaultString){
        return getLocalizedString(key, defaultString);
    }

    public static CharSequence getLocalizedCharSequence(String key) {
        return getLocalizedString(key, "");
    }

    /**
     * Returns null for null input and otherwise a Dictionary. Each ";"-separated component is
     * split only at its first ":", so values may contain colons. Keys are trimmed and lower-cased,
     * while values are trimmed and lose one pair of wrapping quotes. A component with no colon
     * gets the value "". For example, "Width: 100; Title:'a:b'; Flag" gives width→"100",
     * title→"a:b", flag→"".
     */
    public static Dictionary dictionaryFromPugpigPropertyString(String str) {
        Dictionary aDictionary = null;
        if (str != null) {
            aDictionary = new Dictionary();
            ArrayList<String> components = StringUtils.componentsSeparatedByString(str, ";");
            for (String component : components) {
                // The limit of 2 keeps everything after the first colon in colonPair[1].
                String[] colonPair = _colonSplit.split(component, 2);
                if (colonPair != null && colonPair.length > 0 && colonPair[0].length() > 0) {
                    String colonKey = StringUtils.stringByTrimmingWhitespaceCharacters(colonPair[0].toLowerCase(Locale.getDefault()));
                    String colonValue = (colonPair.length == 1) ? "" : stripWrappingQuotes(StringUtils.stringByTrimmingWhitespaceCharacters(colonPair[1]));
                    aDictionary.setObject(colonValue, colonKey);
                }
            }
        }
        return aDictionary;
    }

    /**
     * Strips a single pair of quotes, only when both ends use the same quote character. So "'x'"
     * becomes "x", "''" becomes "", and "'x\"" or anything shorter than two characters comes back
     * unchanged.
     */
    private static String stripWrappingQuotes(String str) {
        if (str != null && str.length() >=2 ) {
            if (str.startsWith("'") && str.endsWith("'")) { str = str.substring(1, str.length() - 1); }
            else if (str.startsWith("\"") && str.endsWith("\"")) { str = str.substring(1, str.length() - 1); }
        }
        return str;
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.length() == 0;
    }

    /**
     * An empty string returns false here, because isWhitespace needs at least one character.
     */
    public static boolean isNullOrWhitespace(String string) {
        return string == null || isWhitespace(string);
    }

    // True only for non-empty strings made entirely of whitespace
    private static boolean isWhitespace(String str) {
        int len = str.length();
        boolean result = false;

        if (len > 0) {
            for (int i = 0; i < len; i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Cuts at the last dot anywhere in the string, so "a.b.txt" gives "a.b". A string with no dot,
     * an empty string or null is returned unchanged.
     */
    public static String stringByRemovingFileExtension(String str) {
        if (str != null && !str.isEmpty()) {
            int lastDot = str.lastIndexOf('.');
            if (lastDot != -1) {
                str = str.substring(0, lastDot);
            }
        }

        return str;
    }

    static String JSONStringFromDictionary (Dictionary dict) {
        // Convert child dictionaries...
        HashMap<String, Object> map = dict.map();
        // Only direct children that are Dictionary objects are swapped for JSONObjects. Replacing
        // the value of an existing key while iterating the key set is not a structural change to
        // the HashMap, so the loop can continue.
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof Dictionary) {
                map.put(key, new JSONObject(((Dictionary)value).map()));
            }
        }
        return new JSONObject(map).toString();
    }

    /**
     * Locale.US keeps digits and separators stable for keys, hex output and analytics text,
     * whatever the device locale.
     */
    public static String machineFormat(String fmt, Object ... args) {
        return String.format(Locale.US, fmt, args);
    }

    /**
     * Formats with the device locale for display. Only UnknownFormatConversionException is caught;
     * any other format exception propagates to the caller. When it is caught, the unformatted
     * pattern is returned and reported together with the last resolved resource name.
     */
    public static String userFormat(String fmt, Object ... args) {
        try {
            fmt = String.format(Locale.getDefault(), fmt, args);
        } catch (UnknownFormatConversionException e) {
            //Report malformed format strings instead of crashing, returning the format unchanged
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(String.format(Locale.US, "String format ERROR: '%s' [Check resource: '%s'?]", fmt, lastStringRes));
        }
        return fmt;
    }


    /**
     * Encodes the string as UTF-8, hashes it, and writes each of the 16 digest bytes as two
     * lowercase hex digits, giving 32 characters. For Byte arguments %02x prints the unsigned
     * value, so byte 10 gives "0a" and byte -1 gives "ff".
     */
    public static String MD5DigestStringFromString(String str) {
        byte[] bytes = StringUtils.stringDataUsingEncoding(str, "UTF-8");
        byte digest[] = DataUtils.MD5Digest(bytes);
        StringBuilder sb = new StringBuilder(32);
        for (int i=0; i<16; i++) {
            sb.append(PPStringUtils.machineFormat("%02x", digest[i]));
        }
        return sb.toString();
    }

    /**
     * Any parse failure, including null, gives back defaultValue. There is no trimming, so " 5"
     * falls back to the default, while "+5" and "-5" parse.
     */
    public static int intFromString(String str, int defaultValue) {
        try {
            defaultValue = Integer.parseInt(str);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public static long longFromString(String str, long defaultValue) {
        try {
            defaultValue = Long.parseLong(str);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    /**
     * Treats the string as a localization key. It hides the view on empty text only when asked to,
     * then hands the text to the public setHTML.
     */
    private static TextView setHTML(String string, TextView tv, boolean hideIfEmpty) {
        String text = PPStringUtils.getLocalizedString(string,"");
        if (hideIfEmpty) {
            tv.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return setHTML(tv, text);
    }

    /**
     * id is a localization key, not a resource ID. A key with no text yields "", which hides the
     * view.
     */
    public static TextView setLocalizedHTML(String id, TextView tv) {
        return setLocalizedHTML(PPStringUtils.getLocalizedCharSequence(id), tv);
    }

    public static TextView setLocalizedHTML(CharSequence string, TextView tv) {
        // Visibility is always updated, so the same view is shown again when it is later given
        // non-empty text.
        tv.setVisibility(TextUtils.isEmpty(string) ? View.GONE : View.VISIBLE);
        return setHTML (tv, string.toString());
    }

    public static TextView setHTML(TextView tv, String string) {
        if (string != null) {
            // The check needs every Linkify bit set, so a partial auto-link mask is left alone.
            // Lower-casing also catches "<A " anchors.
            if ((tv.getAutoLinkMask() & Linkify.ALL) == Linkify.ALL && string.toLowerCase().contains("<a ")) { tv.setAutoLinkMask(0); } // Avoid Linkify & our existing manual anchor tags conflicting
            tv.setText(processIfHTML(string));
            // Without this movement method, links in the spanned text are displayed but do not
            // respond to taps.
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return tv;
    }

    public static Spanned processIfHTML(String string) {
        // Only text beginning with exactly "<html" (case-sensitive) is parsed as HTML. Anything
        // else is wrapped as plain text, so any markup in it shows up literally.
        return (string != null && string.startsWith("<html")) ? DeprecatedUtils.fromHtml(Build.VERSION.SDK_INT < 24 ? string.replace("</li>", "<br><br></li>") : string) : new SpannableString(string); //Older HTML parser needs padding after list items
    }

    private static Pattern removeUnwantedLeadingSlashes; //Compiled lazily and reused

    @SuppressWarnings("RegExpRedundantEscape")
    public static String removeUnwantedLeadingSlashes(String str) {
        if (removeUnwantedLeadingSlashes == null) {
            // "^/{2,}" matches only a run of two or more slashes at the very start.
            removeUnwantedLeadingSlashes = Pattern.compile("^/{2,}"); //Leading two or more
        }
        // So "///a" and "//a" both become "/a", while "/a" and "a//b" stay as they are.
        return removeUnwantedLeadingSlashes.matcher(str).replaceFirst("/");
    }

    /**
     * Puts the elapsed milliseconds into a UTC calendar as if they were a date after the epoch, so
     * DAY_OF_YEAR - 1 reads as whole days elapsed and HOUR_OF_DAY, MINUTE and SECOND as the
     * leftover parts. For example, 3 days 5 hours gives 4 January 05:00, that is 3 days, so the
     * updated_days branch is chosen with 3. The branches are checked from the coarsest unit down.
     */
    public static String getRelativeStringSince(long timeInterval)  {
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(new Date(timeInterval));

        Calendar dateNowCalendar = Calendar.getInstance();
        dateNowCalendar.setTime(new Date(System.currentTimeMillis()));

        Calendar diff = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        diff.setTime(new Date(dateNowCalendar.getTimeInMillis() - dateCalendar.getTimeInMillis()));

        String relativeString;

        if (diff.get(Calendar.DAY_OF_YEAR) - 1 > 14) { //More than two weeks
            // Beyond 14 days, the absolute local date is shown as dd/MM/yyyy. WEEK_OF_YEAR of the
            // elapsed time serves only as the plural quantity.
            relativeString = Application.context().getResources().getQuantityString(R.plurals.updated_months, diff.get(Calendar.WEEK_OF_YEAR), userFormat("%02d/%02d/%04d", dateCalendar.get(Calendar.DAY_OF_MONTH), dateCalendar.get(Calendar.MONTH) + 1, dateCalendar.get(Calendar.YEAR)));
        }
        else if (diff.get(Calendar.DAY_OF_YEAR) - 1 >= 7 && diff.get(Calendar.DAY_OF_YEAR) - 1 <= 14) { //1 or more weeks ago (up to two weeks)
            // For 7 to 14 elapsed days, DAY_OF_YEAR is 8 to 15, so the integer division gives 1 or
            // 2. For example, 10 days gives 11 / 7 = 1.
            relativeString = Application.context().getResources().getQuantityString(R.plurals.updated_weeks, diff.get(Calendar.DAY_OF_YEAR) / 7, diff.get(Calendar.DAY_OF_YEAR) / 7);
        }
        else if (diff.get(Calendar.DAY_OF_YEAR) - 1 < 7 && diff.get(Calendar.DAY_OF_YEAR) - 1 >= 1) { //1 or more days ago (but less than one week)
            relativeString = Application.context().getResources().getQuantityString(R.plurals.updated_days, diff.get(Calendar.DAY_OF_YEAR) - 1, diff.get(Calendar.DAY_OF_YEAR) - 1);
        }
        else if (diff.get(Calendar.HOUR_OF_DAY) > 0 && diff.get(Calendar.HOUR_OF_DAY) < 24) { //Hours ago
            // At this point less than one day has passed, and the choice depends on whether the
            // timestamp falls on today's calendar date.
            if (dateNowCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR) && dateNowCalendar.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)) { //If within same day
                // Exactly one hour shows "1". Longer gaps on the same day show the clock time of
                // the timestamp as HH:mm instead.
                relativeString = Application.context().getResources().getQuantityString(R.plurals.updated_hours,diff.get(Calendar.HOUR_OF_DAY),(diff.get(Calendar.HOUR_OF_DAY) == 1 ? userFormat("%d",diff.get(Calendar.HOUR_OF_DAY)) :userFormat("%02d:%02d",dateCalendar.get(Calendar.HOUR_OF_DAY),dateCalendar.get(Calendar.MINUTE))));
            } else {
                // The timestamp is on an earlier calendar date. DAY_OF_YEAR is 1 here, so this
                // reads as one day.
                relativeString = Application.context().getResources().getQuantityString(R.plurals.updated_days, diff.get(Calendar.DAY_OF_YEAR),diff.get(Calendar.DAY_OF_YEAR));
            }
        }
        else if (diff.get(Calendar.MINUTE) > 0 && diff.get(Calendar.MINUTE) < 60) { //Between 1 and 59 minutes ago
            relativeString = Application.context().getResources().getQuantityString(R.plurals.updated_minutes,diff.get(Calendar.MINUTE),diff.get(Calendar.MINUTE));
        }
        else {
            if (diff.get(Calendar.SECOND) < 10) {
                relativeString = get(R.string.pugpig_relative_date_now);
            }
            else {
                // Seconds are rounded down to tens, so 37 seconds ago is formatted as 30.
                relativeString = userFormat(get(R.string.pugpig_relative_date_seconds_ago), diff.get(Calendar.SECOND)/10*10);
            }
        }
        return relativeString;
    }

    /**
     * Reads timeInterval as milliseconds after the UTC epoch, so the start is always 1 January
     * 1970. Within the same month, the result counts days: 5 days gives day 6 minus day 1, that is
     * 5. Within the same year it counts months: 45 days gives 15 February, that is 1 month.
     */
    public static String getDurationString(long timeInterval){
        Calendar startDateCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        startDateCalendar.setTimeInMillis(0);
        // Both calendars are in UTC, and the interval is measured from the epoch start.
        int startDay = startDateCalendar.get(Calendar.DAY_OF_YEAR);
        int startMonth = startDateCalendar.get(Calendar.MONTH);
        int startYear = startDateCalendar.get(Calendar.YEAR);

        Calendar endDateCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        endDateCalendar.setTimeInMillis(timeInterval);
        int endDay = endDateCalendar.get(Calendar.DAY_OF_YEAR);
        int endMonth = endDateCalendar.get(Calendar.MONTH);
        int endYear = endDateCalendar.get(Calendar.YEAR);

        String durationString;
        if (startYear == endYear) {
            if (startMonth == endMonth) {
                durationString = Application.context().getResources().getQuantityString(R.plurals.period_days,endDay-startDay,endDay-startDay);
            } else { //in months
                durationString = Application.context().getResources().getQuantityString(R.plurals.period_months,endMonth-startMonth,endMonth-startMonth);
            }
        } else {
            // getLeastMaximum(MONTH) + 1 is 12 months per year in the Gregorian calendar. For
            // example, 400 days lands in February 1971, giving 12 * 1 + 1 - 0 = 13 months.
            int diffMonth = (endYear-startYear)*(startDateCalendar.getLeastMaximum(Calendar.MONTH)+1) + endMonth - startMonth;
            durationString = Application.context().getResources().getQuantityString(R.plurals.period_months,diffMonth,diffMonth);
        }
        return durationString;
    }

    /**
     * Measures from the timestamp timeInterval to now and picks the largest unit that fits.
     * Integer division truncates, so 90 minutes gives "1h" and 400 days gives "1y". A timestamp in
     * the future gives "1m".
     */
    public static String getShortDurationString(long timeInterval){
        Date nowDate = new Date();
        long diffMilli = nowDate.getTime() - timeInterval;

        String durationString;
        if(diffMilli < 0) {
            durationString = userFormat("1m");
        } else if (diffMilli < MINUTE) {
            durationString = userFormat("%ds", diffMilli / SECOND);
        } else if (diffMilli < HOUR) {
            durationString = userFormat("%dm", diffMilli / MINUTE);
        } else if (diffMilli < DAY) {
            durationString = userFormat("%dh", diffMilli / HOUR);
        } else if (diffMilli < YEAR) {
            durationString = userFormat("%dd", diffMilli / DAY);
        } else {
            durationString = userFormat("%dy", diffMilli / YEAR);
        }
        return durationString;
    }

    /**
     * All in milliseconds. YEAR is a fixed 365 days with no leap-day adjustment.
     */
    private static final long DAY = 86400 * 1000L;
    private static final long HOUR = 3600 * 1000L;
    private static final long MINUTE = 60 * 1000L;
    private static final long SECOND = 1000L;
    private static final long YEAR = DAY * 365L;

    /**
     * Drops every character other than digits and dots, then compares the dot-separated segments.
     * The first segments that differ as strings are compared as integers, so "1.10" vs "1.9" gives
     * 1. When one version is a prefix of the other, the one with more segments is greater, so
     * "1.2" vs "1.2.0" gives -1. The result is always -1, 0 or 1.
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.replaceAll("[^0-9.]", "").split("\\.");
        String[] vals2 = str2.replaceAll("[^0-9.]", "").split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            final int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }

}
