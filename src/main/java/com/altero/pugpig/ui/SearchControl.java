/*
 * Runs searches over a DocumentDataSource and presents them in a vertical layout built in code: a
 * bar with a text field and previous/next buttons, a status line, and the result list. Typing goes
 * through setSearchTerm, which posts QueryChangedNotification and restarts a 0.5-second timer that
 * then runs startSearch. The search key goes through searchText, which searches at once.
 * startSearch cancels any running search, clears the results and the current result, and builds a
 * new Search through searchFactory. That search's delegate adds results only while it is still the
 * current search. Choosing a result from the list, through the navigation buttons or with
 * searchText updates the current result, redraws the list and sends the selection event to
 * registered targets.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.StringUtils;

import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;

/**
 * Searches the data source for a term and lists the results: an optional search bar, the result
 * list (each page's title and a snippet around the match) and optional buttons stepping through
 * the results. Choosing a result makes it the current result and sends control event 2
 * (selection changed). Searching for a term also makes an empty result for it current, which
 * stands for the search itself. The search factory builds each search (offline by default).
 */
public class SearchControl extends LinearLayout implements Control
{
    /**
     * Passed to sendActionsForControlEvents by selectResult; targets register for it through
     * addActionForControlEvents.
     */
    public static final int ControlEventSelectionChanged = 2;
    /**
     * Posted by setSearchTerm with this control as the object each time the term changes.
     */
    public static final String QueryChangedNotification = "PPSearchQueryChanged";
    /**
     * Seconds passed to Dispatch.performSelectorAfterDelay.
     */
    private static final double kTypingDelay = 0.5;

    /**
     * Builds the search for a term: by default an offline one through the pages.
     */
    public static class SearchFactory
    {
        /**
         * Called once per startSearch; a subclass assigned to searchFactory replaces how searches
         * are built.
         */
        public Search buildSearch(String searchTerm, DocumentDataSource dataSource)
        {
            return new Search().initWithSearchTerm(searchTerm, dataSource);
        }
    }

    /**
     * A match of the term on a page; the empty result (no page) stands for the search itself.
     */
    public static class SearchResult
    {
        /**
         * A format template: %s is filled with the quoted term. The script removes old highlight
         * spans and walks the body's text nodes, skipping those inside SCRIPT and STYLE. It wraps
         * each case-insensitive match in a yellow span and scrolls the first one into view. While
         * the page is still loading, it waits for DOMContentLoaded.
         */
        private static final String kHighlightScript =
                "(function(term){function run(){"
                + "var old=document.querySelectorAll('span.pp-search-highlight');"
                + "for(var i=0;i<old.length;i++){old[i].parentNode.replaceChild(document.createTextNode(old[i].textContent),old[i]);}"
                + "if(!document.body)return;document.body.normalize();if(!term)return;"
                + "var lower=term.toLowerCase(),first=null,nodes=[];"
                + "var walker=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false);"
                + "while(walker.nextNode())nodes.push(walker.currentNode);"
                + "for(var j=0;j<nodes.length;j++){var n=nodes[j],p=n.parentNode;"
                + "if(!p||/^(SCRIPT|STYLE)$/.test(p.nodeName))continue;"
                + "var text=n.nodeValue,idx=text.toLowerCase().indexOf(lower);if(idx<0)continue;"
                + "var frag=document.createDocumentFragment(),pos=0;"
                + "while(idx>=0){frag.appendChild(document.createTextNode(text.substring(pos,idx)));"
                + "var span=document.createElement('span');span.className='pp-search-highlight';"
                + "span.style.backgroundColor='#ffff00';span.appendChild(document.createTextNode(text.substr(idx,term.length)));"
                + "frag.appendChild(span);if(!first)first=span;pos=idx+term.length;idx=text.toLowerCase().indexOf(lower,pos);}"
                + "frag.appendChild(document.createTextNode(text.substring(pos)));p.replaceChild(frag,n);}"
                + "if(first)first.scrollIntoView();}"
                + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',run);else run();})(%s);";
        // How long a highlight waits for the result's page to replace the one on show
        private static final int kHighlightAttempts = 20;
        /**
         * 20 attempts 100 ms apart give the page about 2 seconds before the highlight runs on
         * whatever page is shown.
         */
        private static final long kHighlightRetryMillis = 100;

        /**
         * −1 marks the empty result, which isEmptyResult tests.
         */
        private final int _pageNumber;
        private final URL _pageURL;
        private final String _term;
        private final String _title;
        private final String _snippet;

        public SearchResult(int pageNumber, URL pageURL, String term, String title, String snippet)
        {
            _pageNumber = pageNumber;
            _pageURL = pageURL;
            _term = term;
            _title = title;
            _snippet = snippet;
        }

        static SearchResult emptyResult(String term)
        {
            // Page −1 and no URL, title or snippet; only the term is kept.
            return new SearchResult(-1, null, term, null, null);
        }

        public boolean isEmptyResult()
        {
            return _pageNumber < 0;
        }

        // The page in the numbering of the search's data source
        public int pageNumber()
        {
            return _pageNumber;
        }

        public String term()
        {
            return _term;
        }

        public String title()
        {
            return _title;
        }

        public String snippet()
        {
            return _snippet;
        }

        /**
         * Marks the term in the page on show and scrolls to its first occurrence, once the
         * result's page is the one on show (an empty result marks the page on show at once).
         */
        public void highlightResultInDocument(PagedDocControlEx control)
        {
            highlight(control, kHighlightAttempts);
        }

        private void highlight(final PagedDocControlEx control, final int attempts)
        {
            // With no page view there is no highlight and no retry; each retry reads the current
            // page view again.
            final WebView view = control.currentPageView;
            if (view == null)
            {
                return;
            }
            // A match is the page URL's external form equal to the WebView's URL; an empty result
            // or a missing URL counts as already shown.
            boolean shown = isEmptyResult() || _pageURL == null || _pageURL.toExternalForm().equals(view.getUrl());
            // With attempts used up, the page on show is highlighted anyway.
            if (shown || attempts == 0)
            {
                // JSONObject.quote turns the term into a double-quoted, escaped literal that fills
                // %s; a null term becomes an empty literal, with which the script only clears old
                // highlights.
                view.stringByEvaluatingJavaScriptFromString(String.format(kHighlightScript, JSONObject.quote(_term != null ? _term : "")));
            }
            else
            {
                // Retries with one fewer attempt after the delay, posted on the page view.
                view.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        highlight(control, attempts - 1);
                    }
                }, kHighlightRetryMillis);
            }
        }
    }

    // At most this many results for a page; 0 for no limit
    public int maxResultsPerPage;
    /**
     * Read on every startSearch, so replacing it affects the next search.
     */
    public SearchFactory searchFactory = new SearchFactory();

    /**
     * Holds the targets registered for control events and sends them the selection event.
     */
    private final Control.EventManager _events = new Control.EventManager(this);
    private final LinearLayout _searchBar;
    private final EditText _searchField;
    private final LinearLayout _navigationButtons;
    private final TextView _statusLabel;
    private final ListView _resultList;
    private final ResultsAdapter _adapter = new ResultsAdapter();

    private DocumentDataSource _dataSource;
    /**
     * Never null: the setters turn null into "", so equals and trim are always safe to call on it.
     */
    private String _searchTerm = "";
    /**
     * Only the running search; it is null when none is running, and delegate callbacks compare
     * against it to drop results from a replaced search.
     */
    private Search _search;
    private final ArrayList<SearchResult> _results = new ArrayList<>();
    /**
     * May be an empty result that is not in _results, so indexOf on it gives −1.
     */
    private SearchResult _currentResult;
    /**
     * True while the control itself sets the field's text, so afterTextChanged does not feed that
     * text back into setSearchTerm.
     */
    private boolean _settingText;

    public SearchControl(Context context)
    {
        super(context);
        setOrientation(VERTICAL);

        _searchBar = new LinearLayout(context);
        _searchBar.setOrientation(HORIZONTAL);
        _searchField = new EditText(context);
        _searchField.setSingleLine(true);
        _searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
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
                if (!_settingText)
                {
                    // Runs on each edit, restarting the typing timer.
                    setSearchTerm(s.toString());
                }
            }
        });
        _searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // A hardware enter counts only on key down, so the search does not run twice per
                // press.
                boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId == EditorInfo.IME_ACTION_SEARCH || enterKey)
                {
                    searchText(v.getText().toString());
                    return true;
                }
                return false;
            }
        });
        // Weight 1 with zero width gives the field whatever width the buttons leave.
        _searchBar.addView(_searchField, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        _navigationButtons = new LinearLayout(context);
        _navigationButtons.setOrientation(HORIZONTAL);
        // Steps −1 and +1 move to the previous and next result.
        _navigationButtons.addView(navigationButton(android.R.drawable.ic_media_previous, -1));
        _navigationButtons.addView(navigationButton(android.R.drawable.ic_media_next, 1));
        _searchBar.addView(_navigationButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(_searchBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _statusLabel = new TextView(context);
        _statusLabel.setGravity(Gravity.CENTER);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        _statusLabel.setPadding(padding, padding, padding, padding);
        _statusLabel.setVisibility(GONE);
        addView(_statusLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _resultList = new ListView(context);
        _resultList.setAdapter(_adapter);
        _resultList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                selectResult(_results.get(position));
            }
        });
        // Zero height with weight 1 lets the list take the height the bar and status line leave.
        addView(_resultList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private ImageButton navigationButton(int image, final int step)
    {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(image);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // indexOf is −1 for an empty or null current result, so "next" goes to index 0 and
                // "previous" to −2, which is ignored; out-of-range steps do nothing.
                int index = _results.indexOf(_currentResult) + step;
                if (index >= 0 && index < _results.size())
                {
                    selectResult(_results.get(index));
                }
            }
        });
        return button;
    }

    // MARK: Control

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents)
    {
        _events.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents)
    {
        _events.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents)
    {
        // The selection event is sent with null as its second argument.
        _events.sendActionsForControlEvents(controlEvents, null);
    }

    // MARK: Appearance

    public void setShowSearchBar(boolean show)
    {
        // The bar is hidden only when both the field and the buttons are hidden.
        _searchField.setVisibility(show ? VISIBLE : GONE);
        updateSearchBarVisibility();
    }

    public void setShowNavigationButtons(boolean show)
    {
        _navigationButtons.setVisibility(show ? VISIBLE : GONE);
        updateSearchBarVisibility();
    }

    public void setShowResultList(boolean show)
    {
        _resultList.setVisibility(show ? VISIBLE : GONE);
    }

    public void setPlaceholder(String placeholder)
    {
        _searchField.setHint(placeholder);
    }

    private void updateSearchBarVisibility()
    {
        boolean anyShown = _searchField.getVisibility() == VISIBLE || _navigationButtons.getVisibility() == VISIBLE;
        _searchBar.setVisibility(anyShown ? VISIBLE : GONE);
    }

    // MARK: Searching

    public DocumentDataSource dataSource()
    {
        return _dataSource;
    }

    // The term is searched again in the new data source
    public void setDataSource(DocumentDataSource dataSource)
    {
        // Searches the current term again even when the source is unchanged, clearing the current
        // result.
        _dataSource = dataSource;
        startSearch(_searchTerm);
    }

    public SearchResult currentResult()
    {
        return _currentResult;
    }

    /**
     * The term as it is being typed: it is announced at once, and searched for once typing
     * pauses.
     */
    public void setSearchTerm(String term)
    {
        term = (term != null) ? term : "";
        // An unchanged term does nothing: no notification and no timer restart.
        if (term.equals(_searchTerm))
        {
            return;
        }
        _searchTerm = term;
        // setFieldText leaves the field alone when its text already matches, as it does when the
        // user typed it.
        setFieldText(term);
        NotificationCenter.postNotification(QueryChangedNotification, this);
        // Each change cancels the pending search and schedules a new one, so typing "a", "ab" and
        // "abc" within 0.5 s each leads to one search, for "abc".
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "searchAfterTyping", null);
        Dispatch.performSelectorAfterDelay(this, "searchAfterTyping", null, kTypingDelay);
    }

    /**
     * Searches for the term now, and makes the empty result for it current.
     */
    public void searchText(String text)
    {
        // Cancels a pending typing search so it does not rerun the search after this one.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "searchAfterTyping", null);
        // Unlike setSearchTerm, this posts no QueryChangedNotification.
        _searchTerm = (text != null) ? text : "";
        setFieldText(_searchTerm);
        startSearch(_searchTerm);
        // A term of only whitespace selects nothing; "  tax " makes the empty result for "tax"
        // current.
        if (_searchTerm.trim().length() > 0)
        {
            // startSearch has just cleared the current result, so this selection is made after it.
            selectResult(SearchResult.emptyResult(_searchTerm.trim()));
        }
    }

    private void searchAfterTyping()
    {
        startSearch(_searchTerm);
    }

    private void setFieldText(String text)
    {
        // Skipped when the text already matches, so the field's cursor is left as it is.
        if (!text.equals(_searchField.getText().toString()))
        {
            _settingText = true;
            _searchField.setText(text);
            _settingText = false;
        }
    }

    private void startSearch(String term)
    {
        // Cancelling and dropping the old search first means its later callbacks fail the identity
        // checks.
        if (_search != null)
        {
            _search.cancel();
            _search = null;
        }
        // Results, selection and status are cleared even when no new search starts.
        _results.clear();
        _currentResult = null;
        _statusLabel.setVisibility(GONE);
        _adapter.notifyDataSetChanged();

        // The trimmed term is searched while _searchTerm keeps what was typed.
        term = term.trim();
        // An empty term or no data source leaves an empty list with no status shown.
        if (term.length() == 0 || _dataSource == null)
        {
            return;
        }
        _search = searchFactory.buildSearch(term, _dataSource);
        _search.setMaxResultsPerPage(maxResultsPerPage);
        _search.startWithDelegate(new Search.Delegate()
        {
            @Override
            public void searchDidFindResults(Search search, ArrayList<SearchResult> results)
            {
                // Results from a search that has since been replaced are dropped.
                if (search == _search)
                {
                    _results.addAll(results);
                    _adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void searchDidFinish(Search search)
            {
                if (search == _search)
                {
                    // Clearing _search marks no search as running; "No results" shows only if no
                    // batch arrived.
                    _search = null;
                    if (_results.isEmpty())
                    {
                        // The localised text is used, with "No results" as its fallback.
                        _statusLabel.setText(StringUtils.getLocalizedString("pugpig_search_noresults", "No results"));
                        _statusLabel.setVisibility(VISIBLE);
                    }
                }
            }
        });
    }

    private void selectResult(SearchResult result)
    {
        // Set even when the result is not in the list, as for the empty result.
        _currentResult = result;
        _adapter.notifyDataSetChanged();
        sendActionsForControlEvents(ControlEventSelectionChanged);
    }

    private class ResultsAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _results.size();
        }

        @Override
        public Object getItem(int position)
        {
            return _results.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reused rows were built here, with the title at child 0 and the snippet at child 1,
            // which the code below reads by index.
            LinearLayout row = (LinearLayout)convertView;
            if (row == null)
            {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(VERTICAL);
                // 12dp in pixels on every side, e.g. 24 at density 2.
                int padding = Math.round(12 * getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                TextView title = new TextView(parent.getContext());
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextColor(Color.BLACK);
                row.addView(title);
                TextView snippet = new TextView(parent.getContext());
                snippet.setTextColor(Color.DKGRAY);
                row.addView(snippet);
            }
            SearchResult result = _results.get(position);
            ((TextView)row.getChildAt(0)).setText(result.title());
            ((TextView)row.getChildAt(1)).setText(result.snippet());
            // The current result is found by identity, since SearchResult does not override
            // equals; an empty result matches no row.
            row.setBackgroundColor(result == _currentResult ? Color.LTGRAY : Color.TRANSPARENT);
            return row;
        }
    }
}
