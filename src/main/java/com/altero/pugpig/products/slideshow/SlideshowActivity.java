package com.altero.pugpig.products.slideshow;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The help slideshow: the images in the app's assets folder "help", in name order, paged by a
 * SlideshowFragment. The page shown is kept across a re-creation of the activity.
 */
public class SlideshowActivity extends FragmentActivity implements SlideshowFragment.SaveStateListener
{
    private static final String kAssetFolder = "help";
    private static final String kCurrentPosition = "current_position";

    private static String[] _assetImages;

    private int _currentPosition = 0;

    /**
     * Asset paths of the help images (PNG or JPEG) in name order, e.g. "help/help_1.png"; empty
     * when there are none.
     */
    public static String[] assetImages()
    {
        if (_assetImages == null)
        {
            ArrayList<String> images = new ArrayList<>();
            try
            {
                String[] names = Application.assets().list(kAssetFolder);
                if (names != null)
                {
                    Arrays.sort(names);
                    for (String name : names)
                    {
                        String lowerName = name.toLowerCase(Locale.US);
                        if (lowerName.endsWith(".png") || lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg"))
                        {
                            images.add(kAssetFolder + "/" + name);
                        }
                    }
                }
            }
            catch (IOException e)
            {
                PPLog.Log("SlideshowActivity: cannot list the help images: %s", e);
            }
            _assetImages = images.toArray(new String[0]);
        }
        return _assetImages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        {
            _currentPosition = savedInstanceState.getInt(kCurrentPosition, 0);
        }

        // A fresh fragment each time, so a restored slideshow opens at the saved page.
        SlideshowFragment fragment = new SlideshowFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(kCurrentPosition, _currentPosition);
        fragment.setArguments(arguments);

        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public void saveCurrentPosition(int position)
    {
        _currentPosition = position;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(kCurrentPosition, _currentPosition);
    }
}
