/*
 * Extends PagedDocControlEx as a single-pane paged web view that meets PPPagedDocControl. It
 * always reports full-page mode and ignores the settings it has no use for: panes, reflection,
 * separation, paywall and full-page toggles. Body classes and custom data kept here reach pages in
 * two ways: a script run at once in the current page's WebView, and a script inserted into each
 * page's HTML through handlers for the will-load control events. When the data source is null or
 * empty, the control hides itself and shows a cover ImageView instead. That view is created on
 * demand inside the parent and placed from the values given to setThumbnailPositionWithTop.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPWebViewUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashSet;

public class PPPagedDocControlWithCover extends PagedDocControlEx implements PPPagedDocControl {

    /**
     * The two sets stay disjoint, because adding a name to one removes it from the other, so the
     * latest call for each class name wins.
     */
    private final HashSet<String> classesToAdd = new HashSet<String>();
    private final HashSet<String> classesToRemove = new HashSet<String>();
    private Dictionary customInformationDictionary = new Dictionary();
    private boolean hasRegisteredForLoadEvents = false;
    private boolean zoomable = false;

    /**
     * Distance between the thumbnail top and bottom, used as a fraction of the parent height to
     * size the cover; _thumbCenter is their midpoint, used the same way to place it.
     */
    private float _thumbScale;
    private float _thumbCenter;
    private ImageView _coverView;

    public PPPagedDocControlWithCover(Context context) {
        super(context);
        setup();
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PPPagedDocControlWithCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setBackgroundColor(Color.WHITE);
        // Page web storage is kept in a WebViewLocalStorage folder under the caches directory.
        enableStorage(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "WebViewLocalStorage"));
    }

    @Override
    public void releaseMemory() {
    }

    @Override
    public void setShowAllPanes(boolean showAllPanes) {
    }

    @Override
    public void setShowReflection(boolean showReflection) {
    }

    @Override
    public void setPageSeparation(EdgeInsets pageSeparation) {
    }

    @Override
    public void setThumbnailPositionWithTop(float top, float bottom) {
        // For example, top 0.2 and bottom 0.6 give a scale of 0.4 and a center of 0.4; swapping
        // the two arguments gives the same values.
        setThumbScale(Math.abs(top - bottom));
        setThumbCenter((top + bottom) * 0.5f);
    }

    @Override
    public void setDelegate(PagedDocControlDelegate _delegate) {
        super.setDelegate(_delegate);
    }

    @Override
    public PagedDocControlEx innerPagedDocControlEx() {
        return this;
    }

    @Override
    public boolean isFullPageMode() {
        return true;
    }

    @Override
    public float thumbPageNumber() {
        return pageNumber();
    }

    @Override
    public ImageView coverView() {
        // Returns null while the control has no parent. The parent must be a ViewGroup, and the
        // cover is wrapped in a new RelativeLayout appended to it.
        if (_coverView == null && getParent() != null) { // only create view if we have something to add it to
            ViewGroup frameLayout = (ViewGroup) getParent();
            RelativeLayout imageContainer = new RelativeLayout(getContext());
            frameLayout.addView(imageContainer);
            setCoverView(new ImageView(getContext()));
            // By now the field is set, so this call returns the new view instead of creating
            // another.
            imageContainer.addView(coverView());
        }
        return _coverView;
    }

    @Override
    public void setFullPageMode(boolean fullPageMode) {
    }

    @Override
    public void setFullPageMode(boolean fullPageMode, boolean animate) {
    }

    @Override
    public void addObserver(Object observer, String key, int options, Object context) {
        // Keys that are not supported, and null, are dropped without notice, so no observer is
        // ever registered for the properties this class fixes.
        if (!isObserverKeyNotSupported(key)) {
            super.addObserver(observer, key, options, context);
        }
    }

    @Override
    public void removeObserver(Object observer, String key) {
        if (!isObserverKeyNotSupported(key)) {
            super.removeObserver(observer, key);
        }
    }

    private boolean isObserverKeyNotSupported(String key) {
        return key == null || key.equals("fullPageMode") || key.equals("isChangingMode") || key.equals("thumbPageNumber");
    }

    @Override
    public void addBodyClass(String clss) {

        // The argument may hold several space-separated class names; each one is moved into the
        // add set and out of the remove set.
        String[] classes = clss.split(" ");
        for (String c : classes) {
            c = c.trim();
            classesToAdd.add(c);
            classesToRemove.remove(c);
        }

        // Registering makes later page loads carry the classes, and updating the current page
        // applies them now; the same pair follows every change to the classes or the custom data.
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public void removeBodyClass(String clss) {

        String[] classes = clss.split(" ");
        for (String c : classes) {
            c = c.trim();
            classesToRemove.add(c);
            classesToAdd.remove(c);
        }

        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public Dictionary customDataDictionary() {
        return customInformationDictionary;
    }

    @Override
    public void setCustomDataDictionary(Dictionary customDataDictionary) {
        this.customInformationDictionary = customDataDictionary;

        registerLoadEvent();
        updateCurrentPageView();
    }

    private void updateCurrentPageView() {
        // If no page view exists yet, nothing runs here and the load handlers apply the state
        // later; ppIsBackground is false because this targets the visible page.
        final WebView wv = this.currentPageView;
        if (wv != null) {
            Dictionary d = new Dictionary();
            d.setBool(false, "ppIsBackground");
            final String pageReadyScript = PPWebViewUtils.scriptWithDataDictionary(d, classesToAdd, classesToRemove, customDataDictionary());
            wv.stringByEvaluatingJavaScriptFromString(pageReadyScript);
        }
    }

    private void registerLoadEvent() {
        if (!hasRegisteredForLoadEvents) {
            // The handlers are looked up by name, so the private methods must keep these names.
            // The flag stops them from being registered twice.
            addActionForControlEvents(this, "runScriptOnLoadForeground", ControlEventWillLoadPage);
            addActionForControlEvents(this, "runScriptOnLoadBackground", ControlEventWillLoadPageInBackground);
            hasRegisteredForLoadEvents = true;
        }
    }

    @Override
    public void unregisterLoadEvent() {
        if (hasRegisteredForLoadEvents) {
            removeActionForControlEvents(this, "runScriptOnLoadForeground", ControlEventWillLoadPage);
            removeActionForControlEvents(this, "runScriptOnLoadBackground", ControlEventWillLoadPageInBackground);
            hasRegisteredForLoadEvents = false;
        }
    }

    /**
     * The foreground and background handlers differ only in the ppIsBackground value they pass to
     * the script.
     */
    private void runScriptOnLoadForeground(StringBuilder html) {
        runScriptOnLoad(html, false);
    }

    private void runScriptOnLoadBackground(StringBuilder html) {
        runScriptOnLoad(html, true);
    }

    /**
     * Edits the HTML builder in place before the page loads. It inserts the onload script and,
     * when zoomable, adds zoom support. Zoom on mainWebView is set to match on every load.
     */
    private void runScriptOnLoad(StringBuilder html, boolean background) {
        Dictionary d = new Dictionary();
        d.setBool(background, "ppIsBackground");
        PPWebViewUtils.insertOnLoadScriptIntoHTML(html, PPWebViewUtils.scriptWithDataDictionary(d, classesToAdd, classesToRemove, customDataDictionary()));

        if (zoomable) {
            PPWebViewUtils.supportZoomable(html);
        }
        mainWebView.setZoomEnabled(zoomable);
    }

    @Override
    public void destroy() {
        // Page-update monitoring is switched off before the base class tears down.
        setMonitorPageUpdates(false);
        super.destroy();
    }

    @Override
    public void setPaywall(PaywallView paywall) {
    }

    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        // Monitoring is switched on only when there is a source, and this happens before the base
        // class receives the source.
        setMonitorPageUpdates(dataSource != null);
        super.setDataSource(dataSource);
        // A null source or one with zero pages hides the control and shows the cover; otherwise
        // the cover is hidden. This call may create the cover if the control is attached.
        setVisibility(dataSource != null && dataSource.numberOfPages() != 0 ? VISIBLE : GONE);
        if (coverView() != null) {
            coverView().setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        layoutSubviews();
    }

    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        resetCoverView();
    }

    private void resetCoverView() {
        if (coverView() != null) {
            // Worked example: a parent of 800×1000 with thumbScale 0.4 gives h 400, w 300 (3:4
            // aspect) and x 250. thumbsHeight is 480; with thumbCenter 0.5, thumbsTop is 260 plus
            // _yOffset, so y is 300 plus _yOffset, minus the buttons space on tablets.
            float parentHeight = ((ViewGroup) getParent()).getHeight();
            float parentWidth = ((ViewGroup) getParent()).getWidth();

            float h = parentHeight * thumbScale();
            float w = h * 3 / 4;

            float x = (parentWidth - w) * 0.5f;

            PPTheme theme = PPTheme.currentTheme();
            // The offset is 30 scaled to screen density, less the theme's document buttons space.
            float _yOffset = theme.scaleToDisplayDensity(30) - PPTheme.currentTheme().documentButtonsSpace();
            float thumbsHeight = Math.round(h * 1.2f);
            float thumbsTop = (thumbCenter() * parentHeight - thumbsHeight * .5f) + _yOffset;
            float y = thumbsHeight / 2 + thumbsTop - h * 0.5f - (PPTheme.isTablet() ? theme.documentButtonsSpace() : 0);

            ViewUtils.setViewFrame(coverView(), new Rect(x, y, w, h));
        }
    }

    private void setCoverView(ImageView _coverView) {
        this._coverView = _coverView;
    }

    private float thumbScale() {
        return _thumbScale;
    }

    private void setThumbScale(float _thumbScale) {
        this._thumbScale = _thumbScale;
    }

    private float thumbCenter() {
        return _thumbCenter;
    }

    private void setThumbCenter(float _thumbCenter) {
        this._thumbCenter = _thumbCenter;
    }

    @Override
    public PPUniquePageToken uniqueTokenForCurrentPage() {
        return PPUniquePageToken.uniqueTokenForCurrentPage(dataSource(), pageNumber());
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
        // A negative result means the token matched no page, and the current page then stays
        // unchanged.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        if (pageNumber > -1) setPageNumber(pageNumber, animated);
        return pageNumber > -1;
    }

    @Override
    public boolean goToPageForUniqueToken(PPUniquePageToken token, String linkHref, boolean animated) {
        // The data source is cast to DocumentExtendedDataSource, so this overload needs a source
        // of that type.
        int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, linkHref, (DocumentExtendedDataSource) dataSource());
        if (pageNumber > -1) {
            setPageNumber(pageNumber, animated);
            return true;
        }
        return false;
    }

    @Override
    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
    }

    @Override
    public void updateActiveOrientation() {
        // Recomputes the orientation from the control's current width and height.
        currentOrientation = orientationForSize(new Size(getWidth(), getHeight()));
    }

    @Override
    public int activeOrientation() {
        return currentOrientation;
    }

}
