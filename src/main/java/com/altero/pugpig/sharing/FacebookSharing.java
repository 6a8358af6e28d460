/*
 * Builds Facebook share intents for the page a PagedDocControl is showing. canShare must run
 * first, because it fills the intent list that getIntents reads.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.util.ArrayList;
import java.util.List;

/**
 * Sharing with the Facebook app, which takes only a link as text: the page's outside URL, or its
 * title when it has none.
 */
public class FacebookSharing extends DocumentSharingBase implements DocumentSharingDelegate {
    private static final String facebookPackage = "com.facebook.katana";
    private List<Intent> resolvedPackages; // Set if can share
    private final PagedDocControl pageControl;

    public FacebookSharing(PagedDocControl pageControl) {
        this.pageControl = pageControl;
    }

    public boolean canShare() {
        DocumentDataSource ds = pageControl.dataSource();
        // Only a page before the end of an extended data source is resolved, since the link and
        // title come from that source.
        if (pageControl.pageNumber() < ds.numberOfPages() && ds instanceof DocumentExtendedDataSource)
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain", facebookPackage);
        return (resolvedPackages != null && resolvedPackages.size() > 0);
    }

    public List<Intent> getIntents() {
        List<Intent> intents = new ArrayList<Intent>();
        String url = getExternalURL(pageControl);
        for (Intent intent : resolvedPackages) {
            // An empty outside URL falls back to the page title, and every resolved intent gets
            // the same text.
            intent.putExtra(Intent.EXTRA_TEXT, url.isEmpty() ? getPageTitle(pageControl) : url);
            intents.add(intent);
        }
        return intents;
    }
}
