/*
 * Checks the user-details form that the capture rules show after issue opens. A malformed email
 * shows an inline error, keeps the form open and stores nothing. A valid email closes the form and
 * writes both fields to the push provider's shared preferences as one-element tag-group sets. The
 * form's fields are read by their position in the fields container.
 */
package com.altero.pugpig.ui.userdetailscapture;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.UserDefaults;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The user-details form of the configuration (an email and a name field), saved through the push
 * provider (the Urban Airship stand-in's tag groups).
 */
@RunWith(RobolectricTestRunner.class)
public class UserDetailsViewControllerTest
{
    @BeforeClass
    public static void startServer()
    {
        AppHost.startContentServer();
    }

    @Test
    public void theFormRejectsABadEmailAndSavesAGoodOneThroughThePushProvider()
    {
        AppHost host = new AppHost();
        host.launch();
        // Picks the feed on the first-start picker so its issue is known to DocumentManager.
        host.tap("Physics World");
        // The capture rules ask once three issues have been opened
        Document issue = DocumentManager.sharedManager().documentWithUuid("pw-2024-03");
        // Opens are tracked straight through the analytics manager; the reader is never opened.
        for (int i = 0; i < 3; i++)
        {
            KGAnalyticsManager.sharedInstance().trackDocumentOpen(issue);
        }
        // Lets the capture rule react and push the form on top.
        host.settle();
        assertTrue(host.top() instanceof UserDetailsViewController);
        ViewGroup fields = host.top().findViewById(R.id.userdetails_fields);
        // The container's children are, in order, the email field, its error label and the name
        // field; reordering the layout breaks these casts.
        EditText email = (EditText) fields.getChildAt(0);
        TextView emailError = (TextView) fields.getChildAt(1);
        EditText name = (EditText) fields.getChildAt(2);
        // The push provider keeps its tag groups in this preferences file under keys of the form
        // "tag_group:<group>".
        SharedPreferences airship = host.application().getSharedPreferences("com.urbanairship.standin", Context.MODE_PRIVATE);

        email.setText("reader@example");
        name.setText("Ada");
        host.tap("Submit");
        assertEquals(View.VISIBLE, emailError.getVisibility());
        assertEquals("Please enter a valid email address.", emailError.getText().toString());
        assertTrue(host.top() instanceof UserDetailsViewController);
        // A rejected submission writes nothing to the provider.
        assertNull(airship.getStringSet("tag_group:email", null));

        // Only the email changes; the name set earlier stays and is saved with it.
        email.setText("reader@example.com");
        host.tap("Submit");
        assertFalse(host.top() instanceof UserDetailsViewController);
        // Each field is saved as a one-element set.
        assertEquals(Collections.singleton("reader@example.com"), airship.getStringSet("tag_group:email", null));
        assertEquals(Collections.singleton("Ada"), airship.getStringSet("tag_group:name", null));
        // Not asked again
        assertTrue(new UserDefaults().boolForKey("PPUserCaptureDone"));
    }
}
