package com.altero.pugpig.net.auth;

import com.altero.pugpig.ui.PPConfig;

/**
 * The store of development builds: it offers the products under its prefix (in development mode
 * only) but takes no payment, so nothing is ever bought, there is no price, and a purchase
 * request ends with AuthError -8.
 */
public class TestStoreAuthorisation implements Authorisation
{
    private final String _prefix;

    public TestStoreAuthorisation(String prefix)
    {
        _prefix = (prefix != null) ? prefix : "";
    }

    public boolean canPurchaseProductIdentifier(String identifier)
    {
        return PPConfig.isDevelopmentMode() && identifier != null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String identifier)
    {
        return false;
    }

    @Override
    public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler authCompletionHandler)
    {
        authCompletionHandler.run(identifier, null, null, null, new AuthError(AuthError.PurchasingDisabled, "The test store takes no purchases (" + _prefix + identifier + ")", null));
    }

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
        return "TestStore:" + _prefix;
    }
}
