package com.altero.pugpig.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.shopping.WishlistView;

/**
 * The wishlist shown as a popover.
 */
public class PPPopoverWishlist extends Fragment
{
    private WishlistView _wishlistView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        _wishlistView = new WishlistView(getActivity());
        return _wishlistView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The wishlist may have changed while the popover was away.
        _wishlistView.notifyDataSetChanged();
    }
}
