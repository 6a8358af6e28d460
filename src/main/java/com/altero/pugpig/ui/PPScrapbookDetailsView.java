package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpig.datasource.DictionaryDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;

/**
 * The details beneath the scrapbook's thumbnail band: for the page in the middle of the
 * thumbnails, the name of the document it was saved from, its title and its summary.
 */
public class PPScrapbookDetailsView extends PPThumbnailDetailsView
{
    // The key under which the scrapbook keeps a page's document name
    private static final String kDocumentNameKey = "DocumentName";

    // The scrapbook's page control: its thumbnail page is the one described
    public PPPagedDocControl currentPageControl;

    private Scrapbook _scrapbook;
    private final TextView _documentLabel;
    private final TextView _titleLabel;
    private final TextView _summaryLabel;

    private final Runnable _updateDescriptions = new Runnable()
    {
        @Override
        public void run()
        {
            updateDescriptions();
        }
    };

    public PPScrapbookDetailsView(Context context)
    {
        super(context);

        _documentLabel = addLabel(14, Color.DKGRAY, false);
        _titleLabel = addLabel(18, Color.BLACK, true);
        _summaryLabel = addLabel(14, Color.DKGRAY, false);
    }


    public void initWithFrame(Rect frame)
    {
        PPViewUtils.setViewFrame(this, frame);
    }

    public void setCurrentScrapbook(Scrapbook scrapbook)
    {
        _scrapbook = scrapbook;
        updateDescriptionsAsync();
    }

    // Several requests before the next pass of the main thread are answered once
    public void updateDescriptionsAsync()
    {
        removeCallbacks(_updateDescriptions);
        post(_updateDescriptions);
    }

    public void destroy()
    {
        removeCallbacks(_updateDescriptions);
        _scrapbook = null;
        currentPageControl = null;
    }

    private void updateDescriptions()
    {
        DocumentDataSource pages = (currentPageControl != null) ? currentPageControl.dataSource() : null;
        int pageNumber = (pages != null) ? Math.round(currentPageControl.thumbPageNumber()) : -1;
        boolean hasPage = pages instanceof DocumentExtendedDataSource && pageNumber >= 0 && pageNumber < pages.numberOfPages();

        String title = hasPage ? ((DocumentExtendedDataSource)pages).titleForPageNumber(pageNumber) : null;
        String summary = hasPage ? ((DocumentExtendedDataSource)pages).summaryForPageNumber(pageNumber) : null;
        String documentName = null;
        // The page control may show a filtered view of the scrapbook, so the page is found again
        // in the scrapbook's own pages by its URL
        DocumentDataSource saved = (_scrapbook != null) ? _scrapbook.dataSource() : null;
        if (hasPage && saved instanceof DictionaryDataSource)
        {
            URL url = pages.urlForPageNumber(pageNumber);
            int savedPage = (url != null) ? saved.pageNumberForURL(url) : -1;
            if (savedPage >= 0)
            {
                documentName = (String)((DictionaryDataSource)saved).objectForPageNumber(savedPage, kDocumentNameKey);
            }
        }

        setLabel(_documentLabel, documentName);
        setLabel(_titleLabel, title);
        setLabel(_summaryLabel, (summary != null) ? PPStringUtils.processIfHTML(summary) : null);
    }

    private static void setLabel(TextView label, CharSequence text)
    {
        label.setText(text);
        label.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
