package com.altero.pugpig.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Animated showing and hiding of views.
 */
public class Animation
{
    /**
     * Fades the view out (or in) over the duration in seconds while it slides the given distance
     * in dp downwards (or back up); a hidden view ends GONE.
     */
    public static void setHidden(final View view, final boolean hidden, int distanceDp, float duration)
    {
        float distance = distanceDp * view.getResources().getDisplayMetrics().density;
        view.animate().cancel();
        if (hidden)
        {
            view.animate()
                    .alpha(0)
                    .translationY(distance)
                    .setDuration((long)(duration * 1000))
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            view.setVisibility(View.GONE);
                        }
                    });
        }
        else
        {
            if (view.getVisibility() != View.VISIBLE)
            {
                view.setAlpha(0);
                view.setTranslationY(distance);
                view.setVisibility(View.VISIBLE);
            }
            view.animate()
                    .alpha(1)
                    .translationY(0)
                    .setDuration((long)(duration * 1000))
                    .setListener(null);
        }
    }
}
