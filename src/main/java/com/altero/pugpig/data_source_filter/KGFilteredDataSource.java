/*
 * Presents a subset of another document source's pages as a contiguous run of page numbers
 * starting at 0. Each constructor tests every source page once against a predicate, either on the
 * page number or on its AtomEntry. Matching original page numbers are kept in ascending order, and
 * a reverse lookup is built from them. Every per-page accessor maps a filtered number to its
 * original number and delegates to the wrapped source. The mapping is fixed at construction, so
 * later changes to the source's pages are not reflected.
 */
package com.altero.pugpig.data_source_filter;

import android.util.SparseIntArray;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Predicate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KGFilteredDataSource implements DocumentExtendedDataSource {

    /**
     * The constructors cast the given source, so it must implement DocumentExtendedDataSource or
     * construction throws ClassCastException.
     */
    protected final DocumentExtendedDataSource mSource;
    /**
     * The index is the filtered page number and the value is the original page number. Values are
     * ascending because the source is scanned in order.
     */
    protected final List<Integer> mFilteredToOriginalPageNumbers;
    /**
     * Maps original page numbers to filtered ones; pages the predicate rejected have no entry.
     */
    protected SparseIntArray mOriginalToFilteredPageNumbers;

    public interface FilterPredicate {
        boolean apply(DocumentExtendedDataSource source, int pageNum);
    }

    /**
     * For example, with a 5-page source and a predicate true for pages 1, 3 and 4, the forward
     * list becomes [1, 3, 4] and the reverse map becomes {1→0, 3→1, 4→2}.
     */
    public KGFilteredDataSource(DocumentDataSource source, FilterPredicate predicate) {
        mSource = (DocumentExtendedDataSource)source;

        // Calculate what all the 'filtered' page numbers refer to.
        // We store both a mapping from filtered -> original page numbers, and vice-versa.
        mFilteredToOriginalPageNumbers = new ArrayList<>(source.numberOfPages());
        for (int i = 0 ; i < mSource.numberOfPages() ; i++) {
            if (predicate.apply(mSource, i)) {
                if (!mFilteredToOriginalPageNumbers.contains(i)){
                    mFilteredToOriginalPageNumbers.add(i);
                }
            }
        }
        final int wsize = mFilteredToOriginalPageNumbers.size();


        mOriginalToFilteredPageNumbers = new SparseIntArray(wsize);
        for (int i = 0 ; i < wsize ; i++) {
            Integer original = mFilteredToOriginalPageNumbers.get(i);
            mOriginalToFilteredPageNumbers.put(original, i);
        }
    }

    /**
     * For sources that are neither an Atom feed nor a filtered source, each entry is null and the
     * predicate receives null.
     */
    public KGFilteredDataSource(DocumentDataSource source, Predicate<AtomEntry> predicate) {
        mSource = (DocumentExtendedDataSource)source;

        // Calculate what all the 'filtered' page numbers refer to.
        // We store both a mapping from filtered -> original page numbers, and vice-versa.
        mFilteredToOriginalPageNumbers = new ArrayList<>(source.numberOfPages());
        for (int i = 0 ; i < mSource.numberOfPages() ; i++) {
            AtomEntry entry = sourceEntryForPageNumber(i);
            if (predicate.test(entry)) {
                if (!mFilteredToOriginalPageNumbers.contains(i)){
                    mFilteredToOriginalPageNumbers.add(i);
                }
            }
        }
        final int wsize = mFilteredToOriginalPageNumbers.size();


        mOriginalToFilteredPageNumbers = new SparseIntArray(wsize);
        for (int i = 0 ; i < wsize ; i++) {
            Integer original = mFilteredToOriginalPageNumbers.get(i);
            mOriginalToFilteredPageNumbers.put(original, i);
        }
    }

    /**
     * With the forward list [1, 3, 4], page 2 maps to 4 and page 3 maps to -1.
     */
    public int getOriginalPageNumber(int pageNumber) {
        if (pageNumber < mFilteredToOriginalPageNumbers.size()) {
            return mFilteredToOriginalPageNumbers.get(pageNumber);
        } else {
            return -1;
        }
    }

    /**
     * With the reverse map {1→0, 3→1, 4→2}, original page 3 gives 1 and original page 2 gives -1.
     */
    public int getFilteredPageNumber(int originalPageNumber) {
        return mOriginalToFilteredPageNumbers.get(originalPageNumber, -1);
    }

    /**
     * All per-page accessors follow this pattern. An out-of-range filtered number reaches the
     * source as -1, and the source decides what that returns.
     */
    public String titleForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.titleForPageNumber(original);
    }

    public String summaryForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.summaryForPageNumber(original);
    }

    public String authorForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.authorForPageNumber(original);
    }

    public Date dateForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.dateForPageNumber(original);
    }

    public String sectionForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.sectionForPageNumber(original);
    }

    public URL externalURLForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.externalURLForPageNumber(original);
    }

    public String uniqueIdForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.uniqueIdForPageNumber(original);
    }

    public String pageTypeForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.pageTypeForPageNumber(original);
    }

    public Dictionary propertiesForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.propertiesForPageNumber(original);

    }

    public ArrayList propertiesForPageNumber(int pageNumber, String prefix) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.propertiesForPageNumber(original, prefix);
    }

    public Dictionary relatedLinksForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.relatedLinksForPageNumber(original);
    }

    public URL linkForPageNumber(int pageNumber, String type) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.linkForPageNumber(original, type);
    }

    public ArrayList<URL> linksForPageNumber(int pageNumber, String type) {
        int original = getOriginalPageNumber(pageNumber);

        return mSource.linksForPageNumber(original, type);
    }

    /**
     * The count of matching pages, which bounds the valid filtered page numbers.
     */
    public int numberOfPages() {
        return mFilteredToOriginalPageNumbers.size();
    }

    public URL urlForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return mSource.urlForPageNumber(original);
    }

    /**
     * Scans only the filtered pages and returns a filtered index, or -1 if none match. The path is
     * compared case-insensitively. The query must match case-insensitively or be absent on both
     * URLs. Pages without a URL are skipped. For example, /a/b.html?x=1#top matches a page at
     * /A/B.html?X=1.
     */
    public int pageNumberForURL(URL myUrl) {
        // Note: we ignore hashes in the URL instead of matching them.

        final String path = myUrl.getPath();
        final String query = myUrl.getQuery();

        for (int i = 0; i < numberOfPages(); i ++) {
            int original = getOriginalPageNumber(i);
            URL url = mSource.urlForPageNumber(original);
            if (url == null)
                continue;

            String thisPath = url.getPath();

            if (thisPath.equalsIgnoreCase(path)) {
                String thisQuery = url.getQuery();
                // && binds tighter than ||, so this means both queries are absent, or the page's
                // query exists and equals the requested one.
                if (query == null && thisQuery == null || thisQuery != null && thisQuery.equalsIgnoreCase(query)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Resolving through the static helper lets this work when the wrapped source is itself a
     * filtered source.
     */
    public AtomEntry entryForPageNumber(int pageNumber) {
        int original = getOriginalPageNumber(pageNumber);
        return sourceEntryForPageNumber(original);
    }

    /**
     * Takes an original page number, which the predicate constructor needs before any mapping
     * exists.
     */
    private AtomEntry sourceEntryForPageNumber(int pageNumber) {
        return KGFilteredDataSource.entryForPageNumber(mSource, pageNumber);
    }

    public DocumentExtendedDataSource source() {
        return mSource;
    }

    /**
     * True only for the two source types that the static entryForPageNumber can query. For a
     * filtered source, the entry may still be null if its innermost source is not an Atom feed.
     */
    public static boolean implementsEntryForPageNumber(DocumentDataSource source) {
        if (source instanceof AtomFeedDataSource) {
            return true;
        }
        else if (source instanceof KGFilteredDataSource) {
            return true;
        }

        return false;
    }

    /**
     * Nested filtered sources recurse inward until an Atom feed answers; any other source type
     * yields null.
     */
    public static AtomEntry entryForPageNumber(DocumentDataSource source, int pageNumber) {
        if (source instanceof AtomFeedDataSource) {
            return ((AtomFeedDataSource)source).entryForPageNumber(pageNumber);
        }
        else if (source instanceof KGFilteredDataSource) {
            return ((KGFilteredDataSource)source).entryForPageNumber(pageNumber);
        }

        return null;
    }

}
