/*
 * Shows a document's name, the title and summary of the current page from a data source, and a row
 * of action buttons chosen by the document's state. setCurrentDocument moves the "state"
 * observation from the old document to the new one, and observeValueForKeyPath rebuilds the
 * buttons whenever that state changes. setDataSource and setCurrentPageNumber each refresh the
 * page labels on their own, so they can be called in either order. Calling destroy detaches the
 * observer from the last document.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.URLUtils;

/**
 * The document's synopsis beneath the thumbnail band of the picker-mode reader: the document's
 * name, the title and summary of the page in the middle of the thumbnails, and the actions its
 * state allows (download, preview, buy, log in, update, cancel, archive), kept up to date as the
 * state changes.
 */
public class PPDocumentActionsView extends PPThumbnailDetailsView
{
    private final TextView _nameLabel;
    private final TextView _pageTitleLabel;
    private final TextView _pageSummaryLabel;
    private final LinearLayout _buttons;
    private Document _document;
    private DocumentExtendedDataSource _dataSource;
    /**
     * Starts at 0. refreshPage checks it against the data source's page count before using it.
     */
    private int _pageNumber;
    /**
     * May stay null. It is read when the archive button is clicked, not when the button is built.
     */
    private Runnable _archiveAction;

    public PPDocumentActionsView(Context context)
    {
        super(context);

        _nameLabel = addLabel(20, Color.BLACK, true);
        _pageTitleLabel = addLabel(16, Color.DKGRAY, true);
        _pageSummaryLabel = addLabel(14, Color.DKGRAY, false);

        _buttons = new LinearLayout(context);
        _buttons.setOrientation(LinearLayout.HORIZONTAL);
        _buttons.setGravity(Gravity.CENTER_HORIZONTAL);
        _content.addView(_buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }


    // Runs once the reader has confirmed archiving the document
    public void setArchiveDocumentAction(Runnable archiveAction)
    {
        _archiveAction = archiveAction;
    }

    public void setCurrentDocument(Document document)
    {
        // Skipping a repeat of the same document, including null twice, stops the observer being
        // added twice to one document.
        if (document == _document)
        {
            return;
        }
        if (_document != null)
        {
            _document.removeObserver(this, "state");
        }
        _document = document;
        if (_document != null)
        {
            _document.addObserver(this, "state", 0, null);
        }
        // With a null document the name is cleared, and refreshButtons then leaves the button row
        // empty.
        _nameLabel.setText(_document != null ? _document.name() : null);
        refreshButtons();
    }

    public void setDataSource(DocumentExtendedDataSource dataSource)
    {
        _dataSource = dataSource;
        refreshPage();
    }

    public void setCurrentPageNumber(int pageNumber)
    {
        _pageNumber = pageNumber;
        refreshPage();
    }

    public void destroy()
    {
        // Clearing the document removes the state observer and the buttons. The data source and
        // page labels are left as they are.
        setCurrentDocument(null);
    }

    void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        // Reacts only to the current document's state key, so notices about other objects or keys
        // are ignored.
        if (object == _document && "state".equals(keyPath))
        {
            refreshButtons();
        }
    }

    private void refreshPage()
    {
        // The page must lie in the range 0 to numberOfPages minus 1. For example, with 12 pages a
        // page number of 12, or a missing data source, clears both labels.
        boolean hasPage = _dataSource != null && _pageNumber >= 0 && _pageNumber < _dataSource.numberOfPages();
        _pageTitleLabel.setText(hasPage ? _dataSource.titleForPageNumber(_pageNumber) : null);
        String summary = hasPage ? _dataSource.summaryForPageNumber(_pageNumber) : null;
        // A summary may be HTML and is converted by processIfHTML before display. A null summary
        // clears the label.
        _pageSummaryLabel.setText(summary != null ? PPStringUtils.processIfHTML(summary) : null);
        // A null or empty text hides its label with GONE, so it takes no space in the layout.
        _pageTitleLabel.setVisibility(TextUtils.isEmpty(_pageTitleLabel.getText()) ? View.GONE : View.VISIBLE);
        _pageSummaryLabel.setVisibility(TextUtils.isEmpty(_pageSummaryLabel.getText()) ? View.GONE : View.VISIBLE);
    }

    private void refreshButtons()
    {
        // The row is rebuilt from scratch on every call, so buttons never pile up across state
        // changes.
        _buttons.removeAllViews();
        // The listeners capture this local copy, so each one acts on the document it was built for
        // even after _document changes.
        final Document document = _document;
        if (document == null)
        {
            return;
        }
        PPPurchasesManager purchases = PPPurchasesManager.sharedManager();
        switch (document.state())
        {
            case 0:
                // A document that needs no authorisation, is authorised, or is purchased gets only
                // the download button. Otherwise preview, buy and login are each added on their
                // own condition, so the row may end up with none of them.
                if (!document.requiresAuthorisation() || document.hasAuthorisation() || document.isPurchased())
                {
                    addButton(R.string.pugpig_button_docview_new, new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            PPDocumentUtils.download(document, PPDocumentUtils.RequestedBy.User);
                        }
                    });
                    break;
                }
                if (PPDocumentUtils.hasPreview(document))
                {
                    addButton(R.string.pugpig_button_docview_preview, new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            PPDocumentUtils.preview(document, PPDocumentUtils.RequestedBy.User);
                        }
                    });
                }
                if (purchases.canBuySingleDocument(document))
                {
                    addButton(R.string.pugpig_button_docview_requiresauthorisation, new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            PPDocumentUtils.purchase(document, PPDocumentUtils.RequestedBy.User);
                        }
                    });
                }
                if (purchases.canLogin())
                {
                    addButton(R.string.pugpig_button_docview_login, new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ((AppDelegate)Application.delegate()).routeInternalAppURL(URLUtils.URLWithString("pugpig://login"));
                        }
                    });
                }
                break;

            // State 1 offers a button that calls purchase again, followed by the archive button.
            case 1:
                addButton(R.string.pugpig_button_docview_updated, new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PPDocumentUtils.purchase(document, PPDocumentUtils.RequestedBy.User);
                    }
                });
                addArchiveButton(document);
                break;

            case 5:
                addArchiveButton(document);
                break;

            case 3:
                addButton(R.string.pugpig_button_docview_cancel, new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PPDocumentUtils.cancelDownloading(document);
                    }
                });
                break;

            // Any other state leaves the button row empty.
            default:
                break;
        }
    }

    private void addArchiveButton(final Document document)
    {
        addButton(R.string.pugpig_button_docview_archive, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The confirmation receives whatever _archiveAction holds at click time, which may
                // be null if none was set.
                PPDocumentUtils.confirmArchive(document, _archiveAction);
            }
        });
    }

    private void addButton(int titleResource, OnClickListener action)
    {
        Button button = new Button(getContext());
        button.setText(PPStringUtils.get(titleResource));
        button.setOnClickListener(action);
        // Each button wraps its text, and the row's centre gravity groups all of them in the
        // middle.
        _buttons.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
