package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.altero.pugpig.products.lib.R;

import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * Shows fragments as popovers in a screen's popover container. Each popover gets its own frame in
 * the container and goes on the back stack under its tag, so the back button closes it.
 */
public class PPPopoverManager
{
    private final Activity _activity;
    private final ViewGroup _container;
    private final LinkedHashMap<String, FrameLayout> _frames = new LinkedHashMap<String, FrameLayout>();

    public PPPopoverManager(Activity activity, ViewGroup container)
    {
        _activity = activity;
        _container = container;
    }

    /**
     * Shows the fragment under the tag (a new one when null). Without layout params the popover
     * hangs from the right edge below the toolbar, popover_width wide or the screen's width where
     * that is smaller. A tag already shown keeps its fragment and is brought to the front.
     */
    public String present(Fragment fragment, FrameLayout.LayoutParams layoutParams, String tag)
    {
        if (tag == null)
        {
            tag = UUID.randomUUID().toString();
        }
        FragmentManager fm = _activity.getFragmentManager();
        FrameLayout frame = _frames.get(tag);
        Fragment existing = fm.findFragmentByTag(tag);
        if (frame != null && existing != null)
        {
            frame.setVisibility(View.VISIBLE);
            frame.bringToFront();
            if (existing.isHidden())
            {
                fm.beginTransaction().show(existing).commitAllowingStateLoss();
            }
            return tag;
        }

        if (layoutParams == null)
        {
            int width = Math.min(_activity.getResources().getDimensionPixelSize(R.dimen.popover_width), _activity.getResources().getDisplayMetrics().widthPixels);
            layoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.TOP);
            layoutParams.topMargin = PPTheme.currentTheme().toolbarHeight();
        }
        if (frame == null)
        {
            frame = new FrameLayout(_activity);
            frame.setId(View.generateViewId());
            _frames.put(tag, frame);
            _container.addView(frame, layoutParams);
        }
        else
        {
            frame.setLayoutParams(layoutParams);
        }
        frame.setVisibility(View.VISIBLE);
        frame.bringToFront();

        fm.beginTransaction()
                .add(frame.getId(), fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
        return tag;
    }

    public void hide(String tag)
    {
        Fragment fragment = _activity.getFragmentManager().findFragmentByTag(tag);
        if (fragment != null)
        {
            _activity.getFragmentManager().beginTransaction().hide(fragment).commitAllowingStateLoss();
        }
        FrameLayout frame = _frames.get(tag);
        if (frame != null)
        {
            frame.setVisibility(View.GONE);
        }
    }

    public void destroy(String tag)
    {
        FragmentManager fm = _activity.getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null)
        {
            if (!fm.isStateSaved() && !_activity.isDestroyed())
            {
                // Takes the popover's entry (and any shown over it) off the back stack.
                fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (fm.findFragmentByTag(tag) != null && !_activity.isDestroyed())
            {
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
        FrameLayout frame = _frames.remove(tag);
        if (frame != null)
        {
            _container.removeView(frame);
        }
    }

    public void destroyAll()
    {
        for (String tag : _frames.keySet().toArray(new String[0]))
        {
            destroy(tag);
        }
    }
}
