package com.altero.pugpig.ui;

import android.view.Menu;

import com.altero.pugpig.AppHost;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.DocumentPickerViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.util.UserDefaults;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The feed picker of the first start (issue 7): assets/Config.plist names two feeds of the content
 * server stand-in, Physics World (issues.xml) and Physics World Archive (archive.xml, December 2023).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedPickerViewControllerTest
{
    @BeforeClass
    public static void startServer()
    {
        AppHost.startContentServer();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowMakesItsURLTheActiveEndpoint()
    {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.top() instanceof FeedPickerViewController);
        assertTrue(host.texts().containsAll(Arrays.asList("Physics World", "Physics World Archive")));
        // The intro, which has no line limit, is drawn
        assertTrue(AppHost.drawnPixels(host.visibleView("Pick the edition of Physics World you want to read. You can change it later in the settings.")) > 0);

        host.tap("Physics World Archive");
        assertEquals("http://localhost:8340/feeds/archive.xml", ((AppDelegate) Application.delegate()).activeEndpoint());
        assertEquals("http://localhost:8340/feeds/archive.xml", new UserDefaults().stringForKey("KGActiveEndpoint"));
        assertTrue(host.top() instanceof DocumentPickerViewController);
        assertTrue(host.texts().contains("December 2023"));
        assertFalse(host.texts().contains("March 2024"));
        // The archive's feed links no search page: the library offers no global search
        Menu icons = ((PPToolbar) host.top().findViewById(R.id.documentPickerToolbar)).getMenu();
        assertEquals("Search", icons.getItem(0).getTitle().toString());
        for (int i = 0; i < icons.size(); i++)
        {
            assertFalse("Search all".contentEquals(icons.getItem(i).getTitle()));
        }
    }
}
