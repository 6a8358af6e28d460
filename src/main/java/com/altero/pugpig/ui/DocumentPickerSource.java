package com.altero.pugpig.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.net.Document;

import java.util.ArrayList;

/**
 * Keeps one tile view per document for the document picker, in the documents' order, and tells
 * its delegate when tiles are added, refreshed, rendered and removed. A tile holds views tagged
 * 1 (the cover), 2 (the cover image, inside the cover), 3 (the title label), 4 (a button), 5 (a
 * progress placeholder) and 6 (a spinner placeholder); the picker replaces or drops 4, 5 and 6.
 */
public class DocumentPickerSource
{
    private Context _context;
    private DocumentPickerSourceDelegate _delegate;
    private ArrayList<Document> _documents;
    private ArrayList<View> _views;

    public DocumentPickerSource init()
    {
        return this;
    }

    public void setContext(Context context)
    {
        _context = context;
    }

    public void setDelegate(DocumentPickerSourceDelegate delegate)
    {
        _delegate = delegate;
    }

    public ArrayList documents()
    {
        return _documents;
    }

    /**
     * Parallel to documents(): the view at an index is the tile of the document at that index.
     */
    public ArrayList<View> views()
    {
        return _views;
    }

    /**
     * Tiles of documents that stay are kept; tiles of documents that left are removed and new
     * documents get new tiles. A non-empty list is then refreshed. Null means no list at all.
     */
    public void setDocuments(ArrayList documents)
    {
        ArrayList<Document> oldDocuments = _documents;
        ArrayList<View> oldViews = _views;
        ArrayList<Document> newDocuments = (documents != null) ? new ArrayList<Document>(documents) : null;

        if (oldDocuments != null)
        {
            for (int i = 0; i < oldDocuments.size(); i++)
            {
                Document doc = oldDocuments.get(i);
                if (indexOfDocument(newDocuments, doc) < 0 && _delegate != null)
                {
                    _delegate.documentPickerSourceDidRemoveDocument(this, doc, oldViews.get(i));
                }
            }
        }

        ArrayList<View> newViews = null;
        ArrayList<Integer> addedIndexes = new ArrayList<Integer>();
        if (newDocuments != null)
        {
            newViews = new ArrayList<View>();
            for (int i = 0; i < newDocuments.size(); i++)
            {
                int oldIdx = indexOfDocument(oldDocuments, newDocuments.get(i));
                if (oldIdx >= 0)
                {
                    newViews.add(oldViews.get(oldIdx));
                }
                else
                {
                    newViews.add(viewForDocument(newDocuments.get(i)));
                    addedIndexes.add(i);
                }
            }
        }

        _documents = newDocuments;
        _views = newViews;

        if (_delegate != null)
        {
            for (int i : addedIndexes)
            {
                _delegate.documentPickerSourceDidAddControlsForDocument(this, _documents.get(i), _views.get(i));
            }
        }

        if (_documents != null && _documents.size() > 0)
        {
            refreshDocuments();
        }
    }

    /**
     * The document whose tile is the view or holds it, or null.
     */
    public Document documentForView(View view)
    {
        View v = view;
        while (v != null && _views != null)
        {
            int idx = indexOfView(v);
            if (idx >= 0)
            {
                return _documents.get(idx);
            }
            ViewParent parent = v.getParent();
            v = (parent instanceof View) ? (View)parent : null;
        }
        return null;
    }

    /**
     * Brings every tile's title up to date, lets the next render load its cover afresh, and hands
     * the tiles to the delegate in index order.
     */
    public void refreshDocuments()
    {
        if (_documents == null)
        {
            return;
        }
        for (int i = 0; i < _documents.size(); i++)
        {
            Document doc = _documents.get(i);
            View view = _views.get(i);
            ((Label)view.findViewWithTag(3)).setText(doc.name());
            ((ImageView)view.findViewWithTag(2)).setImageDrawable(null);
            if (_delegate != null)
            {
                _delegate.documentPickerSourceDidRefreshDocument(this, doc, view);
            }
        }
    }

    /**
     * Lets the delegate decide each tile's visibility in index order, then gives visible tiles
     * their cover and takes it from hidden ones.
     */
    public void renderDocuments()
    {
        if (_documents == null)
        {
            return;
        }
        for (int i = 0; i < _documents.size(); i++)
        {
            Document doc = _documents.get(i);
            View view = _views.get(i);
            if (_delegate != null)
            {
                _delegate.documentPickerSourceWillRenderDocument(this, doc, view);
            }
            ImageView coverImage = (ImageView)view.findViewWithTag(2);
            if (view.getVisibility() == View.VISIBLE)
            {
                if (coverImage.getDrawable() == null)
                {
                    coverImage.setImageBitmap(doc.coverImage());
                }
            }
            else
            {
                coverImage.setImageDrawable(null);
            }
        }
    }

    private View viewForDocument(Document document)
    {
        RelativeLayout tile = new RelativeLayout(_context);

        RelativeLayout cover = new RelativeLayout(_context);
        cover.setTag(1);
        tile.addView(cover, new RelativeLayout.LayoutParams(0, 0));

        ImageView coverImage = new ImageView(_context);
        coverImage.setTag(2);
        cover.addView(coverImage, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Label title = new Label(_context);
        title.setTag(3);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(document.name());
        tile.addView(title, new RelativeLayout.LayoutParams(0, 0));

        Button button = new Button(_context);
        button.setTag(4);
        tile.addView(button, new RelativeLayout.LayoutParams(0, 0));

        View progress = new View(_context);
        progress.setTag(5);
        tile.addView(progress, new RelativeLayout.LayoutParams(0, 0));

        View spinner = new View(_context);
        spinner.setTag(6);
        tile.addView(spinner, new RelativeLayout.LayoutParams(0, 0));

        return tile;
    }

    private static int indexOfDocument(ArrayList<Document> documents, Document document)
    {
        if (documents != null)
        {
            for (int i = 0; i < documents.size(); i++)
            {
                if (documents.get(i) == document)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    private int indexOfView(View view)
    {
        for (int i = 0; i < _views.size(); i++)
        {
            if (_views.get(i) == view)
            {
                return i;
            }
        }
        return -1;
    }
}
