package com.altero.pugpig.ui;

import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * The reader as a table of contents provider sees it: it shows the page a row stands for.
 */
public interface PPContentViewTableOfContentsInterface
{
    void selectPageWithToken(PPUniquePageToken token);
}
