package com.altero.pugpig.util;

/**
 * Classes named in the configuration: a name is tried as given, then in the default package,
 * then in the base class's package, and must be a subclass of the base class.
 */
public class PPCustomClassHelper
{
    // Null when no such class is found.
    public static Class classFromName(String name, String defaultPackage, Class baseClass)
    {
        if (name == null || name.trim().isEmpty())
        {
            return null;
        }
        String n = name.trim();
        String[] candidates = {
            n,
            defaultPackage != null ? defaultPackage + "." + n : null,
            baseClass.getPackage() != null ? baseClass.getPackage().getName() + "." + n : null
        };
        for (String candidate : candidates)
        {
            if (candidate != null)
            {
                try
                {
                    Class<?> c = Class.forName(candidate);
                    if (baseClass.isAssignableFrom(c))
                    {
                        return c;
                    }
                }
                catch (ClassNotFoundException | LinkageError e)
                {
                    // try the next name
                }
            }
        }
        return null;
    }

    public static <T> T instanceFromName(String name, Class<T> baseClass)
    {
        return instanceFromName(name, null, baseClass);
    }

    // A new instance made with the class's no-argument constructor; null when there is none.
    @SuppressWarnings("unchecked")
    public static <T> T instanceFromName(String name, String defaultPackage, Class<T> baseClass)
    {
        Class c = classFromName(name, defaultPackage, baseClass);
        if (c != null)
        {
            try
            {
                return (T) c.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                PPLog.Log("PPCustomClassHelper: cannot make a %s: %s", name, e);
            }
        }
        return null;
    }
}
