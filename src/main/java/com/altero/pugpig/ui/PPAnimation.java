/*
 * Lets code run per-frame work as a platform Animation. The animation framework calls
 * applyTransformation with the interpolated time, which is passed on to a callback. An optional
 * completion runs from the listener's onAnimationEnd.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.util.RunnableWith;

import android.view.animation.Transformation;

/**
 * Animations driven by code.
 */
public class PPAnimation
{
    /**
     * A view animation that hands each frame's progress (0 to 1) to a callback and runs a
     * completion once it has ended.
     */
    public static class GenericAnimation extends android.view.animation.Animation
    {
        /**
         * May be null; frames then do nothing and the animation only times the completion.
         */
        private final RunnableWith<Float> _step;

        public GenericAnimation(long durationMillis, RunnableWith<Float> step, final Runnable completion)
        {
            _step = step;
            setDuration(durationMillis);
            // An Animation holds a single listener, so a later setAnimationListener call would
            // replace this one and drop the completion.
            if (completion != null)
            {
                setAnimationListener(new AnimationListener()
                {
                    @Override
                    public void onAnimationStart(android.view.animation.Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(android.view.animation.Animation animation)
                    {
                        completion.run();
                    }

                    @Override
                    public void onAnimationRepeat(android.view.animation.Animation animation)
                    {
                    }
                });
            }
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            if (_step != null)
            {
                _step.run(interpolatedTime);
            }
        }
    }
}
