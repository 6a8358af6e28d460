package com.altero.pugpig.net.auth;

import com.amazon.device.iap.model.PurchaseResponse;

/**
 * Amazon appstore subscriptions: a subscription's receipts carry the SKU of the subscription and
 * of the term bought, and either one stands for the subscription.
 */
public class AmazonSubscriptionAuthorisation extends AmazonAuthorisation
{
    public AmazonSubscriptionAuthorisation(String url, String prefix, String deviceIdentity)
    {
        super(url, prefix, deviceIdentity);
    }

    @Override
    protected PurchaseResponse purchase(String identifier)
    {
        String sku = sku(identifier);
        for (PurchaseResponse response : _purchases.values())
        {
            if (isValid(response) && (sku.equals(response.getReceipt().getSku()) || sku.equals(response.getReceipt().getTermSku())))
            {
                return response;
            }
        }
        return null;
    }

    @Override
    public String key()
    {
        return "AmazonSubscription:" + _prefix;
    }
}
