/*
 * start() announces the request to DocumentManager and streams the body into a temporary file
 * under the Library's working path. On completion it stores a 2xx body and its headers in the
 * destination cache, deletes the temporary file and reports the outcome to Library on the main
 * queue. cancel() only sets a flag that the completion checks, so a cancelled download still
 * reports but stores nothing.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.FileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * The connection that fetches one asset download. The request passes DocumentManager's
 * willSendRequest just before it goes; a 2xx body enters the destination cache with its headers,
 * a 304 keeps the cached copy, any other status fails with the error domain "HTTP" and the status
 * as code. The Library hears the end on the main thread.
 */
public class AssetURLConnection extends URLConnection
{
    public AssetDownload newsstandAssetDownload;

    /**
     * Volatile so that a cancel made on the main thread is seen by the completion, which may run
     * on another thread.
     */
    private volatile boolean _cancelled;

    /**
     * Must come before start(), which sends the request bound here.
     */
    AssetURLConnection initWithAssetDownload(AssetDownload assetDownload)
    {
        initWithRequest(assetDownload.request);
        newsstandAssetDownload = assetDownload;
        return this;
    }

    void cancel()
    {
        _cancelled = true;
    }

    void start()
    {
        DocumentManager.sharedManager().willSendRequest(originalRequest());
        final URL url = originalRequest().URL();
        final String tempPath;
        try
        {
            File tempFile = File.createTempFile("KGAsset.", ".tmp", new File(Library.sharedLibrary().workingPath()));
            tempPath = tempFile.getPath();
            new AsynchronousDownloader().initWithRequest(originalRequest(), new BufferedOutputStream(new FileOutputStream(tempFile)), new AsynchronousDownloadCompletionHandler()
            {
                @Override
                public void run(URLResponse response, byte[] data, Exception error)
                {
                    // A cancelled download skips the store and reports a null error, so nothing
                    // enters the cache. A transport error also skips it.
                    if (error == null && !_cancelled)
                        error = storeResponse(response, tempPath, url);
                    // Deleted in every case, including after a successful store.
                    FileManager.removeItemAtPath(tempPath);
                    finish(error);
                }
            });
        }
        catch (IOException e)
        {
            finish(e);
        }
    }

    private Exception storeResponse(URLResponse response, String tempPath, URL url)
    {
        int statusCode = response.statusCode();
        // Any status from 200 to 299 counts as success, e.g. 206 / 100 == 2.
        if (statusCode / 100 == 2)
        {
            if (!newsstandAssetDownload.destination.setDataFromFile(tempPath, url))
                return new IOException("Could not store " + url);
            newsstandAssetDownload.destination.setHeaderFields(response.allHeaderFields(), url);
            return null;
        }
        return (statusCode == 304) ? null : new DomainError("HTTP", statusCode, null);
    }

    private void finish(final Exception error)
    {
        // Library's connection lists are used on the main thread, so the outcome is posted there.
        Dispatch.mainQueue().post(new Runnable()
        {
            @Override
            public void run()
            {
                Library.sharedLibrary().connectionDidFinish(AssetURLConnection.this, error);
            }
        });
    }
}
