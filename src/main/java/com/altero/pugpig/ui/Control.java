/*
 * Keeps target-action pairs for a control and calls them by reflection. Each pair has a bit mask
 * of events. EventManager merges the mask when the same pair is added again, and clears bits when
 * events are removed, dropping the pair once its mask is zero. Sending picks each pair whose mask
 * shares a bit with the events and runs its action on the main thread, either at once or posted
 * through a Handler. perform looks the method up with findMethod on every send and rethrows
 * failures as unchecked exceptions.
 */
package com.altero.pugpig.ui;

import android.os.Handler;
import android.os.Looper;

import com.altero.pugpig.util.PPLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A view that sends actions by name to its targets for control events given as bit masks, the
 * counterpart of UIControl's target-action.
 */
public interface Control
{
    void addActionForControlEvents(Object target, String action, int controlEvents);

    void removeActionForControlEvents(Object target, String action, int controlEvents);

    void sendActionsForControlEvents(int controlEvents);

    /**
     * Keeps a control's target-action pairs and sends them. An action is a method name, found on
     * the target's class or its superclasses at any visibility; the one-argument form receives
     * the sender, else the no-argument form is called. Actions run on the main thread.
     */
    class EventManager
    {
        private static class TargetAction
        {
            final Object target;
            final String action;
            /**
             * Not final, because adding an existing pair ORs bits into it and removal clears them;
             * a pair whose mask reaches 0 is dropped from the list.
             */
            int controlEvents;

            TargetAction(Object target, String action, int controlEvents)
            {
                this.target = target;
                this.action = action;
                this.controlEvents = controlEvents;
            }
        }

        private final Object _control;
        /**
         * Actions are sent in the order their pairs were first added.
         */
        private final ArrayList<TargetAction> _actions = new ArrayList<TargetAction>();

        public EventManager(Object control)
        {
            _control = control;
        }

        public void addActionForControlEvents(Object target, String action, int controlEvents)
        {
            for (TargetAction ta : _actions)
            {
                // Targets compare by identity and actions by equals, so an equal but different
                // target object gets its own pair. E.g. adding mask 1 and then mask 4 for one pair
                // leaves a single pair with mask 5.
                if (ta.target == target && ta.action.equals(action))
                {
                    ta.controlEvents |= controlEvents;
                    return;
                }
            }
            _actions.add(new TargetAction(target, action, controlEvents));
        }

        /**
         * Removes the given events from the pair; a null action removes them from every action of
         * the target.
         */
        public void removeActionForControlEvents(Object target, String action, int controlEvents)
        {
            // Walks backwards so that removing index i does not shift the entries still to be
            // visited.
            for (int i = _actions.size() - 1; i >= 0; i--)
            {
                TargetAction ta = _actions.get(i);
                if (ta.target == target && (action == null || ta.action.equals(action)))
                {
                    // E.g. mask 5 with events 4 removed leaves 1 and the pair stays; with events 5
                    // removed it leaves 0 and the pair goes.
                    ta.controlEvents &= ~controlEvents;
                    if (ta.controlEvents == 0)
                    {
                        _actions.remove(i);
                    }
                }
            }
        }

        public void sendActionsForControlEvents(int controlEvents, Object sender)
        {
            final Object from = (sender != null) ? sender : _control;
            // A copy, so an action may add or remove actions while they are sent.
            for (final TargetAction ta : new ArrayList<TargetAction>(_actions))
            {
                // One shared bit is enough: a pair on mask 6 fires for events 2, 4 or 6.
                if ((ta.controlEvents & controlEvents) != 0)
                {
                    // On the main thread actions run synchronously in list order; from any other
                    // thread each one is posted, so the caller returns before they run.
                    if (Looper.myLooper() == Looper.getMainLooper())
                    {
                        perform(ta.target, ta.action, from);
                    }
                    else
                    {
                        new Handler(Looper.getMainLooper()).post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                perform(ta.target, ta.action, from);
                            }
                        });
                    }
                }
            }
        }

        private static void perform(Object target, String action, Object sender)
        {
            // Looked up by the target's runtime class on every send; nothing is cached.
            Method method = findMethod(target.getClass(), action, sender);
            if (method == null)
            {
                PPLog.Log("Control: %s has no action %s", target.getClass().getName(), action);
                return;
            }
            try
            {
                // Needed because findMethod also returns private, protected and package-private
                // methods.
                method.setAccessible(true);
                if (method.getParameterTypes().length == 1)
                {
                    method.invoke(target, sender);
                }
                else
                {
                    method.invoke(target);
                }
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
            catch (InvocationTargetException e)
            {
                // Unwraps the action's own exception so a RuntimeException reaches the caller
                // unchanged; checked exceptions and Errors come wrapped in a new RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                {
                    throw (RuntimeException)cause;
                }
                throw new RuntimeException(cause);
            }
        }

        private static Method findMethod(Class<?> cls, String name, Object sender)
        {
            Method noArg = null;
            // Subclasses are searched first, so an override wins over its superclass method. A
            // one-argument match anywhere beats a no-argument method found earlier, because noArg
            // is returned only after the whole chain is searched.
            for (Class<?> c = cls; c != null; c = c.getSuperclass())
            {
                for (Method m : c.getDeclaredMethods())
                {
                    if (!m.getName().equals(name))
                    {
                        continue;
                    }
                    Class<?>[] params = m.getParameterTypes();
                    // With a null sender, any one-argument method of that name matches, whatever
                    // its parameter type.
                    if (params.length == 1 && (sender == null || params[0].isInstance(sender)))
                    {
                        return m;
                    }
                    if (params.length == 0 && noArg == null)
                    {
                        noArg = m;
                    }
                }
            }
            return noArg;
        }
    }
}
