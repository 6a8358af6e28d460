/*
 * Checks the text PPStringUtils builds from resources: relative "Updated ..." labels from an
 * elapsed time, duration labels, entries of a string array, and formatting with arguments. It also
 * checks the lookup order that puts a configuration bundle's overrides before the app's resources.
 * The default time zone and StringUtils.localizedOverrides are static state, so they are set and
 * restored around each test.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;

/**
 * PPStringUtils finds the app's strings and plurals by their names and fills in their arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class PPStringUtilsTest
{
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private TimeZone zone;

    @Before
    public void westOfUTC()
    {
        // The rules count the time elapsed, whatever the device's time zone
        zone = TimeZone.getDefault();
        // Restored in restore(), since the default zone is shared by the whole JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restore()
    {
        TimeZone.setDefault(zone);
        // Clears any overrides a test set, so later tests read the resources.
        StringUtils.localizedOverrides = null;
    }

    @Test
    public void relativeDatesReadTheResources()
    {
        // Each offset sits away from a label's edge, so the few milliseconds between this reading
        // and the library's own do not change the result.
        long now = System.currentTimeMillis();

        assertEquals("Updated just now", PPStringUtils.getRelativeStringSince(now - 3000));
        assertEquals("Updated 30 seconds ago", PPStringUtils.getRelativeStringSince(now - 35000));
        assertEquals("Updated 1 minute ago", PPStringUtils.getRelativeStringSince(now - 90000));
        assertEquals("Updated 5 minutes ago", PPStringUtils.getRelativeStringSince(now - 5 * MINUTE - 5000));
        // Hours ago: an hour, or the time; or yesterday when it was
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // At 90 and 150 minutes the label depends on the wall clock, so it is computed: a
        // different calendar day gives "1 day ago", under two hours gives "1 hour ago", anything
        // else gives the time of day.
        for (long ago : new long[] { 90 * MINUTE, 150 * MINUTE })
        {
            Date then = new Date(now - ago);
            String expected = !day.format(then).equals(day.format(new Date(now))) ? "Updated 1 day ago"
                    : (ago < 2 * HOUR) ? "Updated 1 hour ago" : "Updated at " + new SimpleDateFormat("HH:mm").format(then);
            assertEquals(expected, PPStringUtils.getRelativeStringSince(then.getTime()));
        }
        // The extra hour keeps the offset past three whole days.
        assertEquals("Updated 3 days ago", PPStringUtils.getRelativeStringSince(now - 3 * DAY - HOUR));
        assertEquals("Updated 1 week ago", PPStringUtils.getRelativeStringSince(now - 10 * DAY));
        assertEquals("Updated 2 weeks ago", PPStringUtils.getRelativeStringSince(now - 14 * DAY - HOUR));
        long then = now - 40 * DAY;
        // At 40 days the label is an absolute date, dd/MM/yyyy in the default zone.
        assertEquals("Updated on " + new SimpleDateFormat("dd/MM/yyyy").format(new Date(then)), PPStringUtils.getRelativeStringSince(then));
    }

    @Test
    public void durationsReadTheResources()
    {
        // The settings' auto-archive choices
        assertEquals("1 day", PPStringUtils.getDurationString(DAY));
        assertEquals("7 days", PPStringUtils.getDurationString(7 * DAY));
        // Longer spans are counted in months: 90 days as 3 months, 400 days as 13.
        assertEquals("3 months", PPStringUtils.getDurationString(90 * DAY));
        assertEquals("13 months", PPStringUtils.getDurationString(400 * DAY));
        // A short duration counts from the given start to now: 30.5 s ago reads as "30s".
        assertEquals("30s", PPStringUtils.getShortDurationString(System.currentTimeMillis() - 30500));
    }

    private static class Probe extends KGAnalyticsContext
    {
        /**
         * Collects developer events from the analytics manager while it is registered.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void trackDeveloperEvent(String eventName)
        {
            events.add(eventName);
        }
    }

    @Test
    public void stringsAreFoundByNameAndFilledIn()
    {
        assertEquals("Privacy", PPStringUtils.get(R.string.pugpig_title_settings_privacy));
        // Index 1 of the settings title array; index 9 is past its end and gives an empty string
        // instead of throwing.
        assertEquals("About", PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, 1));
        assertEquals("", PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_settings, 9));
        assertEquals("Login failed: No network", PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_autherror_unknown_detailed), "No network"));

        // A configuration bundle's strings come first
        StringUtils.localizedOverrides = Collections.singletonMap("pugpig_title_settings_privacy", "Your data");
        assertEquals("Your data", PPStringUtils.get(R.string.pugpig_title_settings_privacy));

        // A string whose format is broken is shown as it is, and reported to the developers
        Probe probe = new Probe();
        KGAnalyticsManager.sharedInstance().addAnalytics(probe);
        // %q is not a valid conversion: the raw string comes back and exactly one developer event
        // reports it.
        assertEquals("%q issues", PPStringUtils.userFormat("%q issues", 3));
        assertEquals(1, probe.events.size());
        assertTrue(probe.events.get(0), probe.events.get(0).startsWith("String format ERROR: '%q issues'"));
        // Unregistering keeps the probe from collecting events in later tests.
        KGAnalyticsManager.sharedInstance().removeAnalytics(probe);
    }
}
