package com.altero.pugpig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

/**
 * Runs the app in Robolectric (see the README): starts the manifest's Application and launcher
 * activity against the content server stand-in, which must be running, taps the texts given as
 * arguments one after another, prints the visible texts of the screen on top and saves a PNG of it
 * in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppLauncher
{
    public static void main(String[] args)
    {
        System.setProperty("launcher.taps", String.join("\n", args));
        org.junit.runner.Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        // Native graphics load on first use; covers decode on worker threads, so load them here first.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        AppHost host = new AppHost();
        host.launch();
        String taps = System.getProperty("launcher.taps", "");
        for (String text : taps.isEmpty() ? new String[0] : taps.split("\n"))
        {
            host.tap(text);
        }
        System.out.println("Screen: " + host.top().getClass().getSimpleName());
        for (String text : host.texts())
        {
            System.out.println("  " + text);
        }
        File png = new File("target/screen.png");
        host.screenshot(png);
        System.out.println("Saved " + png.getPath());
    }
}
