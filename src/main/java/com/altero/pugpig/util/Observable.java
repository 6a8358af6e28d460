/*
 * The default methods forward to the static Registry, which keeps every observation of every
 * object in one list matched by identity. willChangeValueForKey snapshots the old value into a
 * separate list, but only when some observer of that key asked for OptionOld. didChangeValueForKey
 * takes that snapshot back, reads the new value and delivers to the matching observers. Calls must
 * come in will/did pairs for the same key; a did without a preceding will reports a null old
 * value. Dead weak references are pruned on add and remove.
 */
package com.altero.pugpig.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Key-value observing. An implementing class announces a change of one of its properties with
 * willChangeValueForKey(key) before and didChangeValueForKey(key) after setting it; each observer
 * of that key then gets observeValueForKeyPath(key, object, change, context), on the main thread.
 * The change holds "old" and/or "new" when the options ask for them (OptionNew 1, OptionOld 2);
 * the values are read through the getter key(), isKey() or getKey(), or the field _key or key.
 * Observers are held weakly; removing one that is not registered does nothing.
 */
public interface Observable
{
    /**
     * These are bit flags, so 3 asks for both values.
     */
    int OptionNew = 1;
    int OptionOld = 2;

    default void addObserver(Object observer, String key, int options, Object context)
    {
        Registry.add(this, observer, key, options, context);
    }

    default void removeObserver(Object observer, String key)
    {
        Registry.remove(this, observer, key);
    }

    default void willChangeValueForKey(String key)
    {
        Registry.willChange(this, key);
    }

    default void didChangeValueForKey(String key)
    {
        Registry.didChange(this, key);
    }

    /**
     * The observations of every Observable, matched by object identity.
     */
    final class Registry
    {
        private static final ArrayList<Observation> _observations = new ArrayList<>();
        /**
         * Old-value snapshots reuse Observation with a null observer, carrying the value until the
         * matching didChange.
         */
        private static final ArrayList<Observation> _oldValues = new ArrayList<>();

        private Registry()
        {
        }

        /**
         * This lock is the same Registry.class monitor used by the synchronized blocks below. Each
         * add appends, so registering the same observer twice delivers twice.
         */
        static synchronized void add(Object object, Object observer, String key, int options, Object context)
        {
            Iterator<Observation> it = _observations.iterator();
            while (it.hasNext())
            {
                Observation observation = it.next();
                if (observation.observer.get() == null || observation.object.get() == null)
                {
                    it.remove();
                }
            }
            _observations.add(new Observation(object, observer, key, options, context));
        }

        static synchronized void remove(Object object, Object observer, String key)
        {
            Iterator<Observation> it = _observations.iterator();
            while (it.hasNext())
            {
                Observation observation = it.next();
                Object o = observation.observer.get();
                // Every matching entry goes, duplicates included, along with any entry whose
                // object or observer has been collected.
                if (o == null || observation.object.get() == null
                        || (o == observer && observation.object.get() == object && observation.key.equals(key)))
                {
                    it.remove();
                }
            }
        }

        static void willChange(Object object, String key)
        {
            // Only observations whose options include OptionOld count: options 1 gives 1 & 2 = 0,
            // so no snapshot is taken.
            if (!matching(object, key, OptionOld).isEmpty())
            {
                // The getter runs outside the lock because it may be arbitrary reflective code.
                Object oldValue = valueForKey(object, key);
                synchronized (Registry.class)
                {
                    // Any earlier snapshot for this object and key is dropped, so will, will, did
                    // reports the value read by the second will.
                    takeOldValue(object, key);
                    Observation saved = new Observation(object, null, key, OptionOld, null);
                    saved.value = oldValue;
                    _oldValues.add(saved);
                }
            }
        }

        static void didChange(final Object object, final String key)
        {
            // Passing 0 matches every observation of the key, since options & 0 is always 0.
            final ArrayList<Observation> matching = matching(object, key, 0);
            final Object oldValue;
            synchronized (Registry.class)
            {
                // The snapshot is taken even when no one observes anymore, so _oldValues does not
                // keep a stale entry.
                oldValue = takeOldValue(object, key);
            }
            if (matching.isEmpty())
            {
                return;
            }

            // The new value is read now on the calling thread, so a posted delivery reports the
            // value at didChange time even if it changes again before the post runs.
            final Object newValue = valueForKey(object, key);
            Runnable delivery = new Runnable()
            {
                @Override
                public void run()
                {
                    for (Observation observation : matching)
                    {
                        Object observer = observation.observer.get();
                        if (observer != null)
                        {
                            // Each observer gets its own change dictionary, holding only the keys
                            // its options ask for.
                            Dictionary change = new Dictionary();
                            if ((observation.options & OptionOld) != 0)
                            {
                                change.setObject(oldValue, "old");
                            }
                            if ((observation.options & OptionNew) != 0)
                            {
                                change.setObject(newValue, "new");
                            }
                            notifyObserver(observer, key, object, change, observation.context);
                        }
                    }
                }
            };
            // On the main thread, observers run before didChangeValueForKey returns; from other
            // threads they run later on the main queue.
            if (Dispatch.isMainThread())
            {
                delivery.run();
            }
            else
            {
                Dispatch.mainQueue().post(delivery);
            }
        }

        // The observations of this object and key whose options include all of the given ones.
        private static synchronized ArrayList<Observation> matching(Object object, String key, int options)
        {
            ArrayList<Observation> result = new ArrayList<>();
            for (Observation observation : _observations)
            {
                if (observation.object.get() == object && observation.key.equals(key)
                        && (observation.options & options) == options)
                {
                    result.add(observation);
                }
            }
            return result;
        }

        /**
         * Callers hold the Registry.class lock. Only the first match is taken and removed.
         */
        private static Object takeOldValue(Object object, String key)
        {
            Iterator<Observation> it = _oldValues.iterator();
            while (it.hasNext())
            {
                Observation saved = it.next();
                if (saved.object.get() == object && saved.key.equals(key))
                {
                    it.remove();
                    return saved.value;
                }
            }
            return null;
        }

        private static void notifyObserver(Object observer, String key, Object object, Dictionary change, Object context)
        {
            // The first class upward that declares exactly (String, Object, Dictionary, Object) is
            // used; overloads with other parameter types are not considered.
            for (Class<?> c = observer.getClass(); c != null; c = c.getSuperclass())
            {
                Method method;
                try
                {
                    method = c.getDeclaredMethod("observeValueForKeyPath", String.class, Object.class, Dictionary.class, Object.class);
                }
                catch (NoSuchMethodException e)
                {
                    continue;
                }
                try
                {
                    method.setAccessible(true);
                    method.invoke(observer, key, object, change, context);
                    return;
                }
                catch (InvocationTargetException e)
                {
                    Throwable cause = e.getCause();
                    // Runtime exceptions from the observer pass through unchanged; any other cause
                    // is wrapped in a RuntimeException.
                    throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
                }
                catch (IllegalAccessException e)
                {
                    throw new RuntimeException(e);
                }
            }
            throw new IllegalArgumentException(observer.getClass().getName() + " does not implement observeValueForKeyPath");
        }

        static Object valueForKey(Object object, String key)
        {
            // For key "title", each class from the object's own upward is tried for title(),
            // isTitle() and getTitle(); only then are the fields _title and title tried.
            String capitalised = Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
            {
                for (String getter : new String[] { key, "is" + capitalised, "get" + capitalised })
                {
                    try
                    {
                        Method method = c.getDeclaredMethod(getter);
                        method.setAccessible(true);
                        // A getter that throws surfaces as InvocationTargetException, a
                        // ReflectiveOperationException, so it is passed over like a missing
                        // method.
                        return method.invoke(object);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        // try the next form
                    }
                }
            }
            // Fields are searched only after every class has been checked for getters.
            for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
            {
                for (String name : new String[] { "_" + key, key })
                {
                    try
                    {
                        Field field = c.getDeclaredField(name);
                        field.setAccessible(true);
                        return field.get(object);
                    }
                    catch (ReflectiveOperationException e)
                    {
                        // try the next form
                    }
                }
            }
            // A missing property and a null value both give null.
            return null;
        }

        private static class Observation
        {
            final WeakReference<Object> object;
            final WeakReference<Object> observer;
            final String key;
            final int options;
            final Object context;
            Object value;

            Observation(Object object, Object observer, String key, int options, Object context)
            {
                this.object = new WeakReference<>(object);
                this.observer = new WeakReference<>(observer);
                this.key = key;
                this.options = options;
                this.context = context;
            }
        }
    }
}
