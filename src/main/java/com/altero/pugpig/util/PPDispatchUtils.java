/*
 * Static wrappers that pass delayed, main-thread and cancellation calls straight to Dispatch,
 * naming each call by target and selector string.
 */
package com.altero.pugpig.util;

public class PPDispatchUtils {

    public static void performNewSelectorAfterDelay(Object target, String selector, Object argument, double delaySeconds)
    {
        // Cancelling first leaves only the newest request for this target, selector and argument
        // pending, so repeated calls push the call back instead of stacking it.
        cancelPreviousPerformRequestsWithSelector(target, selector, argument);
        Dispatch.performSelectorAfterDelay(target, selector, argument, delaySeconds);
    }

    public static void performSelectorOnMainThread(Object target, String selector, Object argument)
    {
        Dispatch.performSelectorOnMainThread(target, selector, argument);
    }

    public static void cancelPreviousPerformRequest(Object target)
    {
        Dispatch.cancelPreviousPerformRequest(target);
    }

    public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object argument)
    {
        Dispatch.cancelPreviousPerformRequestsWithSelector(target, selector, argument);
    }
}
