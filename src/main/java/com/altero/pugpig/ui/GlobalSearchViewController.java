/*
 * Shows the feed's search page in the browser controller, or a message in its place.
 * configureWithFeed decides whether search is available at all, by setting a static URL that is
 * shared by every instance. When the view loads, it shows an offline message, an authorisation
 * message, or the search page, in that order of precedence.
 */
package com.altero.pugpig.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class GlobalSearchViewController extends BrowserViewController {

    /**
     * Null until a feed with a search link has been configured. It is also reset to null by a feed
     * without one.
     */
    protected static URL globalSearchUrl;

    public static void configureWithFeed(OPDSFeed feed) {
        String url = feed.stringFromQuery("/atom:feed/atom:link[@rel='search']/@href");
        // The search link only turns search on. The page loaded is always "/search.html" resolved
        // against the feed's base URL, not the link's own href.
        globalSearchUrl = (url != null) ? URLUtils.URLWithString( "/search.html", feed.baseURL()) : null;
    }

    public static boolean canPerformGlobalSearch() {
        return globalSearchUrl != null;
    }

    /**
     * Search is allowed when no authorisation methods are configured (no Pugpig auths and no store
     * subscriptions), or when the user is a subscriber. With store subscriptions on offer and no
     * subscription, it is refused.
     */
    static boolean isAuthorisedForSearch() {
        boolean isAuthorisedForSearch = false;

        PPPurchasesManager pm = PPPurchasesManager.sharedManager();
        boolean hasAuths = false;

        if (pm.pugpigAuths != null && pm.pugpigAuths.size() > 0)
            hasAuths = true;
        else if (pm.appStoreSubsAuth != null && pm.appStoreSubsAuth.availableSubscriptions().size() > 0)
            hasAuths = true;

        if (!hasAuths || pm.isSubscriber())
            isAuthorisedForSearch = true;
        return isAuthorisedForSearch;
    }

    public void init() {
        super.init();
    }

    @Override
    public void loadURL(URL url) {
        super.loadURL(url);
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view().getLayoutParams();
        // Pushes the content below the status bar by changing the existing layout params in place.
        lp.topMargin = PPTheme.dimenResourceValueInPixels( R.dimen.status_bar_height );

        PPTheme t = PPTheme.currentTheme();
        int bgColor = t.colorForKey("Picker.GlobalSearch.BackgroundColor");
        setBackgroundColor(bgColor);

        Label messageView = t.labelWithName("Picker.GlobalSearch", 22, bgColor);
        messageView.setMaxLines(3);
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mlp.gravity = Gravity.CENTER_VERTICAL;
        messageView.setLayoutParams(mlp);
        messageView.setGravity( Gravity.CENTER );
        view().addView(messageView);

        // An offline device is checked before authorisation. In both refusal cases the web view is
        // hidden and only the message shows.
        if (!NetworkReachability.isNetworkReachable()) {
            messageView.setText( PPStringUtils.get(R.string.pugpig_label_globalsearch_offline) );
            webView.setVisibility(View.GONE);
        } else if (!isAuthorisedForSearch()) {
            messageView.setText( PPStringUtils.get(R.string.pugpig_label_globalsearch_authorise) );
            webView.setVisibility( View.GONE );
        } else {
            messageView.setVisibility(View.GONE);
            if (globalSearchUrl != null) {
                loadURL(globalSearchUrl);
            }
        }
    }
}
