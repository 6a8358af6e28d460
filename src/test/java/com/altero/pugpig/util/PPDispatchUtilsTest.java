/*
 * Checks PPDispatchUtils, which calls a method by name on a target, after a delay, on the main
 * looper; runFor advances that looper's clock. A new request with the same target, name and an
 * equal argument replaces the pending one and restarts its delay. Requests for other targets or
 * arguments are kept apart. Methods are found even when private or declared in a superclass, an
 * overload is picked by the argument, and a target can cancel all its pending requests.
 */
package com.altero.pugpig.util;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PPDispatchUtilsTest
{
    // As the app's screens are: private selectors, some declared in a superclass, some overloaded
    static class Screen
    {
        /**
         * Each call records a text naming what ran, so both the order and the thread can be
         * checked.
         */
        final List<String> calls = new ArrayList<>();

        private void refresh()
        {
            // Records which looper ran the call, to prove the dispatch lands on the main one.
            calls.add("refresh on " + (Looper.myLooper() == Looper.getMainLooper() ? "main" : "other"));
        }

        private void refresh(Object reason)
        {
            calls.add("refresh " + reason);
        }

        private void updateToolbarForScrollChange(Float deltaY)
        {
            calls.add("scroll " + deltaY);
        }
    }

    static class ContentScreen extends Screen
    {
    }

    static void runFor(double seconds)
    {
        // Advances the main looper's clock by the given seconds, rounded to milliseconds, running
        // each post that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
    }

    @Test
    public void aNewCallReplacesThePendingOneWithTheSameTargetSelectorAndArgument()
    {
        ContentScreen screen = new ContentScreen();
        ContentScreen other = new ContentScreen();
        // Timeline: the first request is due at 2 s. At 1 s a second request replaces it, due at 3
        // s. Nothing has run at 2.5 s, and one call has run at 3.5 s, so the request was replaced
        // rather than added; the other screen's request is separate and runs once.
        PPDispatchUtils.performNewSelectorAfterDelay(screen, "refresh", null, 2.0);
        runFor(1);
        PPDispatchUtils.performNewSelectorAfterDelay(screen, "refresh", null, 2.0);
        PPDispatchUtils.performNewSelectorAfterDelay(other, "refresh", null, 2.0);
        runFor(1.5);
        assertEquals(0, screen.calls.size());
        runFor(1);
        assertEquals(Arrays.asList("refresh on main"), screen.calls);
        assertEquals(Arrays.asList("refresh on main"), other.calls);
    }

    @Test
    public void selectorsReachPrivateInheritedMethodsByArgumentOnTheMainThread() throws Exception
    {
        ContentScreen screen = new ContentScreen();

        // An equal argument replaces the pending call, another argument does not
        PPDispatchUtils.performNewSelectorAfterDelay(screen, "updateToolbarForScrollChange", 4f, 0);
        PPDispatchUtils.performNewSelectorAfterDelay(screen, "updateToolbarForScrollChange", 7f, 0);
        // Equal to the first 4f, so it replaces that request; 4.0 then runs after 7.0.
        PPDispatchUtils.performNewSelectorAfterDelay(screen, "updateToolbarForScrollChange", Float.valueOf(4f), 0);
        // The form is picked by the argument
        PPDispatchUtils.performNewSelectorAfterDelay(screen, "refresh", "feed", 0);
        runFor(0.1);
        // Even zero-delay calls wait for the looper, and they run in the order their requests were
        // last made.
        assertEquals(Arrays.asList("scroll 7.0", "scroll 4.0", "refresh feed"), screen.calls);

        // From another thread the call still runs on the main thread
        screen.calls.clear();
        // The worker posts to the main looper; join makes sure the post is queued before runFor
        // drains it.
        Thread worker = new Thread(() -> PPDispatchUtils.performSelectorOnMainThread(screen, "refresh", null));
        worker.start();
        worker.join();
        runFor(0.1);
        assertEquals(Arrays.asList("refresh on main"), screen.calls);

        // A screen that goes away cancels what it asked for
        screen.calls.clear();
        PPDispatchUtils.performNewSelectorAfterDelay(screen, "refresh", null, 1.0);
        PPDispatchUtils.performNewSelectorAfterDelay(screen, "refresh", "feed", 1.0);
        // Cancels every pending request for the target, whatever its name or argument.
        PPDispatchUtils.cancelPreviousPerformRequest(screen);
        runFor(2);
        assertEquals(0, screen.calls.size());
    }
}
