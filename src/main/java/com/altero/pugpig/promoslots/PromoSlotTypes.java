package com.altero.pugpig.promoslots;

/**
 * Which readers a promo is for: everyone, subscribers only, or readers without a subscription.
 */
public enum PromoSlotTypes
{
    All,
    Subscribers,
    NonSubscribers
}
