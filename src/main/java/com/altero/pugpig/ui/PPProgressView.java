package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A status label that fills with a track colour from the left as its progress (0 to 1) grows,
 * the text drawn over it.
 */
public class PPProgressView extends Label
{
    private float _progress;
    private final Paint _trackPaint = new Paint();

    public PPProgressView(Context context)
    {
        super(context);
        _trackPaint.setStyle(Paint.Style.FILL);
        _trackPaint.setColor(0);
    }

    public void setProgress(float progress)
    {
        float p = Math.max(0, Math.min(1, progress));
        if (p != _progress)
        {
            _progress = p;
            invalidate();
        }
    }

    /**
     * The colour of the filled part of the track.
     */
    public void setTrackImage(int color)
    {
        _trackPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (_progress > 0)
        {
            canvas.drawRect(0, 0, getWidth() * _progress, getHeight(), _trackPaint);
        }
        super.onDraw(canvas);
    }
}
