/*
 * Checks how KGMultipleStoreAuthorisation picks the store to buy from, and what PPPurchasesManager
 * reports on top of it. The store choice depends on the app's installer package and on store
 * packages found on the device. The choice lives in a static field, so newProcess resets it before
 * each test and between cases. A successful pick is kept until that reset, while finding no store
 * leaves the field UNDEFINED. The request helper captures what a store's completion handler
 * reports, and one test writes a purchase into Google's private map by reflection.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.auth.google.Purchase;
import com.altero.pugpig.products.AppDelegate;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * KGMultipleStoreAuthorisation picks the store to buy from; here every store answers unpaid,
 * unless a test puts a purchase into one.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class KGMultipleStoreAuthorisationTest
{
    /**
     * Product identifier prefix given to each store; key() is the store's name, a colon and this
     * prefix.
     */
    private static final String PREFIX = "org.obmeno.publishing.physicsworldmagazine.issue.";
    private static final String SUBSCRIPTION = "org.obmeno.publishing.physicsworldmagazine.subscription.annual";

    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    /**
     * Resets the static choice, as a new process would; tests also call it between cases.
     */
    @Before
    public void newProcess()
    {
        // The store found is kept for the run of the app
        KGMultipleStoreAuthorisation.storeToBuyFrom = KGMultipleStoreAuthorisation.Store.UNDEFINED;
    }

    /**
     * Registers Google first, then Amazon, both with a null first argument and the shared prefix.
     */
    private static KGMultipleStoreAuthorisation stores()
    {
        KGMultipleStoreAuthorisation stores = new KGMultipleStoreAuthorisation();
        stores.addGoogle(null, PREFIX);
        stores.addAmazon(null, PREFIX);
        return stores;
    }

    // The error that the request for the product's credentials ends with; the purchase goes in purchase[0].
    private static AuthError request(Authorisation auth, String identifier, final Object[] purchase)
    {
        final AuthError[] error = { null };
        auth.requestCredentialsForProductIdentifier(identifier, new AuthCompletionHandler()
        {
            @Override
            public void run(String productIdentifier, Object userName, Object password, Object bought, AuthError failure)
            {
                purchase[0] = bought;
                error[0] = failure;
            }
        });
        return error[0];
    }

    @Test
    public void theAppsStoresAnswerUnpaid()
    {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        Document issue = DocumentManager.sharedManager().documentWithUuid("pw-2024-02");

        // Not installed from a store, no store on the device: Amazon's sandbox
        assertEquals(KGMultipleStoreAuthorisation.Store.AMAZON_STORE, purchases.appStoreSubsAuth.findStoreToBuyFrom());
        assertTrue(issue.requiresAuthorisation());
        assertFalse(purchases.isSubscriber());
        assertFalse(purchases.hasPurchasedDocument(issue));
        // Neither a subscription nor a single issue can be bought, and no price is known.
        assertFalse(purchases.canBuySubscription());
        assertFalse(purchases.canBuySingleDocument(issue));
        assertNull(purchases.priceStringForDocument(issue));

        // The reader asks to subscribe: the store refuses, and says so
        ((AppDelegate)Application.delegate()).handleDeepLink(Uri.parse("pugpig://subscribe"));
        host.settle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("In-App purchasing has been disabled.", shadowOf(alert).getMessage().toString());
        assertFalse(purchases.isSubscriber());
    }

    @Test
    public void theStoreIsTheOneTheAppCameFrom()
    {
        ShadowPackageManager packages = shadowOf(Application.context().getPackageManager());
        String app = Application.context().getPackageName();

        // The Play Store as installer selects Google Play.
        Application.context().getPackageManager().setInstallerPackageName(app, "com.android.vending");
        assertEquals("GooglePlay:" + PREFIX, stores().key());
        // Once found, the store holds for the run
        Application.context().getPackageManager().setInstallerPackageName(app, "com.amazon.venezia");
        // A different installer does not change the choice, since the static field already holds
        // Google Play.
        assertEquals("GooglePlay:" + PREFIX, stores().key());

        // After the reset the Amazon installer is honoured.
        newProcess();
        assertEquals("Amazon:" + PREFIX, stores().key());

        // Sideloaded onto a device with the Amazon appstore: Amazon, which sells but gives no price
        newProcess();
        // No installer; the Amazon appstore package installed below is what the store search
        // finds.
        Application.context().getPackageManager().setInstallerPackageName(app, null);
        PackageInfo appstore = new PackageInfo();
        appstore.packageName = "com.amazon.venezia";
        packages.installPackage(appstore);
        KGMultipleStoreAuthorisation amazon = stores();
        assertTrue(amazon.canPurchaseProductIdentifier("pw-2024-02"));
        assertNull(amazon.price("pw-2024-02"));
        // The currency is an empty string while the price is null.
        assertEquals("", amazon.getPriceCurrency("pw-2024-02"));
        // A request to this store ends with PurchasingDisabled.
        assertEquals(AuthError.PurchasingDisabled, request(amazon, "pw-2024-02", new Object[1]).code());

        // Only Google Play, which is absent: no store, asked again each time
        newProcess();
        // With the Amazon appstore removed and only Google registered, no store is found.
        packages.removePackage("com.amazon.venezia");
        KGMultipleStoreAuthorisation none = new KGMultipleStoreAuthorisation();
        none.addGoogle(null, PREFIX);
        assertNull(none.key());
        assertFalse(none.canPurchaseProductIdentifier("pw-2024-02"));
        // With no store the request fails with Unknown, and the static choice stays UNDEFINED so
        // the next call searches again.
        assertEquals(AuthError.Unknown, request(none, "pw-2024-02", new Object[1]).code());
        assertEquals(KGMultipleStoreAuthorisation.Store.UNDEFINED, KGMultipleStoreAuthorisation.storeToBuyFrom);
    }

    @Test
    public void developmentBuildsBuyFromTheTestStore()
    {
        // The AppHost is made but not launched; the configuration value is then set before the
        // purchases manager is set up.
        new AppHost();
        AppHost.configure("Development Mode", "<true/>");
        try
        {
            PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
            // setup builds the store authorisation from the configuration now in force.
            purchases.setup();
            // The test store's key has an empty prefix after the colon.
            assertEquals("TestStore:", purchases.appStoreSubsAuth.key());
            assertTrue(purchases.canBuySubscription());
            assertEquals(AuthError.PurchasingDisabled, request(purchases.appStoreSubsAuth, SUBSCRIPTION, new Object[1]).code());
            assertFalse(purchases.isSubscriber());
        }
        finally
        {
            // Runs even when an assert throws.
            AppHost.configure();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSubscriptionBoughtInTheStoreOpensEveryIssue() throws Exception
    {
        // Set before the host is made, so the launch picks Google Play.
        Application.context().getPackageManager().setInstallerPackageName(Application.context().getPackageName(), "com.android.vending");
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        Document issue = DocumentManager.sharedManager().documentWithUuid("pw-2024-02");

        // Set paid by the test: Google Play reports the subscription bought
        Field reported = GoogleAuthorisation.class.getDeclaredField("_purchases");
        reported.setAccessible(true);
        ((Map<String, Purchase>)reported.get(purchases.appStoreSubsAuth.googleAuthorisation)).put(SUBSCRIPTION, new Purchase("GPA.1"));

        assertTrue(purchases.isSubscriber());
        assertTrue(purchases.hasPurchasedDocument(issue));
        assertFalse(purchases.canBuySubscription());
        Object[] bought = new Object[1];
        // The issue's request succeeds with no error because the subscription covers it, and the
        // handler passes back the stored purchase.
        assertNull(request(purchases.appStoreSubsAuth, issue.uuid(), bought));
        // The transaction id read from the returned purchase is the one stored above.
        assertEquals("GPA.1", purchases.appStoreSubsAuth.getTransactionId(bought[0]));
    }
}
