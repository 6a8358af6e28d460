package com.altero.pugpig.products.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.settings.DetailViewController;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPColorUtils;

/**
 * A settings or account page. FragmentHelper gives it its menu item id as the "item_id"
 * argument (mItemId). Its view is built by init, then styled for the settings background, then
 * handed to postStyling for what depends on the final texts. Each time it shows, it is reported
 * to analytics as the current screen.
 */
public abstract class BaseFragment extends Fragment
{
    static final String ARG_ITEM_ID = "item_id";

    protected String mItemId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            mItemId = getArguments().getString(ARG_ITEM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = init(inflater, container);

        PPTheme theme = PPTheme.currentTheme();
        styleTexts(rootView, PPColorUtils.textColorForBackgroundColor(theme.settingsBackgroundColor()));

        postStyling(rootView);

        return rootView;
    }

    protected abstract ViewGroup init(LayoutInflater inflater, ViewGroup container);

    void postStyling(ViewGroup container)
    {
    }

    // Reports the page as the current screen, under the settings or account screen showing it.
    @Override
    public void onResume()
    {
        super.onResume();
        KGAnalyticsManager.sharedInstance().setScreenDetail(getActivity(), mItemId);
    }

    // Buttons and switches are styled by the pages themselves, through the theme.
    private void styleTexts(View view, int textColor)
    {
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                styleTexts(group.getChildAt(i), textColor);
            }
        }
        else if (view instanceof TextView && !(view instanceof Button))
        {
            ((TextView) view).setTextColor(textColor);
        }
    }

    /**
     * On a phone the page is its own DetailViewController: it finishes with RESULT_OK, which
     * closes the settings list under it too. On a tablet the page sits in the settings screen,
     * which is closed.
     */
    public void dismissSettings()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            if (activity instanceof DetailViewController)
            {
                activity.setResult(Activity.RESULT_OK);
            }
            activity.finish();
        }
    }
}
