package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

/**
 * The snapshots of a document's pages: one image per page and variant (the variant is the
 * orientation number the page was drawn in), kept as PNG files in the store's folder.
 */
public class DocumentImageStore
{
    private String _path;

    public DocumentImageStore initWithPath(String path)
    {
        _path = path;
        FileManager.createDirectoryAtPath(path, true);
        return this;
    }

    public Bitmap imageForPageNumber(float pageNumber, String variant)
    {
        String imagePath = imagePathForPageNumber(pageNumber, variant);
        return (imagePath != null && FileManager.fileExistsAtPath(imagePath)) ? BitmapUtils.decodeFile(imagePath) : null;
    }

    // A null image removes the page's snapshot for the variant
    public void setImageForPageNumber(Bitmap image, float pageNumber, String variant)
    {
        String imagePath = imagePathForPageNumber(pageNumber, variant);
        if (imagePath == null)
            return;

        if (image == null)
            FileManager.removeItemAtPath(imagePath);
        else
            BitmapUtils.writeToFile(image, imagePath, Bitmap.CompressFormat.PNG, 100);
    }

    public boolean hasImageForPageNumber(float pageNumber, String variant)
    {
        String imagePath = imagePathForPageNumber(pageNumber, variant);
        return imagePath != null && FileManager.fileExistsAtPath(imagePath);
    }

    public void removeAllImages()
    {
        if (_path != null)
        {
            FileManager.removeItemAtPath(_path);
            FileManager.createDirectoryAtPath(_path, true);
        }
    }

    private String imagePathForPageNumber(float pageNumber, String variant)
    {
        if (_path == null || pageNumber < 0)
            return null;
        return StringUtils.stringByAppendingPathComponent(_path, String.format("%d-%s.png", (int)pageNumber, variant));
    }
}
