package com.altero.pugpig.util;

import android.graphics.BitmapFactory;

import com.altero.pugpig.app.Application;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sizing images of the app's assets before decoding them.
 */
public class PPBitmapUtils
{
    /**
     * The largest power of two that, as BitmapFactory's inSampleSize, still leaves the asset image
     * at least the required width and height; 1 when the asset cannot be read.
     */
    public static int optimalAssetInSampleSize(String assetPath, int requiredWidth, int requiredHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = Application.assets().open(assetPath))
        {
            BitmapFactory.decodeStream(in, null, options);
        }
        catch (IOException e)
        {
            PPLog.Log("PPBitmapUtils: cannot read the asset %s: %s", assetPath, e);
            return 1;
        }

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= requiredWidth && options.outHeight / (sampleSize * 2) >= requiredHeight)
        {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
