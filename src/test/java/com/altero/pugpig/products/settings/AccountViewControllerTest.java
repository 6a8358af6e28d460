/*
 * Exercises the account screens reached through the account deep link: the publisher login form
 * and its button rules, logging in and out, the help page, and the subscribe path in development
 * mode. Each test builds its own AppHost, launches, taps the feed, and reuses the link and detail
 * helpers from SettingsViewControllerTest. The store to buy from is held in a static field of
 * KGMultipleStoreAuthorisation that outlives a single test. One test therefore resets it by
 * reflection before and after, and restores the configuration in a finally block.
 */
package com.altero.pugpig.products.settings;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.AccountPurchasesFragment;
import com.altero.pugpig.products.settings.fragments.AccountSubscriptionsFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screen, opened as the app opens it (a pugpig://account link), and the publisher
 * login against the stand-in (sample subscriber reader@example.com / physics).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountViewControllerTest
{
    @BeforeClass
    public static void startServer()
    {
        AppHost.startContentServer();
    }

    private static void openLogin(AppHost host)
    {
        SettingsViewControllerTest.openLink(host, "pugpig://account");
        assertTrue(host.top() instanceof AccountViewController);
        host.tap("Subscriber login");
        // The login form lives in the detail fragment, so its views are then looked up on the top
        // activity.
        assertTrue(SettingsViewControllerTest.detail(host) instanceof AccountSubscriptionsFragment);
    }

    @Test
    public void loggingInAsTheSampleSubscriberShowsTheLoggedInCopy()
    {
        AppHost host = new AppHost();
        host.launch();
        host.tap("Physics World");
        openLogin(host);
        EditText userID = host.top().findViewById(R.id.userID);
        EditText password = host.top().findViewById(R.id.password);
        Button login = host.top().findViewById(R.id.loginButton);

        // Without a user ID the button stays disabled, even with a password
        password.setText("physics");
        // The button is enabled only once the user ID has text. A password alone is not enough.
        assertFalse(login.isEnabled());
        userID.setText("reader@example.com");
        assertTrue(login.isEnabled());

        // A wrong password: the server's refusal is shown and the form stays
        password.setText("wrong");
        login.performClick();
        host.settle();
        assertTrue(host.texts().contains("Your email address or password was not recognised."));
        // The label staying "Log in" shows the form was not switched to its logged-in state by the
        // refused attempt.
        assertEquals("Log in", login.getText().toString());

        password.setText("physics");
        login.performClick();
        host.settle();
        // With an active subscription the account screens close
        assertTrue(host.top() instanceof DocumentPickerViewController);

        openLogin(host);
        assertTrue(host.texts().toString(), host.texts().contains("You are logged in"));
        assertTrue(host.texts().contains("Your digital subscription is active."));
        // Looked up again because openLogin showed a new fragment with its own button.
        login = host.top().findViewById(R.id.loginButton);
        assertEquals("Log out", login.getText().toString());

        login.performClick();
        host.settle();
        // Logging out switches the same button back to "Log in" and shows the logged-out copy
        // again.
        assertEquals("Log in", login.getText().toString());
        assertTrue(host.texts().contains("Existing subscribers"));
    }

    // A new process: the app looks for the store to buy from again (once a process).
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void forgetTheStoreFound()
    {
        try
        {
            // The field is static, since it is set with a null target, and holds an enum.
            // UNDEFINED is resolved by name through the raw type, which needs the unchecked
            // suppression.
            Field found = KGMultipleStoreAuthorisation.class.getDeclaredField("storeToBuyFrom");
            found.setAccessible(true);
            found.set(null, Enum.valueOf((Class) found.getType(), "UNDEFINED"));
        }
        catch (ReflectiveOperationException e)
        {
            // Any reflective failure becomes an unchecked exception, so the test fails at once.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void theWebPageShowsAndTheSubscribePageAnswersUnpaid()
    {
        AppHost host = new AppHost();
        // Reset before launch, so this app looks for a store anew instead of reusing one found
        // earlier in the same JVM.
        forgetTheStoreFound();
        // A development build: the test store offers the subscription, and sells nothing
        AppHost.configure("Development Mode", "<true/>");
        try
        {
            host.launch();
            host.tap("Physics World");
            SettingsViewControllerTest.openLink(host, "pugpig://account");
            // The menu rows are compared exactly, order included.
            assertEquals(Arrays.asList("Account", "Subscriber login", "Subscribe", "Help"), host.texts());

            host.tap("Help");
            WebView page = host.top().findViewById(R.id.webView);
            // The help page is loaded as data with a base URL, so its HTML can be checked through
            // the WebView shadow.
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Subscribers log in with the email address"));
            host.top().onBackPressed();
            host.settle();

            host.tap("Subscribe");
            assertTrue(SettingsViewControllerTest.detail(host) instanceof AccountPurchasesFragment);
            host.top().findViewById(R.id.purchaseButton).performClick();
            host.settle();
            // The account screens close, and the store's refusal shows over the library
            assertTrue(host.top() instanceof DocumentPickerViewController);
            // The message is read from Robolectric's record of the latest dialog, the one shown
            // after the purchase attempt.
            assertEquals("In-App purchasing has been disabled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(PPPurchasesManager.sharedManager().isSubscriber());
        }
        finally
        {
            AppHost.configure();
            // Reset again, so later tests also start with no store found.
            forgetTheStoreFound();
        }
    }
}
