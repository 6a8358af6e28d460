/*
 * Shows a full-screen slideshow of asset images in a ViewPager, with a close button and a row of
 * dot indicators. The host activity must implement SaveStateListener: onPause reports the current
 * page to it, and a "current_position" argument restores that page when the view is created.
 * setLayoutParameters runs before the adapter is set because it also computes maxImageSize and
 * imageSampleSize, which the adapter passes to each SlideshowItemFragment. Every page selection
 * redraws the dots and reports the page to analytics. Theme colours drive the background, the
 * close icon and the indicator dots.
 */
package com.altero.pugpig.products.slideshow;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPBitmapUtils;
import com.altero.pugpig.util.PPLog;

public class SlideshowFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private ViewPager mPager;
    private LinearLayout progressContainer;
    private SaveStateListener mCallback;
    /**
     * Holds the display size, minus the margins on tablets. setLayoutParameters fills it in, and
     * setImageSampleSize reads it.
     */
    private Size maxImageSize = null;
    private int indicatorIconDimension = 0;
    /**
     * These defaults are replaced by theme colours in onCreateView.
     */
    private int indicatorIconColor = 0xffffffff;
    private int selectedIndicatorIconColor = 0xff000000;
    private int indicatorIconBorderColor = 0xff000000;
    private int selectedIndicatorIconBorderColor = 0xff000000;

    private final View.OnClickListener mCloseListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // Closing finishes the whole host activity, not just this fragment.
            getActivity().finish();
        }
    };

    public interface SaveStateListener {
        void saveCurrentPosition(int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try
        {
            // The host activity must be a SaveStateListener. If the cast fails, the exception is
            // rethrown with the context's name in the message.
            mCallback = (SaveStateListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // mPager is assigned in onCreateView, so this relies on the view having been created
        // before the pause.
        mCallback.saveCurrentPosition(mPager.getCurrentItem());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int savedPosition = 0;
        if (getArguments() != null)
            savedPosition = getArguments().getInt("current_position", 0);

        PPTheme theme = PPTheme.currentTheme();
        ImageView mClose;

        View root = inflater.inflate(R.layout.slideshow, container, false);
        PPTheme.setMaterialBackgroundColor(root, theme.colorForKey("Help.BackgroundColor", 0xffffffff));

        indicatorIconDimension = theme.scaleToDisplayDensity(10);
        indicatorIconColor = theme.colorForKey("Help.Indicator.Icon.Color", 0xffffffff);
        indicatorIconBorderColor = theme.colorForKey("Help.Indicator.Icon.BorderColor", 0xff000000);
        selectedIndicatorIconColor = theme.colorForKey("Help.Indicator.SelectedIcon.Color", 0xff000000);
        selectedIndicatorIconBorderColor = theme.colorForKey("Help.Indicator.SelectedIcon.BorderColor", 0xff000000);

        progressContainer = (LinearLayout) root.findViewById(R.id.page_indicator);

        mClose = (ImageView) root.findViewById(R.id.slideshow_close);
        PPTheme.setIconForegroundColor(mClose, theme.colorForKey("Help.IconColor", 0xff000000));
        mClose.setOnClickListener(mCloseListener);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) root.findViewById(R.id.pager);
        // setLayoutParameters also fills imageSampleSize, which getItem reads. It therefore runs
        // before the adapter is set.
        mPager.setLayoutParams(setLayoutParameters(PPTheme.isTablet()));
        mPager.setAdapter(new ScreenSlidePagerAdapter(getChildFragmentManager()));
        mPager.addOnPageChangeListener(this);
        mPager.setCurrentItem(savedPosition);
        // When savedPosition is 0 the pager does not change page and fires no selection callback.
        // Calling onPageSelected directly draws the dots and reports the first page in every case.
        onPageSelected(savedPosition);

        return root;
    }

    /**
     * Rebuilds every dot on each call, one per asset image. Only the dot whose index equals
     * activeIndex gets the selected colours. The side margins are a fifth of the dot size, so a 20
     * px dot gets 4 px on each side.
     */
    private void updatePageIndicator(int activeIndex)
    {
        progressContainer.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indicatorIconDimension, indicatorIconDimension);
        lp.leftMargin = indicatorIconDimension / 5;
        lp.rightMargin = lp.leftMargin;
        int realIndex=0;
        for(int i = 0; i< SlideshowActivity.assetImages().length; i++)
        {
            View indicator = new View(getContext());
            indicator.setLayoutParams(lp);
            if(realIndex == activeIndex)
            {
                DeprecatedUtils.setBackground(indicator, createCircle(selectedIndicatorIconColor, selectedIndicatorIconBorderColor));
            }
            else
            {
                DeprecatedUtils.setBackground(indicator,createCircle(indicatorIconColor, indicatorIconBorderColor));
            }
            progressContainer.addView(indicator);
            realIndex++;
        }
    }

    private GradientDrawable createCircle(int color, int indicatorIconBorderColor)
    {
        GradientDrawable gd = new GradientDrawable();
        gd.setShape (GradientDrawable.OVAL);
        // The border is a fixed 2 px stroke in the given border colour.
        gd.setStroke(2, indicatorIconBorderColor);
        gd.setColor(color);
        return gd;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mPager != null) {
            // Removing the listener stops a pager whose view is gone from calling back into this
            // fragment.
            mPager.removeOnPageChangeListener(this);
        }
    }

    /**
     * Phones get wrap_content and keep the full display size as maxImageSize. Tablets subtract
     * margins from the display. In landscape the height margin comes off the width and the side
     * margin off the height; portrait swaps them. For example, 1280x800 in landscape with a side
     * margin of 40 and a height margin of 60 becomes 1220x760.
     */
    private FrameLayout.LayoutParams setLayoutParameters(boolean tablet)
    {
        FrameLayout.LayoutParams layoutParams;

        int oneSide = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_width),
                bottom = getResources().getDimensionPixelSize(R.dimen.slideshow_margin_height);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        maxImageSize = new Size(size.x, size.y);

        // Only tablets apply the margins around the image
        if (!tablet) {
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                maxImageSize = new Size(maxImageSize.width - bottom, maxImageSize.height - oneSide);
                layoutParams = new FrameLayout.LayoutParams((int) maxImageSize.width, (int) maxImageSize.height);
            } else {
                maxImageSize = new Size(maxImageSize.width - oneSide, maxImageSize.height - bottom);
                layoutParams = new FrameLayout.LayoutParams((int) maxImageSize.width, (int) maxImageSize.height);
            }
        }

        // The sample size is worked out from the final, margin-reduced maxImageSize.
        setImageSampleSize();

        return layoutParams;
    }

    // Find out the image compression number to use
    // The SlideshowFragment passes the number to SlideshowItemFragments
    private int imageSampleSize = 0;
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        updatePageIndicator(position);
        KGAnalyticsManager.sharedInstance().setScreenSlideshow(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    /**
     * FragmentStatePagerAdapter keeps fragments only for nearby pages and saves state for the
     * rest. getItem builds a fresh SlideshowItemFragment for the asset at that position, using the
     * shared sample size.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            SlideshowItemFragment slideshowFragment = new SlideshowItemFragment();
            slideshowFragment.create( SlideshowActivity.assetImages()[position], imageSampleSize);
            return slideshowFragment;
        }

        @Override
        public int getCount() {
            return  SlideshowActivity.assetImages().length;
        }
    }

    /**
     * Only the first image is measured, and its sample size is used for every page. The target is
     * maxImageSize divided by the density: 1220x760 at density 2 asks for 610x380. A density of
     * 0.75 is treated as 1, so the target never exceeds the pixel size. With one image or none,
     * the sample size is 1.
     */
    private void setImageSampleSize()
    {
        if(SlideshowActivity.assetImages().length > 1) {
            // The density scale is kept at 1 or above
            float dp_scale = Math.max(PPTheme.currentTheme().displayDensity(), 1);
            String imagePath = SlideshowActivity.assetImages()[0];
            imageSampleSize = PPBitmapUtils.optimalAssetInSampleSize(imagePath,
                    (int) (maxImageSize.width / dp_scale),
                    (int) (maxImageSize.height / dp_scale));

            PPLog.Log("SlideshowFragment: setImageSampleSize %s -> scale %s (max required: %s x %s ; dp scale: %s)",
                    imagePath, imageSampleSize, (int) maxImageSize.width, (int) maxImageSize.height, dp_scale);
        }
        else
            imageSampleSize = 1;
    }
}
