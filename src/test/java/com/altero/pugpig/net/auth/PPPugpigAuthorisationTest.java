/*
 * Signs in through the first PPPugpigAuthorisation that PPPurchasesManager holds, against the
 * local content server. It then checks what a sign-in changes: subscriber status, credentials, the
 * named user, the issue a Get downloads, and the effect of logout. signIn submits the login fields
 * the configuration names and settles the paused looper so the completion runs. A second test
 * seeds UserDefaults with a stored session before launch to show that loading the feed checks it
 * with the server.
 */
package com.altero.pugpig.net.auth;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.urbanairship.UAirship;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The publisher login of Config.plist against the content server stand-in (sample subscriber
 * reader@example.com / physics): what a sign-in gives the app. (The account screen's form is
 * AccountViewControllerTest's.)
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PPPugpigAuthorisationTest
{
    @BeforeClass
    public static void server()
    {
        AppHost.startContentServer();
    }

    // Signs in as the account screen does, with the login fields the configuration names.
    private static AuthError signIn(AppHost host, PPPugpigAuthorisation publisher, String password)
    {
        final AuthError[] result = { new AuthError(0) };
        // The keys are the parameter names this authorisation is configured with, not fixed field
        // names.
        publisher.loginWithSubscriberData(Dictionary.withObjectsAndKeys("reader@example.com", publisher.userIDParameter, password, publisher.passwordParameter),
                new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler()
                {
                    @Override
                    public void run(AuthError error)
                    {
                        result[0] = error;
                    }
                });
        // The login completes on the paused looper, so settle must run before result is read.
        host.settle();
        return result[0];
    }

    /**
     * Depth-first, parent before children, collecting only shown TextViews whose text equals the
     * given text; the order is what makes an index into the list pick a particular button.
     */
    private static void collect(View view, String text, List<View> found)
    {
        // contentEquals compares with the view's CharSequence text directly, without converting it
        // to a String.
        if (view instanceof TextView && text.contentEquals(((TextView)view).getText()) && view.isShown())
        {
            found.add(view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                collect(((ViewGroup)view).getChildAt(i), text, found);
            }
        }
    }

    @Test
    public void theSampleSubscriberIsSubscribedAndAWrongPasswordIsRefused()
    {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        PPPugpigAuthorisation publisher = purchases.pugpigAuths.get(0);

        // A wrong password gives SignInFailed and leaves login still offered.
        assertEquals(AuthError.SignInFailed, signIn(host, publisher, "quantum").code());
        assertFalse(publisher.hasLoggedIn());
        assertTrue(purchases.canLogin());

        // A null result is the successful sign-in.
        assertNull(signIn(host, publisher, "physics"));
        assertTrue(publisher.hasPurchasedSubscription());
        assertTrue(purchases.isSubscriber());
        assertFalse(purchases.canLogin());
        assertEquals("Your digital subscription is active.", publisher.subscriptionMessage().toString());
        // The global credentials begin with the server's user id and a colon.
        assertTrue(purchases.globalAuthCredentials().startsWith("1001:"));
        // The analytics know the subscriber by the server's user id
        assertEquals("1001", UAirship.shared().getNamedUser().getId());

        // The subscriber's "Get" downloads the whole subscriber-only issue, not its sample
        List<View> get = new ArrayList<>();
        // Collects every visible Get button from the top activity's window.
        collect(host.top().getWindow().getDecorView(), "Get", get);
        // The second Get in tree order is the one the test clicks for the subscriber-only issue.
        get.get(1).performClick();
        host.settle();
        Document issue = DocumentManager.sharedManager().documentWithUuid("pw-2024-02");
        assertEquals(5, issue.state());
        assertTrue(issue.hasAuthorisation());
        // Three pages, where the sample has two.
        assertEquals(3, issue.dataSource().numberOfPages());

        // Logout removes both the subscriber status and the global credentials.
        publisher.logout();
        assertFalse(purchases.isSubscriber());
        assertNull(purchases.globalAuthCredentials());
    }

    @Test
    public void aSessionTheServerNoLongerTakesIsSignedOut()
    {
        AppHost host = new AppHost();
        // Left by an earlier run: a token that the server did not sign
        UserDefaults defaults = new UserDefaults();
        // A session stored under the authorisation's key for the feed, whose token the server does
        // not accept.
        defaults.setObject(Dictionary.withObjectsAndKeys("1001.4102444800.forged", "token", "1001", "userID", 4102444800L, "expires", "active", "state"),
                "PPPugpigAuthorisation:Physics World");
        // Written to storage before launch so the new authorisation reads it when it starts.
        defaults.synchronize();
        host.launch();
        PPPugpigAuthorisation publisher = PPPurchasesManager.sharedManager().pugpigAuths.get(0);
        // Before the feed loads, the stored state alone reports a subscription.
        assertTrue(publisher.hasPurchasedSubscription());

        // The feed loads, and the subscription is checked with the server
        host.tap("Physics World");
        // Loading the feed triggers the server check, which signs the stale session out.
        assertFalse(publisher.hasLoggedIn());
        assertFalse(PPPurchasesManager.sharedManager().isSubscriber());

        // Signed out, an issue's credentials are declined without a word
        final AuthError[] declined = { null };
        publisher.requestCredentialsForProductIdentifier("pw-2024-02", new AuthCompletionHandler()
        {
            @Override
            public void run(String productIdentifier, Object userName, Object password, Object purchase, AuthError error)
            {
                declined[0] = error;
            }
        });
        assertEquals(AuthError.NotSignedIn, declined[0].code());
        // The NotSignedIn error is marked to be suppressed, so no message is shown for it.
        assertTrue(declined[0].shouldSuppressDisplay());
    }
}
