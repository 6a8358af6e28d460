/*
 * Supplies the table-of-contents view and keeps it in step with the content view and its data
 * source. initWithContentView must run first because it creates the delegate that styleToc relies
 * on. tableOfContentsView builds the control once and registers contentsSelectionChanged, so a
 * touched row becomes a page token sent to the content view.
 * updateContentsSelectionForPageWithToken works the other way, turning a token into a highlighted
 * row. styleToc reads a document's toc_style category and has an effect only after the control
 * exists.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Locale;

public class PPStandardTableOfContentsProvider implements PPAbstractTableOfContentsProvider
{
    private PPContentViewTableOfContentsInterface _contentView;
    private DocumentExtendedDataSource _dataSource;
    /**
     * Stays null until tableOfContentsView is first called, so setDataSource and styleToc skip
     * their control work before then.
     */
    private TableOfContentsControl _tableOfContents;

    private PPTableOfContentsDelegate _tableOfContentsDelegate;

    /**
     * Returns this so construction and setup can be chained.
     */
    public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView)
    {
        _contentView = contentView;

        _tableOfContentsDelegate = new PPTableOfContentsDelegate();

        return this;
    }

    public float tableOfContentsWidth()
    {
        return TableOfContentsHelper.getTableOfContentsWidth(R.dimen.tableofcontents_max_width);
    }

    public View tableOfContentsView()
    {
        // Built only once; later calls return the same control with its existing data source and
        // listener.
        if (this.tableOfContents() == null) {
            setTableOfContents(new TableOfContentsControl(Application.context()));
            this.tableOfContents().setDataSource(dataSource());
            // The listener is named by a string, so renaming contentsSelectionChanged means
            // changing this argument as well.
            this.tableOfContents().addActionForControlEvents(this, "contentsSelectionChanged", TableOfContentsControl.ControlEventSelectionChanged);

            this.tableOfContents().setPadding(0, PPTheme.currentTheme().scaleToDisplayDensity(0), 0, 0);
        }

        return this.tableOfContents();
    }

    public DocumentExtendedDataSource dataSource()
    {
        return _dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource)
    {
        // The source is stored even without a control, so tableOfContentsView picks it up when it
        // builds the control later.
        _dataSource = dataSource;

        if (this.tableOfContents() != null) {
            // Clearing the selection first stops a page number chosen against the old source from
            // staying highlighted in the new one.
            this.tableOfContents().setSelectedPageNumber(-1);
            this.tableOfContents().setDataSource(dataSource);
        }
    }

    public PPContentViewTableOfContentsInterface contentView()
    {
        return _contentView;
    }

    public void updateContentsSelectionForPageWithToken(PPUniquePageToken token)
    {
        int pageNumber = -1;
        if (token != null) {
            pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, dataSource());
        }

        // A null token or a page that cannot be resolved leaves pageNumber at -1, and then the
        // current highlight is kept rather than cleared.
        if (pageNumber > -1) {
            this.tableOfContents().setSelectedPageNumber(pageNumber);
        }
    }

    // ----- PPAbstractTableOfContentsProvider related methods -----
    public boolean hasEditMode()
    {
        return false;
    }

    public boolean editMode()
    {
        return false;
    }

    public void setEditMode(boolean editMode)
    {
        // Do nothing as hasEditMode() returns false
    }

    public int drawerLayoutLockMode()
    {
        // unlocked
        return 0;
    }

    // This is called when a row in the ToC view is touched
    void contentsSelectionChanged()
    {
        // Maps the control's selected page number back into a token against the same data source,
        // the reverse of updateContentsSelectionForPageWithToken.
        contentView().selectPageWithToken(PPUniquePageToken.uniquePageTokenForPageNumber(this.tableOfContents().selectedPageNumber(), this.dataSource()));
    }

    // TableOfContents control
    private TableOfContentsControl tableOfContents()
    {
        return _tableOfContents;
    }

    private void setTableOfContents(TableOfContentsControl value)
    {
        _tableOfContents = value;
    }

    // Custom TableOfContents UI
    public void styleToc(Document doc)
    {
        // Unspecified records only that iconplacement was absent or unrecognised; it becomes None
        // before it reaches the delegate.
        PPTableOfContentsDelegate.IconStyle tocStyle = PPTableOfContentsDelegate.IconStyle.Unspecified;
        boolean showArticles = true;
        // Without a document or a built control, nothing is styled and the control keeps whatever
        // it had.
        if (doc != null && _tableOfContents != null)
        {

            String tocPropertiesString = doc.categoryWithScheme("http://schema.pugpig.com/toc_style");
            if (tocPropertiesString != null)
            {
                Dictionary toc_data = PPStringUtils.dictionaryFromPugpigPropertyString(tocPropertiesString);
                if (toc_data != null)
                {
                    String string = (String)toc_data.objectForKey("iconplacement");
                    if (string != null) {
                        // Lowercasing lets "Left" or "RIGHT" match; any other value leaves the
                        // style Unspecified.
                        switch (string.toLowerCase(Locale.getDefault()))
                        {
                            case "left": tocStyle = PPTableOfContentsDelegate.IconStyle.Left; break;
                            case "right": tocStyle = PPTableOfContentsDelegate.IconStyle.Right; break;
                            case "none": tocStyle = PPTableOfContentsDelegate.IconStyle.None; break;
                        }
                    }

                    string = (String)toc_data.objectForKey("type");
                    // Articles are hidden only when type is exactly "sections"; the match is
                    // case-sensitive, and a missing type keeps articles shown.
                    showArticles = (string == null) || !string.equals("sections");
                }
            }

            if (tocStyle == PPTableOfContentsDelegate.IconStyle.Unspecified) {
                tocStyle = PPTableOfContentsDelegate.IconStyle.None;
            }

            _tableOfContentsDelegate.setupTableOfContents(_tableOfContents, tocStyle);
            // Section rows are always shown; only article rows depend on the toc_style type.
            _tableOfContents.setShowsSectionItems(true);
            _tableOfContents.setShowsArticleItems(showArticles);
        }
    }

}
