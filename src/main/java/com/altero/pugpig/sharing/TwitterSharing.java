/*
 * Offers the Twitter app as one of ShareManager's sharing services. canShare looks up the app's
 * plain-text send intents for the current page, and getIntents puts into each of them a tweet
 * built from the template, the page's title and its external URL.
 */
package com.altero.pugpig.sharing;

import android.content.Intent;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sharing with the Twitter app: a tweet made from the tweet template.
 */
public class TwitterSharing extends DocumentSharingBase implements DocumentSharingDelegate {
    private static final String twitterPackage = "com.twitter.android";
    private List<Intent> resolvedPackages; // Set if can share
    private String tweetFormat;
    private final PagedDocControl pageControl;

    public TwitterSharing(PagedDocControl pageControl) {
        this.pageControl = pageControl;
        tweetFormat = "%title% %url%";
    }

    /**
     * Looks the intents up only while the page number is below the page count and the data source
     * is a DocumentExtendedDataSource; otherwise resolvedPackages keeps what an earlier call set.
     */
    public boolean canShare() {
        DocumentDataSource ds = pageControl.dataSource();
        if (pageControl.pageNumber() < ds.numberOfPages() && ds instanceof DocumentExtendedDataSource)
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "text/plain", twitterPackage);
        return (resolvedPackages != null && resolvedPackages.size() > 0);
    }

    /**
     * Call only after canShare returned true, since resolvedPackages is null until a lookup has
     * been made. The same Intent objects are filled again on each call.
     */
    public List<Intent> getIntents() {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : resolvedPackages) {
            intent.putExtra(Intent.EXTRA_TEXT, tweet());
            intents.add(intent);
        }
        return intents;
    }

    /** The template of the tweet: "%title%" (which may carry a ":n" limit) and "%url%" are replaced.
     * Default is "%title% %url%".
     */
    public void setTweetFormat(String tweetFormat) {
        this.tweetFormat = tweetFormat;
    }

    private String tweet() {
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        // The title goes in first; then every "%url%" is replaced with the page's external URL.
        String s = stringReplaceWithSizeLimit(tweetFormat, "title", title, 0);
        return s.replace("%url%", getExternalURL(pageControl));
    }
}
