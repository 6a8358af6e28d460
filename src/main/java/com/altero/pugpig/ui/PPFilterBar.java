/*
 * A scrollable tab strip that shows one tab per document filter and tracks which filter is
 * selected, with colours and font taken from the current PPTheme. Filters are added by addFilter,
 * which skips any filter whose display name is already present, and are cleared by reset; both
 * rebuild every tab through reloadData. A user tap goes through the tab-selected listener to
 * setActiveIndex and then fires control event 2 to targets registered with the event manager.
 * Selection from code (setCurrentFilterIndex, reloadData) raises suppressTabSelectEvent around the
 * select, so no event is sent.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentManagerFilters;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;

import java.util.ArrayList;

public class PPFilterBar extends TabLayout implements PPDocumentPickerFilterManager {

    /**
     * -1 means no filter is selected, and currentFilter then returns null.
     */
    protected int currentFilterIndex = -1;
    protected ArrayList<PPDocumentFilter> filters = new ArrayList<PPDocumentFilter>();
    protected Font tabFont;

    /**
     * True only for the duration of a tab.select() made from code, so the listener ignores the
     * selection that call produces.
     */
    protected boolean suppressTabSelectEvent = false;

    public PPFilterBar(Context context) {
        super(context);
        initControl();
    }

    public PPFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPFilterBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    protected void initControl() {
        if (isInEditMode()) {
            Application.initialiseInEditModeForView(this);
        }
        setTabMode(MODE_SCROLLABLE);

        PPTheme t = PPTheme.currentTheme();
        int bgColor = t.colorForKey("Picker.Filters.BackgroundColor");
        setBackgroundColor(bgColor);
        // The indicator is 4 density-independent pixels tall, for example 8 px at a screen density
        // of 2.
        setSelectedTabIndicatorHeight((int)(4 * ViewUtils.screenDensity()));
        setSelectedTabIndicatorColor(t.colorForKey("Picker.Filters.SelectionBackgroundColor"));
        // If the theme lacks either text colour key, it falls back to a colour chosen to contrast
        // with the filter bar background.
        setTabTextColors(t.colorForKey("Picker.Filters.TextColor", PPColorUtils.textColorForBackgroundColor(bgColor)),
                t.colorForKey("Picker.Filters.SelectionTextColor", PPColorUtils.textColorForBackgroundColor(bgColor)));
        tabFont = t.fontForKey("Picker.Filters.Font", 16);

        this.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // Only user-driven selections update the index and notify targets; 2 is the
                // control event value that targets must register for.
                if (!suppressTabSelectEvent) {
                    setActiveIndex(tab.getPosition());
                    sendActionsForControlEvents(2);
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    /**
     * An index past the end is clamped to the last filter, so 5 with 3 filters becomes 2. Negative
     * indexes are stored as given. The method returns true only when the index changed and the
     * stored result is not negative, meaning a tab should be selected. With no filters, any new
     * index becomes -1 and the result is false.
     */
    protected boolean setActiveIndex(int index) {
        boolean performScroll = false;
        if (index != currentFilterIndex) {
            currentFilterIndex = index >= filters.size() ? filters.size() - 1 : index;
            performScroll = currentFilterIndex >= 0;
        }
        return performScroll;
    }

    @Override
    public void setCurrentFilterIndex(int newCurrentFilterIndex) {
        if (setActiveIndex(newCurrentFilterIndex)) {
            // The selection is scheduled by method name with zero delay rather than made here, so
            // the private method must keep the name selectCurrentTab.
            PPDispatchUtils.performNewSelectorAfterDelay(this, "selectCurrentTab", null, 0);
        }
    }

    private void selectCurrentTab() {
        // TabSelectedEvent is generated for a selection - but we don't want this when selecting a default tab
        Tab tab = getTabAt(currentFilterIndex);
        if (tab != null) {
            // The flag is cleared straight after select(), so it only covers the listener callback
            // that select() triggers.
            suppressTabSelectEvent = true;
            tab.select();
            suppressTabSelectEvent = false;
        }
    }

    @Override
    public int currentFilterIndex() {
        return currentFilterIndex;
    }

    @Override
    public PPDocumentFilter currentFilter() {
        return isValidFilterIndex(currentFilterIndex) ? filters.get(currentFilterIndex) : null;
    }

    @Override
    public void reset() {
        currentFilterIndex = -1;
        filters.clear();
        reloadData();
    }

    /**
     * Duplicates are detected by display name with equals, and a duplicate is dropped without
     * notice.
     */
    @Override
    public void addFilter(PPDocumentFilter filter) {
        for (PPDocumentFilter f : filters) {
            if (f.displayName().equals(filter.displayName())) return;
        }

        filters.add(filter);
        reloadData();
    }

    @Override
    public ArrayList<Document> documentsForFilterIndex(int idx) {
        // An out-of-range index gives null rather than an empty list.
        return isValidFilterIndex(idx) ? filters.get(idx).applyToDocuments(PPDocumentManagerFilters.availableDocuments()) : null;
    }

    /**
     * Every tab is removed and re-added unselected. The stored index is then reselected with the
     * listener suppressed, so a rebuild never counts as a user choice.
     */
    protected void reloadData() {
        removeAllTabs();
        for (PPDocumentFilter f : filters) {
            Tab t = this.newTab().setText(f.displayName());
            addTab(t, false);
        }
        applyFontToTabs();

        if (isValidFilterIndex(currentFilterIndex)) {
            // TabSelectedEvent is generated for a selection - but we don't want this when selecting a default tab
            Tab tab = getTabAt(currentFilterIndex);
            if (tab != null) {
                suppressTabSelectEvent = true;
                tab.select();
                suppressTabSelectEvent = false;
            }
        }
    }

    protected boolean isValidFilterIndex(int idx) {
        return idx >= 0 && idx < filters.size();
    }

    protected void applyFontToTabs() {
        // Assumes the first child of the TabLayout is the strip that holds one ViewGroup per tab,
        // and gives the theme typeface to each TextView inside those tab views.
        ViewGroup tabs = (ViewGroup) getChildAt(0);
        for (int t = 0; t < tabs.getChildCount(); t++) {
            ViewGroup tab = (ViewGroup) tabs.getChildAt(t);
            for (int v = 0; v < tab.getChildCount(); v++) {
                View tabPart = tab.getChildAt(v);
                if (tabPart instanceof TextView) {
                    ((TextView) tabPart).setTypeface(tabFont.typeface);
                }
            }
        }
    }

    /**
     * Holds the target and action registrations; the add, remove and send methods below only
     * delegate to it.
     */
    private final Control.EventManager em = new Control.EventManager(this);

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    /**
     * Works like sendActionsForControlEvents but lets the caller name a different sender.
     */
    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }

}
