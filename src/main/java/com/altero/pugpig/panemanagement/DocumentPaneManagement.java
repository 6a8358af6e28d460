package com.altero.pugpig.panemanagement;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Size;

import java.util.HashMap;

/**
 * Splits a document's pages into panes, the screens the reader pages through. The reader reports
 * the size of each page's content and of the view it is drawn in (per orientation); the
 * partitioning subclass decides how many panes the page takes. A page not yet measured takes one
 * pane. It also holds the image store of the page snapshots.
 */
public abstract class DocumentPaneManagement
{
    private DocumentImageStore _imageStore;
    // "page/orientation" -> { content size, pane size }
    private final HashMap<String, Size[]> _pageSizes = new HashMap<>();

    protected abstract int numberOfPanesForContentSize(Size contentSize, Size paneSize);

    // One pane manager of each class in the given map, sharing the given image store
    public static DocumentPaneManagement paneManagerWithClass(HashMap<Class, DocumentPaneManagement> paneManagers, Class paneManagerClass, DocumentImageStore imageStore)
    {
        DocumentPaneManagement paneManager = paneManagers.get(paneManagerClass);
        if (paneManager == null)
        {
            try
            {
                paneManager = (DocumentPaneManagement)paneManagerClass.newInstance();
            }
            catch (InstantiationException | IllegalAccessException e)
            {
                throw new IllegalArgumentException("No pane manager " + paneManagerClass, e);
            }
            paneManager.setImageStore(imageStore);
            paneManagers.put(paneManagerClass, paneManager);
        }
        return paneManager;
    }

    public DocumentImageStore imageStore()
    {
        return _imageStore;
    }

    public void setImageStore(DocumentImageStore imageStore)
    {
        _imageStore = imageStore;
    }

    public synchronized void setPageSize(Size contentSize, Size paneSize, int pageNumber, int orientation)
    {
        _pageSizes.put(pageKey(pageNumber, orientation), new Size[] { contentSize, paneSize });
    }

    public synchronized int numberOfPanesForPageNumber(int pageNumber, int orientation)
    {
        Size[] sizes = _pageSizes.get(pageKey(pageNumber, orientation));
        if (sizes == null || sizes[1].width <= 0 || sizes[1].height <= 0)
            return 1;
        return Math.max(1, numberOfPanesForContentSize(sizes[0], sizes[1]));
    }

    public int numberOfPanes(int numberOfPages, int orientation)
    {
        return paneNumberForPageNumber(numberOfPages, orientation);
    }

    // The first pane of the page
    public int paneNumberForPageNumber(int pageNumber, int orientation)
    {
        int pane = 0;
        for (int page = 0; page < pageNumber; page++)
            pane += numberOfPanesForPageNumber(page, orientation);
        return pane;
    }

    // -1 past the last pane
    public int pageNumberForPaneNumber(int paneNumber, int numberOfPages, int orientation)
    {
        int firstPane = 0;
        for (int page = 0; page < numberOfPages; page++)
        {
            firstPane += numberOfPanesForPageNumber(page, orientation);
            if (paneNumber < firstPane)
                return (paneNumber < 0) ? -1 : page;
        }
        return -1;
    }

    public boolean hasSnapshotsForPageNumber(float pageNumber, int orientation)
    {
        return _imageStore != null && _imageStore.hasImageForPageNumber(pageNumber, String.format("%d", orientation));
    }

    // Forgets every measured page, e.g. when the data source changes
    public synchronized void resetAllPages()
    {
        _pageSizes.clear();
    }

    private static String pageKey(int pageNumber, int orientation)
    {
        return pageNumber + "/" + orientation;
    }
}
