package com.altero.pugpig.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.altero.pugpig.promoslots.PromoSlot;

import java.util.ArrayList;

/**
 * The band of banner promos above the document picker's covers. It shows one banner at a time
 * and fades to the next every few seconds. It is hidden when told to be, or when it has no
 * banners.
 */
public class PromoCarousel extends ViewFlipper
{
    private static final int flipInterval = 5000;

    /**
     * The height the picker gives the band while it is shown.
     */
    public int desiredHeight;

    private boolean _isHidden;

    public PromoCarousel(Context context)
    {
        super(context);
        setFlipInterval(flipInterval);
        setInAnimation(context, android.R.anim.fade_in);
        setOutAnimation(context, android.R.anim.fade_out);
        updateVisibility();
    }

    public boolean isHidden()
    {
        return _isHidden || getChildCount() == 0;
    }

    public void setIsHidden(boolean isHidden)
    {
        _isHidden = isHidden;
        updateVisibility();
    }

    public void setPromos(ArrayList<PromoSlot> promos)
    {
        stopFlipping();
        removeAllViews();
        if (promos != null)
        {
            for (PromoSlot promo : promos)
            {
                // A promo is one view, so it leaves any band it was shown in before.
                PPViewUtils.removeFromSuperView(promo);
                addView(promo, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        if (getChildCount() > 1)
        {
            startFlipping();
        }
        updateVisibility();
    }

    private void updateVisibility()
    {
        setVisibility(isHidden() ? View.GONE : View.VISIBLE);
    }
}
