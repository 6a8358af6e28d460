package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.NotificationCenter;

import java.net.URL;
import java.util.ArrayList;

/**
 * One download of a document (named by the document's uuid): the assets it still waits for. Each
 * asset that arrives goes to the document, which may ask for more; when none is left, or one has
 * failed for good, the issue's download is over and DownloadCompletedNotification is posted with
 * the issue.
 */
public class Issue
{
    public static final String DownloadCompletedNotification = "NKIssueDownloadCompletedNotification";

    public String name;

    private final Document _document;
    // Queued, running, or failed and waiting to be asked for again
    private final ArrayList<AssetDownload> _downloadingAssets = new ArrayList<>();
    private boolean _finished;

    Issue(String name, Document document)
    {
        this.name = name;
        _document = document;
    }

    public String name()
    {
        return name;
    }

    // The response body goes into the destination cache
    public AssetDownload addAssetWithRequest(URLRequest request, DocumentCache destination, Object userInfo)
    {
        AssetDownload assetDownload = new AssetDownload(this, request, destination, userInfo);
        _downloadingAssets.add(assetDownload);
        Library.sharedLibrary().addConnection(new AssetURLConnection().initWithAssetDownload(assetDownload));
        return assetDownload;
    }

    // Asks again for a failed asset that waits for it
    public void retryAssetWithURL(URL url)
    {
        for (AssetDownload assetDownload : _downloadingAssets)
        {
            if (assetDownload.awaitingRetry && assetDownload.request.URL().toString().equals(url.toString()))
            {
                assetDownload.awaitingRetry = false;
                Library.sharedLibrary().addConnection(new AssetURLConnection().initWithAssetDownload(assetDownload));
                return;
            }
        }
    }

    // Ends the download once no asset is left
    public void finishIfIdle()
    {
        if (!_finished && _downloadingAssets.isEmpty())
        {
            _finished = true;
            Library.sharedLibrary().removeIssue(this);
            _document.issueDidFinish(this);
            NotificationCenter.postNotification(DownloadCompletedNotification, this);
        }
    }

    void assetDidFinish(AssetDownload assetDownload)
    {
        if (_finished || !_downloadingAssets.remove(assetDownload))
            return;

        _document.issueAssetDidFinish(assetDownload);
        finishIfIdle();
    }

    void assetDidFail(AssetDownload assetDownload, Exception error, boolean willRetry)
    {
        if (_finished || !_downloadingAssets.contains(assetDownload))
            return;

        if (willRetry)
        {
            assetDownload.awaitingRetry = true;
        }
        else
        {
            _finished = true;
            _downloadingAssets.clear();
            Library.sharedLibrary().removeIssue(this);
            _document.issueAssetDidFail(assetDownload, error);
            NotificationCenter.postNotification(DownloadCompletedNotification, this);
        }
    }
}
