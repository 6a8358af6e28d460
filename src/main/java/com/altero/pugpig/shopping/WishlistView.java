/*
 * Shows the shared wishlist as a vertical RecyclerView, with a themed background. A "no items"
 * message becomes visible whenever the wishlist is empty. Every constructor runs the same setup.
 * Callers must call notifyDataSetChanged after changing the wishlist so the list and the empty
 * message stay in step.
 */
package com.altero.pugpig.shopping;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTextView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPStringUtils;

public class WishlistView extends FrameLayout {

    private WishlistRecyclerViewAdapter adapter;
    private PPTextView message;

    public WishlistView(Context context) {
        super(context);
        init(context);
    }

    public WishlistView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WishlistView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WishlistView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Creates the adapter before inflating so it can be attached to the RecyclerView right away.
     * Then it sets the initial message visibility.
     */
    private void init(Context context) {
        adapter = new WishlistRecyclerViewAdapter();

        // With a root given, inflate attaches the layout to this FrameLayout and returns this
        // view. The background and the lookups below therefore apply to the inflated content.
        View view = inflate( context, R.layout.shopping_wishlist, this );

        view.setBackgroundColor( PPTheme.currentTheme().colorForKey("Wishlist.Products.List.BackgroundColor", Color.WHITE ) );

        RecyclerView recyclerView = (RecyclerView)view.findViewById( R.id.recycler_view );
        LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        message = (PPTextView)view.findViewById( R.id.message );
        message.setText( PPStringUtils.get(R.string.pugpig_wishlist_no_items) );

        setViewMode();
    }

    /**
     * Refreshes the rows and then re-checks the empty state. Calling only the adapter would leave
     * the message showing or hidden incorrectly.
     */
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
        setViewMode();
    }

    private void setViewMode() {
        // The list itself is never hidden. When the wishlist is empty, the message simply becomes
        // visible over it.
        message.setVisibility( WishlistManager.sharedManager().wishlist().size() == 0 ? VISIBLE : GONE );
    }


}
