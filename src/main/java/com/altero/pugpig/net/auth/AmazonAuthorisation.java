package com.altero.pugpig.net.auth;

import android.content.pm.PackageManager;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;

import java.util.HashMap;
import java.util.Map;

/**
 * Amazon appstore in-app purchasing. The store is there when the Amazon appstore is installed;
 * here it is not, so nothing is bought, no price is known and a purchase request ends with
 * AuthError -8. A product's SKU is the prefix followed by its identifier. The appstore's
 * answers to purchases are kept by SKU; without the appstore there are none.
 */
public class AmazonAuthorisation implements Authorisation
{
    static final String kAppstorePackage = "com.amazon.venezia";

    protected final String _prefix;
    protected final Map<String, PurchaseResponse> _purchases = new HashMap<>();

    /**
     * @param url The publisher's receipt-verification server (unused while nothing is bought)
     * @param prefix The prefix of the product SKUs
     * @param deviceIdentity The device, for the publisher's records of purchases
     */
    public AmazonAuthorisation(String url, String prefix, String deviceIdentity)
    {
        _prefix = (prefix != null) ? prefix : "";
    }

    // Whether the Amazon appstore is installed.
    public Boolean storeIsAvailable()
    {
        try
        {
            Application.context().getPackageManager().getPackageInfo(kAppstorePackage, 0);
            return Boolean.TRUE;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return Boolean.FALSE;
        }
    }

    protected String sku(String identifier)
    {
        return _prefix + identifier;
    }

    // A successful purchase whose receipt is not cancelled.
    protected static boolean isValid(PurchaseResponse response)
    {
        Receipt receipt = response.getReceipt();
        return response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL && receipt != null && !receipt.isCanceled();
    }

    // The purchase of the product, or null.
    protected PurchaseResponse purchase(String identifier)
    {
        PurchaseResponse response = _purchases.get(sku(identifier));
        return (response != null && isValid(response)) ? response : null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String identifier)
    {
        return purchase(identifier) != null;
    }

    public boolean canPurchaseProductIdentifier(String identifier)
    {
        return Boolean.TRUE.equals(storeIsAvailable()) && !hasPurchasedProductIdentifier(identifier);
    }

    @Override
    public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler authCompletionHandler)
    {
        PurchaseResponse purchase = purchase(identifier);
        if (purchase != null)
        {
            authCompletionHandler.run(identifier, null, null, purchase, null);
        }
        else
        {
            PPLog.Log("AmazonAuthorisation: cannot buy %s: the Amazon appstore is not available", sku(identifier));
            authCompletionHandler.run(identifier, null, null, null, new AuthError(AuthError.PurchasingDisabled));
        }
    }

    // The appstore's price of the product; null, as the appstore gives no product data here.
    public String price(String identifier)
    {
        return null;
    }

    @Override
    public String key()
    {
        return "Amazon:" + _prefix;
    }
}
