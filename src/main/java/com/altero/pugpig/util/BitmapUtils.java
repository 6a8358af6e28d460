package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Decoding images from data and files, and saving them.
 */
public class BitmapUtils
{
    // Null when there is no data or it is no image.
    public static Bitmap decodeByteArray(byte[] data)
    {
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }

    public static Bitmap decodeFile(String path)
    {
        return BitmapFactory.decodeFile(path);
    }

    // True when the image was written.
    public static boolean writeToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality)
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            return bitmap.compress(format, quality, out);
        }
        catch (IOException e)
        {
            PPLog.Log("BitmapUtils: could not write %s: %s", path, e);
            return false;
        }
    }
}
