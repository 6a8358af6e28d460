/*
 * Runs one search per instance. It is set up with initWithSearchTerm and optionally
 * setMaxResultsPerPage, then startWithDelegate. A background daemon thread walks the pages in
 * order. For each page it reads the page's HTML, turns it into plain text and collects matches.
 * Every report is posted to the main queue, where the cancelled flag is checked again before the
 * delegate is called.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.SearchControl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Searches the pages of a document for a term, off the main thread: each page's text (its HTML
 * without markup) and its title, ignoring case. Each page's results, at most maxResultsPerPage
 * of them (0 for no limit), each with a snippet of the text around the match, reach the delegate
 * on the main thread; then the end of the search. A cancelled search reports nothing more.
 */
public class Search
{
    /**
     * Both methods are called on the main queue.
     */
    public interface Delegate
    {
        void searchDidFindResults(Search search, ArrayList<SearchControl.SearchResult> results);

        void searchDidFinish(Search search);
    }

    /**
     * The snippet's context, in characters, before the match; the count after it is below.
     */
    private static final int kSnippetBefore = 40;
    private static final int kSnippetAfter = 80;

    protected String _searchTerm;
    protected DocumentDataSource _dataSource;
    protected int _maxResultsPerPage;
    private Delegate _delegate;
    /**
     * Volatile because it is written by the caller, read on the search thread and read again on
     * the main queue.
     */
    private volatile boolean _cancelled;

    /**
     * Only stores the inputs and returns this for chaining; nothing runs until startWithDelegate.
     */
    public Search initWithSearchTerm(String searchTerm, DocumentDataSource dataSource)
    {
        _searchTerm = searchTerm;
        _dataSource = dataSource;
        return this;
    }

    public String searchTerm()
    {
        return _searchTerm;
    }

    public DocumentDataSource dataSource()
    {
        return _dataSource;
    }

    /**
     * Any value of 0 or less means no limit.
     */
    public void setMaxResultsPerPage(int maxResultsPerPage)
    {
        _maxResultsPerPage = maxResultsPerPage;
    }

    public void startWithDelegate(Delegate delegate)
    {
        // The delegate is stored before the thread starts, so the posted callbacks see it.
        _delegate = delegate;
        performSearch();
    }

    public void cancel()
    {
        // The search thread stops before the next page; reports already posted are dropped when
        // they run.
        _cancelled = true;
    }

    public boolean isCancelled()
    {
        return _cancelled;
    }

    // Starts the work; it ends with finish()
    protected void performSearch()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The term is lower-cased once, in the same locale as the text, so matching
                // ignores case.
                String term = _searchTerm.toLowerCase(Locale.getDefault());
                // The page count is read once, at the start.
                int pageCount = _dataSource.numberOfPages();
                for (int pageNumber = 0; pageNumber < pageCount && !_cancelled; pageNumber++)
                {
                    ArrayList<SearchControl.SearchResult> results = searchPage(pageNumber, term);
                    if (!results.isEmpty())
                    {
                        reportResults(results);
                    }
                }
                finish();
            }
        }, "Search");
        // As a daemon, the thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    private ArrayList<SearchControl.SearchResult> searchPage(int pageNumber, String term)
    {
        ArrayList<SearchControl.SearchResult> results = new ArrayList<>();
        URL pageURL = _dataSource.urlForPageNumber(pageNumber);
        // Only an extended data source supplies titles; otherwise only the text can match.
        String title = (_dataSource instanceof DocumentExtendedDataSource) ? ((DocumentExtendedDataSource)_dataSource).titleForPageNumber(pageNumber) : null;
        String html = (pageURL != null) ? StringUtils.stringWithContentsOfURL(pageURL) : null;
        // Images become object replacement characters in the plain text
        String text = (html != null) ? StringUtils.stringWithNormalisedWhitespace(StringUtils.htmlToPlainText(html).replace('\uFFFC', ' ')) : "";
        String lowerText = text.toLowerCase(Locale.getDefault());

        int index = lowerText.indexOf(term);
        // Stops at the per-page limit. For example, with a limit of 3 and 5 matches, only the
        // first 3 are kept.
        while (index >= 0 && (_maxResultsPerPage <= 0 || results.size() < _maxResultsPerPage))
        {
            results.add(new SearchControl.SearchResult(pageNumber, pageURL, _searchTerm, title, snippet(text, index, term.length())));
            // The next search starts after the end of this match, so matches never overlap: "aa"
            // is found once in "aaa".
            index = lowerText.indexOf(term, index + term.length());
        }
        // The title is tried only when the text had no match; its snippet starts at the beginning
        // of the text.
        if (results.isEmpty() && title != null && title.toLowerCase(Locale.getDefault()).contains(term))
        {
            results.add(new SearchControl.SearchResult(pageNumber, pageURL, _searchTerm, title, snippet(text, 0, 0)));
        }
        return results;
    }

    /**
     * The text around the match, cut at word boundaries, with an ellipsis where it was cut.
     */
    protected static String snippet(String text, int index, int length)
    {
        // For a match at 100 of length 5 in 300 characters, the window starts at 60 and ends at
        // 185.
        int start = Math.max(0, index - kSnippetBefore);
        int end = Math.min(text.length(), index + length + kSnippetAfter);
        if (start > 0)
        {
            int space = text.indexOf(' ', start);
            // The start moves to just after the first space from 60 on, but only if that space
            // comes before the match.
            start = (space >= 0 && space < index) ? space + 1 : start;
        }
        if (end < text.length())
        {
            int space = text.lastIndexOf(' ', end);
            // The end moves back to the last space at or before 185, but only if it falls after
            // the match's end at 105.
            end = (space > index + length) ? space : end;
        }
        // An ellipsis marks each side where text was cut off.
        return (start > 0 ? "\u2026" : "") + text.substring(start, end) + (end < text.length() ? "\u2026" : "");
    }

    protected void reportResults(final ArrayList<SearchControl.SearchResult> results)
    {
        Dispatch.mainQueue().post(new Runnable()
        {
            @Override
            public void run()
            {
                // Cancelling before this runs on the main queue stops the results from being
                // delivered.
                if (!_cancelled && _delegate != null)
                {
                    _delegate.searchDidFindResults(Search.this, results);
                }
            }
        });
    }

    protected void finish()
    {
        Dispatch.mainQueue().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!_cancelled && _delegate != null)
                {
                    _delegate.searchDidFinish(Search.this);
                }
            }
        });
    }
}
