/*
 * Builds the app's access providers from the configuration and answers the UI's questions about
 * subscribing, buying single issues and publisher sign-in. setup() turns the configuration into
 * publisher logins, a single-issue store provider and a subscription store provider. It registers
 * them with DocumentManager and remembers them in _providers, so that the next setup or reset
 * removes exactly those. The query and purchase methods read pugpigAuths, appStoreSubsAuth and
 * _singleIssueAuth, which stay empty or null until setup runs and again after
 * resetAuthorisationProviders. Store purchases go through StoreSubscriptionAuthorisation, which
 * lets one bought subscription answer for any document.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's ways to access protected documents, set up from the configuration's "Authorisation"
 * dictionary: the publisher logins ("Pugpig Authorisations", see PPPugpigAuthorisation), the
 * store's single issues (the SKU of a document is "Single Issue Prefix" followed by its uuid) and
 * the store's subscriptions ("Subscriptions", their product identifiers). The stores are Google
 * Play and the Amazon appstore, with the test store in development mode. It hands these
 * providers, in that order, to DocumentManager for the documents' authorisation, and posts
 * KGAuthChangeNotification when they change.
 */
public class PPPurchasesManager
{
    /**
     * The store's subscriptions: a subscriber has every product, and is asked for the
     * credentials of the subscription bought.
     */
    public static class StoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation
    {
        /**
         * The subscriptions' product identifiers in configuration order. This order decides which
         * bought subscription purchasedSubscription reports and which one is offered first.
         */
        private final ArrayList<String> _subscriptions;

        StoreSubscriptionAuthorisation(List<String> productIdentifiers)
        {
            // The list is copied, so later changes to the configuration's list do not reach it.
            _subscriptions = new ArrayList<>(productIdentifiers);
        }

        public ArrayList<String> availableSubscriptions()
        {
            // Returns a copy, so callers cannot change the subscriptions this provider checks.
            return new ArrayList<>(_subscriptions);
        }

        @Override
        public void addAmazon(String url, String prefix)
        {
            try
            {
                // Swaps in the Amazon provider that also matches a receipt by its term SKU, so
                // buying any term of the subscription counts. If construction throws, the
                // exception is only logged and amazonAuthorisation keeps its earlier value.
                amazonAuthorisation = new AmazonSubscriptionAuthorisation(url, prefix, DeviceIdentity.deviceIdentity());
            }
            catch (Exception e)
            {
                PPLog.Log("PPPurchasesManager: addAmazon: %s", e.getLocalizedMessage());
            }
        }

        // The subscription bought, or null.
        String purchasedSubscription()
        {
            // Each subscription is checked through the parent's store check in configuration
            // order, so the first one bought wins. For example, with ["monthly", "yearly"] both
            // bought, "monthly" is returned.
            for (String subscription : _subscriptions)
            {
                if (super.hasPurchasedProductIdentifier(subscription))
                {
                    return subscription;
                }
            }
            return null;
        }

        @Override
        public boolean hasPurchasedProductIdentifier(String identifier)
        {
            // A subscription identifier is checked as itself. Any other identifier, such as a
            // document uuid, counts as purchased as soon as any subscription is bought.
            return _subscriptions.contains(identifier) ? super.hasPurchasedProductIdentifier(identifier) : purchasedSubscription() != null;
        }

        @Override
        public void requestCredentialsForProductIdentifier(final String identifier, final AuthCompletionHandler authCompletionHandler)
        {
            // A request for a subscription itself, as buySubscription makes, goes to the stores
            // unchanged.
            if (_subscriptions.contains(identifier))
            {
                super.requestCredentialsForProductIdentifier(identifier, authCompletionHandler);
                return;
            }
            String subscription = purchasedSubscription();
            if (subscription == null)
            {
                // Not a subscriber: a document is not sold as a subscription
                authCompletionHandler.run(identifier, null, null, null, new AuthError(AuthError.NotSignedIn, null, null, true));
                return;
            }
            // Asks the stores for the bought subscription's credentials. It then reports them
            // under the identifier that was requested, so the caller sees its document's uuid
            // rather than the subscription's.
            super.requestCredentialsForProductIdentifier(subscription, new AuthCompletionHandler()
            {
                @Override
                public void run(String productIdentifier, Object userName, Object password, Object purchase, AuthError error)
                {
                    authCompletionHandler.run(identifier, userName, password, purchase, error);
                }
            });
        }
    }

    /**
     * Created lazily by sharedManager() and kept for the life of the process.
     */
    private static PPPurchasesManager sharedManager;

    public List<PPPugpigAuthorisation> pugpigAuths = new ArrayList<>();
    public StoreSubscriptionAuthorisation appStoreSubsAuth;
    private KGMultipleStoreAuthorisation _singleIssueAuth;
    /**
     * Only these providers are taken out of DocumentManager's list by removeProviders; any other
     * providers in that list stay.
     */
    private final ArrayList<Authorisation> _providers = new ArrayList<>();

    public static synchronized PPPurchasesManager sharedManager()
    {
        if (sharedManager == null)
        {
            sharedManager = new PPPurchasesManager();
        }
        return sharedManager;
    }

    public void setup()
    {
        PPConfig config = PPConfig.sharedConfig();
        // Earlier providers are removed first, so calling setup again does not register them
        // twice.
        removeProviders();

        // The configuration must contain an "Authorisation" dictionary, since it is used without a
        // null check.
        Dictionary authorisation = config.dictionaryForKey("Authorisation");
        ArrayList<PPPugpigAuthorisation> auths = new ArrayList<>();
        ArrayList<Dictionary> providers = authorisation.objectForKey("Pugpig Authorisations");
        if (providers != null)
        {
            for (Dictionary provider : providers)
            {
                auths.add(new PPPugpigAuthorisation().initWithDictionary(provider));
            }
        }
        pugpigAuths = auths;

        String prefix = authorisation.objectForKey("Single Issue Prefix");
        // Without a "Single Issue Prefix" no single issue is sold: canBuySingleDocument is false
        // and priceStringForDocument returns null.
        _singleIssueAuth = (prefix != null) ? addStores(new KGMultipleStoreAuthorisation(), prefix) : null;

        ArrayList<String> subscriptions = authorisation.objectForKey("Subscriptions");
        // Subscription identifiers are used as SKUs as they are, hence the empty prefix. An absent
        // or empty list leaves appStoreSubsAuth null.
        appStoreSubsAuth = (subscriptions != null && !subscriptions.isEmpty()) ? addStores(new StoreSubscriptionAuthorisation(subscriptions), "") : null;

        // The registration order is publisher logins, then store subscriptions, then single
        // issues.
        _providers.addAll(pugpigAuths);
        if (appStoreSubsAuth != null)
        {
            _providers.add(appStoreSubsAuth);
        }
        if (_singleIssueAuth != null)
        {
            _providers.add(_singleIssueAuth);
        }
        // Adds to DocumentManager's existing list instead of replacing it.
        DocumentManager.sharedManager().authProviders().addAll(_providers);

        PPLog.Log("PPPurchasesManager: %d publisher logins, single issues %s, subscriptions %s", pugpigAuths.size(), prefix, subscriptions);
        // Posted after registration, so listeners already see the new providers.
        NotificationCenter.postNotification(PugpigAuthorisation.AuthChangeNotification, this);
    }

    // Both stores: the store to buy from is chosen when it is needed.
    private static <T extends KGMultipleStoreAuthorisation> T addStores(T auth, String prefix)
    {
        auth.addGoogle(null, prefix);
        auth.addAmazon(null, prefix);
        if (PPConfig.isDevelopmentMode())
        {
            auth.addTestStore(null, prefix);
        }
        return auth;
    }

    private void removeProviders()
    {
        DocumentManager.sharedManager().authProviders().removeAll(_providers);
        _providers.clear();
    }

    // Signs out of every publisher login and forgets the providers until the next setup.
    public void resetAuthorisationProviders()
    {
        for (PPPugpigAuthorisation auth : pugpigAuths)
        {
            // Each logout clears that login's stored account and posts its own change notification
            // before the manager's one below.
            auth.logout();
        }
        removeProviders();
        pugpigAuths = new ArrayList<>();
        appStoreSubsAuth = null;
        _singleIssueAuth = null;
        NotificationCenter.postNotification(PugpigAuthorisation.AuthChangeNotification, this);
    }

    public boolean isSubscriber()
    {
        for (PPPugpigAuthorisation auth : pugpigAuths)
        {
            if (auth.hasPurchasedSubscription())
            {
                return true;
            }
        }
        // A store subscriber is one for whom purchasedSubscription finds any configured
        // subscription bought.
        return appStoreSubsAuth != null && appStoreSubsAuth.purchasedSubscription() != null;
    }

    public boolean hasPurchasedDocument(Document document)
    {
        // A subscriber has every document; otherwise the document's own purchase flag decides.
        return document != null && (isSubscriber() || document.isPurchased());
    }

    public boolean canBuySingleDocument(Document document)
    {
        // False for a null document, for a missing single-issue provider and for a document
        // already owned. Otherwise the stores decide from the document's uuid.
        return document != null && _singleIssueAuth != null && !hasPurchasedDocument(document) && _singleIssueAuth.canPurchaseProductIdentifier(document.uuid());
    }

    public String priceStringForDocument(Document document)
    {
        return (document != null && _singleIssueAuth != null) ? _singleIssueAuth.price(document.uuid()) : null;
    }

    public boolean canBuySubscription()
    {
        // Offered only when a store can sell a subscription and the user is not already subscribed
        // through a publisher login or a store.
        return purchasableSubscription() != null && !isSubscriber();
    }

    private String purchasableSubscription()
    {
        if (appStoreSubsAuth != null)
        {
            for (String subscription : appStoreSubsAuth.availableSubscriptions())
            {
                if (appStoreSubsAuth.canPurchaseProductIdentifier(subscription))
                {
                    return subscription;
                }
            }
        }
        return null;
    }

    /**
     * Buys the first subscription the store offers (or asks for the first one, to hear why not).
     * A failure is shown; a purchase is tracked and posts KGAuthChangeNotification.
     */
    public void buySubscription()
    {
        KGAnalyticsManager.sharedInstance().trackSubscriptionAction();
        String subscription = purchasableSubscription();
        // With appStoreSubsAuth null or no subscriptions configured, subscription stays null and
        // the user is shown ProductUnavailable.
        if (subscription == null && appStoreSubsAuth != null && !appStoreSubsAuth.availableSubscriptions().isEmpty())
        {
            subscription = appStoreSubsAuth.availableSubscriptions().get(0);
        }
        if (subscription == null)
        {
            AuthHelper.displayAuthError(new AuthError(AuthError.ProductUnavailable));
            return;
        }
        KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(subscription);
        // Kept in a final local, so the handler uses this provider even if a later setup or reset
        // replaces appStoreSubsAuth.
        final StoreSubscriptionAuthorisation auth = appStoreSubsAuth;
        auth.requestCredentialsForProductIdentifier(subscription, new AuthCompletionHandler()
        {
            @Override
            public void run(final String productIdentifier, Object userName, Object password, final Object purchase, final AuthError error)
            {
                // Posted to the main queue, so the error display and the notification run on the
                // main thread whichever thread the store answers on.
                Dispatch.mainQueue().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (error != null)
                        {
                            AuthHelper.displayAuthError(error);
                        }
                        else
                        {
                            // The price, currency and transaction id are looked up from the same
                            // provider by the reported product identifier and the store's purchase
                            // record.
                            KGAnalyticsManager.sharedInstance().trackSubscriptionPurchase(productIdentifier, auth.getPriceCurrency(productIdentifier),
                                    auth.getPriceValue(productIdentifier), null, auth.getTransactionId(purchase));
                            NotificationCenter.postNotification(PugpigAuthorisation.AuthChangeNotification, PPPurchasesManager.this);
                        }
                    }
                });
            }
        });
    }

    // Whether there is a publisher login that nobody is signed in to.
    public boolean canLogin()
    {
        for (PPPugpigAuthorisation auth : pugpigAuths)
        {
            // True as soon as any configured login has no token; with no logins configured the
            // result is false.
            if (!auth.hasLoggedIn())
            {
                return true;
            }
        }
        return false;
    }

    // The HTTP Basic credentials ("user:password") of the first active publisher subscription, or null.
    public String globalAuthCredentials()
    {
        for (PPPugpigAuthorisation auth : pugpigAuths)
        {
            // credentials() is non-null only while that login's subscription is active, so expired
            // or signed-out logins are skipped.
            String credentials = auth.credentials();
            if (credentials != null)
            {
                return credentials;
            }
        }
        return null;
    }

    // What the signed-in publisher logins tell of the user, in one dictionary; null when nothing.
    public Dictionary userInfo()
    {
        Dictionary userInfo = new Dictionary();
        for (PPPugpigAuthorisation auth : pugpigAuths)
        {
            Dictionary info = auth.userInfo();
            if (info != null)
            {
                for (String key : info.allKeys())
                {
                    // On a key clash the earlier login's value is kept. For example, A
                    // {"tier":"gold"} and B {"tier":"silver","region":"eu"} give
                    // {"tier":"gold","region":"eu"}.
                    if (userInfo.objectForKey(key) == null)
                    {
                        userInfo.setObject(info.objectForKey(key), key);
                    }
                }
            }
        }
        // Null rather than an empty dictionary when no login supplied anything.
        return userInfo.count() > 0 ? userInfo : null;
    }
}
