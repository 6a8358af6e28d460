/*
 * Each constructor adds a search field after PPToolbar has finished its own setup, placing it in a
 * horizontal row as the toolbar's third child. The listener hears about user edits through a
 * TextWatcher, and setSearchText raises _settingText around its setText so that change is not
 * reported. The keyboard is shown by takeFocus and hidden both on the search action and in
 * clearFocus. The field's text takes the toolbar's tint, and the hint takes the same colour at
 * reduced alpha, recomputed whenever the tint changes.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;

/**
 * A toolbar holding a search field and a "back" navigation icon. Its child 2 is a LinearLayout
 * whose child 0 is the field (after the navigation button and the menu). Typing reports
 * searchTextChanged to the listener; the keyboard's search action reports startSearch.
 */
public class PPSearchToolbar extends PPToolbar
{
    /**
     * Told of the search field's text.
     */
    public abstract static class SearchToolbarTextListener
    {
        /**
         * Called with the field's whole text once the keyboard has been hidden.
         */
        public abstract void startSearch(String text);

        /**
         * Called after each edit except those made through setSearchText.
         */
        public abstract void searchTextChanged(String text);
    }

    private EditText _searchField;
    private SearchToolbarTextListener _searchListener;
    /**
     * True only while setSearchText is running its setText.
     */
    private boolean _settingText;

    public PPSearchToolbar(Context context)
    {
        super(context);
        initSearchField();
    }

    public PPSearchToolbar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initSearchField();
    }

    public PPSearchToolbar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initSearchField();
    }

    /**
     * PPToolbar calls this from its own constructor, before this class sets its fields, so it uses
     * none of them; it gives "back" whatever the toolbar's id.
     */
    @Override
    protected String navigationIconNameForToolbar(String toolbarName)
    {
        return "back";
    }

    private void initSearchField()
    {
        _searchField = new EditText(getContext());
        _searchField.setSingleLine(true);
        _searchField.setInputType(InputType.TYPE_CLASS_TEXT);
        _searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        _searchField.setHint(getContext().getString(R.string.pugpig_search_placeholder));
        _searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // afterTextChanged runs inside setText, so the flag is still raised when it fires.
                if (!_settingText && _searchListener != null)
                {
                    _searchListener.searchTextChanged(s.toString());
                }
            }
        });
        _searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The event is null for plain keyboard actions; a hardware Enter arrives as key
                // events, and counting only ACTION_DOWN makes one press start one search.
                boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enterKey)
                {
                    hideKeyboard();
                    if (_searchListener != null)
                    {
                        _searchListener.startSearch(v.getText().toString());
                    }
                    // Returning true consumes the action, so the keyboard does not run its own
                    // handling.
                    return true;
                }
                return false;
            }
        });

        LinearLayout fieldRow = new LinearLayout(getContext());
        fieldRow.setOrientation(LinearLayout.HORIZONTAL);
        // A width of 0 with weight 1 lets the field take the row's whole width.
        fieldRow.addView(_searchField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The navigation button and the menu are children 0 and 1.
        getMenu();
        // The min keeps the index valid when the toolbar has fewer than two children, for example
        // inserting at 1 when there is no navigation button.
        addView(fieldRow, Math.min(2, getChildCount()),
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The tint was already set by PPToolbar's setup.
        applySearchFieldColors();
    }

    public void setSearchListener(SearchToolbarTextListener listener)
    {
        _searchListener = listener;
    }

    /**
     * Sets the field's text without reporting it as typed.
     */
    public void setSearchText(String text)
    {
        _settingText = true;
        _searchField.setText(text);
        _settingText = false;
    }

    /**
     * Focuses the field and shows the keyboard.
     */
    public void takeFocus()
    {
        _searchField.requestFocus();
        // A null manager is skipped, leaving the keyboard as it is.
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.showSoftInput(_searchField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Clears the focus and hides the keyboard.
     */
    @Override
    public void clearFocus()
    {
        super.clearFocus();
        hideKeyboard();
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing while there is no field.
        if (imm != null && _searchField != null)
        {
            imm.hideSoftInputFromWindow(_searchField.getWindowToken(), 0);
        }
    }

    @Override
    public void setTintColor(int tintColor)
    {
        // The superclass updates the title and icons first, then the field is recoloured.
        super.setTintColor(tintColor);
        applySearchFieldColors();
    }

    private void applySearchFieldColors()
    {
        if (_searchField != null)
        {
            int tint = tintColor();
            _searchField.setTextColor(tint);
            // This keeps the tint's RGB and sets its alpha to 0x99, about 60% opacity; for
            // example, 0xff112233 becomes 0x99112233.
            _searchField.setHintTextColor((tint & 0x00ffffff) | 0x99000000);
        }
    }
}
