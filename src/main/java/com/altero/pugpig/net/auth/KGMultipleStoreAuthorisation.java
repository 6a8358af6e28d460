/*
 * Puts up to three store authorisations, for Amazon, Google and a test store, behind one
 * Authorisation. Each call is routed to the store chosen by findStoreToBuyFrom. Callers register
 * stores with the add methods first, because store resolution checks which fields are set. The
 * chosen store is cached in a static field shared by all instances, so once a store is found later
 * calls reuse it. Ownership checks are the exception: they ask every registered store, not just
 * the chosen one. The price, currency and purchase checks cast the fields to their concrete
 * classes.
 */
package com.altero.pugpig.net.auth;

import com.amazon.device.iap.model.PurchaseResponse;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.Purchase;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;

/**
 * Amazon and Google in-app purchases can both be handled by this class.
 * The underlying authentiation objects will be picked up depending on the store
 * the app was built for, installed from, or that is available.
 */
public class KGMultipleStoreAuthorisation implements Authorisation {
    /**
     * Each field stays null until its add method succeeds. A constructor that throws leaves it
     * null and only logs.
     */
    protected Authorisation googleAuthorisation;
    protected Authorisation amazonAuthorisation;
    protected Authorisation testStoreAuthorisation;

    /**
     * Static and package-private, so the value is shared by every instance. No method in this
     * class sets it back to UNDEFINED once a store is chosen.
     */
    static Store storeToBuyFrom = Store.UNDEFINED;
    enum Store {
        UNDEFINED,
        AMAZON_STORE,
        GOOGLE_STORE,
        TEST_STORE
    };


    public void addGoogle(String url, String prefix) {
        PPConfig config = PPConfig.sharedConfig();
        String googleKey = config.googlePlayPublicKey();
        // The public key and test mode are set on the class before the instance is built.
        GoogleAuthorisation.setPublicKey(googleKey);
        try {
            GoogleAuthorisation.setTestMode(PPConfig.isDevelopmentMode());
            googleAuthorisation = new GoogleAuthorisation(url, prefix, DeviceIdentity.deviceIdentity());
        } catch (Exception e) {
            PPLog.Log("KGMultipleStoreAuthorisation: addGoogle: %s", e.getLocalizedMessage());
        }
    }

    public void addAmazon(String url, String prefix) {
        try {
            amazonAuthorisation = new AmazonAuthorisation(url, prefix, DeviceIdentity.deviceIdentity());
        } catch (Exception e) {
            PPLog.Log("KGMultipleStoreAuthorisation: addAmazon: %s", e.getLocalizedMessage());
        }
    }

    public void addTestStore(String url, String prefix) {
        // The url argument is not used by the test store.
        testStoreAuthorisation = new TestStoreAuthorisation(prefix);
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String identifier) {
        // Stores are asked in the order Amazon, Google, test, and the first that owns the product
        // returns true. An exception from Amazon or Google is swallowed and counts as not owned.
        boolean ret = true;
        try {
            if ((amazonAuthorisation != null) && (amazonAuthorisation.hasPurchasedProductIdentifier(identifier)))
                return ret;
        } catch (Exception e) {

        }
        try {
            if ((googleAuthorisation != null) && (googleAuthorisation.hasPurchasedProductIdentifier(identifier)))
                return ret;
        } catch (Exception e) {

        }
        // Only the test store's answer can make the result false once Amazon and Google have said
        // no.
        ret = (testStoreAuthorisation != null) ? (testStoreAuthorisation.hasPurchasedProductIdentifier(identifier)) : false;
        return ret;
    }

    @Override
    public void requestCredentialsForProductIdentifier(String identifier, AuthCompletionHandler authCompletionHandler) {
        // When no store resolves, the handler is called at once with null values and
        // AuthError(-1).
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                PPLog.Log("KGMultipleStoreAuthorisation Amazon item requestCredentialsForProductIdentifier %s (store: %s)", identifier, storeToBuyFrom);
                amazonAuthorisation.requestCredentialsForProductIdentifier(identifier, authCompletionHandler);
                break;

            case GOOGLE_STORE:
                PPLog.Log("KGMultipleStoreAuthorisation Google item requestCredentialsForProductIdentifier %s (store: %s)", identifier, storeToBuyFrom);
                googleAuthorisation.requestCredentialsForProductIdentifier(identifier, authCompletionHandler);
                break;

            case TEST_STORE:
                PPLog.Log("KGMultipleStoreAuthorisation TestStore item requestCredentialsForProductIdentifier %s (store: %s)", identifier, storeToBuyFrom);
                testStoreAuthorisation.requestCredentialsForProductIdentifier(identifier, authCompletionHandler);
                break;

            default:
                authCompletionHandler.run(identifier, null, null, null, new AuthError(-1));
                break;
        }
    }

    @Override
    public String key() {
        // Returns null when no store resolves or the chosen store was never registered.
        String ret = null;
        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                if (amazonAuthorisation != null)
                    ret = amazonAuthorisation.key();
                break;

            case GOOGLE_STORE:
                if (googleAuthorisation != null)
                    ret = googleAuthorisation.key();
                break;

            case TEST_STORE:
                if (testStoreAuthorisation != null)
                    ret = testStoreAuthorisation.key();
                break;

            default:
                break;
        }
        return ret;
    }

    private Store setStoreToBuyFrom(Store whichSource) {
        // Assigns the cache and returns the same value, so each branch of findStoreToBuyFrom can
        // cache and return in one statement.
        return storeToBuyFrom = whichSource;
    }

    /**
     * Resolution order is: cached value, then the build's app_store string, then the test store in
     * development mode, then the installing package, then live availability (Amazon before
     * Google), then sandbox fallbacks. UNDEFINED is not cached, so a failed lookup is tried again
     * on the next call.
     */
    Store findStoreToBuyFrom() {
        if (storeToBuyFrom != Store.UNDEFINED) {
            return storeToBuyFrom;
        } else {
            // What was the app build for?
            String appStore = Application.context().getResources().getString(R.string.app_store);
            // The build's store is chosen even if that store's authorisation field is null.
            if (appStore.equals("amazon")) {
                return setStoreToBuyFrom(Store.AMAZON_STORE);

            } else if (appStore.equals("googleplay")) {
                return setStoreToBuyFrom(Store.GOOGLE_STORE);
            }

            if ((testStoreAuthorisation != null) && (PPConfig.isDevelopmentMode())) {
                PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : TestStoreAuthorisation active");
                return setStoreToBuyFrom(Store.TEST_STORE);
            }

            // Where was the app installed from?
            PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : checking for package installer reference");
            try {
                // Example: an app installed by "com.android.vending" with Google registered
                // resolves to GOOGLE_STORE. An exception here is ignored and the checks continue.
                String installerPackageName = Application.context().getPackageManager().getInstallerPackageName(Application.context().getPackageName());
                if ("com.android.vending".equals(installerPackageName) && googleAuthorisation != null) {
                    PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
                    return setStoreToBuyFrom(Store.GOOGLE_STORE);
                } else if ("com.amazon.venezia".equals(installerPackageName) && amazonAuthorisation != null) {
                    PPLog.Log("KGMultipleStoreAuthorisation : AmazonAuthorisation store is available (via package)");
                    return setStoreToBuyFrom(Store.AMAZON_STORE);
                }
            } catch (Exception e) {}


            // result stays null if the Amazon object matches neither class or its check throws.
            // The sandbox fallback below tells this null apart from an explicit false.
            Boolean result = null;

            if (amazonAuthorisation != null) {
                try {
                    if (amazonAuthorisation instanceof AmazonAuthorisation) {
                        result = ((AmazonAuthorisation) amazonAuthorisation).storeIsAvailable();
                    }
                    // The two checks are separate ifs, so when both classes match, the second
                    // check's answer is the one kept.
                    if (amazonAuthorisation instanceof AmazonSubscriptionAuthorisation) {
                        result = ((AmazonSubscriptionAuthorisation) amazonAuthorisation).storeIsAvailable();
                    }

                    if (Boolean.TRUE.equals(result)) {
                        PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation store is available");
                        return setStoreToBuyFrom(Store.AMAZON_STORE);
                    }
                } catch (Exception e) {}
            }
            if (googleAuthorisation != null) {
                // Casts the field to GoogleAuthorisation, and any answer other than TRUE counts as
                // unavailable.
                if (Boolean.TRUE.equals(((GoogleAuthorisation) googleAuthorisation).storeIsAvailable())) {
                    PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available");
                    return setStoreToBuyFrom(Store.GOOGLE_STORE);
                }
            }

            // Fallback to looking for sandboxed stores
            if ((amazonAuthorisation != null) && (Boolean.FALSE.equals(result))) {
                PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
                return setStoreToBuyFrom(Store.AMAZON_STORE);
            }

            if (googleAuthorisation != null) {
                // Outside development mode, a Google store that is not available leaves the store
                // UNDEFINED.
                if (PPConfig.isDevelopmentMode()) {
                    PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation (sandbox mode)");
                    return setStoreToBuyFrom(Store.GOOGLE_STORE);
                }
            }
        }
        PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : no store found");
        return Store.UNDEFINED;
    }

    public String price(String identifier) {
        String result = null;

        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                // The fields are cast to their concrete classes. A null field or an unresolved
                // store gives null.
                result = (amazonAuthorisation == null) ? null : ((AmazonAuthorisation)amazonAuthorisation).price(identifier);
                break;

            case GOOGLE_STORE:
                result = (googleAuthorisation == null) ? null : ((GoogleAuthorisation)googleAuthorisation).price(identifier);
                break;

            case TEST_STORE:
                result = (testStoreAuthorisation == null) ? null : ((TestStoreAuthorisation)testStoreAuthorisation).price(identifier);
                break;

            default:
                break;
        }
        return result;
    }

    public double getPriceValue(String identifier) {
        double result = 0.0;

        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                // Amazon gives 0.0 here and "" in getPriceCurrency, while an unresolved store
                // gives 0.0 and null.
                result = 0.0; // no numeric price for Amazon
                break;

            case GOOGLE_STORE:
                result = (googleAuthorisation == null) ? 0.0 : ((GoogleAuthorisation)googleAuthorisation).priceValue(identifier);
                break;

            case TEST_STORE:
                result = (testStoreAuthorisation == null) ? 0.0 : ((TestStoreAuthorisation)testStoreAuthorisation).priceValue(identifier);
                break;

            default:
                result = 0.0;
                break;
        }
        return result;
    }

    public String getPriceCurrency(String identifier) {
        String result = null;

        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE: // no currency for Amazon
                result = "";
                break;

            case GOOGLE_STORE:
                result = (googleAuthorisation == null) ? null : ((GoogleAuthorisation)googleAuthorisation).priceCurrency(identifier);
                break;

            case TEST_STORE:
                result = (testStoreAuthorisation == null) ? null : ((TestStoreAuthorisation)testStoreAuthorisation).priceCurrency(identifier);
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Works from the raw purchase object and does not check the chosen store: an Amazon
     * PurchaseResponse gives its receipt id, a Google Purchase gives its order id, and any other
     * object gives null.
     */
    public String getTransactionId(Object product) {
        String result = null;
        if (product instanceof PurchaseResponse)
            result = ((PurchaseResponse)product).getReceipt().getReceiptId();
        else if (product instanceof Purchase)
            result = ((Purchase)product).getOrderId();

        return result;
    }

    public boolean canPurchaseProductIdentifier(String identifier) {
        // false when no store resolves or the chosen store's authorisation was never registered.
        boolean result = true;

        switch (findStoreToBuyFrom()) {
            case AMAZON_STORE:
                result = ((amazonAuthorisation != null) && ((AmazonAuthorisation)amazonAuthorisation).canPurchaseProductIdentifier(identifier));
                break;

            case GOOGLE_STORE:
                result = ((googleAuthorisation != null) && ((GoogleAuthorisation)googleAuthorisation).canPurchaseProductIdentifier(identifier));
                break;

            case TEST_STORE:
                result = ((testStoreAuthorisation != null) && ((TestStoreAuthorisation)testStoreAuthorisation).canPurchaseProductIdentifier(identifier));
                break;

            default:
                result = false;
                break;
        }
        return result;
    }
}
