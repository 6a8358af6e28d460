package com.altero.pugpig.app;

import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * How a screen is started with arguments, as [[Class alloc] initWith...] starts one on iOS. An
 * activity cannot be constructed with arguments, so the launcher names the screen's class and
 * its init method: the public "init" that the class itself declares whose parameters take the
 * arguments (init() when there are none). The new screen calls that method with the arguments
 * when it is created (a screen that declares no init() gets the inherited one), then the onInit
 * callback; once it has loaded, just before it first appears, the onLoad callback.
 */
public class ViewLauncher
{
    private final Class<? extends ViewController> _viewControllerClass;
    private final Method _initMethod;
    private final Object[] _initArguments;
    private RunnableWith<? extends ViewController> _onInit;
    private RunnableWith<? extends ViewController> _onLoad;

    private ViewLauncher(Class<? extends ViewController> viewControllerClass, Method initMethod, Object[] initArguments)
    {
        _viewControllerClass = viewControllerClass;
        _initMethod = initMethod;
        _initArguments = initArguments;
    }

    /**
     * Throws IllegalArgumentException when arguments are given and the class declares no init
     * method that takes them.
     */
    public static ViewLauncher launcherForClass(Class<? extends ViewController> clss, Object... arguments)
    {
        Method initMethod = initMethodForArguments(clss, arguments);
        if (initMethod == null && arguments.length > 0)
        {
            throw new IllegalArgumentException(clss.getName() + " declares no init method for " + arguments.length + " arguments");
        }
        return new ViewLauncher(clss, initMethod, arguments);
    }

    // Runs on the new screen right after its init method.
    public void onInit(RunnableWith<? extends ViewController> runnable)
    {
        _onInit = runnable;
    }

    // Runs on the new screen once it has loaded and first appeared.
    public void onLoad(RunnableWith<? extends ViewController> runnable)
    {
        _onLoad = runnable;
    }

    public Class<? extends ViewController> viewControllerClass()
    {
        return _viewControllerClass;
    }

    public Method initMethod()
    {
        return _initMethod;
    }

    public Object[] initArguments()
    {
        return _initArguments;
    }

    public RunnableWith<? extends ViewController> onInitRunnable()
    {
        return _onInit;
    }

    public RunnableWith<? extends ViewController> onLoadRunnable()
    {
        return _onLoad;
    }

    private static Method initMethodForArguments(Class<?> clss, Object[] arguments)
    {
        for (Method method : clss.getDeclaredMethods())
        {
            if (method.getName().equals("init") && Modifier.isPublic(method.getModifiers())
                    && acceptsArguments(method.getParameterTypes(), arguments))
            {
                return method;
            }
        }
        return null;
    }

    // Object parameters only: each argument is null or an instance of its parameter's type.
    private static boolean acceptsArguments(Class<?>[] types, Object[] arguments)
    {
        if (types.length != arguments.length)
        {
            return false;
        }
        for (int i = 0; i < types.length; i++)
        {
            if (types[i].isPrimitive() || (arguments[i] != null && !types[i].isInstance(arguments[i])))
            {
                return false;
            }
        }
        return true;
    }
}
