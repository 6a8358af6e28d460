package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.net.URLRequest;

/**
 * One asset of an issue's download: its request, the cache its body goes into, and what the
 * document wants it for.
 */
public class AssetDownload
{
    public Issue issue;
    public final URLRequest request;
    public final Object userInfo;
    final DocumentCache destination;
    boolean awaitingRetry;

    AssetDownload(Issue issue, URLRequest request, DocumentCache destination, Object userInfo)
    {
        this.issue = issue;
        this.request = request;
        this.destination = destination;
        this.userInfo = userInfo;
    }
}
