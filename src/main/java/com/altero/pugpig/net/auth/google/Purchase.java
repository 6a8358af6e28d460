package com.altero.pugpig.net.auth.google;

/**
 * A purchase that Google Play billing reports, known by its order id.
 */
public class Purchase
{
    private final String _orderId;

    public Purchase(String orderId)
    {
        _orderId = orderId;
    }

    public String getOrderId()
    {
        return _orderId;
    }
}
