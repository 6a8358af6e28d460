package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * The newsstand library: it makes the Issue of each document download and queues their asset
 * connections, of which at most the active-connection limit run at once, in the order they
 * were asked for. A failed connection goes to the download delegate, whose answer says whether
 * the asset will be asked for again. Used on the main thread.
 */
public class Library
{
    private static Library _sharedLibrary;

    private int _activeConnectionCountLimit = 4;
    private final ArrayList<AssetURLConnection> _waitingConnections = new ArrayList<>();
    private final ArrayList<AssetURLConnection> _activeConnections = new ArrayList<>();
    private final String _workingPath;

    private Library()
    {
        // Bodies are written here until they enter a cache; what an earlier run left is discarded
        _workingPath = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGAssetDownloads");
        FileManager.removeItemAtPath(_workingPath);
        FileManager.createDirectoryAtPath(_workingPath, true);
    }

    public static synchronized Library sharedLibrary()
    {
        if (_sharedLibrary == null)
            _sharedLibrary = new Library();
        return _sharedLibrary;
    }

    // Set by the app delegate, by name
    private void setActiveConnectionCountLimit(int limit)
    {
        _activeConnectionCountLimit = Math.max(1, limit);
        startWaitingConnections();
    }

    // A new issue, named by the document's uuid, for a download of the document
    public Issue issueForDocument(Document document)
    {
        return new Issue(document.uuid(), document);
    }

    // Forgets the issue and cancels its connections
    public void removeIssue(Issue issue)
    {
        cancelConnections(_waitingConnections, issue);
        cancelConnections(_activeConnections, issue);
        startWaitingConnections();
    }

    private static void cancelConnections(ArrayList<AssetURLConnection> connections, Issue issue)
    {
        for (AssetURLConnection connection : new ArrayList<>(connections))
        {
            if (connection.newsstandAssetDownload.issue == issue)
            {
                connection.cancel();
                connections.remove(connection);
            }
        }
    }

    String workingPath()
    {
        return _workingPath;
    }

    void addConnection(AssetURLConnection connection)
    {
        _waitingConnections.add(connection);
        startWaitingConnections();
    }

    // Called on the main thread when a connection has ended; error is null when the asset is stored
    void connectionDidFinish(AssetURLConnection connection, Exception error)
    {
        if (!_activeConnections.remove(connection))
            return;

        AssetDownload assetDownload = connection.newsstandAssetDownload;
        if (error == null)
        {
            assetDownload.issue.assetDidFinish(assetDownload);
        }
        else
        {
            boolean willRetry = DocumentManager.sharedManager().downloadDelegate() != null
                    && DocumentManager.sharedManager().downloadDelegate().connectionDidFailWithError(connection, error);
            assetDownload.issue.assetDidFail(assetDownload, error, willRetry);
        }
        startWaitingConnections();
    }

    private void startWaitingConnections()
    {
        while (_activeConnections.size() < _activeConnectionCountLimit && !_waitingConnections.isEmpty())
        {
            AssetURLConnection connection = _waitingConnections.remove(0);
            _activeConnections.add(connection);
            connection.start();
        }
    }
}
