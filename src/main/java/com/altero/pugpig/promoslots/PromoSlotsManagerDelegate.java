package com.altero.pugpig.promoslots;

import java.net.URL;

/**
 * A screen that shows promos. The promo manager tells the screen on top about clicks, and every
 * screen when the set of promos changes.
 */
public interface PromoSlotsManagerDelegate
{
    /**
     * A promo whose link is a web page was clicked. Returning true lets the manager open the page.
     */
    boolean promoSlotDidClickLink(PromoSlot promoSlot, URL url);

    /**
     * A promo whose link is an app command (any scheme other than http and https) was clicked.
     */
    void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL url);

    void promoSlotsChanged();
}
