package com.altero.pugpig;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, for the launcher and the tests: starts the
 * activities and services that the app asks for, pauses and resumes them as Android would, runs
 * the main looper (its clock too) while background threads work, and reads the screen on top.
 */
public class AppHost
{
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** Starts the content server stand-in in-process, unless one already serves its ports. */
    public static void startContentServer()
    {
        try
        {
            ContentServer.start(new File("stubs/content"));
        }
        catch (BindException e)
        {
            // One already runs on this machine (the README's start)
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Application application()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity and lets the app settle. */
    public Activity launch()
    {
        Intent intent = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
        start(intent);
        settle();
        return top();
    }

    /** Delivers an intent as Android would: to the activity that the manifest resolves it to. */
    public void start(Intent intent)
    {
        ComponentName component = intent.getComponent();
        if (component == null)
        {
            ResolveInfo info = application().getPackageManager().resolveActivity(intent, 0);
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top != null && top.get().getClass().getName().equals(component.getClassName())
                && (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0)
        {
            top.newIntent(intent);
            return;
        }
        try
        {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (top != null)
            {
                top.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent.setComponent(component));
            stack.add(controller);
            controller.setup();
            if (top != null && !top.get().isFinishing())
            {
                top.stop();
            }
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the app until nothing has happened on the main thread for a while (background work
     * included), or the time is up: delayed work runs as its time comes.
     */
    public void settle()
    {
        settle(20000);
    }

    public void settle(long maxMillis)
    {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < Long.getLong("host.quiet", 1500))
        {
            if (step())
            {
                quietSince = System.currentTimeMillis();
            }
            sleep(20);
        }
    }

    private boolean step()
    {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowApplication app = shadowOf(application());
        Intent next;
        while ((next = app.getNextStartedActivity()) != null)
        {
            start(next);
            busy = true;
        }
        while ((next = app.getNextStartedService()) != null)
        {
            runService(next);
            busy = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing())
            {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                if (wasTop && !stack.isEmpty())
                {
                    controller.pause();
                    stack.get(stack.size() - 1).restart().resume();
                }
                controller.pause().stop().destroy();
                busy = true;
            }
        }
        return busy;
    }

    private void runService(Intent intent)
    {
        try
        {
            ServiceController<?> service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent);
            service.create().startCommand(0, 1);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The texts of the visible text views on the screen on top, in view order. */
    public List<String> texts()
    {
        List<String> texts = new ArrayList<>();
        if (top() != null)
        {
            collectTexts(top().getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Clicks the first visible view whose text is the given one, then lets the app settle. */
    public void tap(String text)
    {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null)
        {
            throw new IllegalStateException("Nothing shows \"" + text + "\" in " + texts());
        }
        while (!view.isClickable() && view.getParent() instanceof View)
        {
            if (view.getParent() instanceof android.widget.AdapterView)
            {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        {
            return view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** Saves a PNG of the screen on top (drawn only under GraphicsMode NATIVE). */
    public void screenshot(File file) throws Exception
    {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
