package com.altero.pugpig.datasource;

import java.net.URL;

/**
 * The pages of a document: how many, the URL of each, and the page of a URL. Page numbers count
 * from 0; past the last page a URL is null, and a URL that is no page gives -1.
 */
public interface DocumentDataSource
{
    int numberOfPages();

    URL urlForPageNumber(int pageNumber);

    int pageNumberForURL(URL url);
}
