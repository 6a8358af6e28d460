package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Turns a ViewLauncher into an intent, starts it, and on the other side initialises the new
 * screen from the intent's extras ("initMethod", "initArguments", "onInit", "onLoad").
 */
public class ViewControllerHelper
{
    // True from the start of a presentation until the new screen has been created.
    public static boolean isPresenting = false;

    public static Intent getIntent(ViewLauncher launcher, Context context)
    {
        Intent intent = new Intent(context, launcher.viewControllerClass());
        if (launcher.initMethod() != null)
        {
            intent.putExtra("initMethod", new ParcelableIntentExtra(launcher.initMethod()));
            intent.putExtra("initArguments", new ParcelableIntentExtra(launcher.initArguments()));
        }
        if (launcher.onInitRunnable() != null)
        {
            intent.putExtra("onInit", new ParcelableIntentExtra(launcher.onInitRunnable()));
        }
        if (launcher.onLoadRunnable() != null)
        {
            intent.putExtra("onLoad", new ParcelableIntentExtra(launcher.onLoadRunnable()));
        }
        return intent;
    }

    // Null when the intent has no such extra.
    public static ParcelableIntentExtra getIntentExtra(Intent intent, String key)
    {
        if (intent == null)
        {
            return null;
        }
        intent.setExtrasClassLoader(ParcelableIntentExtra.class.getClassLoader());
        Parcelable extra = intent.getParcelableExtra(key);
        return (extra instanceof ParcelableIntentExtra) ? (ParcelableIntentExtra) extra : null;
    }

    public static void presentViewController(Context context, Intent intent)
    {
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        isPresenting = true;
        try
        {
            context.startActivity(intent);
        }
        catch (RuntimeException e)
        {
            isPresenting = false;
            throw e;
        }
    }

    /**
     * Calls the intent's init method with its arguments, or init() when the intent names none, its
     * object is gone (the process has restarted) or the intent was made for another class; then
     * the onInit callback.
     */
    static void initViewController(ViewController viewController)
    {
        Intent intent = viewController.getIntent();
        ParcelableIntentExtra initMethodExtra = getIntentExtra(intent, "initMethod");
        Method initMethod = (initMethodExtra != null) ? (Method) initMethodExtra.object() : null;
        if (initMethod != null && !PPAppUtils.hasInvalidIntent(viewController, intent))
        {
            ParcelableIntentExtra argumentsExtra = getIntentExtra(intent, "initArguments");
            Object[] arguments = (argumentsExtra != null) ? (Object[]) argumentsExtra.object() : null;
            try
            {
                initMethod.invoke(viewController, arguments != null ? arguments : new Object[0]);
            }
            catch (InvocationTargetException e)
            {
                Throwable cause = e.getCause();
                throw (cause instanceof RuntimeException) ? (RuntimeException) cause : new RuntimeException(cause);
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }
        else
        {
            viewController.init();
        }
        runCallback(intent, "onInit", viewController);
    }

    @SuppressWarnings("unchecked")
    static void runCallback(Intent intent, String key, ViewController viewController)
    {
        ParcelableIntentExtra extra = getIntentExtra(intent, key);
        RunnableWith runnable = (extra != null) ? (RunnableWith) extra.object() : null;
        if (runnable != null)
        {
            runnable.run(viewController);
        }
    }

    // Drops the objects of the intent's extras, once its screen has finished.
    static void releaseIntentExtras(Intent intent)
    {
        for (String key : new String[] {"initMethod", "initArguments", "onInit", "onLoad"})
        {
            ParcelableIntentExtra extra = getIntentExtra(intent, key);
            if (extra != null)
            {
                extra.release();
            }
        }
    }
}
