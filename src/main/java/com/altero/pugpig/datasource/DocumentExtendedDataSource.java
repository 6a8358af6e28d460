package com.altero.pugpig.datasource;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * A data source that also describes each page. Each value is null when the page has none or the
 * page number is past the last page.
 */
public interface DocumentExtendedDataSource extends DocumentDataSource
{
    String titleForPageNumber(int pageNumber);

    String summaryForPageNumber(int pageNumber);

    String authorForPageNumber(int pageNumber);

    Date dateForPageNumber(int pageNumber);

    String sectionForPageNumber(int pageNumber);

    // The page's URL outside the app, e.g. for sharing
    URL externalURLForPageNumber(int pageNumber);

    String uniqueIdForPageNumber(int pageNumber);

    String pageTypeForPageNumber(int pageNumber);

    // Each property scheme mapped to the list of its terms
    Dictionary propertiesForPageNumber(int pageNumber);

    // The terms of one scheme
    ArrayList propertiesForPageNumber(int pageNumber, String type);

    // Each link relation mapped to the list of its URLs
    Dictionary relatedLinksForPageNumber(int pageNumber);

    URL linkForPageNumber(int pageNumber, String relation);

    ArrayList<URL> linksForPageNumber(int pageNumber, String relation);
}
