/*
 * Shows one help image as a page the size of its container. create stores the asset path and
 * sample size as arguments, and onCreateView reads them back, opens the asset and decodes it at
 * that size. Without arguments the page is an empty view, and a failed read is logged and leaves
 * it blank.
 */
package com.altero.pugpig.products.slideshow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * One page of the help slideshow: an asset image, decoded at the sample size the slideshow
 * worked out, fitted to the page.
 */
public class SlideshowItemFragment extends Fragment
{
    private static final String kImagePath = "image_path";
    private static final String kSampleSize = "sample_size";

    // Kept as arguments, so a page the pager restores shows the same image.
    public void create(String imagePath, int sampleSize)
    {
        Bundle arguments = new Bundle();
        arguments.putString(kImagePath, imagePath);
        arguments.putInt(kSampleSize, sampleSize);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ImageView imageView = new ImageView(getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);

        Bundle arguments = getArguments();
        if (arguments != null)
        {
            String imagePath = arguments.getString(kImagePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes every other pixel in each direction, a quarter of the
            // pixels; a stored 0 or a negative value becomes 1, full size.
            options.inSampleSize = Math.max(1, arguments.getInt(kSampleSize, 1));
            // The asset stream is closed whether decoding succeeds or not.
            try (InputStream in = Application.assets().open(imagePath))
            {
                // decodeStream returns null for data it cannot decode, so the view then shows no
                // image.
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                imageView.setImageBitmap(bitmap);
            }
            catch (IOException e)
            {
                PPLog.Log("SlideshowItemFragment: cannot read %s: %s", imagePath, e);
            }
        }

        return imageView;
    }
}
