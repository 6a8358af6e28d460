package com.altero.pugpig.data_source_filter;

import android.graphics.Bitmap;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * The image store of a filtered data source: page numbers are the filtered ones, and the images
 * are those the original store holds for the original pages.
 */
public class KGFilteredImageStore extends DocumentImageStore
{
    private final DocumentImageStore _imageStore;
    private final KGFilteredDataSource _dataSource;

    public KGFilteredImageStore(DocumentImageStore imageStore, KGFilteredDataSource dataSource)
    {
        _imageStore = imageStore;
        _dataSource = dataSource;
    }

    @Override
    public Bitmap imageForPageNumber(float pageNumber, String variant)
    {
        int original = originalPageNumber(pageNumber);
        return (original < 0) ? null : _imageStore.imageForPageNumber(original, variant);
    }

    @Override
    public void setImageForPageNumber(Bitmap image, float pageNumber, String variant)
    {
        int original = originalPageNumber(pageNumber);
        if (original >= 0)
            _imageStore.setImageForPageNumber(image, original, variant);
    }

    @Override
    public boolean hasImageForPageNumber(float pageNumber, String variant)
    {
        int original = originalPageNumber(pageNumber);
        return original >= 0 && _imageStore.hasImageForPageNumber(original, variant);
    }

    @Override
    public void removeAllImages()
    {
        if (_imageStore != null)
            _imageStore.removeAllImages();
    }

    // -1 when there is no original store or the page is outside the filtered data source
    private int originalPageNumber(float pageNumber)
    {
        if (_imageStore == null || _dataSource == null || pageNumber < 0)
            return -1;
        return _dataSource.getOriginalPageNumber((int)pageNumber);
    }
}
