package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.datasource.PPUniquePageToken;

/**
 * What the reader asks of a table of contents provider: the view for the contents drawer and its
 * width, the data source it lists, the selection following the page on show, an optional edit
 * mode and the drawer's lock mode. The provider tells its content view when a page is chosen.
 */
public interface PPAbstractTableOfContentsProvider
{
    PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView);

    // A width of -1 asks for the full width of the screen
    float tableOfContentsWidth();

    // Null while the view cannot be made yet; the reader asks again later
    View tableOfContentsView();

    DocumentExtendedDataSource dataSource();

    void setDataSource(DocumentExtendedDataSource dataSource);

    void updateContentsSelectionForPageWithToken(PPUniquePageToken token);

    boolean hasEditMode();

    boolean editMode();

    void setEditMode(boolean editMode);

    // A DrawerLayout lock mode
    int drawerLayoutLockMode();
}
