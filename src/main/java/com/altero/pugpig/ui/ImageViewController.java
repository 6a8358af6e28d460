/*
 * Scans the current page's HTML for img tags, collects their URLs and shows them fit-centred on
 * black in a ViewPager. loadView creates the pager, whose adapter reads the shared _imageURLs
 * list. init(pageControl, imageID) stores the inputs, then init() fills the list, picks the
 * starting index and refreshes the pager. _pageNumber then follows the user's swipes. Only file
 * URLs get a bitmap; other images show as blank pages.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The full-screen image viewer opened by a page's onImageClick command. It pages through the
 * images of the page on show, starting at the one tapped (named by its id, or else its index in
 * the page); a tap closes it.
 */
public class ImageViewController extends ViewController
{
    /**
     * A regex scan, not an HTML parse: each match is one img tag, and its attributes are then
     * searched separately.
     */
    private static final Pattern kImageTag = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the opening quote and \1 requires the same closing quote, so src="a'b" yields
     * a'b; group 2 is the value. The required leading whitespace keeps data-src from matching.
     */
    private static final Pattern kSrcAttribute = Pattern.compile("\\ssrc\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE);
    private static final Pattern kIdAttribute = Pattern.compile("\\sid\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE);

    private PagedDocControl _pageControl;
    private String _imageID;
    private final ArrayList<URL> _imageURLs = new ArrayList<>();
    private int _pageNumber;
    private ViewPager _pager;

    // The page control whose page holds the images, and the image tapped
    public void init(PagedDocControl pageControl, String imageID)
    {
        _pageControl = pageControl;
        _imageID = imageID;
    }

    // Reads the images of the page and starts at the one tapped
    public void init()
    {
        _imageURLs.clear();
        _pageNumber = 0;
        // Each step yields null when its input is missing. So without a page control, data source,
        // page URL or readable HTML, the list stays empty and the pager shows nothing.
        DocumentDataSource dataSource = (_pageControl != null) ? _pageControl.dataSource() : null;
        URL pageURL = (dataSource != null) ? dataSource.urlForPageNumber(_pageControl.pageNumber()) : null;
        String html = (pageURL != null) ? StringUtils.stringWithContentsOfURL(pageURL) : null;
        if (html != null)
        {
            boolean found = false;
            Matcher tags = kImageTag.matcher(html);
            while (tags.find())
            {
                Matcher src = kSrcAttribute.matcher(tags.group());
                // Relative src values resolve against the page URL. Tags with no src, or with one
                // that gives no URL, are skipped and take no index.
                URL url = src.find() ? URLUtils.URLWithString(src.group(2), pageURL) : null;
                if (url == null)
                {
                    continue;
                }
                Matcher id = kIdAttribute.matcher(tags.group());
                // The start index is the list size before the add, i.e. the position this image is
                // about to take; only the first matching id counts.
                if (!found && _imageID != null && id.find() && _imageID.equals(id.group(2)))
                {
                    _pageNumber = _imageURLs.size();
                    found = true;
                }
                _imageURLs.add(url);
            }
            // Used only when no id matched: an all-digit imageID is taken as an index and clamped
            // to the last image. E.g. "7" with 3 images gives 2, "1" gives 1, and with no images
            // the result is 0.
            if (!found && _imageID != null && _imageID.matches("\\d+"))
            {
                _pageNumber = Math.min(Integer.parseInt(_imageID), Math.max(0, _imageURLs.size() - 1));
            }
        }
        // Does nothing if loadView has not yet made the pager.
        showImages();
    }

    public int numberOfPages()
    {
        return _imageURLs.size();
    }

    public int pageNumber()
    {
        return _pageNumber;
    }

    public URL urlForPageNumber(int pageNumber)
    {
        // An out-of-range number gives null rather than an exception.
        return (pageNumber >= 0 && pageNumber < _imageURLs.size()) ? _imageURLs.get(pageNumber) : null;
    }

    // The pager is in place before init, which fills it
    @Override
    protected void loadView()
    {
        _pager = new ViewPager(this);
        _pager.setBackgroundColor(Color.BLACK);
        _pager.setAdapter(new ImagesAdapter());
        _pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // Keeps pageNumber() in step with the user's swipes.
                _pageNumber = position;
            }
        });
        setContentView(_pager);
    }

    private void showImages()
    {
        if (_pager != null)
        {
            _pager.getAdapter().notifyDataSetChanged();
            // false jumps straight to the page without a scroll animation.
            _pager.setCurrentItem(_pageNumber, false);
        }
    }

    private class ImagesAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return _imageURLs.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // POSITION_NONE makes notifyDataSetChanged rebuild every page, so pages made before
            // init filled the list are replaced.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            URL url = _imageURLs.get(position);
            // Images with any other protocol are not fetched; their page stays blank but a tap
            // still closes the viewer.
            if ("file".equals(url.getProtocol()))
            {
                imageView.setImageBitmap(BitmapUtils.decodeFile(url.getPath()));
            }
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Pages are dropped and rebuilt when revisited, so the bitmap is decoded again each
            // time a page is instantiated.
            container.removeView((View)object);
        }
    }
}
