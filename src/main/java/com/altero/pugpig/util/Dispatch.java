/*
 * Runs methods named by string on the main thread, either now or after a delay, and keeps each
 * queued call in a shared pending list so that later cancellations can find it.
 * performSelectorAfterDelay wraps the call in a PerformRequest, records it and posts it to the
 * main-looper Handler. When the request runs, it removes itself from the list and calls
 * performSelector, which resolves the method by reflection and invokes it. The cancel methods take
 * matching requests out of the list and then withdraw them from the Handler. The pending list is
 * guarded by its own monitor, and the cached Handler by the class lock.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Main-thread queue and selectors by name. A selector is a method name looked up on the target's
 * class and its superclasses, private ones included: the one-argument form is called when an
 * argument is given, the no-argument form otherwise (each falls back to the other).
 */
public class Dispatch
{
    private static Handler _mainQueue;
    private static final ArrayList<PerformRequest> _pendingRequests = new ArrayList<>();

    public static synchronized Handler mainQueue()
    {
        Looper mainLooper = Looper.getMainLooper();
        // The cached handler is rebuilt whenever it is missing or bound to a looper other than the
        // current main looper.
        if (_mainQueue == null || _mainQueue.getLooper() != mainLooper)
        {
            _mainQueue = new Handler(mainLooper);
        }
        return _mainQueue;
    }

    static boolean isMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void performSelectorAfterDelay(Object target, String selector, Object argument, double delaySeconds)
    {
        PerformRequest request = new PerformRequest(target, selector, argument);
        synchronized (_pendingRequests)
        {
            // The request is listed before it is posted; otherwise it could run and remove itself
            // first, leaving a stale entry that is never cleared.
            _pendingRequests.add(request);
        }
        // Seconds become rounded milliseconds and negatives clamp to zero: 0.25 gives 250 ms,
        // 0.0004 gives 0 and -1 gives 0.
        mainQueue().postDelayed(request, Math.max(0, Math.round(delaySeconds * 1000)));
    }

    public static void performSelectorOnMainThread(Object target, String selector, Object argument)
    {
        performSelectorAfterDelay(target, selector, argument, 0);
    }

    // Cancels every pending request of the target.
    public static void cancelPreviousPerformRequest(Object target)
    {
        cancelRequests(target, null, null, false);
    }

    // Cancels the pending requests of the target with this selector and an equal argument.
    public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object argument)
    {
        cancelRequests(target, selector, argument, true);
    }

    private static void cancelRequests(Object target, String selector, Object argument, boolean matchSelector)
    {
        ArrayList<PerformRequest> cancelled = new ArrayList<>();
        synchronized (_pendingRequests)
        {
            for (PerformRequest request : _pendingRequests)
            {
                // The target is matched by identity and the argument with equals, so a request for
                // foo with "a" is cancelled by ("foo", "a") but not by ("foo", "b") or ("foo",
                // null).
                if (request.target == target && (!matchSelector ||
                        (request.selector.equals(selector) && Objects.equals(request.argument, argument))))
                {
                    cancelled.add(request);
                }
            }
            // Requests are delisted under the lock but withdrawn from the Handler after it is
            // released; a request that has already started running is not stopped.
            _pendingRequests.removeAll(cancelled);
        }
        for (PerformRequest request : cancelled)
        {
            mainQueue().removeCallbacks(request);
        }
    }

    /**
     * Calls the selector now, on this thread.
     */
    static void performSelector(Object target, String selector, Object argument)
    {
        Method method = methodForSelector(target.getClass(), selector, argument);
        if (method == null)
        {
            throw new IllegalArgumentException("Unrecognised selector " + selector + " sent to " + target.getClass().getName());
        }
        try
        {
            // The call form follows the resolved method, so an argument is dropped when the
            // no-argument fallback was chosen.
            if (method.getParameterTypes().length == 1)
            {
                method.invoke(target, argument);
            }
            else
            {
                method.invoke(target);
            }
        }
        catch (InvocationTargetException e)
        {
            // Unwraps the reflective wrapper so callers see the selector's own runtime exception
            // or Error; only checked causes are rewrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error)
            {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static Method methodForSelector(Class<?> clss, String selector, Object argument)
    {
        // With argument "x" and both foo(String) and foo() present, foo(String) wins. With a null
        // argument, foo() is tried first; failing that, foo(Object) is found and invoked with
        // null.
        Method method = findMethod(clss, selector, argument != null ? 1 : 0, argument);
        if (method == null)
        {
            method = findMethod(clss, selector, argument != null ? 0 : 1, argument);
        }
        if (method != null)
        {
            // This is needed because private methods are among those that can match.
            method.setAccessible(true);
        }
        return method;
    }

    private static Method findMethod(Class<?> clss, String selector, int parameterCount, Object argument)
    {
        // Walks from the concrete class upward, so a subclass declaration shadows the superclass
        // one; within one class the first match in getDeclaredMethods order is taken.
        for (Class<?> c = clss; c != null; c = c.getSuperclass())
        {
            for (Method method : c.getDeclaredMethods())
            {
                if (method.getName().equals(selector) && method.getParameterTypes().length == parameterCount
                        && (parameterCount == 0 || acceptsArgument(method.getParameterTypes()[0], argument)))
                {
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean acceptsArgument(Class<?> type, Object argument)
    {
        if (type.isPrimitive())
        {
            // A primitive parameter accepts only its own box, so an int parameter takes Integer 5
            // but not Long 5L. Null never matches, and any remaining primitive is treated as char.
            Class<?> boxed = type == int.class ? Integer.class : type == long.class ? Long.class
                    : type == float.class ? Float.class : type == double.class ? Double.class
                    : type == boolean.class ? Boolean.class : type == short.class ? Short.class
                    : type == byte.class ? Byte.class : Character.class;
            return boxed.isInstance(argument);
        }
        // Null is accepted by any reference-typed parameter.
        return argument == null || type.isInstance(argument);
    }

    /**
     * There is no equals override, so list removal and removeCallbacks work by identity; two
     * requests with equal fields stay distinct.
     */
    private static class PerformRequest implements Runnable
    {
        final Object target;
        final String selector;
        final Object argument;

        PerformRequest(Object target, String selector, Object argument)
        {
            this.target = target;
            this.selector = selector;
            this.argument = argument;
        }

        @Override
        public void run()
        {
            synchronized (_pendingRequests)
            {
                // The request delists itself before the call, so the selector can schedule or
                // cancel afresh without meeting itself. Exceptions thrown by the selector
                // propagate on the main thread.
                _pendingRequests.remove(this);
            }
            performSelector(target, selector, argument);
        }
    }
}
