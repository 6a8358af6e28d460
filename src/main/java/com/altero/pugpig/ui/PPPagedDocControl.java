/*
 * Declares the contract for a paged document view. It covers page and pane position (whole and
 * fractional), display modes, and the wiring of the data source, delegate, pane manager and image
 * store. It also covers body CSS classes and custom data for pages, font size, zoom, snapshotting,
 * saving and restoring position, and navigation by unique page token. Because it extends
 * Observable, callers can watch its properties by key.
 */
package com.altero.pugpig.ui;

import android.widget.ImageView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Observable;

public interface PPPagedDocControl extends Observable {

    int pageNumber();
    void setPageNumber(int pageNumber);
    void setPageNumber(int pageNumber, boolean animate);
    int paneNumber();

    float fractionalPaneNumber();
    float fractionalPageNumber();

    int numberOfPages();
    int numberOfPanes();

    void setFullPageMode(boolean fullPageMode);
    void setFullPageMode(boolean fullPageMode, boolean animate);
    boolean isFullPageMode();

    void setPageSeparation(EdgeInsets pageSeparation);

    void setShowAllPanes(boolean showAllPanes);

    void setShowReflection(boolean showsReflection);

    void layoutSubviews();

    void setBackgroundColor(int backgroundColor);

    /**
     * Returns the underlying PagedDocControlEx; an implementation that extends that class can
     * return itself.
     */
    PagedDocControlEx innerPagedDocControlEx();

    void setPaneManager(DocumentPaneManagement paneManager);
    DocumentPaneManagement paneManager();

    void setImageStore(DocumentImageStore imageStore);

    void releaseMemory();

    void startSnapshotting();
    void stopSnapshotting();

    ImageView coverView();

    void setScrollEnabled(boolean scrollEnabled);

    void setUserInteractionEnabled(boolean userInterationEnabled);

    /**
     * Takes the top and bottom of the thumbnail area, which an implementation can use to size and
     * place its cover image.
     */
    void setThumbnailPositionWithTop(float thumbnailTop, float thumbnailBottom);

    float thumbPageNumber();

    void addBodyClass(String aClass);

    void removeBodyClass(String aClass);

    void setCustomDataDictionary(Dictionary customInformationDictionary);

    Dictionary customDataDictionary();

    void unregisterLoadEvent();

    void setPaywall(PaywallView paywall);

    void setDataSource(DocumentDataSource dataSource);

    void setDelegate(PagedDocControlDelegate delegate);

    void destroy();

    void initFontSizeFromUserDefaults();

    void setFontSize(float fontSize);

    float fontSize();

    void setImageViewingEnabled(boolean enabled);

    void setZoomable(boolean zoomable);

    void setMonitorPageUpdates(boolean monitorPageUpdates);

    int getHeight();
    int getWidth();

    /**
     * Returns whether a page matching the token was found and navigated to.
     */
    boolean goToPageForUniqueToken(PPUniquePageToken pageToken, boolean animated);

    /**
     * Also takes a link href, which an implementation can use together with the token to resolve
     * the target page.
     */
    boolean goToPageForUniqueToken(PPUniquePageToken pageToken, String linkHref, boolean animated);

    PPUniquePageToken uniqueTokenForCurrentPage();

    /**
     * Accepts the object that savePosition returned earlier; callers treat it as opaque.
     */
    void restorePosition(Object savedPagePosition);

    Object savePosition();

    DocumentDataSource dataSource();

    int activeOrientation();

    void updateActiveOrientation();
}
