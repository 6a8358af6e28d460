package com.altero.pugpig.net;

/**
 * Called once an AsynchronousDownloader has finished, on its background thread. Any HTTP status
 * (304 and errors included) comes as a response; error is set only when no response could be had
 * or its body could not be read or stored.
 */
public abstract class AsynchronousDownloadCompletionHandler
{
    /**
     * @param response The response, or null when the request could not be sent
     * @param data The body when the download had no output stream, otherwise null
     * @param error The failure, or null
     */
    public abstract void run(URLResponse response, byte[] data, Exception error);
}
