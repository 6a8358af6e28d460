/*
 * Runs each request on a shared pool of background threads and copies the response body into the
 * caller's stream, or into an in-memory buffer when no stream is given. initWithRequest only
 * queues the work and returns at once; download sends the request, copies the body, closes the
 * stream and the connection, and then calls the handler exactly once with the response, the
 * buffered bytes and the first error.
 */
package com.altero.pugpig.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a request on a background thread, writing the body into an output stream, which it
 * flushes and closes before calling the completion handler.
 */
public class AsynchronousDownloader
{
    /**
     * Daemon threads do not keep the process alive, and the cached pool reuses idle threads while
     * adding one for each extra download running at the same time.
     */
    private static final ExecutorService downloadThreads = Executors.newCachedThreadPool(runnable ->
    {
        Thread thread = new Thread(runnable, "AsynchronousDownloader");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param output Receives the body; when null, the body is handed to the handler as data
     */
    public void initWithRequest(final URLRequest request, final OutputStream output, final AsynchronousDownloadCompletionHandler handler)
    {
        downloadThreads.execute(new Runnable()
        {
            @Override
            public void run()
            {
                download(request, output, handler);
            }
        });
    }

    private void download(URLRequest request, OutputStream output, AsynchronousDownloadCompletionHandler handler)
    {
        URLConnection connection = new URLConnection().initWithRequest(request);
        OutputStream out = (output != null) ? output : new ByteArrayOutputStream();
        URLResponse response = null;
        Exception error = null;
        try
        {
            response = connection.sendRequest();
            // With no body stream nothing is copied, so a buffered download hands the handler an
            // empty array.
            InputStream in = connection.inputStream();
            if (in != null)
            {
                try
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, count);
                    }
                }
                finally
                {
                    in.close();
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            // A failure while reading keeps any response already received, so the handler can get
            // both a response and an error.
            error = e;
        }
        finally
        {
            try
            {
                out.flush();
                out.close();
            }
            catch (IOException e)
            {
                // A flush or close failure is reported only when nothing failed before it, so the
                // first cause wins.
                if (error == null)
                {
                    error = e;
                }
            }
            connection.close();
        }
        // The cast holds because out is the buffer made here whenever output is null.
        byte[] data = (output == null && error == null) ? ((ByteArrayOutputStream)out).toByteArray() : null;
        handler.run(response, data, error);
    }
}
