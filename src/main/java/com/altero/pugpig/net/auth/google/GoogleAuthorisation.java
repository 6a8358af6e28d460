package com.altero.pugpig.net.auth.google;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.PPLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Google Play in-app billing. The store is there when the Play Store's billing service is
 * installed; here it is not, so nothing is bought, no price is known and a purchase request ends
 * with AuthError -8. A product's SKU is the prefix followed by its identifier. The purchases the
 * billing service has reported are kept by SKU; without the service there are none.
 */
public class GoogleAuthorisation implements Authorisation
{
    static final String kBillingServiceAction = "com.android.vending.billing.InAppBillingService.BIND";
    static final String kPlayStorePackage = "com.android.vending";

    // The app's licence key, which checks the signature of a purchase
    private static String publicKey;
    // Test mode buys with the store's test cards
    private static boolean testMode;

    private final String _prefix;
    protected final Map<String, Purchase> _purchases = new HashMap<>();

    /**
     * @param url The publisher's receipt-verification server (unused while nothing is bought)
     * @param prefix The prefix of the product SKUs
     * @param deviceIdentity The device, for the publisher's records of purchases
     */
    public GoogleAuthorisation(String url, String prefix, String deviceIdentity)
    {
        _prefix = (prefix != null) ? prefix : "";
        PPLog.Log("GoogleAuthorisation: prefix %s, test mode %s, billing %s", _prefix, testMode, storeIsAvailable() ? "available" : "not available");
    }

    public static void setPublicKey(String key)
    {
        publicKey = key;
    }

    public static void setTestMode(boolean mode)
    {
        testMode = mode;
    }

    public Boolean storeIsAvailable()
    {
        Intent billing = new Intent(kBillingServiceAction).setPackage(kPlayStorePackage);
        return !Application.context().getPackageManager().queryIntentServices(billing, 0).isEmpty();
    }

    private String sku(String identifier)
    {
        return _prefix + identifier;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String identifier)
    {
        return _purchases.containsKey(sku(identifier));
    }

    public boolean canPurchaseProductIdentifier(String identifier)
    {
        return storeIsAvailable() && publicKey != null && !hasPurchasedProductIdentifier(identifier);
    }

    @Override
    public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler authCompletionHandler)
    {
        Purchase purchase = _purchases.get(sku(identifier));
        if (purchase != null)
        {
            authCompletionHandler.run(identifier, null, null, purchase, null);
        }
        else
        {
            PPLog.Log("GoogleAuthorisation: cannot buy %s: Google Play billing is not available", sku(identifier));
            authCompletionHandler.run(identifier, null, null, null, new AuthError(AuthError.PurchasingDisabled));
        }
    }

    // The store's price of the product; null, as the store gives no product details here.
    public String price(String identifier)
    {
        return null;
    }

    public double priceValue(String identifier)
    {
        return 0.0;
    }

    public String priceCurrency(String identifier)
    {
        return null;
    }

    @Override
    public String key()
    {
        return "GooglePlay:" + _prefix;
    }
}
