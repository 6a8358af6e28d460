package com.altero.pugpig.products.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;

/**
 * A list fragment representing a list of options. This fragment
 * is used in multi-pane mode to show the options. On handsets the fragment
 * is used as the main screen to navigate to options.
 * <p>
 * Activities containing list fragments must implement the {@link Callbacks} interface.
 */
public class ListFragment extends android.support.v4.app.ListFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position. Only used on tablets.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = null;

    /**
     * The row last styled as selected in two-pane mode; it is passed to the theme for every row.
     */
    private TextView mSelectedView = null;

    private ArrayAdapter<MenuOptions.Item> adapter = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate, so callbacks are normally set here. Without them the
        // adapter stays null, and later refresh calls depend on it.
        if (mCallbacks != null) {
            // The adapter is backed by the menu options list itself; each row's text comes from
            // the item's toString().
            adapter = new ArrayAdapter<MenuOptions.Item>(
                    getActivity(),
                    R.layout.settings_list_item,
                    android.R.id.text1,
                    mCallbacks.menuOptions().list()){

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    // The host activity must be a SettingsViewController or a subclass for this
                    // cast to hold.
                    boolean twoPaneMode = ((SettingsViewController) getActivity()).mTwoPane;

                    View view = super.getView(position, convertView, parent);

                    TextView textView = (TextView) view;

                    // Captures the recycled view currently showing the activated row so the theme
                    // can style it as selected.
                    if (position == mActivatedPosition && twoPaneMode) {
                        mSelectedView = textView;
                    }

                    PPTheme theme = PPTheme.currentTheme();

                    theme.styleSettingsMenuItems(textView, mSelectedView, twoPaneMode, "Settings.Menu");

                    return textView;

                }
            };

            setListAdapter(adapter);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Select the previous state or select the first item on the list
        if (savedInstanceState == null && mCallbacks != null && mCallbacks.isTwoPaneMode()) {
            // On first creation in two-pane mode this auto-selects the first item so the detail
            // pane is not empty. This works because the activated position is still
            // INVALID_POSITION here.
            onListItemClick(getListView(), null, 0, 0);
            setActivatedPosition(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Restores the row saved in onSaveInstanceState.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            // Fails fast when the host doesn't supply menu options and selection handling.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clear the active callbacks interface.
        mCallbacks = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Re-clicking the active row in two-pane mode returns early, so the same detail fragment
        // is not recreated.
        boolean twoPane = ((SettingsViewController) getActivity()).mTwoPane;

        // If on a 2 Pane layout, and the selected view is already selected,
        // then do nothing.

        if (twoPane && position == mActivatedPosition)
            return;

        // Clear all other selected views and do the normal processing
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.

        if (mCallbacks != null) {
            // get() may return null for a stale position, so the selection callback is skipped in
            // that case.
            MenuOptions.Item item = mCallbacks.menuOptions().get(position);

            if (item != null) {
                mCallbacks.onItemSelected(item.id);
            }
        }

        setActivatedPosition(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a row has been activated, so restoring doesn't set INVALID_POSITION.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Sets the activated item using the item id
     *
     * @param id the id of the menu option to activate
     */
    public void setActivatedItemId(String id) {
        // Searches linearly by id; a null or unknown id leaves the current selection unchanged.
        if (id != null && mCallbacks != null && mCallbacks.menuOptions() != null && mCallbacks.menuOptions().list() != null) {
            for (int idx = 0; idx < mCallbacks.menuOptions().list().size(); idx++) {

                if (id.equals(mCallbacks.menuOptions().list().get(idx).id)) {
                    setActivatedPosition(idx);
                    return;
                }
            }

        }
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION keeps the previous value but still refreshes the list below.
        if (position != ListView.INVALID_POSITION) {
            mActivatedPosition = position;
        }

        // Highlighting comes from the theme styling in getView, not from the checked state.
        // Invalidating the adapter makes getView run again and recapture mSelectedView.
        getListView().setItemChecked(mActivatedPosition, false);
        getListView().setSelection(mActivatedPosition);
        getListView().setSelected(true);

        // Assumes the adapter was built in onCreate, which only happens when callbacks were
        // attached.
        adapter.notifyDataSetInvalidated();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No dividers between lines and no gap.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only phones report the screen name here; tablets don't report it from this fragment.
        if (!PPTheme.isTablet()) {
            KGAnalyticsManager.sharedInstance().setScreen(((SettingsViewController)getActivity()).screenName());
        }
    }

    public void dataChanged() {
        // Called after the host rebuilds its menu in place, so the adapter's list already holds
        // the new items.
        adapter.notifyDataSetChanged();
    }
}
